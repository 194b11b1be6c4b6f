/*
 * Downloads a JSON array from the URL given at construction and returns it as an observable list
 * of add-on details, run as a JavaFX Service so the request stays off the application thread. Each
 * start creates a fresh Task that sends a GET through the shared feed client. Jackson then parses
 * the response body, and the result is wrapped for binding to UI controls.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.AddOnDetails;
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

public class AddOnDetailsService extends Service<ObservableList<AddOnDetails>> {

	private String url;
	
	public AddOnDetailsService(final String url) {
		this.url = url;
	}

	@Override
	protected Task<ObservableList<AddOnDetails>> createTask() {
		return new Task<ObservableList<AddOnDetails>>() {

			@Override
			protected ObservableList<AddOnDetails> call() throws Exception {

				HttpClient client = FeedClient.getClient();
				final HttpGet get = new HttpGet(url);
				final HttpContext localContext = new BasicHttpContext();
				final HttpResponse response = client.execute(get, localContext);

				final ObjectMapper mapper = new ObjectMapper();

				List<AddOnDetails> details = 
				 mapper.readValue(response.getEntity().getContent(), new AddOnDetailsListTypeReference());
				return FXCollections.observableArrayList(details);
			}
			
		};
	}

	/**
	 * Captures the generic list type, so Jackson builds AddOnDetails elements instead of untyped
	 * maps.
	 */
	static class AddOnDetailsListTypeReference extends TypeReference<List<AddOnDetails>> {
	}
}
