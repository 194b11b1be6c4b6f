/*
 * Jackson-bound feed settings holding three string values read from the InstallLaterList,
 * InstallLaterClear and DownloadHitCounter keys; other keys are ignored, and absent ones stay
 * null.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedConfig {

    /**
     * The JSON key has no Url suffix, but the field and its accessors do; the value is stored as
     * plain text and is not checked as a URL.
     */
    @JsonProperty("InstallLaterList")
    private String installLaterListUrl;

    @JsonProperty("InstallLaterClear")
    private String installLaterClearUrl;

    @JsonProperty("DownloadHitCounter")
    private String downloadHitCounter;

    public String getInstallLaterListUrl() {
        return installLaterListUrl;
    }

    public void setInstallLaterListUrl(String installLaterListUrl) {
        this.installLaterListUrl = installLaterListUrl;
    }

    public String getInstallLaterClearUrl() {
        return installLaterClearUrl;
    }

    public void setInstallLaterClearUrl(String installLaterClearUrl) {
        this.installLaterClearUrl = installLaterClearUrl;
    }

    public String getDownloadHitCounter() {
        return downloadHitCounter;
    }

    public void setDownloadHitCounter(String downloadHitCounter) {
        this.downloadHitCounter = downloadHitCounter;
    }
}
