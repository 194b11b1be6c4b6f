/*
 * Exchanges a login or a stored refresh token for tokens at the login configuration's CAS token
 * endpoint. Both methods POST a Jackson-built JSON body through a client from FeedClient. On
 * status 200 they store the returned tokens in ConfigurationManager, on 400 they add an error pane
 * to the controller's root pane, and on any other status they log a warning. They return null in
 * every case but 200. getRefreshToken relies on an earlier successful getAccessToken having stored
 * a refresh token, and sends nothing when none is stored.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.StandardErrorPane;
import com.zaltevia.minion.model.AccessTokenRequest;
import com.zaltevia.minion.model.AccessTokenResponse;
import com.zaltevia.minion.model.RefreshTokenRequest;
import com.zaltevia.minion.model.RefreshTokenResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;

public class CASUtils {

    private static final Logger logger = Logger.getLogger(CASUtils.class.getName());

    /**
     * Grant type sent with the access-token request to ask for the username-and-password flow.
     */
    private static final String PASSWORD = "password";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Returns the parsed response only on 200, after saving the access token, refresh token and
     * user id for later calls; a rejected login, any other status or an I/O error all give null.
     */
    public static AccessTokenResponse getAccessToken(String user, String password) {

        HttpPost post = new HttpPost(MinionController.getGlobalConfig().getLoginConfig().getCasToken());
        post.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        post.addHeader(ACCEPT, APPLICATION_JSON);

        AccessTokenRequest accessTokenRequest = new AccessTokenRequest();
        accessTokenRequest.setGrantType(PASSWORD);
        accessTokenRequest.setUserName(user);
        accessTokenRequest.setPassword(password);

        ObjectMapper mapper = new ObjectMapper();
        HttpClient client = FeedClient.getClient();
        AccessTokenResponse accessTokenResponse = null;

        try {
            String payload = mapper.writeValueAsString(accessTokenRequest);
            // The body is tagged application/json, matching the Content-Type header added above.
            post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();

            switch (status) {
                case 200:
                    accessTokenResponse = mapper.readValue(response.getEntity().getContent(), AccessTokenResponse.class);
                    ConfigurationManager.setAccessToken(accessTokenResponse.getAccessToken());
                    ConfigurationManager.setRefreshToken(accessTokenResponse.getRefreshToken());
                    ConfigurationManager.setLoginId(user);
                    break;
                case 400:
                    // Bad params or username/password
                    StandardErrorPane sep = new StandardErrorPane();
                    sep.getErrorTextArea().setText("Login failed.  Please check your userid and password.");
                    // The pane is shown by adding it as a child of the root pane, on top of the
                    // current view.
                    MinionController.getRootPane().getChildren().add(sep);
                    break;
                default:
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Unknown status returned for AccessToken request (status: {0})", status);
                    }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return accessTokenResponse;
    }

    /**
     * Posts the stored refresh token to the same endpoint and, on 200, replaces only the stored
     * access token; the stored refresh token stays as it was.
     */
    public static RefreshTokenResponse getRefreshToken() {

        RefreshTokenResponse refreshTokenResponse = null;

        HttpPost post = new HttpPost(MinionController.getGlobalConfig().getLoginConfig().getCasToken());
        post.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        post.addHeader(ACCEPT, APPLICATION_JSON);

        String refreshToken = ConfigurationManager.getRefreshToken();

        // With no refresh token stored, no request is built into a call and null is returned.
        if (refreshToken != null) {

            RefreshTokenRequest tokenRequest = new RefreshTokenRequest(refreshToken);

            ObjectMapper mapper = new ObjectMapper();
            HttpClient client = FeedClient.getClient();
            HttpResponse response;
            int status;

            try {
                String payload = mapper.writeValueAsString(tokenRequest);
                post.setEntity(new StringEntity(payload));
                response = client.execute(post);
                status = response.getStatusLine().getStatusCode();

                switch (status) {
                    case 200:
                        refreshTokenResponse = mapper.readValue(response.getEntity().getContent(), RefreshTokenResponse.class);
                        String accessToken = refreshTokenResponse.getAccessToken();
                        ConfigurationManager.setAccessToken(accessToken);
                        break;
                    case 400:
                        // Unlike the login path, this pane is added without any error text being
                        // set.
                        StandardErrorPane sep = new StandardErrorPane();
                        MinionController.getRootPane().getChildren().add(sep);
                        break;
                    default:
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Unexpected status while fetching refresh token (status: {0})",
                                    status);
                        }
                }
            } catch (UnsupportedEncodingException ex) {
                // UnsupportedEncodingException is a subclass of IOException and is caught first,
                // so this branch logs only its message string and not the stack trace.
                logger.severe(ex.toString());
            } catch (IOException ex) {
                Logger.getLogger(CASUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return refreshTokenResponse;
    }
}
