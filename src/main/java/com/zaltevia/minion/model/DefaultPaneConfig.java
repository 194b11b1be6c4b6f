/*
 * Jackson holder of a pane's url and title. With no setters, values come only from the JSON, and
 * missing keys stay null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys are lower case like the other keys under "options".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultPaneConfig {

    @JsonProperty("url")
    private String url;

    @JsonProperty("title")
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
