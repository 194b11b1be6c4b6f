/*
 * Sends one file in three HTTP steps, using the endpoints and settings of a DataCollection. A JSON
 * POST carrying the access token, strategy, bucket and content type asks for a temporary upload
 * URL. The file is then PUT to that URL, and after a 200 a JSON POST to the designator URL reports
 * the site, job name, temporary URL, owning user id and strategy. Each step runs only after the
 * step before it returned 200, and the file is deleted whenever upload reaches its end.
 */
package com.zaltevia.minion.module.uploader;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zaltevia.minion.model.DataCollection;
import com.zaltevia.minion.model.DesignatorRequest;
import com.zaltevia.minion.model.UploaderTmpURLRequest;
import com.zaltevia.minion.model.UploaderTmpUrlResponse;
import com.zaltevia.minion.util.CASUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.FeedClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;

public class UploaderImpl implements Uploader {

	private static final Logger logger = Logger.getLogger(UploaderImpl.class.getName());

	/**
	 * Supplies the tmp URL and designator URL endpoints, the strategy, the bucket, the site and
	 * the job name.
	 */
	private final DataCollection dataCollection;
	/**
	 * The file sent by the PUT and deleted when upload ends.
	 */
	private final Path path;
	// Set by the first 400, so that the upload is retried once only.
	private boolean retried = false;

	@AssistedInject
	public UploaderImpl(@Assisted("dataCollection") DataCollection dataCollection, @Assisted("path") Path path) {

		this.dataCollection = dataCollection;
		this.path = path;
	}

	@Override
	public void upload() {

		UploaderTmpURLRequest tmpRequest = new UploaderTmpURLRequest();
		// Read on every call, so the retry after a 400 builds a fresh request with whatever token
		// is current after the refresh.
		tmpRequest.setToken(ConfigurationManager.getAccessToken());
		tmpRequest.setStrategy(dataCollection.getStrategy());
		tmpRequest.setBucket(dataCollection.getBucket());
		// The same content type is declared again as the PUT header, so the upload matches what
		// the temporary URL was requested for.
		tmpRequest.setContentType("binary/octet-stream");

		HttpPost post = new HttpPost(dataCollection.getTmpUrl());
		HttpClient client = FeedClient.getClient();
		ObjectMapper mapper = new ObjectMapper();
		// Stays null if serialising or sending the request throws an IOException. Each later step
		// checks for null before reading a status.
		HttpResponse response = null;
		int status;

		if (logger.isLoggable(Level.FINE)) {
			// In MessageFormat, '{' and '}' print literal braces and '' prints one quote, so this
			// logs, for example, { strategy : 's', bucket : 'b', contentType :
			// 'binary/octet-stream' }.
			logger.log(Level.FINE, "Requesting tmpUrl '{' strategy : ''{0}'', bucket : ''{1}'', contentType : ''{2}'' '}'", new Object[]{tmpRequest.getStrategy(), tmpRequest.getBucket(), tmpRequest.getContentType()});
		}

		try {
			post.setEntity(new StringEntity(mapper.writeValueAsString(tmpRequest)));
			response = client.execute(post);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		if (response != null) {
			status = response.getStatusLine().getStatusCode();

			UploaderTmpUrlResponse tmpResponse = null;

			switch (status) {
				case 200:
					try {
						// If parsing throws, tmpResponse stays null, and the PUT and designator
						// steps are skipped.
						tmpResponse = mapper.readValue(response.getEntity().getContent(), UploaderTmpUrlResponse.class);

						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "TmpUrl request succeeded: '{' tmpUrl : ''{0}'', userId : {1}'}'", new Object[]{tmpResponse.getTmpUrl(), tmpResponse.getUserId()});
						}
					} catch (IOException ex) {
						logger.log(Level.SEVERE, null, ex);
					}
					break;

				// A first 400 is treated as an expired token: refresh it, then retry the whole
				// upload. The return skips the delete here because the retry deletes. A second 400
				// falls through to the warning below.
				case 400:

					if (!retried) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Access token is expired, initiating refresh.");
						}

						retried = true;
						CASUtils.getRefreshToken();
						upload();
						return;
					}

				default: {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, "Unhandled status {0}", status);
					}
				}


			}

			// Without a temporary URL there is nowhere to upload to.
			if (tmpResponse != null) {
				// The file is streamed from disk as the PUT body rather than read into memory.
				FileEntity entity = new FileEntity(path.toFile(), ContentType.APPLICATION_OCTET_STREAM);
				HttpPut put = new HttpPut(tmpResponse.getTmpUrl());
				put.setHeader("Content-Type", "binary/octet-stream");
				put.setEntity(entity);

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Uploading {0}", path);
				}

				// Cleared so that a failed PUT is not mistaken for the earlier POST's response.
				response = null;
				try {
					response = client.execute(put);
				} catch (IOException ex) {
					logger.log(Level.SEVERE, null, ex);
				}

				if (response != null) {
					status = response.getStatusLine().getStatusCode();

					switch (status) {
						case 200:
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("Upload succeeded. Notifying designator.");
							}

							post = new HttpPost(dataCollection.getDesignatorUrl());

							DesignatorRequest designatorRequest = new DesignatorRequest();
							designatorRequest.setSite(dataCollection.getSite());
							designatorRequest.setJobName(dataCollection.getJobName());
							// The designator is told where the file went, using the temporary URL
							// it was PUT to, and who owns it, using the user id from the tmp URL
							// response.
							designatorRequest.setRawUri(tmpResponse.getTmpUrl());
							designatorRequest.setOwner(tmpResponse.getUserId());
							designatorRequest.setStrategy(dataCollection.getStrategy());

							// Cleared for the same reason as before the PUT, so a failed
							// notification leaves no stale status behind.
							response = null;
							try {
								post.setEntity(new StringEntity(mapper.writeValueAsString(designatorRequest)));
								response = client.execute(post);
							} catch (IOException ex) {
								logger.log(Level.SEVERE, null, ex);
							}

							if (response != null) {
								status = response.getStatusLine().getStatusCode();

								switch (status) {
									case 200:
										if (logger.isLoggable(Level.FINE)) {
											logger.fine("Designator notification successful.");
										}
										break;
									default:
										if (logger.isLoggable(Level.WARNING)) {
											logger.log(Level.WARNING, "Unhandled status {0}", status);
										}
										break;
								}

							}
							break;
						default:
							if (logger.isLoggable(Level.WARNING)) {
								logger.log(Level.WARNING, "Unhandled status {0}", status);
							}
							break;
					}
				}
			}
		}

		// Runs after success and after every logged failure, so a file is sent at most once per
		// call. A failed delete is only logged.
		try {
			Files.delete(path);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

	}
}
