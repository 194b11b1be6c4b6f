package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.AddOnDetailsPane;
import com.zaltevia.minion.controller.AvailableCell;
import com.zaltevia.minion.controller.InstallState;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.ProgressManager;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;

/**
 * A custom cell for the detailed list view.
 *
 */
public class AvailableAddOnCell extends ListCell<AddOn> {

    private static final Logger logger = Logger.getLogger(AvailableAddOnCell.class.getName());
    private final AvailableCell availableCell = new AvailableCell();
    /**
     * The game this cell shows add-ons for. It is fixed for the cell's lifetime, and when it is
     * null every item renders as empty.
     */
    private final GameInstall gameInstall;
    private final ProgressManager progressManager = ProgressManager.getInstance();
    /**
     * This is the item currently shown. The click handlers read this field when clicked instead of
     * capturing the item.
     */
    private AddOn addOn;
    /**
     * The listeners this cell has added, kept so they are taken off again before the cell adds
     * them for its next item. installedInGames is the add-on's view the listener is on, held here
     * so the view stays alive and the listener can be removed from it.
     */
    private ChangeListener<String> versionListener;
    private ObservableList<GameInstall> installedInGames;
    private ListChangeListener<GameInstall> installedInGamesListener;
    private MapChangeListener<AddOn, ReadOnlyDoubleProperty> progressListener;


    /**
     * Creates a cell for the add-ons of the given game.
     *
     * @param gameInstall the game to set this cell up for
     */
    public AvailableAddOnCell(GameInstall gameInstall) {
        this.gameInstall = gameInstall;
    }

