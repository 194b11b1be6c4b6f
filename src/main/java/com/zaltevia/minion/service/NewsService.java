/*
 * Downloads a JSON feed from the given address and returns it as an observable list of News. Each
 * start or restart of this JavaFX Service builds a fresh Task whose call runs off the FX thread,
 * and its return becomes the service's value.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.News;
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

public class NewsService extends Service<ObservableList<News>> {

    private String url;

    public NewsService(String url) {
        this.url = url;
    }

    @Override
    protected Task<ObservableList<News>> createTask() {
        return new Task<ObservableList<News>>() {
            @Override
            protected ObservableList<News> call() throws Exception {
                HttpClient client = FeedClient.getClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response = client.execute(get);

                ObjectMapper mapper = new ObjectMapper();
                // With this feature, a single JSON object that is not wrapped in an array still
                // parses as a one-element list.
                mapper.configure(
                        DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                        true);
                List<News> news = mapper.readValue(
                        response.getEntity().getContent(),
                        new NewsListTypeReference());
                
                return FXCollections.observableArrayList(news);
            }
        };
    }

    /**
     * Subclassing keeps the full List<News> type at runtime, which erasure would otherwise lose,
     * so Jackson builds News elements rather than maps.
     */
    static class NewsListTypeReference extends TypeReference<List<News>> {
    }
}
