/*
 * Shows the add-ons installed for one game install as a searchable, sortable list, or a
 * placeholder panel when none are installed. The constructor stores the game install and options
 * pane and then loads the FXML, which calls initialize. Initialize attaches listeners to the
 * install's installed, out-of-date and ignored sets, the options pane's auto-update flag, the sort
 * box, the direction button and the search field. Each of these ends in search, which filters and
 * orders on a worker thread and posts the list back to the FX thread, dropping results from
 * searches that were started earlier. The direction flag and sort comparators it uses are
 * inherited from the superclass.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.AddOnSortCell;
import com.zaltevia.minion.controller.cell.InstalledAddOnCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnSort;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class InstalledPane extends SearchController {

    private static final Logger logger = Logger.getLogger(InstalledPane.class.getName());
    @FXML
    private ListView<AddOn> installedAddOns;
    @FXML
    private VBox missingPanel;
    @FXML
    private ComboBox<AddOnSort> installedSort;
    @FXML
    private Button installedSortDirection;
    @FXML
    private Button updateAll;
    @FXML
    private Button autoUpdate;
    @FXML
    private TextField searchInstalled;
    @FXML
    private ImageView gameBanner;
    @FXML
    private Label missingLabel;
    @FXML
    private VBox fadeBox;

    public VBox getFadeBox() {
        return fadeBox;
    }
    /**
     * Initialize completes this text by appending the game's name and a period, and shows it in
     * the missing panel.
     */
    public static final String MISSING_ADDONS_PREAMBLE = "This area lists installed AddOns. We have not detected any installed\u2028 AddOns for ";
    private final GameInstall gameInstall;
    private final OptionsPane optionsPane;
    private static final Map<String, ProgressBar> progressBars = new HashMap<>();
    // Number of the search started last; only its results are shown.
    private int searchCount;

    /**
     * The two fields are assigned before load because load runs initialize, which reads both; if
     * loading fails the error is only logged and the injected controls stay null.
     */
    public InstalledPane(GameInstall gameInstall, OptionsPane optionsPane) {
        this.gameInstall = gameInstall;
        this.optionsPane = optionsPane;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/InstalledPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * Reruns the search and switches between the list and the missing panel: zero installed
     * add-ons shows the panel, one or more shows the list. The toggle goes through runLater so it
     * runs on the FX thread whichever thread calls setState.
     */
    private void setState() {
        search();
        Platform.runLater(() -> {
            if (gameInstall.getInstalledCount() < 1) {
                installedAddOns.setVisible(false);
                missingPanel.setVisible(true);
            } else {
                installedAddOns.setVisible(true);
                missingPanel.setVisible(false);
            }
        });
    }

    @FXML
    private void initialize() {
        // Auto-update and update-all are shown as opposites: when the option turns on, the
        // automatic indicator appears and the manual update-all button hides.
        optionsPane.addAutoUpdateListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            autoUpdate.setVisible(newValue);
            updateAll.setVisible(!newValue);
        });
        
        // Any change to the installed set, whether an add or a remove, rechecks both the list
        // contents and the panel visibility; the detail messages are built only when FINER logging
        // is enabled.
        gameInstall.addInstalledAddOnListener((SetChangeListener.Change<? extends AddOn> change) -> {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Installed AddOns changed: ({0}) ...", gameInstall.getInstalledCount());
                if (change.wasAdded()) {
                    logger.log(Level.FINER, "\tAdded: {0}", change.getElementAdded().getUiName());
                } else if (change.wasRemoved()) {
                    logger.log(Level.FINER, "\tRemoved: {0}", change.getElementRemoved().getUiName());
                }
            }
            setState();
        });
        // Out-of-date and ignored changes leave the installed count as it is, so only the list is
        // recomputed.
        gameInstall.addOutOfDateAddOnsListener(change -> {
            search();
        });
        gameInstall.addIgnoredAddOnListener(change -> {
            search();
        });

        gameBanner.setImage(gameInstall.getGameConfig().getBannerImage());

        // Initial visibility follows the stored auto-update setting, because the listener above
        // reacts only to later changes.
        if (ConfigurationManager.getAutoUpdate(gameInstall)) {
            autoUpdate.setVisible(true);
            updateAll.setVisible(false);
        } else {
            autoUpdate.setVisible(false);
            updateAll.setVisible(true);
        }

        missingLabel.setText(MISSING_ADDONS_PREAMBLE + gameInstall.getGameConfig().getGameName() + ".");

        // Passes the opposite of the current direction to setSortDirectionIndicator, then searches
        // again so the list reflects it.
        installedSortDirection.setOnAction((ActionEvent event) -> {
            setSortDirectionIndicator(!ascending, installedSortDirection);
            search();
        });
        // TITLE is the initial sort, so the indicator starts at that sort's default direction.
        setSortDirectionIndicator(AddOnSort.TITLE.isDefaultAscending(), installedSortDirection);

        installedSort.getItems().addAll(AddOnSort.TITLE, AddOnSort.AUTHOR, AddOnSort.CATEGORY, AddOnSort.DOWNLOADS, AddOnSort.FAVORITES, AddOnSort.DATE);
        AddOnSortCell c = new AddOnSortCell();
        installedSort.setCellFactory(c);
        // The cell factory is called once with null to give the closed combo box the same kind of
        // cell as the dropdown.
        installedSort.setButtonCell(c.call(null));
        // The selection listener is attached after this, so setting the initial value triggers no
        // search; the setState call at the end of initialize runs the first one.
        installedSort.setValue(AddOnSort.TITLE);

        // Picking a different sort resets the direction to that sort's own default before
        // searching, rather than keeping the previous direction.
        installedSort.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends AddOnSort> observable, AddOnSort oldValue, AddOnSort newValue) -> {
            setSortDirectionIndicator(newValue.isDefaultAscending(), installedSortDirection);
            search();
        });

        // Every key release starts a search; fast typing starts several threads, but only the
        // newest one's result reaches the list.
        searchInstalled.addEventHandler(KeyEvent.KEY_RELEASED, (KeyEvent event) -> {
            search();
        });

        updateAll.setOnAction((ActionEvent event) -> {
            // Requests an UPDATE download for each out-of-date add-on that is not marked ignored;
            // ignored ones are skipped.
            gameInstall.getOutOfDateAddOns().keySet().stream().filter((addOn) -> (!gameInstall.isIgnored(addOn))).forEach((addOn) -> {
                DownloadManager.download(new DownloadRequest(addOn, gameInstall, false, DownloadType.UPDATE));
            });
        });

        installedAddOns.setCellFactory((ListView<AddOn> param) -> new InstalledAddOnCell(gameInstall));

        // Fills the list for the first time and sets the initial panel visibility.
        setState();
    }

    public ListView<AddOn> getInstalledAddOns() {
        return installedAddOns;
    }

    public ComboBox<AddOnSort> getInstalledSort() {
        return installedSort;
    }

    public Button getInstalledSortDirection() {
        return installedSortDirection;
    }

    public Button getUpdateAllButton() {
        return updateAll;
    }

    public TextField getSearchInstalled() {
        return searchInstalled;
    }

    public VBox getMissingPanel() {
        return missingPanel;
    }

    public Button getAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Each call starts a new thread that filters and sorts the installed add-ons, then hands the
     * result to the FX application thread. The controls are read on the FX thread before the
     * thread starts, and a result is dropped if a later search has started meanwhile.
     */
    private void search() {
        // Calls from other threads, such as the add-on set listeners, are moved to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            // Rescheduling onto the FX thread means the search text, the selected sort and
            // searchCount are only read and written there.
            Platform.runLater(this::search);
            return;
        }
        // The controls are read here on the FX thread because the worker thread below must not
        // touch JavaFX controls.
        String searchText = searchInstalled.getText().toLowerCase();
        AddOnSort sort = installedSort.getSelectionModel().getSelectedItem();
        // Only the FX thread increments the counter; the worker keeps its own number to compare
        // when it posts the result.
        int searchId = ++searchCount;
        new Thread(() -> {
            // Puts out-of-date add-ons first. Right is compared against left, so for an
            // out-of-date left and an up-to-date right, Boolean.compare(false, true) gives -1 and
            // left sorts ahead.
            Comparator<AddOn> byUpdateStatus = 
                ((left, right) -> Boolean.compare(gameInstall.isOutOfDate(right), gameInstall.isOutOfDate(left)));
            Comparator<AddOn> secondarySort;
            Comparator<AddOn> byTitle = 
                ((left, right) -> left.getUiName().compareToIgnoreCase(right.getUiName()));
            Comparator<AddOn> byAuthor = 
                ((left, right) -> left.getUiAuthorName().compareToIgnoreCase(right.getUiAuthorName()));
            Comparator<AddOn> byCategory = 
                ((left, right) -> right.getCategoryId().compareTo(left.getCategoryId()));
            Comparator<AddOn> byDownloads = 
                ((left, right) -> right.getUiDownloadTotal().compareTo(left.getUiDownloadTotal()));
            Comparator<AddOn> byFavorites = 
                ((left, right) -> right.getUiFavoriteTotal().compareTo(left.getUiFavoriteTotal()));
            Comparator<AddOn> byDate = 
                ((left, right) -> right.getUiDate().compareTo(left.getUiDate()));
            Stream<AddOn> interimResult = gameInstall.getInstalledAddOns().stream();
            // A blank or all-space query shows every installed add-on. Otherwise the lowercased,
            // untrimmed text must occur in the lowercased UI name or author name, so "Ab" matches
            // an author "Tabby".
            if (!searchText.trim().isEmpty()) {
                interimResult = interimResult.filter((addOn) -> 
                    (addOn.getUiName().toLowerCase().contains(searchText) 
                    || addOn.getUiAuthorName().toLowerCase().contains(searchText)));
            }
            AddOnSort selectedSort = sort;
            // If nothing is selected, the list falls back to title order.
            if (selectedSort == null) {
                selectedSort = AddOnSort.TITLE;
            }
            // Each sort picks the inherited ascending or descending comparator according to the
            // current direction flag.
            switch (selectedSort) {
                case TITLE: secondarySort = ascending ? TITLE_ASC : TITLE_DSC; break;
                case AUTHOR: secondarySort = ascending ? AUTHOR_ASC : AUTHOR_DSC; break;
                case CATEGORY: secondarySort = ascending ? CATEGORY_ASC : CATEGORY_DSC; break;
                case DOWNLOADS: secondarySort = ascending ? DOWNLOADS_ASC : DOWNLOADS_DSC; break;
                case FAVORITES: secondarySort = ascending ? FAVORITES_ASC : FAVORITES_DSC; break;
                case DATE: secondarySort = ascending ? DATE_ASC : DATE_DSC; break;
                default: secondarySort = TITLE_ASC; break;
            }
            // The out-of-date grouping is primary, so the chosen sort orders add-ons only within
            // the out-of-date group and within the up-to-date group.
            List<AddOn> searchResults =
                    interimResult
                            .sorted(byUpdateStatus.thenComparing(secondarySort))
                            .collect(Collectors.toCollection(ArrayList<AddOn>::new));
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Search in ''{0}'' returned {1} results.", new Object[]{
                    gameInstall.getUniqueGameId(), searchResults.size()});
            }
            // The observable list is built on the worker thread, so the FX thread only has to swap
            // the list's items.
            ObservableList<AddOn> observableSearchResults = FXCollections.observableArrayList(searchResults);
            Platform.runLater(() -> {
                // Example: searches 1 and 2 start in quick succession. If search 1 finishes last,
                // it sees searchCount 2 here and its results are discarded, so search 2's list
                // stays shown.
                if (searchId == searchCount) {
                    installedAddOns.setItems(observableSearchResults);
                }
            });
        }).start();
    }
}
