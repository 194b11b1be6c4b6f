/*
 * Request body filled by the caller through setters and written by Jackson with the keys token,
 * strategy, bucket and contentType.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Posted to the data collection's temp URL to get an upload URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploaderTmpURLRequest {

    /**
     * Has a setter but no getter; Jackson still writes it because the field is annotated.
     */
    @JsonProperty("token")
    private String token;

    @JsonProperty("strategy")
    private String strategy;

    @JsonProperty("bucket")
    private String bucket;

    @JsonProperty("contentType")
    private String contentType;

    public void setToken(String token) {
        this.token = token;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
