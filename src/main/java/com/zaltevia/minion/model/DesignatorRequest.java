package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Shares the site, job_name and strategy keys with DataCollection. Both must use the same spelling
 * for values to carry across.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DesignatorRequest {

    @JsonProperty("site")
    private String site;
    
    @JsonProperty("job_name")
    private String jobName;
    
    /**
     * Key is "raw_uri" in snake case. Renaming the field does not change it.
     */
    @JsonProperty("raw_uri")
    private String rawUri;
    
    @JsonProperty("owner")
    private String owner;
    
    @JsonProperty("strategy")
    private String strategy;

    /***
     * @return the site
     */
    public String getSite() {
        return site;
    }

    /***
     * @param site the site to set
     */
    public void setSite(String site) {
        this.site = site;
    }

    /***
     * @return the jobName
     */
    public String getJobName() {
        return jobName;
    }

    /***
     * @param jobName the jobName to set
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /***
     * @return the rawUri
     */
    public String getRawUri() {
        return rawUri;
    }

    /***
     * @param rawUri the rawUri to set
     */
    public void setRawUri(String rawUri) {
        this.rawUri = rawUri;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @return the strategy
     */
    public String getStrategy() {
        return strategy;
    }

    /**
     * @param strategy the strategy to set
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
