/*
 * Jackson-bound configuration holding one value read from the PremiumDetails JSON key; other keys
 * are ignored through ignoreUnknown, and a missing key leaves the value null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudConfig {

    @JsonProperty("PremiumDetails")
    private String premiumDetails;

    public String getPremiumDetails() {
        return premiumDetails;
    }

    public void setPremiumDetails(String premiumDetails) {
        this.premiumDetails = premiumDetails;
    }
}
