/*
 * Jackson holder of one game id and the uids of the add-ons queued for it.
 */
package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Add-ons queued for one game. The list read is posted back unchanged to clear it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallLater {

    @JsonProperty("GameID")
    private String gameId;

    @JsonProperty("UIDs")
    private List<String> uids;

    public String getGameId() {
        return gameId;
    }

    /**
     * Returns the list Jackson built, not a copy; it is null when UIDs is absent.
     */
    public List<String> getUids() {
        return uids;
    }
}
