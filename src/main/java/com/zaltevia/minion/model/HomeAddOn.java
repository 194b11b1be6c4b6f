/*
 * Read-only holder of the GameID and UID keys, which together name one add-on. Missing keys leave
 * null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An add-on named on the home page by game id and uid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeAddOn {

    @JsonProperty("GameID")
    private String gameId;

    @JsonProperty("UID")
    private String uid;

    public String getGameId() {
        return gameId;
    }

    public String getUid() {
        return uid;
    }
}
