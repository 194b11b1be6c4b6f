/*
 * Sends one Google Analytics Measurement Protocol event hit, built from an AnalyticsEngine's
 * fields. AnalyticsEngine.trackEvent runs it on a new thread; this works because Task is a
 * Runnable. call builds the form parameters, encodes them as the POST body and sends the request
 * through FeedClient's shared HttpClient. Any exception thrown by execute ends the task in the
 * failed state instead of reaching the thread that started it.
 */
package com.zaltevia.minion.analytics;

import com.zaltevia.minion.util.FeedClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Task object used to send a Google Analytics event.
 */
public class TrackEventTask extends Task<Void> {

    private static final Logger logger = Logger.getLogger(
            TrackEventTask.class.getName());
    
    /**
     * The Google Analytics Measurement Protocol target URL.
     */
    public static final String
                GA_MEASUREMENT_PROTOCOL_URL
            = "https://ssl.google-analytics.com/collect?";
    
    /**
     * Read only inside call, one getter per parameter.
     */
    private final AnalyticsEngine engine;
    
    /**
     * Creates a TrackEventTask object with the specified AnalyticsEngine.
     * @param engine The AnalyticsEngine object to be used to generate the 
     * Google tracking event.
     */
    public TrackEventTask(AnalyticsEngine engine) {
        this.engine = engine;
    }

    @Override
    protected Void call() throws Exception {
        
        HttpPost post = new HttpPost(GA_MEASUREMENT_PROTOCOL_URL);

        List<NameValuePair> nvps = new ArrayList<>();
        // For this protocol version, the engine always supplies "1".
        nvps.add(new BasicNameValuePair("v", engine.getVersion()));
        nvps.add(new BasicNameValuePair("tid", engine.getTrackingId()));
        nvps.add(new BasicNameValuePair("cid", engine.getUserUuid()));
        // The hit type is fixed, so every request made by this class is an event.
        nvps.add(new BasicNameValuePair("t", "event"));

        nvps.add(new BasicNameValuePair("ec", engine.getCategory()));
        nvps.add(new BasicNameValuePair("ea", engine.getAction()));
        nvps.add(new BasicNameValuePair("el", engine.getLabel()));
        // The value is sent as whatever string the engine holds; nothing here checks that it is
        // numeric.
        nvps.add(new BasicNameValuePair("ev", engine.getValue()));

        // Cache buster.
        nvps.add(new BasicNameValuePair("z", UUID.randomUUID().toString()));

        // Custom dimensions.
        nvps.add(new BasicNameValuePair("cd1", engine.getAddOnTitle()));
        // cd1 and cd2 carry the add-on title and the game name. Both default to "Unknown" when
        // they are built through AnalyticsEngineBuilder without being set.
        nvps.add(new BasicNameValuePair("cd2", engine.getGameName()));
        try {
            // If the encoding fails, the error is logged and the POST is sent with no body.
            post.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException ex) {
            logger.severe(ex.toString());
        }

        HttpClient client = FeedClient.getClient();

        // Network or protocol errors thrown here make the task fail. The response is only logged,
        // at FINEST.
        HttpResponse response = client.execute(post);

        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Measurement response status: {0}",
                    response.getStatusLine());
        }
        
        // A Task<Void> must still return a value, and null is the only value Void allows.
        return null;
    }
    
}
