/*
 * Two download kinds, each carrying a lowercase label returned by getType.
 */
package com.zaltevia.minion.model;

public enum DownloadType {
    INSTALL("install"), UPDATE("update");
    private String type;

    DownloadType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
