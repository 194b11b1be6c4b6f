/*
 * Queues add-on download requests and runs them in batches on one background thread. download puts
 * requests on downloadQueue. The thread from startUpdater takes one request, drains more up to the
 * configured concurrency into drainList, and starts a DownloadService for each on the JavaFX
 * thread. It then waits on a latch until every service in the batch has succeeded or failed before
 * clearing the batch. inProgress reports an add-on/install pair as busy from the moment it is
 * queued until its batch is cleared; nothing leaves the queue until startUpdater has started the
 * thread.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.controller.OptionsPane;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AutoUpdate;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.service.DownloadService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.concurrent.Worker;

public class DownloadManager {

    private static final Logger logger = Logger.getLogger(DownloadManager.class.getName());

    /**
     * Unbounded, so download never blocks; take blocks the updater thread until a request arrives.
     */
    private static final BlockingQueue<DownloadRequest> downloadQueue = new LinkedBlockingQueue<>();

    // drainList takes the batches drained from downloadQueue; inProgress reads it from the UI thread
    private static final List<DownloadRequest> drainList = new CopyOnWriteArrayList<>();
    /**
     * Format for the timestamp saved with each auto-updated add-on and shown in the options table
     * row.
     */
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("MM.dd.yyyy h:mma");
    /**
     * Format for the "Last AddOn Update" label text and the stored last auto-update date.
     */
    private static final SimpleDateFormat lastDateFormat = new SimpleDateFormat("MMMMM dd, yyyy h:mma");

    /**
     * Replaced for each batch and sized to it, so one countDown per finished request releases the
     * updater once the whole batch is done.
     */
    private static CountDownLatch downloadLatch;

    private DownloadManager() {

    }

    /**
     * Scans the waiting queue first and then the running batch, matching both add-on and install
     * by equals.
     */
    public static boolean inProgress(AddOn addOn, GameInstall gameInstall) {
        boolean inProgress = false;

        for (DownloadRequest ur : downloadQueue) {
            if (addOn.equals(ur.getAddOn()) && gameInstall.equals(ur.getGameInstall())) {
                inProgress = true;
                break;
            }
        }
        if (!inProgress) {
            // CopyOnWriteArrayList iterates over a snapshot, so this loop does not fail while the
            // updater thread adds to or clears the list.
            for (DownloadRequest ur : drainList) {
                if (addOn.equals(ur.getAddOn()) && gameInstall.equals(ur.getGameInstall())) {
                    inProgress = true;
                    break;
                }
            }
        }
        return inProgress;
    }

    /**
     * Progress for the pair is set to -1.0 before the request is queued; the class lock keeps this
     * from interleaving with the list form.
     */
    public static synchronized void download(DownloadRequest updateRequest) {
        ProgressManager.getInstance().setProgressProperty(updateRequest.getAddOn(), updateRequest.getGameInstall(), -1.0);
        downloadQueue.add(updateRequest);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "DownloadRequest: {0} - {1} - {2}",
                    new Object[]{updateRequest.getAddOn().getUiName(), updateRequest.getGameInstall().getUniqueGameId(),
                        updateRequest.getDownloadType()});
        }
    }

    /**
     * Holding the class lock across the loop keeps this list's requests contiguous in the queue
     * relative to other download calls.
     */
    public static synchronized void download(List<DownloadRequest> downloadRequests) {
        for (DownloadRequest dr : downloadRequests) {
            download(dr);
        }
    }

    public static void startUpdater() {
        Thread t = new Thread(() -> {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Starting UpdateManager.");
            }
            // Read once when the thread starts, so later changes to the setting do not reach the
            // running loop.
            int concurrentUpdates = ConfigurationManager.getConcurrentUpdates();

            int drainCount = 0;

            while (true) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "PreTake - DownloadQueue size: {0}", downloadQueue.size());
                    for (DownloadRequest lur : downloadQueue) {
                        logger.log(Level.FINE, "\tPreTake downloadQueue )))-----> {0}", lur.getAddOn().getUiName());
                    }
                }
                try {
                    // Taking the first request blocks while the queue is empty; the rest of the
                    // batch is then drained without waiting.
                    drainList.add(downloadQueue.take());
                } catch (InterruptedException ex) {
                    Logger.getLogger(DownloadManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "PreDrain - DownloadQueue size: {0}", downloadQueue.size());
                    for (DownloadRequest lur : downloadQueue) {
                        logger.log(Level.FINE, "\tPreDrain downloadQueue >>>-----> {0}", lur.getAddOn().getUiName());
                    }
                }

                // A setting n above 1 drains up to n-1 more, giving batches of at most n: with 3
                // and five queued, 3 run now and 2 in the next round. A setting of 1 drains
                // nothing, so requests run singly, and one below 1 drains everything queued.
                if (concurrentUpdates > 1) {
                    drainCount = downloadQueue.drainTo(drainList, concurrentUpdates - 1);
                } else if (concurrentUpdates < 1) {
                    drainCount = downloadQueue.drainTo(drainList);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Drained {0} updates - Drainlist size: {1} - UpdateQueue size: {2}",
                            new Object[]{drainCount, drainList.size(), downloadQueue.size()});
                    for (DownloadRequest lur : drainList) {
                        logger.log(Level.FINE, "\tPostDrain drainList ***-----> {0}", lur.getAddOn().getUiName());
                    }
                    for (DownloadRequest lur : downloadQueue) {
                        logger.log(Level.FINE, "\tPostDrain updateQueue xxx-----> {0}", lur.getAddOn().getUiName());
                    }
                }

                // Created before any downloadAddOn call, because each call's listener counts this
                // latch down.
                downloadLatch = new CountDownLatch(drainList.size());
                for (DownloadRequest dr : drainList) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Download request for {0}", dr.getAddOn().getUiName());
                    }
                    downloadAddOn(dr);
                }

                try {
                    downloadLatch.await();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DownloadManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Clearing only after the latch opens keeps running requests visible to
                // inProgress.
                drainList.clear();
            }
        }, "Download Service Thread");

        t.start();
    }

    /**
     * Runs on the JavaFX thread through runLater and refetches details with forceRefresh, so the
     * service gets the current record. It then starts the service and counts the latch down on
     * SUCCEEDED or FAILED.
     */
    private static void downloadAddOn(DownloadRequest downloadRequest) {

        Platform.runLater(() -> {

            Set<AddOn> addOns = new HashSet<>();
            addOns.add(downloadRequest.getAddOn());
            addOns = AddOnUtils.getAddOnDetails(addOns, downloadRequest.getGameInstall().getGameConfig(), true);
            // The set held only the request's add-on and details are set in place, so this is that
            // same add-on.
            AddOn addOn = (AddOn) addOns.toArray()[0]; // There's only one record

            DownloadService downloadService = new DownloadService(addOn.getDetails(), downloadRequest.getGameInstall(),
                    downloadRequest.getDownloadType());
            downloadService.start();

            downloadService.stateProperty().addListener((Observable o) -> {

                Worker.State state = downloadService.getState();
                if (state == Worker.State.SUCCEEDED) {

                    // Only UPDATE requests change install records; other download types just count
                    // down on success.
                    if (downloadRequest.getDownloadType().equals(DownloadType.UPDATE)) {
                        // Update complete, drop the old version entry
                        downloadRequest.getGameInstall().removeOldVersion(downloadRequest.getAddOn());

                        // TODO - Need code to NOT update GUI ... probably monitor for auto-update
                        // event from here
                        if (downloadRequest.isAutoInstall()) {
                            // Add to log so users know where to check for details
                            Date date = new Date();
                            // One timestamp is formatted twice: once for the saved auto-update
                            // entry and table row, once for the last-update label and stored date.
                            String logDate = logDateFormat.format(date);
                            String lastDate = lastDateFormat.format(date);
                            String sb = "(Last AddOn Update: " + lastDate + ")";
                            String version = addOn.getUiVersion();
                            ConfigurationManager.saveAutoUpdatedAddOn(downloadRequest.getGameInstall().getUniqueGameId(),
                                    downloadRequest.getAddOn(), logDate, version);
                            ConfigurationManager.setLastAutoUpdateDate(lastDate, downloadRequest.getGameInstall());
                            // Put changed addOn in internal list
                            AutoUpdate au = new AutoUpdate(downloadRequest.getAddOn().getUiName(), version, logDate);
                            OptionsPane optionsPane = downloadRequest.getGameInstall().getGameTabs().getOptionsPane();
                            optionsPane.getAutoUpdateTable().getItems().add(au);
                            optionsPane.getLastUpdateLabel().setText(sb);
                        } else {
                            // A manual update records the add-on as installed on both the install
                            // and the add-on.
                            downloadRequest.getGameInstall().addInstalledAddOn(downloadRequest.getAddOn());
                            downloadRequest.getAddOn().addInstalledInGame(downloadRequest.getGameInstall());
                        }
                    }
                    // Counting down on both success and failure lets the batch finish even when a
                    // download fails.
                    downloadLatch.countDown();
                } else if (state == Worker.State.FAILED) {
                    logger.log(Level.SEVERE, "DownloadService (update) failed: {0}", downloadService.getException());
                    downloadLatch.countDown();
                }
            });
        });
    }
}
