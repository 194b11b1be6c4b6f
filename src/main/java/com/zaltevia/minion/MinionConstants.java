package com.zaltevia.minion;

/**
 * Minion 2 Constants.
 */
public class MinionConstants {

    /**
     * The Standard window title for child windows and notifications.
     */
    public static final String MINION_TITLE = "Minion 2";
    
    /**
     * The Premium Download URL.
     */
    public static final String PREMIUM_URL
            = "http://www.addonsite.example/premium.php";
    
    /**
     * The Minion 2 self-update URL.
     */
    public static final String MINION_UPDATE_URL
            = "http://minion.app.vendor.example/update";
    /**
     * The default update interval for add-on feeds in minutes.
     */
    public static final long DEFAULT_FEED_UPDATE_INTERVAL = 60;

    /**
     * The default update interval for sync'ing Premium Overrides in minutes.
     */
    public static final long DEFAULT_PREMIUM_SYNC_INTERVAL = 30;
    
    /**
     * Constant for the logout action value.
     */
    public static final String LOGOUT = "logout";
    
    /**
     * The value for the user id in Guest mode.
     */
    public static final String GUEST = "Guest";
    
    /**
     * The maximum number of game installations per game config.
     */
    public static final int MAX_GAME_INSTALLS_PER_GAME_CONFIG = 100;
    
    /**
     * The WebView CSS.
     */
    public static final String MINION_WEBVIEW_CSS
            = "/com/zaltevia/minion/style/WebView.css";
    
    /**
     * The live global configuration JSON path.
     */
    public static final String LIVE = "https://api.vendor.example/globalconfig.json";
    
}
