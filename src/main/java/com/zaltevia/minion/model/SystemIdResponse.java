/*
 * Holds a JSON response with user, system, UID and sync-date values, which the Jackson 1.x
 * annotations bind into these string fields.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown keys in the incoming JSON are skipped rather than making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemIdResponse {

    @JsonProperty("UserID")
    private String userId;

    @JsonProperty("SystemID")
    private String systemId;

    @JsonProperty("UIDs")
    private String Uids;

    /**
     * The sync date is kept as the raw JSON text and is not parsed into a date type.
     */
    @JsonProperty("DateSynced")
    private String syncDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getUids() {
        return Uids;
    }

    public void setUids(String uids) {
        Uids = uids;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

}
