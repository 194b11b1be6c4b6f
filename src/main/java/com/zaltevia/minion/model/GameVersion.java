/*
 * Pairs a display name with a version string, both read from JSON under Name and Version. The
 * setters let code build or change a version after reading.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A game version, listed by the game config and in an add-on's compatibility.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameVersion {

    /**
     * Null when the key is absent from the JSON.
     */
    @JsonProperty("Name")
    private String name;

    @JsonProperty("Version")
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
