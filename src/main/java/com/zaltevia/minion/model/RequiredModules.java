/*
 * Jackson binding for four string flags under the keys AddOn, OCR, CV and DataLog. Plain getters
 * return the raw strings, while the is... methods turn each into a boolean.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RequiredModules
{
    @JsonProperty("AddOn")
    private String addOn;

    @JsonProperty("OCR")
    private String ocr;
    
    @JsonProperty("CV")
    private String cv;
    
    @JsonProperty("DataLog")
    private String dataLog;

    public String getAddOn()
    {
        return addOn;
    }

    public void setAddOn(String addOn)
    {
        this.addOn = addOn;
    }

    public String getOcr()
    {
        return ocr;
    }

    public void setOcr(String ocr)
    {
        this.ocr = ocr;
    }

    public String getCv()
    {
        return cv;
    }

    public void setCv(String cv)
    {
        this.cv = cv;
    }

    public String getDataLog()
    {
        return dataLog;
    }

    public void setDataLog(String dataLog)
    {
        this.dataLog = dataLog;
    }

    /**
     * Only the exact string "1" counts as true, so "0", "true" or " 1" all give false. The field
     * must be non-null, because equals is called on it, not on the literal.
     */
    public boolean isOcr()
    {
        return this.ocr.equals("1");
    }

    public boolean isCv()
    {
        return this.cv.equals("1");
    }

    public boolean isAddOn()
    {
        return this.addOn.equals("1");
    }

    public boolean isDataLog()
    {
        return this.dataLog.equals("1");
    }
}
