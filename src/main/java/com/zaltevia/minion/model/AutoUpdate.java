/*
 * Immutable row value: title, version and date are set once in the constructor and only read
 * afterwards. The date is kept as the text it was given.
 */
package com.zaltevia.minion.model;

/**
 * One automatic add-on update, as listed in the options table.
 */
public class AutoUpdate {

    private final String title;
    private final String version;
    private final String date;

    public AutoUpdate(String title, String version, String date) {
        this.title = title;
        this.version = version;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }
}
