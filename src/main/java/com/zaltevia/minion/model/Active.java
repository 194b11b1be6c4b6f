/*
 * Jackson holder of the Status integer; two instances are equal when their status values are
 * equal.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Active state of the client or of a game. Only a status of 1 loads a game.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Active {

    @JsonProperty("Status")
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        return o instanceof Active && ((Active) o).status == status;
    }

    @Override
    public int hashCode() {
        // Returning the status itself keeps the hashes of equal objects equal, as equals requires.
        return status;
    }
}
