/*
 * Jackson binding for the top-level JSON config, with one field per top-level key named in its
 * @JsonProperty. The class-level annotation makes unknown keys be skipped instead of failing the
 * parse. Keys missing from the file leave their fields null, so callers must check before use.
 */
package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Data model for JSON config files.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GlobalConfig
{

    /**
     * The JSON key comes from the annotation, not the field name, so renaming a field is safe but
     * editing an annotation changes the expected file format.
     */
    @JsonProperty("Client")
    private Client client;
    
    /**
     * Holds its own Client and Libs entries, apart from the top-level Client.
     */
    @JsonProperty("UpdateInfo")
    private UpdateInfo updateInfo;

    /**
     * Unlike the other keys, this one is all capitals and must match exactly; an absent key gives
     * null, an empty array gives an empty list.
     */
    @JsonProperty("GAMES")
    private List<GameHeader> gameHeaders;
    
    @JsonProperty("Active")
    private Active active;

    @JsonProperty("Home")
    private HomeConfig homeConfig;

    @JsonProperty("Login")
    private LoginConfig loginConfig;

    @JsonProperty("Feeds")
    private FeedConfig feedConfig;

    @JsonProperty("Cloud")
    private CloudConfig cloudConfig;
    
    @JsonProperty("Analytics")
    private Analytics analytics;


    public Client getClient()
    {
        return client;
    }


    public void setClient(Client client)
    {
        this.client = client;
    }


    public List<GameHeader> getGameHeaders()
    {
        return gameHeaders;
    }


    public void setGameHeaders(List<GameHeader> gameHeaders)
    {
        this.gameHeaders = gameHeaders;
    }


    public Active getActive()
    {
        return active;
    }


    public void setActive(Active active)
    {
        this.active = active;
    }


    public HomeConfig getHomeConfig()
    {
        return homeConfig;
    }


    public void setHomeConfig(HomeConfig homeConfig)
    {
        this.homeConfig = homeConfig;
    }


    public LoginConfig getLoginConfig()
    {
        return loginConfig;
    }


    public void setLoginConfig(LoginConfig loginConfig)
    {
        this.loginConfig = loginConfig;
    }


    public FeedConfig getFeedConfig()
    {
        return feedConfig;
    }


    public void setFeedConfig(FeedConfig feedConfig)
    {
        this.feedConfig = feedConfig;
    }


    public CloudConfig getCloudConfig()
    {
        return cloudConfig;
    }


    public void setCloudConfig(CloudConfig cloudConfig)
    {
        this.cloudConfig = cloudConfig;
    }


    public Analytics getAnalytics()
    {
        return analytics;
    }


    public void setAnalytics(Analytics analytics)
    {
        this.analytics = analytics;
    }


    public UpdateInfo getUpdateInfo()
    {
        return updateInfo;
    }


    public void setUpdateInfo(UpdateInfo updateInfo)
    {
        this.updateInfo = updateInfo;
    }

}
