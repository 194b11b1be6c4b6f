package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * All values stay as the raw strings from the JSON. currentBuild is never parsed, so any
 * comparison of builds is done by callers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client {
    
    /**
     * Keys are matched exactly, including case. Unknown keys are ignored.
     */
    @JsonProperty("CurrentBuild")
    private String currentBuild;
    
    @JsonProperty("DownloadURL")
    private String downloadUrl;
    
    @JsonProperty("MD5")
    private String md5;
    
    @JsonProperty("PatchNotes")
    private String patchNotes;

    /***
     * @return the currentBuild
     */
    public String getCurrentBuild() {
        return currentBuild;
    }

    /***
     * @param currentBuild the currentBuild to set
     */
    public void setCurrentBuild(String currentBuild) {
        this.currentBuild = currentBuild;
    }

    /***
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /***
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /***
     * @return the md5
     */
    public String getMd5() {
        return md5;
    }

    /***
     * @param md5 the md5 to set
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /***
     * @return the patchNotes
     */
    public String getPatchNotes() {
        return patchNotes;
    }

    /***
     * @param patchNotes the patchNotes to set
     */
    public void setPatchNotes(String patchNotes) {
        this.patchNotes = patchNotes;
    }

 
    
}
