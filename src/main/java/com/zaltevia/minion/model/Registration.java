/*
 * Form object that travels both ways. Jackson fills the post URL and captcha URL from the server,
 * and the caller sets email, password and answer. The whole object is then serialized, URLs
 * included, because every field is annotated.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Read from the registration URL, filled in and posted back to its post URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Registration {

    @JsonProperty("PostURL")
    private String postUrl;

    @JsonProperty("CaptchaURL")
    private String captchaUrl;

    @JsonProperty("Email")
    private String email;

    /**
     * The password is held as plain text until the object is discarded.
     */
    @JsonProperty("Password")
    private String password;

    @JsonProperty("Answer")
    private String answer;

    public String getPostUrl() {
        return postUrl;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
