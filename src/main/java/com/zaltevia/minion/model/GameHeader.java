/*
 * Holds the JSON header for one game: its id, an Active value, the URL of its config and its
 * required modules. equals and hashCode compare only gameId, gameConfigUrl and active, so two
 * headers that differ only in requiredModules count as equal.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameHeader {

    @JsonProperty("GameID")
    private String gameId;
    
    @JsonProperty("Active")
    private Active active;
    
    @JsonProperty("GameConfig")
    private String gameConfigUrl;
    
    /**
     * Not part of equals or hashCode, so changing it never affects set or map membership.
     */
    @JsonProperty("RequiredModules")
    private RequiredModules requiredModules; 
    
    /**
     * @return the gameId
     */
    public String getGameId() {
        return gameId;
    }

    /**
     * @param gameId the gameId to set
     */
    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * @return the active
     */
    public Active getActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(Active active) {
        this.active = active;
    }

    /**
     * @return the gameConfigUrl
     */
    public String getGameConfigUrl() {
        return gameConfigUrl;
    }

    /**
     * @param gameConfigUrl the gameConfigUrl to set
     */
    public void setGameConfigUrl(String gameConfigUrl) {
        this.gameConfigUrl = gameConfigUrl;
    }

    /***
     * @return the requiredModules
     */
    public RequiredModules getRequiredModules() {
        return requiredModules;
    }

    /***
     * @param requiredModules the requiredModules to set
     */
    public void setRequiredModules(RequiredModules requiredModules) {
        this.requiredModules = requiredModules;
    }

    /*
    * @see java.lang.Object#equals(java.lang.Object)
    */
    @Override
    public boolean equals(Object o) {
        // instanceof returns false for null. Unlike AddOn.equals, it lets a subclass instance
        // compare equal to a GameHeader.
        if (!(o instanceof GameHeader)) { return false; }
        GameHeader oh = (GameHeader) o;
        // Each field check is null-safe: two nulls match, and one null against a value does not.
        if (gameId == null ? oh.gameId != null : !gameId.equals(oh.gameId)) {
            return false;
        }
        if (gameConfigUrl == null ? oh.gameConfigUrl != null : !gameConfigUrl
                .equals(oh.gameConfigUrl)) {
            return false;
        }
        if (active == null ? oh.active != null : !active.equals(oh.active)) {
            return false;
        }
        return true;
    }

    /*
    * @see java.lang.Object#hashCode()
    */
    @Override
    public int hashCode() {
        // Multiplication binds first, so the result is active's hash + 17 * gameId's hash + 31 *
        // gameConfigUrl's hash, with null counted as 0 and int overflow wrapping. All three null
        // gives 0. It uses the same three fields as equals, so equal headers hash alike.
        return ((active == null) ? 0 : active.hashCode()) + 17
                * ((gameId == null) ? 0 : gameId.hashCode()) + 31
                * ((gameConfigUrl == null) ? 0 : gameConfigUrl.hashCode());
    }

}
