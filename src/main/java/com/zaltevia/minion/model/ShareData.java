/*
 * Read-only holder of an offer's site, enabled flag, title, learn-more link and description.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One data-sharing offer of a game, shown in its options.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareData {

    @JsonProperty("site")
    private String site;

    /**
     * A primitive, so a missing key reads as false rather than null.
     */
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("title")
    private String title;

    /**
     * The JSON key is all lower case, unlike the Java field name.
     */
    @JsonProperty("learnmore")
    private String learnMore;

    @JsonProperty("description")
    private String description;

    public String getSite() {
        return site;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getLearnMore() {
        return learnMore;
    }

    public String getDescription() {
        return description;
    }
}
