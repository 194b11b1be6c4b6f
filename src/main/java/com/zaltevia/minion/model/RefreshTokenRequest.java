/*
 * Immutable body that Jackson serializes from its annotated final fields; only the token is
 * supplied by the caller.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Refresh grant posted to the CAS token URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenRequest {

    /**
     * A fixed value, so every instance sends the same grant_type.
     */
    @JsonProperty("grant_type")
    private final String grantType = "refresh_token";

    @JsonProperty("refresh_token")
    private final String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
