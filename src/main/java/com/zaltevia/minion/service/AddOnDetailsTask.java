/*
 * Does the same JSON download and parse as the JavaFX service, but as a plain Callable, so it can
 * run on any executor and returns an ordinary list. It sends a GET to the constructor's URL
 * through the shared feed client, and Jackson maps the body straight to AddOnDetails objects.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.util.FeedClient;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class AddOnDetailsTask implements Callable<List<AddOnDetails>> {

	private String url;
	
	public AddOnDetailsTask(final String url) {
		this.url = url;
	}

	@Override
	public List<AddOnDetails> call() throws Exception {

			HttpClient client = FeedClient.getClient();
			final HttpGet get = new HttpGet(url);
			final HttpContext localContext = new BasicHttpContext();
			final HttpResponse response = client.execute(get, localContext);

			final ObjectMapper mapper = new ObjectMapper();

			// Exceptions from the request or from parsing are not caught and propagate to whoever
			// invokes call.
			List<AddOnDetails> details = mapper.readValue(response.getEntity().getContent(), new AddOnDetailsListTypeReference());
			return details;
	}

	static class AddOnDetailsListTypeReference extends TypeReference<List<AddOnDetails>> {}
}
