/*
 * Downloads the home add-on list as JSON and hands it to the UI as an ObservableList of HomeAddOn.
 * Each run of the service builds a new Task from createTask, which requests the url fixed in the
 * constructor through the shared FeedClient client. Any failure in the request or the parse marks
 * the service as failed.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.HomeAddOn;
import com.zaltevia.minion.util.FeedClient;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class HomeAddOnService extends Service<ObservableList<HomeAddOn>> {
    /**
     * The type token lets Jackson produce HomeAddOn elements rather than untyped maps.
     */
    static class HomeAddOnType extends TypeReference<List<HomeAddOn>> {};
    
    /* The url used to retrieve the home addon config. */
    private String url;
    
    public HomeAddOnService(final String url) {
        this.url = url;
    }
    
    @Override
    protected Task<ObservableList<HomeAddOn>> createTask() {
        // A Task runs only once, so each service start needs this new instance.
        Task<ObservableList<HomeAddOn>> task = new Task<ObservableList<HomeAddOn>>() {
            @Override
            protected ObservableList<HomeAddOn> call() throws Exception {
                HttpClient client = FeedClient.getClient();
                HttpGet get = new HttpGet(url);
                
                HttpResponse response;
                
                HttpContext localContext = new BasicHttpContext();
                response = client.execute(get, localContext);
                
                ObjectMapper mapper = new ObjectMapper();
                
                // Unlike the game list, the single-value-as-array option is not set here, so the
                // payload must be a JSON array.
                List<HomeAddOn> addons = mapper.readValue(response.getEntity().getContent(), new HomeAddOnType());

                // The parsed list is wrapped so UI controls can bind to it directly.
                return FXCollections.observableArrayList(addons);
            }
        };
        
        return task;
    }
}
