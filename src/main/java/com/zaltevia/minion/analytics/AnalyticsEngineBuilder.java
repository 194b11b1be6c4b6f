package com.zaltevia.minion.analytics;

/**
 * Builder class for the <code>AnalyticsEngine</code>.
 */
public class AnalyticsEngineBuilder {
    
    private String category;
    private String action;
    private String label;
    private String value;
    /**
     * The add-on title and game name default to "Unknown". Category, action, label and value stay
     * null unless they are set.
     */
    private String addOnTitle = "Unknown";
    private String gameName = "Unknown";
    
    /**
     * Set the event category.
     * @param category The event category.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * Set the event action.
     * @param action The event action.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * Set the event label.
     * @param label The event label.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Set the event value.
     * @param value The event value.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Set the add-on title.
     * @param addOnTitle The add-on title.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setAddOnTitle(String addOnTitle) {
        this.addOnTitle = addOnTitle;
        return this;
    }

    /**
     * Set the name of the game config.
     * @param gameName The name of the game config.
     * @return This builder.
     */
    public AnalyticsEngineBuilder setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }

    /**
     * Each call creates a new engine, so a builder can be reused. No field is checked.
     */
    public AnalyticsEngine createAnalyticsEngine() {
        return new AnalyticsEngine(category, action, label, value, addOnTitle,
                gameName);
    }
}
