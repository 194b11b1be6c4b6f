/*
 * Shows an add-on's screenshots one at a time with wrapping next and previous buttons, below a
 * details header whose buttons start install or update downloads. initialize fills in the header,
 * picks the install state from installed, in-progress and out-of-date checks, and binds the header
 * progress bar to ProgressManager while a download runs. It then loads the image at the starting
 * index. Each load starts a background Image and drives the progress bar from it; when loading
 * completes, the new view is added and cross-faded over 250 ms with the previously shown node,
 * which is then removed. currentImage makes sure only the latest request changes the display.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.ProgressManager;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class PictureViewPane extends VBox {
    private static final Logger logger = Logger.getLogger(PictureViewPane.class.getName());

    @FXML
    private DetailsHeader detailsHeader;
    @FXML
    private StackPane imageBox;
    @FXML
    private Button nextButton;
    @FXML
    private Button previousButton;
    @FXML
    private ProgressBar imageProgress;

    /**
     * Position in getUiIMGs; imgCount stays 0 when there are no images, which stops navigation in
     * resetImage.
     */
    private int index;
    private int imgCount;
    private final AddOn addOn;

    /**
     * The node that fades out when the next image arrives.
     */
    private Node piv = null;
    // The image asked for last; one still loading from an earlier press is not shown.
    private Image currentImage;
    private final GameInstall gameInstall;

    public PictureViewPane(AddOn addOn, int index, GameInstall gameInstall) {
        this.addOn = addOn;
        this.gameInstall = gameInstall;
        // The starting index is used as given and is not checked against the image count.
        this.index = index;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/PictureViewPane.fxml"));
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
        detailsHeader.getTitleLabel().setText(addOn.getUiName());
        // The category title is found by the add-on's category id in the game config's category
        // map.
        detailsHeader.getCategoryLabel().setText(gameInstall.getGameConfig().getCategoryMap().get(addOn.getCategoryId()).getUiCatTitle());
        detailsHeader.getAuthorLabel().setText(new StringBuilder("by: ").append(addOn.getUiAuthorName()).toString());
        detailsHeader.getSiteLink().setOnAction(event -> MinionController.openBrowser(addOn.getUiFileInfoUrl()));

        detailsHeader.getInstallButton().setOnAction(event -> doInstall(addOn));

        detailsHeader.getInstallProgress().progressProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // When the bound progress reaches 1.0, the header switches to INSTALLED on the
                    // FX thread.
                    if (newValue.doubleValue() == 1.0) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Progress complete.");
                        }
                        Platform.runLater(() -> detailsHeader.setInstallState(InstallState.INSTALLED));
                    }
                });

        detailsHeader.getUpdateButton().setOnAction(event -> {
            detailsHeader.setInstallState(InstallState.INSTALLING);
            // Binding before download lets the bar follow the request from its start.
            detailsHeader.getInstallProgress().progressProperty().bind(ProgressManager.getInstance().getProgressProperty(addOn, gameInstall));
            DownloadManager.download(new DownloadRequest(addOn, gameInstall, false, DownloadType.UPDATE));
        });

        boolean installed = addOn.isInstalled(gameInstall);
        boolean installing = ProgressManager.getInstance().isInProgress(addOn, gameInstall);
        // An ignored add-on is never shown as out of date.
        boolean outOfDate = (!gameInstall.isIgnored(addOn) && gameInstall.isOutOfDate(addOn));

        // Check add on status.
        if (installed) {
            if (outOfDate) {
                detailsHeader.setInstallState(InstallState.OUT_OF_DATE);
            } else {
                detailsHeader.setInstallState(InstallState.INSTALLED);
            }
        } else if (installing) {
            detailsHeader.setInstallState(InstallState.INSTALLING);
            detailsHeader.getInstallProgress().progressProperty().bind(ProgressManager.getInstance().getProgressProperty(addOn, gameInstall));
        } else {
            detailsHeader.setInstallState(InstallState.NOT_INSTALLED);
        }

        // Load up the image at the starting index.
        final List<String> imgs = addOn.getUiIMGs();
        if (imgs == null || imgs.isEmpty()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Images array is empty or null.");
            }
        } else {
            imgCount = imgs.size();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(new StringBuilder("Image count: ").append(imgCount).toString());
            }
            loadImage();
        }

        nextButton.setOnAction(event -> {
            int i = index + 1;
            // Wraps to the first image: with imgCount 3, index 2 goes to 0, and previous from 0
            // goes to 2.
            if (i > imgCount - 1) {
                i = 0;
            }
            resetImage(i);
        });

        previousButton.setOnAction(event -> {
            int i = index - 1;
            if (i < 0) {
                i = imgCount - 1;
            }
            resetImage(i);
        });
    }

    private void resetImage(final int i) {
        // With no images there is nothing to step to.
        if (imgCount == 0) {
            return;
        }
        // The bar restarts at 0 for the new image.
        imageProgress.setProgress(0);
        index = i;
        loadImage();
    }

    private void loadImage() {
        // The true flag loads in the background, so progressProperty rises from 0 to 1 as the
        // image arrives.
        final Image image = new Image(addOn.getUiIMGs().get(index), true);
        currentImage = image;
        final ImageView imageView = new ImageView(image);
        // The view fits within 630 by 470 and keeps the image's proportions.
        imageView.setFitHeight(470.0);
        imageView.setFitWidth(630.0);
        imageView.setPreserveRatio(true);

        // The image currently shown is the last child other than the bar: [bar, old] when idle,
        // [old, bar] while the next one loads and [old, bar, new] while fading. The box is rebuilt
        // as [shown, bar], which drops any image still fading. Example: [bar, old] becomes [old,
        // bar], then [old, bar, new] on completion, then [bar, new] after the fade.
        int shown = imageBox.getChildren().size() - 1;
        if (imageBox.getChildren().get(shown) == imageProgress) {
            shown--;
        }
        // A negative value means the box holds only the bar, as on the first load; a blank
        // ImageView that is never added is then faded out instead.
        if (shown >= 0) {
            piv = imageBox.getChildren().get(shown);
            imageBox.getChildren().clear();
            imageBox.getChildren().add(piv);
            imageBox.getChildren().add(imageProgress);
        } else {
            piv = new ImageView();
        }

        // Kept for this image's fade, since a later press replaces piv.
        final Node outgoing = piv;
        image.progressProperty().addListener((observable, oldValue, newValue) -> {
            // Once a newer image is asked for, this listener does nothing, so an older load that
            // finishes late never adds its view.
            if (image != currentImage) {
                return;
            }
            imageProgress.setProgress(newValue.doubleValue());
            if (newValue.doubleValue() == 1.0) {
                // Added after the bar, so the new view sits on top while it fades in.
                imageBox.getChildren().add(imageView);
                FadeTransition fadeInTransition = new FadeTransition(Duration.millis(250), imageView);
                fadeInTransition.setFromValue(0.0);
                fadeInTransition.setToValue(1.0);
                fadeInTransition.setCycleCount(1);
                FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(250), outgoing);
                fadeOutTransition.setFromValue(1.0);
                fadeOutTransition.setToValue(0.0);
                fadeOutTransition.setCycleCount(1);
                ParallelTransition pt = new ParallelTransition(fadeInTransition, fadeOutTransition);
                pt.setCycleCount(1);
                pt.play();
                // Removing a blank view that was never added changes nothing.
                pt.setOnFinished(event -> imageBox.getChildren().remove(outgoing));
            }
        });
    }

    private void doInstall(final AddOn item) {
        // Deferred to the FX thread; the state is set and the bar is bound before the install
        // request is sent.
        Platform.runLater(() -> {
            detailsHeader.setInstallState(InstallState.INSTALLING);
            detailsHeader.getInstallProgress().progressProperty().
                    bind(ProgressManager.getInstance().getProgressProperty(item, gameInstall));
            DownloadManager.download(new DownloadRequest(item, gameInstall, false, DownloadType.INSTALL));
        });
    }
}
