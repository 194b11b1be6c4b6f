/*
 * Shows an installed add-on as a cell and changes which of its parts are visible to match an
 * update state. initialize hides the stats box, the version stats box, both update buttons and the
 * progress box, so a new cell shows only the remaining controls until a state is applied. The
 * getters give the caller the injected controls to fill in. setUpdateState reads the title label
 * only to log it, and it queues the visibility change on the JavaFX application thread, so any
 * thread may call it.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.UpdateState;
import com.zaltevia.minion.util.ConfigurationManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Cell for an installed add-on, built from InstalledAddOnCell.fxml through the FXMLLoader.
 */
public class InstalledCell extends StackPane {

    private static final Logger logger = Logger.getLogger(InstalledCell.class.getName());

    @FXML
    private Hyperlink detailsLink;
    @FXML
    private TitleAuthorBox titleAuthorBox;
    @FXML
    private StatsBox statsBox;
    @FXML
    private StatsBoxVersion statsBoxVersion;
    @FXML
    private ImageView categoryImage;
    @FXML
    private Button updateButton;
    @FXML
    private Button autoUpdateButton;
    @FXML
    private ProgressBar updateProgressBar;
    @FXML
    private VBox progressBox;

    private UpdateState state;

    /**
     * setRoot(this) and setController(this) make the loader fill this pane, inject the fields and
     * call initialize. A failed load is only logged.
     */
    public InstalledCell() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/InstalledAddOnCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    @FXML
    private void initialize() {
        // Every optional part starts hidden, so a cell shows no update controls before
        // setUpdateState runs.
        statsBox.setVisible(false);
        statsBoxVersion.setVisible(false);
        autoUpdateButton.setVisible(false);
        progressBox.setVisible(false);
        updateButton.setVisible(false);
    }

    public ImageView getCategoryImage() {
        return categoryImage;
    }

    public StatsBox getStatsBox() {
        return statsBox;
    }

    public Hyperlink getDetailsLink() {
        return detailsLink;
    }

    public TitleAuthorBox getTitleAuthorBox() {
        return titleAuthorBox;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    public ProgressBar getUpdateProgressBar() {
        return updateProgressBar;
    }

    public VBox getProgressBox() {
        return progressBox;
    }

    /**
     * Each handled case sets all five controls, so the result does not depend on the state shown
     * before. The change runs later through Platform.runLater, even when the caller is already on
     * the JavaFX thread.
     */
    public void setUpdateState(final UpdateState state, final GameInstall gameInstall) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINE, "Addon ''{0}'' is {1}", new Object[]{titleAuthorBox.getTitleLabel().getText(), state});
        }
        Platform.runLater(() -> {
            switch (state) {
                case UP_TO_DATE:
                    statsBox.setVisible(true);
                    statsBoxVersion.setVisible(false);
                    autoUpdateButton.setVisible(false);
                    progressBox.setVisible(false);
                    updateButton.setVisible(false);
                    break;
                case OUT_OF_DATE:
                    // gameInstall is used only here; for example, if auto-update is on for that
                    // install, the auto-update button is shown and the manual update button is
                    // hidden.
                    if (ConfigurationManager.getAutoUpdate(gameInstall)) {
                        autoUpdateButton.setVisible(true);
                        updateButton.setVisible(false);
                    } else {
                        autoUpdateButton.setVisible(false);
                        updateButton.setVisible(true);
                    }
                    progressBox.setVisible(false);
                    statsBox.setVisible(false);
                    statsBoxVersion.setVisible(true);
                    break;
                // Shows the progress box and the stats box. The progress value itself is set by
                // the caller through getUpdateProgressBar.
                case UPDATING:
                    autoUpdateButton.setVisible(false);
                    updateButton.setVisible(false);
                    progressBox.setVisible(true);
                    statsBox.setVisible(true);
                    statsBoxVersion.setVisible(false);
                    break;
                // Any other UpdateState value leaves every control as it was and only logs a
                // warning.
                default:
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Unknown state: " + state);
                    }
                    break;
            }
        });
    }

    public StatsBoxVersion getStatsBoxVersion() {
        return statsBoxVersion;
    }
}
