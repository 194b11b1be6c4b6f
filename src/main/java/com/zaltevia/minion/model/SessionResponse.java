/*
 * Premium is kept as the raw string, so callers compare text rather than read a boolean.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * "Yes" when the session's user is premium.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionResponse {

    @JsonProperty("Premium")
    private String premium;

    public String getPremium() {
        return premium;
    }
}
