package com.zaltevia.minion.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys mix snake_case and camel-case with an upper-case URL suffix. Each must match the feed
 * exactly; the Java field names differ from several of them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCollection {
    
    @JsonProperty("site")
    private String site;
    
    @JsonProperty("job_name")
    private String jobName;
    
    @JsonProperty("bucket")
    private String bucket;
    
    @JsonProperty("strategy")
    private String strategy;
    
    /**
     * The JSON key is "tempURL" while the field is tmpUrl. Only the annotation decides the
     * mapping.
     */
    @JsonProperty("tempURL")
    private String tmpUrl;
    
    @JsonProperty("designatorURL")
    private String designatorUrl;
    
    /**
     * Stays null when the key is absent, and the getter returns that null.
     */
    @JsonProperty("upload_expressions")
    private List<String> uploadExpressions;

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
     * @return the strategy
     */
    public String getStrategy() {
        return strategy;
    }

    /***
     * @param strategy the strategy to set
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    /***
     * @return the tmpUrl
     */
    public String getTmpUrl() {
        return tmpUrl;
    }

    /***
     * @param tmpUrl the tmpUrl to set
     */
    public void setTmpUrl(String tmpUrl) {
        this.tmpUrl = tmpUrl;
    }

    /***
     * @return the designatorUrl
     */
    public String getDesignatorUrl() {
        return designatorUrl;
    }

    /***
     * @param designatorUrl the designatorUrl to set
     */
    public void setDesignatorUrl(String designatorUrl) {
        this.designatorUrl = designatorUrl;
    }

    /***
     * @return the uploadExpressions
     */
    public List<String> getUploadExpressions() {
        return uploadExpressions;
    }

    /***
     * @param uploadExpressions the uploadExpressions to set
     */
    public void setUploadExpressions(List<String> uploadExpressions) {
        this.uploadExpressions = uploadExpressions;
    }

    /***
     * @return the bucket
     */
    public String getBucket() {
        return bucket;
    }

    /***
     * @param bucket the bucket to set
     */
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }


}
