/*
 * Holds one add-on's metadata as read from JSON by the Jackson 1.x mapper, with each capitalised
 * key bound by @JsonProperty to a private String field. Every value stays a String, counts and
 * dates included, so callers parse or convert as needed. A key absent from the payload leaves its
 * field null, and the plain getters and setters give other code access.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys with no matching field are dropped instead of failing the whole read, so extra keys in the
 * payload do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddOnDetails {

    @JsonProperty("UID")
    private String uid;

    @JsonProperty("UICATID")
    private String uiCatId;

    @JsonProperty("UIVersion")
    private String uiVersion;

    /**
     * Unlike its neighbours, this field keeps the upper-case name UIPending, and its accessors
     * follow it as getUIPending and setUIPending.
     */
    @JsonProperty("UIPending")
    private String UIPending;

    /**
     * Kept exactly as received; nothing in this class checks it against any file.
     */
    @JsonProperty("UIMD5")
    private String uiMD5;

    @JsonProperty("UIName")
    private String uiName;

    @JsonProperty("UIFileName")
    private String uiFileName;

    @JsonProperty("UIAuthorName")
    private String uiAuthorName;

    /**
     * Raw text with no format enforced here; parsing it into a date is left to callers.
     */
    @JsonProperty("UIDate")
    private String uiDate;

    @JsonProperty("UIDownload")
    private String uiDownload;

    @JsonProperty("UIDescription")
    private String uiDescription;

    @JsonProperty("UIChangeLog")
    private String uiChangeLog;

    /**
     * Text, not a number, so a value such as "1200" must be parsed before comparing or adding, and
     * a missing key gives null.
     */
    @JsonProperty("UIHitCount")
    private String uiHitCount;

    /**
     * Same as the hit count: a string that callers convert themselves.
     */
    @JsonProperty("UIFavoriteTotal")
    private String uiFavoriteTotal;

    @JsonProperty("UIDonationLink")
    private String uiDonationLink;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUiCatId() {
        return uiCatId;
    }

    public void setUiCatId(String uiCatId) {
        this.uiCatId = uiCatId;
    }

    public String getUiVersion() {
        return uiVersion;
    }

    public void setUiVersion(String uiVersion) {
        this.uiVersion = uiVersion;
    }

    public String getUIPending() {
        return UIPending;
    }

    public void setUIPending(String UIPending) {
        this.UIPending = UIPending;
    }

    public String getUiMD5() {
        return uiMD5;
    }

    public void setUiMD5(String uiMD5) {
        this.uiMD5 = uiMD5;
    }

    public String getUiName() {
        return uiName;
    }

    public void setUiName(String uiName) {
        this.uiName = uiName;
    }

    public String getUiFileName() {
        return uiFileName;
    }

    public void setUiFileName(String uiFileName) {
        this.uiFileName = uiFileName;
    }

    public String getUiAuthorName() {
        return uiAuthorName;
    }

    public void setUiAuthorName(String uiAuthorName) {
        this.uiAuthorName = uiAuthorName;
    }

    public String getUiDate() {
        return uiDate;
    }

    public void setUiDate(String uiDate) {
        this.uiDate = uiDate;
    }

    public String getUiDownload() {
        return uiDownload;
    }

    public void setUiDownload(String uiDownload) {
        this.uiDownload = uiDownload;
    }

    public String getUiDescription() {
        return uiDescription;
    }

    public void setUiDescription(String uiDescription) {
        this.uiDescription = uiDescription;
    }

    public String getUiChangeLog() {
        return uiChangeLog;
    }

    public void setUiChangeLog(String uiChangeLog) {
        this.uiChangeLog = uiChangeLog;
    }

    public String getUiHitCount() {
        return uiHitCount;
    }

    public void setUiHitCount(String uiHitCount) {
        this.uiHitCount = uiHitCount;
    }

    public String getUiFavoriteTotal() {
        return uiFavoriteTotal;
    }

    public void setUiFavoriteTotal(String uiFavoriteTotal) {
        this.uiFavoriteTotal = uiFavoriteTotal;
    }

    public String getUiDonationLink() {
        return uiDonationLink;
    }

    public void setUiDonationLink(String uiDonationLink) {
        this.uiDonationLink = uiDonationLink;
    }
}
