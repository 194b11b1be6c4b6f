/*
 * Jackson target for a response carrying "tempUrl" and "userid" keys. Field names differ from
 * these keys, so the annotations alone fix the JSON shape; unknown keys are skipped and absent
 * ones leave null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UploaderTmpUrlResponse
{

    @JsonProperty("tempUrl")
    private String tmpUrl;
    
    @JsonProperty("userid")
    private String userId;

    public String getTmpUrl()
    {
        return tmpUrl;
    }

    public void setTmpUrl(String tmpUrl)
    {
        this.tmpUrl = tmpUrl;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

}
