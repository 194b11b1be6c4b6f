/*
 * Builds the options panel for one game install from OptionsPane.fxml, with the pane as both root
 * and controller, so the @FXML fields are injected before initialize wires them. initialize
 * mirrors later ignored add-on changes into the list and lets a file browser dialog pick a new
 * add-on path, which is saved to configuration and then applied to the current game install. For a
 * WOW install with an enabled Wowhead share entry and a non-Guest login, it shows the share box:
 * its checkbox starts or stops the data service, and its button uploads on a new thread. Turning
 * auto update on saves the setting and queues an update for each out-of-date add-on that is
 * neither ignored nor already downloading. The auto update table gets three columns that read
 * AutoUpdate properties.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.IgnoreListCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AutoUpdate;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.ShareData;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.wowhead.WowheadDataService;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class OptionsPane extends VBox {
    private static final Logger logger = Logger.getLogger(OptionsPane.class.getName());
    @FXML
    private Button pathButton;
    @FXML
    private TextField pathTextField;
    @FXML
    private ImageView gameBanner;
    @FXML
    private ListView<AddOn> ignoreList;
    @FXML
    private CheckBox autoUpdateCheckBox;
    @FXML
    private TableView<AutoUpdate> autoUpdateTable;
    @FXML
    private Label lastUpdateLabel;
    @FXML
    private CheckBox wowheadDataShare;
    @FXML
    private VBox shareDataBox;
    @FXML
    private Hyperlink learnMore;
    @FXML
    private Label description;
    @FXML
    private Button shareDataButton;
    @FXML
    private Label lastUploadLabel;

    /**
     * The install this pane configures. The path handler and the ignore-list cells read the
     * current install from GameManager instead of this field.
     */
    private final GameInstall gameInstall;
    private final GameManager gameManager = GameManager.getInstance();
    private final WowheadDataService wowheadDataService;
    /**
     * Pattern of full month name, two-digit day, year, then hour and AM/PM marker; one instance is
     * shared by every pane.
     */
    private static final SimpleDateFormat lastUploadFormat = new SimpleDateFormat("MMMMM dd, yyyy h:mma");

    public OptionsPane(GameInstall gameInstall) {
        // Must be set before load(), because load() calls initialize, which uses gameInstall at
        // once.
        this.gameInstall = gameInstall;
        wowheadDataService = new WowheadDataService(this.gameInstall);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/OptionsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // Only logged, so the pane is then left without its injected controls.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    @FXML
    private void initialize() {

        // Keeps the ignore list in sync with the ignored add-ons.
        gameInstall.addIgnoredAddOnListener(change -> {
            // Only changes made after this point are mirrored, and an added add-on goes to the end
            // of the list.
            if (change.wasAdded()) {
                ignoreList.getItems().add(change.getElementAdded());
            } else if (change.wasRemoved()) {
                ignoreList.getItems().remove(change.getElementRemoved());
            }
        });

        // Make path TextField uneditable.
        pathTextField.setEditable(false);

        // Add action handler for opening FileBrowser.
        pathButton.setOnAction(event -> {

            FileBrowser browser = new FileBrowser();
            browser.getTinyGameIcon().setImage(gameManager.getCurrentGameConfig().getIconImage());
            browser.getGameNameLabel().setText(gameManager.getCurrentGameConfig().getGameName());

            // The browser is shown as a dialog on the root pane; pressing select closes the top
            // dialog whatever the path holds.
            MinionController.getRootPane().getChildren().add(browser);

            browser.getSelectButton().setOnAction(selectEvent -> {
                String installDir = browser.getPathTextField().getText();
                MinionController.closeTopDialog();
                // A null or empty path just closes the dialog and keeps the old path.
                if (installDir != null && !installDir.isEmpty()) {
                    pathTextField.setText(installDir);
                    GameInstall gi = gameManager.getCurrentGameInstall();
                    // The path is persisted first, then applied to the current install as a Path.
                    ConfigurationManager.updateCurrentAddOnPath(installDir, gi.getUniqueGameId());
                    gi.setAddOnPath(Paths.get(installDir));
                }
            });
        });

        // Only when every condition here holds is the share box filled in and made visible.
        if (gameInstall.getGameConfig().getGameHeader().getGameId().equals("WOW")) {
            for (ShareData shareData : gameInstall.getGameConfig().getOptions().getShareData()) {
                if (shareData.getSite().equals("Wowhead")) {
                    if (shareData.isEnabled() && !ConfigurationManager.getLoginId().equals("Guest")) {
                        wowheadDataShare.setText(shareData.getTitle());
                        learnMore.setOnAction(event -> MinionController.openBrowser(shareData.getLearnMore()));
                        description.setText(shareData.getDescription());
                        shareDataBox.setVisible(true);
                        shareDataButton.setOnAction(event -> {
                            // The label shows when the button was pressed, not when the upload
                            // ends; the upload runs on its own thread so the handler returns at
                            // once.
                            lastUploadLabel.setText("(Last Upload: " + lastUploadFormat.format(new Date()) + ")");
                            new Thread(wowheadDataService::uploadData).start();
                        });
                        // Checking starts the data service and unchecking stops it; nothing runs
                        // until the box is first checked.
                        wowheadDataShare.selectedProperty().addListener((observable, oldValue, newValue) -> {
                            if (newValue) {
                                wowheadDataService.start();
                            } else {
                                wowheadDataService.stop();
                            }
                        });
                    }
                }
            }
        }

        // Set up the listener for autoUpdate checkbox.
        autoUpdateCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The setting is saved on every toggle, but downloads are queued only when it turns
            // on. For example, with three out-of-date add-ons, one ignored and one already
            // downloading, a single update request is sent.
            ConfigurationManager.setAutoUpdate(gameInstall, newValue);
            if (newValue) {
                gameInstall.getOutOfDateAddOns().keySet().stream()
                        .filter(addOn -> !gameInstall.isIgnored(addOn) && !DownloadManager.inProgress(addOn, gameInstall))
                        .forEach(addOn ->
                                DownloadManager.download(new DownloadRequest(addOn, gameInstall, true, DownloadType.UPDATE))
                        );
            }
        });

        // Set the custom cell factory for the ignore list.
        ignoreList.setCellFactory(list -> new IgnoreListCell(
                gameManager.getCurrentGameInstall())
        );

        // Fill in AutoUpdate table.
        TableColumn<AutoUpdate, String> titleColumn = new TableColumn<>("Title");
        // Each PropertyValueFactory reads the AutoUpdate property of the named field, such as
        // title.
        titleColumn.setMinWidth(170);
        titleColumn.setCellValueFactory(
                new PropertyValueFactory<>("title"));

        TableColumn<AutoUpdate, String> versionColumn = new TableColumn<>("Version");
        versionColumn.setMinWidth(110);
        versionColumn.setCellValueFactory(
                new PropertyValueFactory<>("version"));

        TableColumn<AutoUpdate, String> dateColumn = new TableColumn<>("Date");
        dateColumn.setMinWidth(130);
        dateColumn.setCellValueFactory(
                new PropertyValueFactory<>("date"));

        autoUpdateTable.setPlaceholder(new Label("No AutoUpdates have occurred."));
        autoUpdateTable.getColumns().addAll(titleColumn, versionColumn, dateColumn);
    }

    /**
     * Adds a listener to the auto update checkbox.
     *
     * @param listener listener notified when the checkbox selection changes
     */
    public void addAutoUpdateListener(ChangeListener<Boolean> listener) {
        // Listeners added here run alongside the one from initialize that saves the setting and
        // queues updates.
        autoUpdateCheckBox.selectedProperty().addListener(listener);
    }

    public ImageView getGameBanner() {
        return gameBanner;
    }

    public void setGameBanner(ImageView gameBanner) {
        // Only the field is replaced; the node already in the scene is left as it is.
        this.gameBanner = gameBanner;
    }

    public TextField getPathTextField() {
        return pathTextField;
    }

    public ListView<AddOn> getIgnoreList() {
        return ignoreList;
    }

    public CheckBox getAutoUpdateCheckBox() {
        return autoUpdateCheckBox;
    }

    public TableView<AutoUpdate> getAutoUpdateTable() {
        return autoUpdateTable;
    }

    public Label getLastUpdateLabel() {
        return lastUpdateLabel;
    }
}
