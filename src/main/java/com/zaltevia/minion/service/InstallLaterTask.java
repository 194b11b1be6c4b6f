/*
 * Polls a per-user feed for pending add-on installs as a background JavaFX task, first at once and
 * then after each fifteen-minute sleep until cancelled, and does nothing at all for the Guest
 * login. Each poll turns the HTTP reply into a list through getResponseList. A non-empty list
 * either shows a dialog or goes straight to install, depending on the InstallNow choice kept
 * across polls. install queues downloads on the FX thread, then posts the handled list to a clear
 * URL, and any non-empty list in that reply is installed the same way.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.controller.InstallNowDialog;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.InstallLater;
import com.zaltevia.minion.model.InstallNow;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.FeedClient;
import com.zaltevia.minion.util.GameManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class InstallLaterTask extends Task<Void> {

    private static final Logger logger = Logger.getLogger(InstallLaterTask.class.getName());
    /**
     * 15 * 60 * 1_000 ms is 900,000 ms, the fifteen minutes slept between polls.
     */
    public static final long INSTALL_LATER_INTERVAL = 15 * 60 * 1_000;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private boolean running = true;
    private boolean autoInstall = false;
    /**
     * Kept for the task's whole life, so once auto-install is set, every later poll with items
     * skips the dialog.
     */
    private final InstallNow installNow = new InstallNow();
    private final HttpClient client = FeedClient.getClient();

    static {
        // Lets a lone JSON object, not wrapped in an array, be read as a one-element list.
        MAPPER.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    /**
     * A 204 reply or an empty body gives an empty list, meaning nothing is pending. Any other
     * non-200 status, or a body that fails to parse, gives null, which callers treat as failure.
     */
    private List<InstallLater> getResponseList(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 204) {
            return Collections.emptyList();
        } else if (response.getStatusLine().getStatusCode() != 200) {
            logger.log(Level.SEVERE, "InstallLater call failed; Status Code: {0}", response.getStatusLine().getStatusCode());
            return null;
        } else {
            try (BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());) {
                // Reading one byte tells an empty body apart from a real one, and reset rewinds so
                // Jackson still parses from the first byte.
                in.mark(1);
                if (in.read() == -1) {
                    return Collections.emptyList();
                } else {
                    in.reset();
                    List<InstallLater> il = MAPPER.readValue(in, new InstallLaterListType());
                    // A body of JSON null reads as null here and is turned into an empty list, so
                    // null stays reserved for failures.
                    if (il == null) {
                        return Collections.emptyList();
                    } else {
                        return il;
                    }
                }
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "InstallLater parse failed: {0}", ioe);
                return null;
            }
        }
    }

    @Override
    protected Void call() throws Exception {
        if (ConfigurationManager.getLoginId().equals("Guest")) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Skipping InstallLater for Guest.");
            }
            return null;
        }
        // Flag to run install later immediatly on first run.
        boolean noWait = true;
        // The loop is left only through the cancellation checks below.
        while (running) {
            if (!noWait) {
                try {
                    // An interrupt without cancellation is logged, and the poll then runs early
                    // instead of sleeping out the rest of the interval.
                    Thread.sleep(INSTALL_LATER_INTERVAL);
                } catch (InterruptedException ex) {
                    if (isCancelled()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Cancelled");
                        }
                        return null;
                    } else {
                        logger.severe(ex.toString());
                    }
                }
            }
            // From here on, every pass sleeps first, so each continue below waits a full interval
            // before retrying.
            noWait = false;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Install Later start");
            }
            if (isCancelled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Cancelled");
                }
                break;
            }

            // The list URL is the feed base plus the login id plus ".json". For example, login
            // "abc" gives the base followed by "abc.json".
            String url = MinionController.getGlobalConfig().getFeedConfig().getInstallLaterListUrl() + ConfigurationManager.getLoginId() + ".json";
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Install Later fetching {0}", url);
            }
            final HttpGet get = new HttpGet(url);
            HttpResponse response;
            try {
                response = client.execute(get);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "InstallLater fetch failed: {0}; Retrying later", ex);
                continue;
            }
            List<InstallLater> il = getResponseList(response);
            if (il == null) {
                logger.log(Level.SEVERE, "InstallLater failed to process {0}; Retrying later", url);
                continue;
            }
            if (il.isEmpty()) {
                continue;
            }

            // Only Install Now calls install. Install Later only records the choice and posts
            // nothing to the clear URL.
            if (!installNow.isAutoInstall()) {
                InstallNowDialog ind = new InstallNowDialog();
                Platform.runLater(() -> {
                    MinionController.getRootPane().getChildren().add(ind);
                }
                );
                // These handlers run on the FX thread. They are attached from the task thread
                // after the dialog is queued to appear.
                ind.getInstallLaterButton().setOnAction(t -> {
                    installNow.setInstallNow(false);
                    // With the prompt-later box unticked, auto-install is set whichever button is
                    // pressed, so the next poll with items installs without asking.
                    installNow.setAutoInstall(!ind.getPromptLaterCheckBox().isSelected());
                    MinionController.closeTopDialog();
                }
                );
                ind.getInstallNowButton().setOnAction(t -> {
                    installNow.setInstallNow(true);
                    installNow.setAutoInstall(!ind.getPromptLaterCheckBox().isSelected());
                    MinionController.closeTopDialog();
                    install(il);
                }
                );
            } else {
                install(il);
            }
        }

        return null;
    }

    /**
     * Runs on a new thread, so a call from the Install Now handler does not block the FX thread on
     * network work.
     */
    private void install(List<InstallLater> ils) {
        new Thread(() -> {
            List<AddOn> addOns = new ArrayList<>();
            List<DownloadRequest> downloadRequests = new ArrayList<>();
            for (InstallLater installLater : ils) {
                // Makes one request per matching install per uid. For example, a game with 2
                // installs and 3 uids yields 6 download requests.
                for (GameInstall gi : GameManager.getInstance().getGameInstalls(installLater.getGameId())) {
                    for(String uid : installLater.getUids()){
                        AddOn addOn = gi.getGameConfig().getAddOn(uid);
                        addOns.add(addOn);
                        downloadRequests.add(new DownloadRequest(addOn, gi, false, DownloadType.INSTALL));
                    }
                }
            }
            // Downloads are queued on the FX thread, and the clear POST below goes ahead without
            // waiting for them.
            Platform.runLater(() -> DownloadManager.download(downloadRequests));
            HttpPost post = new HttpPost(new StringBuilder(MinionController.getGlobalConfig().getFeedConfig().getInstallLaterClearUrl()).append(ConfigurationManager.getLoginId()).append(".json").toString());
            List<InstallLater> newList = null;
            try {
                // The whole handled list is posted as JSON, and the reply is read with the same
                // rules as a poll reply.
                String payload = MAPPER.writeValueAsString(ils);
                post.setEntity(new StringEntity(payload));
                HttpResponse response = client.execute(post);
                newList = getResponseList(response);
                if(newList == null){
                    logger.severe("Invalid response received from installation POST.");
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Failed to register installation", ex);
            }
            // A non-empty reply starts another install, which runs on its own new thread.
            if (newList != null && newList.size() > 0) {
                install(newList);
            }
        }, "Install Later Clear Thread").start();
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Success");
        }
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Cancelled");
        }
    }

    @Override
    protected void failed() {
        super.failed();
        logger.severe(this.getException().toString());
    }

    /**
     * A named subclass keeps the generic List<InstallLater> type available to Jackson at runtime.
     */
    static class InstallLaterListType extends TypeReference<List<InstallLater>> {
    }
}
