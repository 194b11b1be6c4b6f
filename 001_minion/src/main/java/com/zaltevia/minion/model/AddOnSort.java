package com.zaltevia.minion.model;

public enum AddOnSort {

    /**
     * Text sorts start ascending. Downloads, favorites and date start descending.
     */
    TITLE("Title", true),
    AUTHOR("Author", true),
    CATEGORY("Category", true),
    DOWNLOADS("Downloads", false),
    FAVORITES("Favorites", false),
    DATE("Latest", false);
    
    private final String name;
    private final boolean defaultAscending;
    
    AddOnSort(String name, boolean defaultAscending) {
        this.name = name;
        this.defaultAscending = defaultAscending;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultAscending() {
        return defaultAscending;
    }
}
