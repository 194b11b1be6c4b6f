/*
 * Asks whether to back up add-ons before going on, and reports the end of the answer through a
 * latch supplied by the caller. Yes disables both buttons and starts a worker thread that shows an
 * indeterminate bar, zips each game install's add-on folder, then closes the dialog and counts
 * down the latch on the FX thread. No does those last two steps at once. A caller waiting on the
 * latch is thus held until the dialog is gone and any backup has ended.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;
import com.zaltevia.minion.util.ZipFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

public class AddOnBackupConfirmPane extends StackPane {

    private static final Logger logger = Logger.getLogger(AddOnBackupConfirmPane.class.getName());

    @FXML
    private Button yesButton;

    @FXML
    private Button noButton;

    @FXML
    private ProgressBar backupProgress;

    /**
     * Counted down by whichever answer is given, right after the dialog is closed.
     */
    private final CountDownLatch latch;

    public AddOnBackupConfirmPane(CountDownLatch latch) {
        this.latch = latch;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/AddOnBackupConfirmPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    @FXML
    private void initialize() {
        backupProgress.setVisible(false);
        yesButton.setOnAction((ActionEvent event) -> {
            // A second answer would close a second dialog, the one below this.
            yesButton.setDisable(true);
            noButton.setDisable(true);
            Thread thread = new Thread(() -> {
                Platform.runLater(() -> {
                    backupProgress.setVisible(true);
                    // A negative progress makes the bar indeterminate, since the backup reports no
                    // fraction done.
                    backupProgress.setProgress(-1f);
                });
                // A failure is logged, so the dialog still closes and the latch is still released.
                try {
                    createZips();
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, "Backup failed: ", ex);
                }
                // Closing the dialog and releasing the latch run together on the FX thread, after
                // the zips are written or the backup failed.
                Platform.runLater(() -> {
                    MinionController.closeTopDialog();
                    latch.countDown();
                });
            }, "AddOn Backup Thread");
            thread.start();
        });
        noButton.setOnAction((ActionEvent event) -> {
            MinionController.closeTopDialog();
            latch.countDown();
        });
    }

    /**
     * Writes one zip per game install under the user's home folder, named by the install's unique
     * game id, so a later run overwrites the earlier backup of that install. An IOException while
     * walking or writing is logged and the loop goes on to the next install; a backup folder that
     * can't be created throws, which ends the loop for the installs after it.
     */
    private void createZips() {
        for (GameInstall gi : GameManager.getInstance().getGameInstalls()) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Creating zip backup of {0} at ''{1}", new Object[]{gi.getUniqueGameId(), gi.getAddOnPath()});
            }
            File f = new File(OSUtils.USER_HOME + "/.minion/backups/" + gi.getUniqueGameId() + ".zip");
            File parent = f.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir/file: " + parent);
            }
            try (FileOutputStream fos = new FileOutputStream(f)) {
                try (ZipOutputStream zos = new ZipOutputStream(fos)) {
                    ZipFinder zf = new ZipFinder(zos);
                    try {
                        // The walk hands each entry of the add-on folder to the visitor, which
                        // holds the zip stream; closing the streams after the walk ends the
                        // archive.
                        Files.walkFileTree(gi.getAddOnPath(), zf);
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }
}