    /**
     * Fills the single AvailableCell that this cell reuses for every item, so labels, handlers and
     * the progress binding must all be set again here.
     */
    @Override
    public void updateItem(AddOn item, boolean empty) {
        super.updateItem(item, empty);
        if (gameInstall == null || item == null || empty) {
            setGraphic(null);
            return;
        }

        // prevents the updateItem method from loading an addon that is not
        // for the currently displayed game, causing the list to jump around.
        if (!item.getGameId().equals(gameInstall.getGameConfig().getGameHeader().getGameId())) {
            // The cell keeps its previous add-on and graphic.
            return;
        } else {
            // The listeners added below for the add-on shown before come off it first.
            if (versionListener != null) {
                addOn.getUiVersionProperty().removeListener(versionListener);
            }
            if (installedInGames != null) {
                installedInGames.removeListener(installedInGamesListener);
            }
            addOn = item;
        }

        final ListView<AddOn> list = getListView();

        ContextMenu cm = new ContextMenu();
        MenuItem cmItem2 = new MenuItem("Visit Website");
        cmItem2.setOnAction(event -> MinionController.openBrowser(addOn.getUiFileInfoUrl()));
        cm.getItems().addAll(cmItem2);
        setContextMenu(cm);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "(pre-unbind) ProgressProperty for {0} is {1}", new Object[]{addOn.getUiName(), (availableCell.getInstallProgressBar().progressProperty().isBound() ? "bound." : "not bound.")});
        }
        // The reused progress bar may still be bound to the download of the add-on shown before.
        // Unbinding keeps that progress off this item. The bar is bound again below only when this
        // add-on is downloading or starts downloading.
        availableCell.getInstallProgressBar().progressProperty().unbind();
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "(post-unbind) ProgressProperty for {0} is {1}", new Object[]{addOn.getUiName(), (availableCell.getInstallProgressBar().progressProperty().isBound() ? "bound." : "not bound.")});
        }

        availableCell.getTitleAuthorBox().getTitleLabel().setText(addOn.getUiName());
        availableCell.getTitleAuthorBox().getAuthorLabel().setText("by: " + addOn.getUiAuthorName());
        // The game's category map must have an entry for this add-on's category id. A missing
        // entry makes get return null, and getIcon then throws.
        availableCell.getCategoryImage().setImage(gameInstall.getGameConfig().getCategoryMap()
                .get(addOn.getCategoryId())
                .getIcon());
        availableCell.getTitleAuthorBox().getCategoryLabel().setText(gameInstall.getGameConfig().getCategoryMap()
                .get(addOn.getCategoryId())
                .getUiCatTitle());
        // Locale.US fixes comma grouping whatever the system locale is, e.g. 1234567 shows as
        // 1,234,567.
        availableCell.getStatsBox().getDownloadsLabel().setText(NumberFormat.getInstance(Locale.US).format(
                addOn.getUiDownloadTotal()));
        availableCell.getStatsBox().getFavoritesLabel().setText(NumberFormat.getInstance(Locale.US).format(
                addOn.getUiFavoriteTotal()));
        availableCell.getStatsBox().getVersionLabel().setText(addOn.getUiVersion());

        versionListener = (observable, oldValue, newValue) -> {
            availableCell.getStatsBox().getVersionLabel().setText(newValue);
        };
        addOn.getUiVersionProperty().addListener(versionListener);

        boolean installing = progressManager.isInProgress(addOn, gameInstall);
        boolean installed = addOn.isInstalled(gameInstall);

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "AddOn: {0} Installed: {1} Installing: {2}", new Object[]{addOn.getUiName(), installed, installing});
        }

        // Installed takes precedence, so an add-on that is both installed and in progress shows as
        // installed.
        if (installed) {
            /* if the addon is installed no further work needs to be done */
            availableCell.setInstallState(InstallState.INSTALLED);
        } else if (installing) {
            /* the addon is currently being installed */
            availableCell.setInstallState(InstallState.INSTALLING);
            availableCell.getInstallProgressBar().progressProperty().bind(progressManager.getProgressProperty(addOn, gameInstall));
        } else {
            /* it's always good to have a fall-back to prevent missing an
             * important part of the addon installation process.
             */
            availableCell.setInstallState(InstallState.NOT_INSTALLED);
        }

        availableCell.getInstallButton().setOnAction(event -> {
            // The request uses whichever add-on the cell shows at click time.
            DownloadManager.download(new DownloadRequest(addOn, gameInstall, false, DownloadType.INSTALL));
        });

        availableCell.getDetailsLink().setOnAction(event -> {
            AddOnDetailsPane adp = new AddOnDetailsPane(addOn, list);
            MinionController.getRootPane().getChildren().add(adp);
        });

        // Keeps the state in step when this add-on's set of installed games changes after the cell
        // is drawn.
        installedInGames = addOn.getInstalledInGames();
        installedInGamesListener = (ListChangeListener.Change<? extends GameInstall> change) -> {
            if (addOn.getInstalledInGames().contains(gameInstall)) {
                availableCell.setInstallState(InstallState.INSTALLED);
            } else {
                availableCell.setInstallState(InstallState.NOT_INSTALLED);
            }
        };
        installedInGames.addListener(installedInGamesListener);

        // Assumes the progress map already holds an entry for this game install. Only additions
        // for this add-on matter. A new entry means its download started, so the bar is bound to
        // that progress. The listener added for the item shown before is removed first.
        if (progressListener != null) {
            progressManager.getProgressMap().get(gameInstall).removeListener(progressListener);
        }
        progressListener = (MapChangeListener.Change<? extends AddOn, ? extends ReadOnlyDoubleProperty> change)
                -> {
            if (change.wasAdded() && change.getKey().equals(addOn) && progressManager.getProgressMap().get(gameInstall).containsKey(addOn)) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "ProgressMap changed for ''{0}'' in {1}", new Object[]{addOn.getUiName(), gameInstall.getUniqueGameId()});
                }
                availableCell.setInstallState(InstallState.INSTALLING);
                availableCell.getInstallProgressBar().progressProperty().bind(progressManager.getProgressProperty(addOn, gameInstall));
            }
        };
        progressManager.getProgressMap().get(gameInstall).addListener(progressListener);

        setGraphic(availableCell);
    }


}
