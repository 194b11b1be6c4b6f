/*
 * Read-only holder of one spotlight entry: an image, a title, a description and a link, read from
 * capitalized JSON keys. Fields missing from the JSON stay null, and unknown keys are skipped.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkSpotlight {

    @JsonProperty("IMG")
    private String img;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Description")
    private String description;

    @JsonProperty("URL")
    private String url;

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
