package com.zaltevia.minion.model;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unlike the other models, this has no ignoreUnknown. Unless the mapper is configured otherwise,
 * an unexpected key fails deserialization.
 */
public class GameDetector {

    /**
     * Starts as an empty map, but the setter can replace it with null.
     */
    @JsonProperty("GameExe")
    private Map<String, String> gameExes = new HashMap<>();
    
    @JsonProperty("GameDisplayName")
    private String gameDisplayName;
    
    @JsonProperty("GameAddOnFolder")
    private String gameAddOnFolder;

    /**
     * @return the gameExes
     */
    public Map<String, String> getGameExes() {
        return gameExes;
    }

    /***
     * @param gameExes the gameExes to set
     */
    public void setGameExes(Map<String, String> gameExes) {
        this.gameExes = gameExes;
    }

    /**
     * @return the gameDisplayName
     */
    public String getGameDisplayName() {
        return gameDisplayName;
    }

    /**
     * @param gameDisplayName the gameDisplayName to set
     */
    public void setGameDisplayName(String gameDisplayName) {
        this.gameDisplayName = gameDisplayName;
    }

    /**
     * @return the gameAddOnFolder
     */
    public String getGameAddOnFolder() {
        return gameAddOnFolder;
    }

    /**
     * @param gameAddOnFolder the gameAddOnFolder to set
     */
    public void setGameAddOnFolder(String gameAddOnFolder) {
        this.gameAddOnFolder = gameAddOnFolder;
    }
}
