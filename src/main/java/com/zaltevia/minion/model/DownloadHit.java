/*
 * Write-only record that Jackson serializes with the keys GameID, UID, UserID and Type.
 * DownloadService fills every field and posts a one-element list of these records.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Posted to the download hit counter after an install or update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadHit {

    @JsonProperty("GameID")
    private String gameId;

    @JsonProperty("UID")
    private String uid;

    @JsonProperty("UserID")
    private String userId;

    /**
     * Carries the type string of a DownloadType.
     */
    @JsonProperty("Type")
    private String type;

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
