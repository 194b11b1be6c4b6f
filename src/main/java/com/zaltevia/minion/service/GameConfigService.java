/*
 * Fetches the list of supported games as JSON over HTTP and turns it into GameConfig objects, off
 * the JavaFX application thread. Each start or restart of the service calls createTask for a fresh
 * Task, which reads the url given at construction and uses the shared client from FeedClient. Any
 * network or parsing exception leaves the call method and marks the task, and so the service, as
 * failed.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.util.FeedClient;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Retrieves the list of supported games.
 */
public class GameConfigService extends Service<List<GameConfig>> {
    /**
     * Subclassing TypeReference keeps the full generic type at runtime, so Jackson builds
     * GameConfig elements instead of plain maps.
     */
    static class GameListTypeReference extends TypeReference<List<GameConfig>> {
    };

    private static final Logger logger = Logger.getLogger(GameConfigService.class.getName());

    /* The url used to retrieve the game config. */
    private String url;

    public GameConfigService(String url) {
        this.url = url;
    }

    @Override
    protected Task<List<GameConfig>> createTask() {
        Task<List<GameConfig>> task = new Task<List<GameConfig>>() {
            @Override
            protected List<GameConfig> call() throws Exception {
                HttpClient client = FeedClient.getClient();
                HttpGet get = new HttpGet(url);

                HttpResponse response;

                HttpContext localContext = new BasicHttpContext();
                // A fresh context per request keeps per-request state apart even though the client
                // itself is shared.
                response = client.execute(get, localContext);

                ObjectMapper mapper = new ObjectMapper();
                // A lone JSON object, not wrapped in an array, is read as a one-element list.
                mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

                List<GameConfig> games = mapper.readValue(response.getEntity().getContent(), new GameListTypeReference());

                // The check skips building the joined string when FINE logging is off.
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(new StringBuilder("Games: ").append(games).toString());
                }

                // On success JavaFX publishes this list as the service's value on the application
                // thread.
                return games;
            }
        };

        return task;
    }
}
