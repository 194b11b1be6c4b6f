/*
 * Reads an add-on's uid together with its file list.
 */
package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The files of one add-on, as paths relative to the add-on folder.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListFiles {

    @JsonProperty("UID")
    private String uid;

    @JsonProperty("UIFileList")
    private List<String> fileList;

    public String getUid() {
        return uid;
    }

    /**
     * Returns the deserialized list itself, which is null when UIFileList is missing.
     */
    public List<String> getFileList() {
        return fileList;
    }
}
