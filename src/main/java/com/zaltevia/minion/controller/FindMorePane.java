/*
 * Pane for browsing one game's add-ons. The list can be narrowed by category, by game version and
 * by a text match on title or author, and ordered by a chosen sort key and direction. Loading
 * FindMorePane.fxml injects the controls and calls initialize, which fills the banner and combo
 * boxes, attaches listeners that each rerun search, and runs a first search. search copies the
 * control values on the FX thread, filters and sorts on a new thread, and hands the list back with
 * Platform.runLater, where searchCount lets only the newest search replace the shown results. The
 * ascending flag, the comparators and setSortDirectionIndicator come from SearchController.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.AddOnSortCell;
import com.zaltevia.minion.controller.cell.AvailableAddOnCell;
import com.zaltevia.minion.controller.cell.CategoryCellRenderer;
import com.zaltevia.minion.controller.cell.VersionCellRenderer;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnSort;
import com.zaltevia.minion.model.Category;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.GameVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;

public class FindMorePane extends SearchController {

    private final static Logger logger = Logger.getLogger(FindMorePane.class.getName());

    @FXML
    private ListView<AddOn> availableAddOns;
    @FXML
    private ComboBox<AddOnSort> availableSort;
    @FXML
    private Button availableSortDirection;
    @FXML
    private TextField searchAvailable;
    @FXML
    private ComboBox<Category> categoryComboBox;
    @FXML
    private ComboBox<GameVersion> versionFilter;
    @FXML
    private ImageView gameBanner;

    /* GameInstall requiring AddOns */
    private final GameInstall gameInstall;

    /* Number of the search started last; only its results are shown */
    private int searchCount;

    /**
     * Shared placeholder put first in the version list. Index 0 in the version combo box means no
     * version filter, so this entry is never matched against an add-on.
     */
    public final static GameVersion DEFAULT_GAME_VERSION = new GameVersion();

    static {
        DEFAULT_GAME_VERSION.setName("All Versions");
        DEFAULT_GAME_VERSION.setVersion("All Versions");
    }

    /**
     * Browse the AddOns available for a game.
     *
     * @param gameInstall the GameInstall requiring AddOns.
     */
    public FindMorePane(GameInstall gameInstall) {
        // This is set before loading because load calls initialize, which reads gameInstall.
        this.gameInstall = gameInstall;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/FindMorePane.fxml"));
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

        /* Set banner */
        gameBanner.setImage(gameInstall.getGameConfig().getBannerImage());

        /* Set up categories for search */
        List<Category> cats = gameInstall.getGameConfig().getCategoryList();
        // Without a category list, neither combo box gets items, so both selected indexes stay -1
        // and search filters by neither.
        if (cats != null) {
            setCategories(gameInstall.getGameConfig().getCategoryList());

            /* Set up list of game versions for search */
            List<GameVersion> gameVersions = new ArrayList<>();
            // It is added first so it sits at index 0, the no-filter position that search checks
            // for.
            gameVersions.add(DEFAULT_GAME_VERSION);
            gameVersions.addAll(gameInstall.getGameConfig().getGameVersions());
            setVersions(gameVersions);
        }

        // Set up sorting.
        availableSortDirection.setOnAction((ActionEvent e) -> {
            // This passes the opposite of the current ascending flag and then searches again. The
            // new thread reads ascending when it picks its comparator, not from the values copied
            // beforehand.
            setSortDirectionIndicator(!ascending, availableSortDirection);
            search();
        });
        // The pane starts with the downloads sort's own default direction, matching the value
        // chosen below.
        setSortDirectionIndicator(AddOnSort.DOWNLOADS.isDefaultAscending(), availableSortDirection);
        availableSort.getItems().addAll(AddOnSort.TITLE, AddOnSort.AUTHOR, AddOnSort.CATEGORY, AddOnSort.DOWNLOADS,
                AddOnSort.FAVORITES, AddOnSort.DATE);
        // One factory serves both the drop-down rows and, through call(null), the cell shown in
        // the closed box.
        AddOnSortCell c = new AddOnSortCell();
        availableSort.setCellFactory(c);
        availableSort.setButtonCell(c.call(null));
        // This is set before the listener below is attached, so it starts no search of its own.
        availableSort.setValue(AddOnSort.DOWNLOADS);
        // Picking a new key also resets the direction to that key's default before searching.
        availableSort.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AddOnSort>) (ObservableValue<? extends AddOnSort> observable, AddOnSort oldSort, AddOnSort newSort) -> {
            setSortDirectionIndicator(newSort.isDefaultAscending(), availableSortDirection);
            search();
        });

        // Set up search
        searchAvailable.addEventHandler(KeyEvent.KEY_RELEASED,
                event -> {
                    search();
                });

        availableAddOns.setCellFactory(list -> new AvailableAddOnCell(gameInstall));

        // With the default control values this lists every add-on, sorted by downloads in that
        // sort's default direction.
        search();
    }

    public ImageView getGameBanner() {
        return gameBanner;
    }

    public void setBanner(ImageView gameBanner) {
        this.gameBanner = gameBanner;
    }

    public ListView<AddOn> getAvailableAddOns() {
        return availableAddOns;
    }

    /**
     * This replaces the items, selects DEFAULT_GAME_VERSION, and only then attaches the listener,
     * so the initial choice starts no search; later picks do.
     */
    public final void setVersions(List<GameVersion> versions) {
        versionFilter.getItems().clear();
        versionFilter.setItems(FXCollections.observableArrayList(versions));
        VersionCellRenderer cr = new VersionCellRenderer();
        versionFilter.setCellFactory(cr);
        versionFilter.setButtonCell(cr.call(null));
        versionFilter.setValue(DEFAULT_GAME_VERSION);
        versionFilter.getSelectionModel().selectedItemProperty().addListener((ChangeListener<GameVersion>) (ObservableValue<? extends GameVersion> observable, GameVersion oldVersion, GameVersion newVersion) -> {
            search();
        });
    }

    /**
     * This follows the same order as setVersions: the value is set to Category.ANY_CATEGORY before
     * the listener is attached. search skips the category filter only at index 0 or below, so the
     * filter is off only while the first list entry is chosen.
     */
    public void setCategories(List<Category> categories) {
        categoryComboBox.getItems().clear();
        categoryComboBox.setItems(FXCollections.observableArrayList(categories));
        CategoryCellRenderer cr = new CategoryCellRenderer();
        categoryComboBox.setCellFactory(cr);
        categoryComboBox.setButtonCell(cr.call(null));
        categoryComboBox.setValue(Category.ANY_CATEGORY);
        categoryComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Category>) (ObservableValue<? extends Category> observable, Category oldCategory, Category newCategory) -> {
            search();
        });
    }

    /**
     * Each call, one per key release, starts a new thread for filtering and sorting. The controls
     * are read before it starts, on the FX thread. The result list is handed to the FX thread
     * through Platform.runLater, and is dropped if a later search has started meanwhile.
     */
    private void search() {
        // All control reads happen here on the FX thread, and the new thread works only on these
        // copies. Lower-casing both sides makes the match case-insensitive, so 'Map' finds
        // 'MapMaker'.
        String searchText = searchAvailable.getText().toLowerCase();
        // Index -1, an empty combo box, applies no filter, like index 0.
        int categoryIndex = categoryComboBox.getSelectionModel().getSelectedIndex();
        Category category = categoryComboBox.getSelectionModel().getSelectedItem();
        int versionIndex = versionFilter.getSelectionModel().getSelectedIndex();
        GameVersion version = versionFilter.getSelectionModel().getSelectedItem();
        AddOnSort sort = availableSort.getSelectionModel().getSelectedItem();
        // The counter is bumped and copied on the FX thread; the runLater check below compares
        // against this copy.
        int searchId = ++searchCount;
        (new Thread(() -> {

            /* Create a stream of addons so we can filter and sort */
            Stream<AddOn> interimResult = gameInstall.getGameConfig().getAddOns().stream();

            /* Filter by category */
            if (categoryIndex > 0) {
                interimResult = interimResult.filter(addOn -> addOn.getCategoryId().equals(category.getUiCatId()));
            }

            /* Filter by version */
            if (versionIndex > 0) {
                interimResult = interimResult.filter(addOn -> addOn.getVersions().contains(version.getVersion()));
            }

            /* Filter by title and author */
            if (!searchText.trim().isEmpty()) {
                // A blank or all-space query skips this filter, but a non-blank query is matched
                // untrimmed: ' map' matches 'Big map' and not 'Mapper'.
                interimResult = interimResult.filter(addOn -> (addOn.getUiName().toLowerCase().contains(searchText) ||
                        addOn.getUiAuthorName().toLowerCase().contains(searchText)));
            }

            /* Add sort stipulations */
            AddOnSort selectedSort = sort;
            // A null selection falls back to title order.
            if (selectedSort == null) {
                selectedSort = AddOnSort.TITLE;
            }
            Comparator<AddOn> secondarySort;
            // The key is paired with the ascending flag to pick one of the inherited comparators;
            // for example, DATE with ascending false uses DATE_DSC.
            switch (selectedSort) {
                case TITLE:
                    if (ascending) {
                        secondarySort = TITLE_ASC;
                    } else {
                        secondarySort = TITLE_DSC;
                    }
                    break;
                case AUTHOR:
                    if (ascending) {
                        secondarySort = AUTHOR_ASC;
                    } else {
                        secondarySort = AUTHOR_DSC;
                    }
                    break;
                case CATEGORY:
                    if (ascending) {
                        secondarySort = CATEGORY_ASC;
                    } else {
                        secondarySort = CATEGORY_DSC;
                    }
                    break;
                case DOWNLOADS:
                    if (ascending) {
                        secondarySort = DOWNLOADS_ASC;
                    } else {
                        secondarySort = DOWNLOADS_DSC;
                    }
                    break;
                case FAVORITES:
                    if (ascending) {
                        secondarySort = FAVORITES_ASC;
                    } else {
                        secondarySort = FAVORITES_DSC;
                    }
                    break;
                case DATE:
                    if (ascending) {
                        secondarySort = DATE_ASC;
                    } else {
                        secondarySort = DATE_DSC;
                    }
                    break;
                default:
                    // Any AddOnSort value beyond the six listed sorts by title ascending.
                    secondarySort = TITLE_ASC;
            }

            /* Sort and collect the final result */
            List<AddOn> searchResults = interimResult.sorted(secondarySort)
                    .collect(Collectors.toCollection(ArrayList::new));

            // The level check skips building the argument array when FINER logging is off.
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "FindMore search in ''{0}'' returned {1} results.", new Object[]{gameInstall.getUniqueGameId(), searchResults.size()});
            }

            /* Display the results */
            ObservableList<AddOn> observableSearchResults = FXCollections.observableArrayList(searchResults);
            // For example, searches 4 and 5 start while the user types. If 4 finishes after 5,
            // searchCount is already 5, so 4's list is dropped and 5's stays shown.
            Platform.runLater(() -> {
                if (searchId == searchCount) {
                    availableAddOns.setItems(observableSearchResults);
                }
            });
        })).start();
    }
}
