/*
 * Downloads a JSON feed from the given address and returns it as an observable list of
 * NetworkSpotlight entries, in the same way as the news feed service. Each start or restart of
 * this JavaFX Service creates a new Task. Its call issues the GET with the client from FeedClient,
 * parses the body and wraps the result, and any exception thrown fails the task.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.NetworkSpotlight;
import com.zaltevia.minion.util.FeedClient;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SpotlightService extends Service<ObservableList<NetworkSpotlight>> {

    private String url;

    public SpotlightService(String url) {
        this.url = url;
    }

    @Override
    protected Task<ObservableList<NetworkSpotlight>> createTask() {
        return new Task<ObservableList<NetworkSpotlight>>() {
            @Override
            protected ObservableList<NetworkSpotlight> call() throws Exception {
                HttpClient client = FeedClient.getClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response = client.execute(get);

                ObjectMapper mapper = new ObjectMapper();
                // A lone JSON object in the body that is not wrapped in an array is accepted as a
                // one-element list.
                mapper.configure(
                        DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                        true);
                List<NetworkSpotlight> spotlights = mapper.readValue(
                        response.getEntity().getContent(),
                        new SpotlightListTypeReference());

                return FXCollections.observableArrayList(spotlights);
            }
        };
    }

    /**
     * Captures List<NetworkSpotlight> at runtime so Jackson builds typed elements.
     */
    static class SpotlightListTypeReference extends TypeReference<List<NetworkSpotlight>> {
    }
}
