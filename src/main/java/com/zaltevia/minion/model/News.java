/*
 * One news item read from JSON: the game it belongs to, a title and a URL. There are no setters,
 * so values come only from deserialization.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class News {

    @JsonProperty("GameID")
    private String gameId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("URL")
    private String url;

    public String getGameId() {
        return gameId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
