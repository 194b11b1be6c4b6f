package com.zaltevia.minion.analytics;

import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.util.ConfigurationManager;

import java.util.logging.Logger;

/**
 * Minion analytics class.
 */
public class AnalyticsEngine {
    
    /**
     * Field initialisers run on every construction. Each engine captures the tracking id and user
     * id as they are at that moment, from the global config and the configuration.
     */
    private static final Logger logger = Logger.getLogger(
            AnalyticsEngine.class.getName());
    
    /**
     * Minion Google Analytics tracking id.
     */
    private final String trackingId 
            = MinionController.getGlobalConfig().getAnalytics().getGoogleId();
    
    private final String userUuid = ConfigurationManager.getGAUserId();
    private final String label;
    private final String value;
    private final String category;
    private final String action;
    /**
     * This is sent as the "v" parameter of every event.
     */
    private final String version = "1";
    
    /**
     * The title of the add-on that the analytics event is for.
     */
    private final String addOnTitle;
    
    /**
     * The game configuration name that the analytics event took place in.
     */
    private final String gameName;
    
    /**
     * Creates an Minion AnalyticsEngine object.
     * @param category      The event category.
     * @param action        The event action.
     * @param label         The event label.
     * @param value         This group of parameters is used to assign a numeric
     *                      value to the interaction.
     * @param addOnName     The name of the add-on.
     * @param gameName      The name of the game config.
     */
    public AnalyticsEngine(String category, String action, String label, 
            String value, String addOnName, String gameName) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.addOnTitle = addOnName;
        this.gameName = gameName;
    }
    
    /**
     * Each call starts a new thread and returns at once. The caller gets no result or error,
     * because Task.run records any exception from call instead of throwing it.
     */
    public void trackEvent() {
        new Thread(new TrackEventTask(this), "Analytics Event Thread").start();
    }

    /**
     * Returns the Google Analytics Tracking Id.
     * @return The Google Analytics Tracking Id.
     */
    public String getTrackingId() {
        return trackingId;
    }
    
    /**
     * Returns the user UUID.
     * @return The user UUID.
     */
    public String getUserUuid() {
        return userUuid;
    }
    
    /**
     * Returns the event label.
     * @return The event label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the event value.
     * @return The event value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the event category.
     * @return The event category.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Returns the event action.
     * @return The event action.
     */
    public String getAction() {
        return action;
    }
    
    /**
     * Returns the version.
     * @return The version.
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Returns the add-on title.
     * @return The add-on title.
     */
    public String getAddOnTitle() {
        return addOnTitle;
    }

    /**
     * Returns the name of the game config.
     * @return The name of the game config.
     */
    public String getGameName() {
        return gameName;
    }
    
}
