/*
 * Holds the ErrorMsg text of a failed registration reply; it is null if the key is absent.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationError {

    @JsonProperty("ErrorMsg")
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }
}
