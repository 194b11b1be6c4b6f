/*
 * Builds the view for one game install: toggle buttons in tabBox pick which page of the TabPane
 * minionTabs is shown, and the pages are filled from the GameInstall and its GameConfig. The
 * constructor first makes the options, installed and find-more panes, then loads GameTabs.fxml,
 * and the load calls initialize. initialize sets up one of two layouts: a single DefaultPane page
 * when the default-pane URL is non-empty, or the full set of pages. In the full layout two
 * background services then fill the home lists.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.DefaultPaneConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.service.NewsService;
import com.zaltevia.minion.service.SpotlightService;
import com.zaltevia.minion.util.ConfigurationManager;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class GameTabs extends VBox {

    private static final Logger logger
            = Logger.getLogger(GameTabs.class.getName());

    @FXML
    private TabPane minionTabs;
    @FXML
    private ToggleButton defaultTab;
    @FXML
    private ToggleButton installedTab;
    @FXML
    private ToggleButton availableTab;
    @FXML
    private ToggleButton cloudTab;
    @FXML
    private ToggleButton optionsTab;
    @FXML
    private ToggleButton home;
    @FXML
    private ToggleGroup tabGroup;
    @FXML
    private HBox tabBox;
    @FXML
    private Tab installed;
    @FXML
    private Tab findMore;
    @FXML
    private Tab options;
    @FXML
    private HomePane homePane;

    /**
     * Positions in minionTabs' tab list that the toggle handlers select. The cloud code below uses
     * index 3 directly, the same value as CLOUD_PAGE.
     */
    public static final int INSTALLED_PAGE = 0;
    public static final int HOME_PAGE = 1;
    public static final int AVAILABLE_PAGE = 2;
    public static final int CLOUD_PAGE = 3;
    public static final int OPTIONS_PAGE = 4;

    private final GameInstall gameInstall;
    /**
     * Set in initialize: true only when the default-pane config has a non-null, non-empty URL.
     */
    private boolean defaultPane = false;

    private final InstalledPane installedPane;
    private final FindMorePane findMorePane;
    private final OptionsPane optionsPane;

    public GameTabs(GameInstall gameInstall) {
        this.gameInstall = gameInstall;

        // These panes are built before the FXML load because the load runs initialize, which reads
        // them. installedPane takes optionsPane, so optionsPane is created first.
        optionsPane = new OptionsPane(gameInstall);
        installedPane = new InstalledPane(gameInstall, optionsPane);
        findMorePane = new FindMorePane(gameInstall);

        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("/com/zaltevia/minion/fxml/GameTabs.fxml"));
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

        // Clicking the toggle that is already selected clears the group (newValue is null). The
        // old toggle is then reselected on a later pulse, not inside this listener on the same
        // property.
        tabGroup.selectedToggleProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        Platform.runLater(() -> {
                            tabGroup.selectToggle(oldValue);
                        });
                    }
                });

        // Each toggle only switches minionTabs to its page index and loads no content.
        home.setOnAction(event -> minionTabs
                .selectionModelProperty()
                .getValue()
                .select(HOME_PAGE)
        );
        installedTab.setOnAction(event -> minionTabs
                .selectionModelProperty()
                .getValue()
                .select(INSTALLED_PAGE)
        );
        availableTab.setOnAction(event -> minionTabs
                .selectionModelProperty()
                .getValue()
                .select(AVAILABLE_PAGE)
        );
        cloudTab.setOnAction(event -> minionTabs
                .selectionModelProperty()
                .getValue()
                .select(CLOUD_PAGE)
        );
        optionsTab.setOnAction(event -> minionTabs
                .selectionModelProperty()
                .getValue()
                .select(OPTIONS_PAGE)
        );

        tabGroup.selectToggle(installedTab);

        DefaultPaneConfig gcDefaultPane
                = gameInstall.getGameConfig().getOptions().getDefaultPane();

        // Example: a URL of null or "" leaves defaultPane false and gives the full layout. Any
        // other string, even " ", gives the single-page layout.
        if (gcDefaultPane.getUrl() == null) {
            defaultPane = false;
        } else if (gcDefaultPane.getUrl().isEmpty()) {
            defaultPane = false;
        } else {
            defaultPane = true;
        }

        // Single-page layout: only the installed toggle stays visible, renamed to the default
        // pane's title. Tab 0 receives a DefaultPane after the current pulse, and the three
        // prebuilt panes go into no tab.
        if (defaultPane) {
            home.setVisible(false);
            cloudTab.setVisible(false);
            availableTab.setVisible(false);
            optionsTab.setVisible(false);
            installedTab.setText(gcDefaultPane.getTitle());
            installedTab.setPrefWidth(152);
            Platform.runLater(() -> {
                minionTabs.getTabs().get(0).setContent(
                new DefaultPane(gameInstall.getGameConfig()));
            });
        } else {
            cloudTab.setVisible(true);
            availableTab.setVisible(true);
            optionsTab.setVisible(true);

            // A cloud option of "0" removes the cloud toggle from its parent, and the contains
            // check stops a repeat removal.
            if (gameInstall.getGameConfig().getOptions().getCloud()
                    .equals("0")) {
                if (tabBox.getChildren().contains(cloudTab)) {
                    ((Pane) cloudTab.getParent()).getChildren().remove(cloudTab);
                }
            } else {
                // Tab 3 gets the premium or non-premium cloud pane, depending on the root pane.
                // The cast needs that root pane to be a MinionController.
                if (((MinionController) MinionController.getRootPane()).isPremium()) {
                    minionTabs.getTabs().get(3).setContent(
                            new CloudPremiumPane(gameInstall));
                } else {
                    minionTabs.getTabs().get(3).setContent(
                            new CloudNonPremiumPane(gameInstall));
                }
                List<Node> tabs = tabBox.getChildren();
                // Puts a removed cloud toggle back at position 3 and moves the node it displaces
                // to the end. For example, children [A, B, C, D] become [A, B, C, cloud, D]. This
                // needs tabBox to hold at least four children.
                if (!tabs.contains(cloudTab)) {
                    Node opts = tabBox.getChildren().set(3, cloudTab);
                    tabBox.getChildren().add(opts);
                }
            }

            optionsPane.getGameBanner().setImage(
                    gameInstall.getGameConfig().getBannerImage());

            optionsPane.getPathTextField().setText(
                    gameInstall.getAddOnPath().toString());

            // The list view gets a new observable list holding a copy of the ignored add-ons, not
            // the install's own collection.
            optionsPane.getIgnoreList().setItems(
                    FXCollections.observableArrayList(
                            gameInstall.getIgnoredAddOns()));

            optionsPane.getAutoUpdateCheckBox().selectedProperty().set(
                    ConfigurationManager.getAutoUpdate(gameInstall));
            optionsPane.getAutoUpdateTable().setItems(
                    ConfigurationManager.getAutoUpdateList(gameInstall));

            String lastAutoUpdate = ConfigurationManager
                    .getLastAutoUpdateDate(gameInstall);
            // With no recorded date, the label is set to empty text.
            if (lastAutoUpdate != null) {
                optionsPane.getLastUpdateLabel().setText(
                        "(Last AddOn Update: " + lastAutoUpdate + ")");
            } else {
                optionsPane.getLastUpdateLabel().setText("");
            }

            options.setContent(optionsPane);
            installed.setContent(installedPane);
            findMore.setContent(findMorePane);
            // Home loading is deferred to a later pulse, after initialize and the FXML load have
            // returned.
            Platform.runLater(() -> {
                loadHome();
            });
        }
    }

    /**
     * Starts the spotlight and news services with entries from the global home config and fills
     * homePane's two lists from their results. Each listener is added right after start(). It
     * still sees the final state because a Service reports later state changes on the FX thread
     * after this method returns. A FAILED state only logs the exception and leaves that list
     * unchanged.
     */
    private void loadHome() {
        SpotlightService spotlightService = new SpotlightService(
                MinionController.getGlobalConfig()
                        .getHomeConfig()
                        .getNetworkSpotlight()
        );
        spotlightService.start();
        spotlightService.stateProperty().addListener(
                (InvalidationListener) observable -> {
                    Worker.State state = spotlightService.getState();
                    if (state == Worker.State.SUCCEEDED) {
                        homePane.getSpotlightList().setItems(
                                spotlightService.getValue());
                    } else if (state == Worker.State.FAILED) {
                        logger.log(Level.SEVERE, "Spotlight load failed: {0}",
                                spotlightService.getException());
                    }
                });

        NewsService newsService = new NewsService(
                MinionController.getGlobalConfig()
                        .getHomeConfig()
                        .getNews()
        );
        newsService.start();
        newsService.stateProperty().addListener(
                (InvalidationListener) observable -> {
                    Worker.State state = newsService.getState();
                    if (state == Worker.State.SUCCEEDED) {
                        homePane.getNewsList().setItems(
                                newsService.getValue());
                    } else if (state == Worker.State.FAILED) {
                        logger.log(Level.SEVERE, "News load failed: {0}",
                                newsService.getException());
                    }
                });
    }

    /**
     * Returns the options pane built in the constructor. In the single-page layout, initialize
     * neither fills it nor places it in a tab.
     */
    public OptionsPane getOptionsPane() {
        return optionsPane;
    }
}
