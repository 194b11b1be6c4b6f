/*
 * Two lists of regex strings read from JSON: one for backups and one for sync.
 */
package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Path regexes of the game files to back up and to sync, relative to the game folder.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Snapshot {

    @JsonProperty("backupfilesregex")
    private List<String> backupFilesRegex;

    @JsonProperty("syncfilesregex")
    private List<String> syncFilesRegex;

    /**
     * Each getter returns the deserialized list, or null when its key is absent.
     */
    public List<String> getBackupFilesRegex() {
        return backupFilesRegex;
    }

    public List<String> getSyncFilesRegex() {
        return syncFilesRegex;
    }
}
