/*
 * Holds the endpoint that analytics code sends Measurement Protocol hits to.
 */
package com.zaltevia.minion.analytics;

public class AnalyticsConstants {

    /**
     * Uses HTTPS and keeps the trailing slash as written.
     */
    public static final String GOOGLE_MEASUREMENT_PROTOCOL_URL = "https://ssl.google-analytics.com/collect/";

}
