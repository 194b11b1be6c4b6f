/*
 * Shows one add-on's details for the current game install and lets the user step through the list
 * it was opened from, wrapping at both ends. Each step calls loadAddOn, which refills the header,
 * install state, compatibility, thumbnails and, on a later FX pulse, the description turned from
 * BBCode into HTML in the web view. Listeners on the install's ignored set and on the web view's
 * load state are swapped on every load, so only the shown add-on drives them. Install and update
 * requests go to the download manager, with the header's bar bound to the matching progress
 * property.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.analytics.AnalyticsEngineBuilder;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.GameVersion;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.ProgressManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class AddOnDetailsPane extends VBox {

    private static final Logger logger = Logger.getLogger(AddOnDetailsPane.class.getName());

    @FXML
    private DetailsHeader detailsHeader;

    @FXML
    private Label gameNameLabel;

    @FXML
    private Label gameVersionLabel;

    @FXML
    private Label addOnVersionLabel;

    @FXML
    private Label lastUpdatedLabel;

    @FXML
    private Label downloadsLabel;

    @FXML
    private Label favoritesLabel;

    @FXML
    private HBox imageBox;

    @FXML
    private WebView description;

    @FXML
    private Button previousButton;

    @FXML
    private Button nextButton;

    @FXML
    private StackPane imageStack;

    @FXML
    private VBox detailsPane;

    @FXML
    private ImageView tinyGameIcon;

    @FXML
    private Label changelogSep;

    @FXML
    private Hyperlink changelogLink;

    /**
     * Static, so the position is shared by every details pane; it indexes inList's items and is
     * first set in initialize.
     */
    private static int currentIndex;
    /**
     * Full month name, then day and four-digit year.
     */
    private static final SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("MMMMM d, yyyy");
    /**
     * The US locale groups thousands with commas, so 12345 downloads shows as 12,345.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private final AddOn addOn;
    private final ListView<AddOn> inList;
    private final GameManager gameManager = GameManager.getInstance();
    /**
     * The listeners of the add-on loaded last, removed on the next load. The ignored set is a view
     * that the install holds only weakly, so a closed pane is not kept alive by the install.
     */
    private ObservableSet<AddOn> ignoredAddOns;
    private SetChangeListener<AddOn> ignoredAddOnListener;
    private ChangeListener<Worker.State> loadStateListener;

    public AddOnDetailsPane(AddOn addOn, ListView<AddOn> inList) {
        this.addOn = addOn;
        this.inList = inList;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/AddOnDetailsPane.fxml"));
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
        // indexOf matches by equals; -1 means no equal item is in the list.
        currentIndex = inList.getItems().indexOf(addOn);
        // The same add-on may be held in the list as another instance; match by UID then.
        if (currentIndex == -1) {
            // If several items share the UID the last one wins, as the loop doesn't stop. If none
            // matches, currentIndex stays -1: Previous then gives -2 and wraps to the last item,
            // Next gives 0.
            for (AddOn a : inList.getItems()) {
                if (a.getUid().equals(addOn.getUid())) {
                    currentIndex = inList.getItems().indexOf(a);
                }
            }
        }

        loadAddOn(addOn);
        previousButton.setOnAction((ActionEvent event) -> {
            currentIndex--;
            // Wraps at the start: from index 0 it moves to size minus one, so with 4 items it goes
            // to 3.
            if (currentIndex < 0) {
                currentIndex = inList.getItems().size() - 1;
            }
            final AddOn previousAddOn = inList.getItems().get(currentIndex);
            loadAddOn(previousAddOn);
        });
        nextButton.setOnAction((ActionEvent event) -> {
            currentIndex++;
            // Wraps at the end: with 4 items, index 3 plus one is 4, which goes back to 0.
            if (currentIndex > inList.getItems().size() - 1) {
                currentIndex = 0;
            }
            final AddOn nextAddOn = inList.getItems().get(currentIndex);
            loadAddOn(nextAddOn);
        });
    }

    /**
     * Fills every part of the pane for one add-on; called once from initialize and again on each
     * Previous or Next. Handlers are replaced with setOnAction so they act on the add-on now
     * shown.
     */
    private void loadAddOn(AddOn addOn) {
        // Update the header.
        detailsHeader.getTitleLabel().setText(addOn.getUiName());
        // The config and its category must exist for these ids; a missing one ends in a
        // NullPointerException on the next lines.
        GameConfig gameConfig = GameManager.getInstance().getGameConfigs().get(addOn.getGameId());
        gameNameLabel.setText(gameConfig.getGameName());
        detailsHeader.getCategoryLabel().setText(gameConfig.getCategoryMap().get(addOn.getCategoryId()).getUiCatTitle());
        detailsHeader.getAuthorLabel().setText("by: " + addOn.getUiAuthorName());
        detailsHeader.getSiteLink().setOnAction((ActionEvent event) -> {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(MessageFormat.format("Attempting to open: {0}", addOn.getUiFileInfoUrl()));
            }
            MinionController.openBrowser(addOn.getUiFileInfoUrl());
        });
        detailsHeader.getInstallButton().setOnAction((ActionEvent event) -> {
            this.doInstall(addOn);
        });
        GameInstall gameInstall = this.gameManager.getCurrentGameInstall();
        // When the bound progress reaches exactly 1, the header switches to installed on a later
        // FX pulse.
        detailsHeader.getInstallProgress().progressProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() == 1d) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Progress complete.");
                }
                Platform.runLater(() -> {
                    detailsHeader.setInstallState(InstallState.INSTALLED);
                });
            }
        });
        // Binds the bar to this add-on's progress for the install before the download starts, so
        // the listener above sees completion.
        detailsHeader.getUpdateButton().setOnAction((ActionEvent event) -> {
            detailsHeader.setInstallState(InstallState.INSTALLING);
            detailsHeader.getInstallProgress().progressProperty().bind(
                    ProgressManager.getInstance().getProgressProperty(addOn, gameInstall));
            DownloadManager.download(new DownloadRequest(addOn, gameInstall, false, DownloadType.UPDATE));
        });
        boolean installed = addOn.isInstalled(gameInstall);
        boolean installing = ProgressManager.getInstance().isInProgress(
                addOn, gameInstall);
        // An ignored add-on counts as up to date, so it shows as installed rather than out of
        // date.
        boolean outOfDate = !gameInstall.isIgnored(addOn)
                && gameInstall.isOutOfDate(addOn);
        // Detaches the listener of the add-on shown before, so only the add-on now shown changes
        // the header.
        if (ignoredAddOns != null) {
            ignoredAddOns.removeListener(ignoredAddOnListener);
        }
        ignoredAddOns = gameInstall.getIgnoredAddOns();
        // Adding this add-on to the ignored set shows it as installed; removing it shows out of
        // date if the install still lists it as out of date, else installed. Matching is by
        // identity, so another instance with the same UID does not trigger it.
        ignoredAddOnListener = change -> {
            if (change.wasAdded()) {
                if (change.getElementAdded() == addOn) {
                    detailsHeader.setInstallState(InstallState.INSTALLED);
                }
            } else {
                if (change.getElementRemoved() == addOn) {
                    if (gameInstall.getOutOfDateAddOns().keySet().contains(
                            addOn)) {
                        detailsHeader
                                .setInstallState(InstallState.OUT_OF_DATE);
                    } else {
                        detailsHeader.setInstallState(InstallState.INSTALLED);
                    }
                }
            }
        };
        ignoredAddOns.addListener(ignoredAddOnListener);
        // The bar no longer follows the add-on shown before, whose completion would mark this one
        // installed.
        detailsHeader.getInstallProgress().progressProperty().unbind();
        // Installed and out of date, installed, being installed with the bar bound to its
        // progress, or not installed.
        if (installed) {
            if (outOfDate) {
                detailsHeader.setInstallState(InstallState.OUT_OF_DATE);
            } else {
                detailsHeader.setInstallState(InstallState.INSTALLED);
            }
        } else {
            if (installing) {
                detailsHeader.setInstallState(InstallState.INSTALLING);
                detailsHeader.getInstallProgress().progressProperty().bind(ProgressManager.getInstance().getProgressProperty(addOn, this.gameManager.getCurrentGameInstall()));
            } else {
                detailsHeader.setInstallState(InstallState.NOT_INSTALLED);
            }
        }

        // Update the "details" info
        addOnVersionLabel.setText(addOn.getUiVersion());

        // Add update info, if any.
        AddOn a = AddOnUtils.getAddOnDetails(addOn, gameConfig, false);
        // Details may be null; the link and separator are hidden when there is no changelog text
        // and shown again for an add-on that has one.
        String changelog = a.getDetails() != null ? a.getDetails().getUiChangeLog() : null;
        if (changelog != null && !changelog.isEmpty()) {
            // The handler captures a, the add-on with its details, so the changelog pane receives
            // them.
            changelogLink.setOnAction((ActionEvent event) -> {
                ChangelogViewPane cvp = new ChangelogViewPane(
                        a, this.gameManager.getCurrentGameInstall());
                MinionController.getRootPane().getChildren().add(cvp);
            });
            changelogSep.setVisible(true);
            changelogLink.setVisible(true);
        } else {
            changelogSep.setVisible(false);
            changelogLink.setVisible(false);
        }

        lastUpdatedLabel.setText(lastUpdateFormat.format(addOn.getUiDate()));
        downloadsLabel.setText(numberFormat.format(addOn.getUiDownloadTotal()));
        favoritesLabel.setText(numberFormat.format(addOn.getUiFavoriteTotal()));
        // Cleared first so the tooltip of the add-on shown before doesn't stay on the label.
        gameVersionLabel.setTooltip(null);
        if (addOn.getCompatabilities() != null && !addOn.getCompatabilities().isEmpty()) {
            // The first entry with both a name and a version goes to the label, then the buffer is
            // emptied, so later entries collect one per line for the tooltip. For example A (1)
            // and B (2) give the label A (1) and the tooltip B (2).
            StringBuilder compatString = new StringBuilder();
            boolean first = true;
            for (GameVersion compat : addOn.getCompatabilities()) {
                if (compat.getName() != null && compat.getVersion() != null) {
                    compatString.append(compat.getName()).append(" (").append(compat.getVersion()).append(")\n");
                    if (first) {
                        gameVersionLabel.setText(compatString.toString().trim());
                        first = false;
                        compatString.delete(0, compatString.length());
                    }
                }
            }
            // The size test counts every entry, including ones skipped for a null name or version.
            if (addOn.getCompatabilities().size() >= 2) {
                gameVersionLabel.setTooltip(new Tooltip(compatString.toString()));
            }
        } else {
            gameVersionLabel.setText("Unknown Version");
        }

        // Update the images box.
        tinyGameIcon.setImage(gameConfig.getIconImage());
        // Cleared so the thumbnails of the add-on shown before don't remain.
        imageBox.getChildren().clear();
        List<String> thumbs = addOn.getUiIMGThumbs();
        if (thumbs != null && !thumbs.isEmpty()) {
            // The image stack is taken out for an add-on without thumbnails; here it goes back in
            // at index 1, and the node that held that place moves to the end of the pane.
            if (!detailsPane.getChildren().contains(imageStack)) {
                Node web = detailsPane.getChildren().set(1, imageStack);
                detailsPane.getChildren().add(web);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINE, "Thumb count: {0}", thumbs.size());
            }
            // At most five thumbnails are shown; a list of eight keeps indexes 0 to 4.
            if (thumbs.size() > 5) {
                thumbs = thumbs.subList(0, 5);
            }
            int index = 0;
            for (String thumb : thumbs) {
                ImageView imageView = new ImageView();
                // true loads the image in the background, so the pane doesn't wait for each
                // download.
                imageView.setImage(new Image(thumb, true));
                Hyperlink hyperLink = new Hyperlink();
                hyperLink.setGraphic(imageView);
                // Copy of the index for capture in the lambda below.
                final int i = index;
                hyperLink.setOnAction((ActionEvent event) -> {
                    // The viewer opens at the clicked thumbnail's index.
                    PictureViewPane pvp = new PictureViewPane(addOn, i, this.gameManager.getCurrentGameInstall());
                    MinionController.getRootPane().getChildren().add(pvp);
                });
                imageBox.getChildren().add(hyperLink);
                index++;
            }
        } else {
            detailsPane.getChildren().remove(imageStack);
        }

        // Update the webview with the description.
        Platform.runLater(() -> {
            AddOn a1 = AddOnUtils.getAddOnDetails(addOn, gameConfig, false);
            AddOnDetails details = a1.getDetails();
            if (details != null) {
                // The converter is built from the bb.xml resource on every load.
                TextProcessor processor = BBProcessorFactory.getInstance().createFromResource("bb.xml");
                String html = processor.process(details.getUiDescription());
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("BBCode:\n" + details.getUiDescription() + "\n\n");
                    logger.finest("HTML:\n" + html);
                }
                StringBuilder sb = new StringBuilder(
                        "<html><head><style media=\"screen\" type=\"text/css\">");
                // The stylesheet is inlined into the style element line by line, without line
                // breaks; if reading fails the error is logged and the page loads with whatever
                // was read.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(AddOnDetailsPane.class.getResourceAsStream("/com/zaltevia/minion/style/WebView.css")))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Failed to read addOn description for '" + addOn.getUiName() + "'", ex);
                }
                sb.append("</style></head><body>").append(html).append("</body></html>");
                description.setContextMenuEnabled(false);
                WebEngine we = description.getEngine();
                // Runs on each load-state change; the document is null until one exists. Each
                // anchor's click opens the system browser, and preventDefault stops the WebView
                // from navigating itself. The listener of the add-on shown before is removed, so
                // a link gets one click handler.
                if (loadStateListener != null) {
                    we.getLoadWorker().stateProperty().removeListener(loadStateListener);
                }
                loadStateListener = (observable, oldState, newState) -> {
                    description.setBlendMode(BlendMode.LIGHTEN);
                    Document document = we.getDocument();
                    if (document != null) {
                        NodeList nodeList = document.getElementsByTagName("a");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            org.w3c.dom.Node node = nodeList.item(i);
                            EventTarget eventTarget = (EventTarget) node;
                            eventTarget.addEventListener("click", evt -> {
                                EventTarget target = evt.getCurrentTarget();
                                HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
                                String href = anchorElement.getHref();
                                if (href.startsWith("http://\"http://")) {
                                    href = href.substring(8);
                                    href = href.substring(0, href.length() - 1);
                                }
                                MinionController.openBrowser(href);
                                evt.preventDefault();
                            }, false);
                        }
                    }
                };
                we.getLoadWorker().stateProperty().addListener(loadStateListener);
                we.loadContent(sb.toString());
            } else {
                // With no details the web view is not reloaded and keeps what it showed before.
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(new StringBuilder("AddOn Details null, UID: ").append(
                            addOn.getUid()).toString());
                }
            }
        });
        // Every load, the first view and each Previous or Next, records a Viewed event labelled
        // with the game id, a dash and the UID.
        new AnalyticsEngineBuilder().
                setCategory("AddOn").
                setAction("Viewed").
                setLabel(addOn.getGameId() + "-" + addOn.getUid()).
                setValue("1").
                setAddOnTitle(addOn.getUiName()).
                createAnalyticsEngine().
                trackEvent();
    }

    /**
     * Runs later on the FX thread; like the update handler, it binds the bar before requesting the
     * download, so completion switches the header to installed.
     */
    private void doInstall(final AddOn item) {
        Platform.runLater(() -> {
            detailsHeader.setInstallState(InstallState.INSTALLING);
            detailsHeader.getInstallProgress().progressProperty().bind(
                    ProgressManager.getInstance().getProgressProperty(item, this.gameManager.getCurrentGameInstall()));
            DownloadManager.download(new DownloadRequest(item, this.gameManager.getCurrentGameInstall(), false, DownloadType.INSTALL));
        });
    }

}
