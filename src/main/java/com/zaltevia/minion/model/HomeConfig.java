/*
 * Jackson binding for the object under GlobalConfig's "Home" key, holding the "NetworkSpotlight"
 * and "News" strings; unknown keys are skipped and absent ones leave null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HomeConfig
{

    @JsonProperty("NetworkSpotlight")
    private String networkSpotlight;

    @JsonProperty("News")
    private String news;


    public String getNetworkSpotlight()
    {
        return networkSpotlight;
    }


    public void setNetworkSpotlight(String networkSpotlight)
    {
        this.networkSpotlight = networkSpotlight;
    }


    public String getNews()
    {
        return news;
    }


    public void setNews(String news)
    {
        this.news = news;
    }

}
