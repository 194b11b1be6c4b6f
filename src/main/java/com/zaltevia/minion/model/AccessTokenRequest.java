/*
 * Request body that Jackson writes as JSON with the keys grant_type, username and password. The
 * class has setters only, because it is only ever serialized.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Password grant posted to the CAS token URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenRequest {

    /**
     * The annotation, not a getter, is what makes Jackson write this private field.
     */
    @JsonProperty("grant_type")
    private String grantType;

    @JsonProperty("username")
    private String userName;

    @JsonProperty("password")
    private String password;

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
