/*
 * Renders one installed add-on of a single game install as a list row, reusing one InstalledCell
 * graphic for every item the cell shows. Each updateItem call rebinds that graphic to the new
 * item. It rebuilds the context menu, fills the labels, picks either the plain stats view or the
 * version-mismatch view, and sets the update state from the progress manager and the install's
 * out-of-date set. Listeners on the add-on's version property, the install's out-of-date map and
 * the per-install progress map keep the row current after it is drawn. They read the addOn field,
 * so they act on the item shown most recently.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.AddOnDetailsPane;
import com.zaltevia.minion.controller.ChangelogViewPane;
import com.zaltevia.minion.controller.InstalledCell;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.Category;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.UpdateState;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.ProgressManager;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.MapChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

public class InstalledAddOnCell extends ListCell<AddOn> {

    private static final Logger logger = Logger.getLogger(InstalledAddOnCell.class.getName());

    /**
     * A single graphic per cell, refilled on each update rather than rebuilt, so anything set for
     * one item stays in place until an update assigns it again.
     */
    private final InstalledCell installedCell = new InstalledCell();

    private final ProgressManager progressManager = ProgressManager.getInstance();

    private final GameInstall gameInstall;

    /**
     * Decides which of the two stats boxes is visible. It is false only when the installed version
     * and the feed version fail the mutual search below.
     */
    private boolean versionMatch = true;

    /**
     * The item currently shown. Menu actions, button handlers and listeners read this field when
     * they fire, rather than holding the item they were created with.
     */
    private AddOn addOn;

    /**
     * The listeners this cell has added, kept so none is added twice. The version listener comes
     * off the add-on shown before, the progress listener off the progress map, before they are
     * added again. The out-of-date listener reads the shown add-on, so it is added only once.
     */
    private ChangeListener<String> versionListener;

    private MapChangeListener<AddOn, String> outOfDateListener;

    private MapChangeListener<AddOn, DoubleProperty> progressListener;

    /**
     * @param gameInstall the game install
     */
    public InstalledAddOnCell(GameInstall gameInstall) {
        // With a null install, every update clears the graphic.
        this.gameInstall = gameInstall;
    }

    /**
     * @param ignored if add-on is ignored
     * @return ignore menu item text
     */
    protected String getIgnoreMenuItemText(boolean ignored) {
        return ignored ? "Unignore Updates" : "Ignore Updates";
    }

    /**
     * Internal. Called by JavaFX.
     */
    @Override
    public void updateItem(AddOn item, boolean empty) {
        super.updateItem(item, empty);
        // Returning here also skips all listener registration for this pass.
        if (item == null || empty || gameInstall == null) {
            setGraphic(null);
            return;
        }

        if (!item.getGameId().equals(gameInstall.getGameConfig().getGameHeader().getGameId())) {
            return; //don't load add-ons that don't belong to the current tab
        }

        // The version listener added for the add-on shown before comes off it first.
        if (versionListener != null) {
            // Here addOn still holds the previous item. It is never null when versionListener is
            // set, because both are assigned in the same update.
            addOn.getUiVersionProperty().removeListener(versionListener);
        }
        addOn = item;
        // A new menu is built on each update so the ignore item's label matches the shown add-on's
        // current ignore state.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem deleteMenuItem = new MenuItem("Uninstall");
        deleteMenuItem.setOnAction(event -> {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Deleting ''{0}''.", addOn.getUiName());
            }
            AddOnUtils.deleteAddOn(addOn, true, gameInstall);
        });

        String menuText = getIgnoreMenuItemText(gameInstall.isIgnored(addOn));
        MenuItem ignoreMenuItem = new MenuItem(menuText);
        // Toggles both the in-memory ignore set and the saved configuration, then relabels itself,
        // so the menu stays correct without another update.
        ignoreMenuItem.setOnAction(event -> {
            if (gameInstall.isIgnored(addOn)) {
                gameInstall.unignoreAddOn(addOn);
                ConfigurationManager.removeIgnoredAddOn(gameInstall, addOn);
                ignoreMenuItem.setText(getIgnoreMenuItemText(false));
            } else {
                gameInstall.ignoreAddOn(addOn);
                ConfigurationManager.saveIgnoredAddOn(gameInstall, addOn);
                ignoreMenuItem.setText(getIgnoreMenuItemText(true));
            }
        });

        MenuItem visitWebsiteMenuItem = new MenuItem("Visit Website");
        visitWebsiteMenuItem.setOnAction(event -> MinionController.openBrowser(addOn.getUiFileInfoUrl()));

        setContextMenu(contextMenu);
        contextMenu.getItems().addAll(deleteMenuItem, ignoreMenuItem, visitWebsiteMenuItem);

        Category category = gameInstall.getGameConfig().getCategoryMap().get(addOn.getCategoryId());
        installedCell.getCategoryImage().setImage(category.getIcon());

        installedCell.getTitleAuthorBox().getTitleLabel().setText(addOn.getUiName());
        installedCell.getTitleAuthorBox().getAuthorLabel().setText("by: " + addOn.getUiAuthorName());
        installedCell.getTitleAuthorBox().getCategoryLabel().setText(category.getUiCatTitle());

        // US grouping is used whatever the system locale, so 12345 downloads show as 12,345.
        installedCell.getStatsBox().getDownloadsLabel()
                .setText(NumberFormat.getInstance(Locale.US).format(addOn.getUiDownloadTotal()));
        installedCell.getStatsBox().getFavoritesLabel()
                .setText(NumberFormat.getInstance(Locale.US).format(addOn.getUiFavoriteTotal()));
        installedCell.getStatsBox().getVersionLabel().setText(addOn.getUiVersion());
        // Keeps the version label in step when the add-on's version property changes after the row
        // is drawn.
        versionListener =
                (observable, oldValue, newValue) -> installedCell.getStatsBox().getVersionLabel().setText(newValue);
        addOn.getUiVersionProperty().addListener(versionListener);

        // When this returns null the comparison is skipped and the plain stats view is kept.
        String v = gameInstall.getOldVersion(addOn); //check if tooltip needs to be displayed
        // Reset on every update, because the field survives from the previous item.
        versionMatch = true;
        if (v != null) {
            // Each version is searched for as plain text inside the other. The mismatch view
            // appears only when neither is found, so feed "1.2" against installed "1.2.3" counts
            // as a match.
            Pattern feedPattern = Pattern.compile(Pattern.quote(addOn.getUiVersion().trim()));
            Pattern tocPattern = Pattern.compile(Pattern.quote(v));
            Matcher feedMatcher = feedPattern.matcher(v);
            Matcher tocMatcher = tocPattern.matcher(addOn.getUiVersion().trim());
            boolean feedMatches = feedMatcher.find();
            boolean tocMatches = tocMatcher.find();
            // Example: a feed version of 2.0 and an installed 1.9 do not contain each other, so
            // the row shows 1.9 as old and 2.0 as new.
            if (!feedMatches && !tocMatches) { //add-on feed and add-on versions don't match
                versionMatch = false;
                installedCell.getStatsBoxVersion().getOldVersionLabel().setText(v);
                installedCell.getStatsBoxVersion().getOldVersionLabel().setTooltip(new Tooltip("Installed Version: " + v));
                installedCell.getStatsBoxVersion().getNewVersionLabel().setText(addOn.getUiVersion());
                installedCell.getStatsBoxVersion().getNewVersionLabel().setTooltip(new Tooltip("New Version: " + addOn.getUiVersion()));

                // Details are fetched only for a mismatch, to decide whether the changelog link
                // gets an action or is disabled.
                AddOn a = AddOnUtils.getAddOnDetails(addOn, gameInstall.getGameConfig(), false);
                String changelog = a.getDetails().getUiChangeLog();
                if (changelog != null && !changelog.isEmpty()) {
                    installedCell.getStatsBoxVersion().getChangelogLink().setOnAction(event -> {
                        ChangelogViewPane cvp = new ChangelogViewPane(a, gameInstall);
                        MinionController.getRootPane().getChildren().add(cvp);
                    });
                } else {
                    installedCell.getStatsBoxVersion().disableHyperlink();
                }

            }
        }
        // Exactly one of the two stats boxes is visible.
        installedCell.getStatsBox().setVisible(versionMatch);
        installedCell.getStatsBoxVersion().setVisible(!versionMatch);

        //check if add-on is updating
        boolean updating = progressManager.isInProgress(addOn, gameInstall);
        if (updating) {
            installedCell.setUpdateState(UpdateState.UPDATING, gameInstall);
            // The progress bar follows the shared progress property kept for this add-on and
            // install.
            installedCell.getUpdateProgressBar().progressProperty()
                    .bind(progressManager.getProgressProperty(addOn, gameInstall));
        } else if (gameInstall.isOutOfDate(addOn) && !gameInstall.isIgnored(addOn)) {
            installedCell.setUpdateState(UpdateState.OUT_OF_DATE, gameInstall);
        } else {
            installedCell.setUpdateState(UpdateState.UP_TO_DATE, gameInstall);
        }

        // Queues an UPDATE download for whichever add-on the cell shows when the button is
        // pressed.
        installedCell.getUpdateButton().setOnAction(event ->
                DownloadManager.download(new DownloadRequest(addOn, gameInstall, false, DownloadType.UPDATE)));

        // The list is read now so the details pane receives the list this cell belongs to.
        ListView<AddOn> list = getListView();
        installedCell.getDetailsLink().setOnAction(event -> {
            AddOnDetailsPane adp = new AddOnDetailsPane(addOn, list);
            MinionController.getRootPane().getChildren().add(adp);
        });

        if (outOfDateListener == null) {
            // An added key marks the shown add-on out of date and a removed key marks it up to
            // date. Changes for any other add-on leave the row alone.
            outOfDateListener = change -> {
                if (change.wasAdded()) { //mark as out-of-date
                    if (change.getKey().equals(addOn)) {
                        installedCell.setUpdateState(UpdateState.OUT_OF_DATE, gameInstall);
                    }
                } else { //mark as up-to-date
                    if (change.getKey().equals(addOn)) {
                        installedCell.setUpdateState(UpdateState.UP_TO_DATE, gameInstall);
                    }
                }
            };
            gameInstall.addOutOfDateAddOnsListener(outOfDateListener);
        }

        //enable updating once the add-on is queued
        if (progressListener != null) {
            // The progress map must already hold an entry for this install, both here and where
            // the listener is added below.
            progressManager.getProgressMap().get(gameInstall).removeListener(progressListener);
        }
        progressListener = change -> {
            // Only additions for the shown add-on count. A removal leaves the state for the
            // out-of-date listener or a later update to change.
            if (change.wasAdded() && change.getKey() != null && change.getKey().equals(addOn)) {
                // Membership is checked again before binding, so the progress property lookup
                // finds an entry for this add-on.
                if (progressManager.getProgressMap().containsKey(gameInstall)
                        && progressManager.getProgressMap().get(gameInstall).containsKey(addOn)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "ProgressMap changed for ''{0}'' in {1}",
                                new Object[]{addOn.getUiName(), gameInstall.getUniqueGameId()});
                    }
                    installedCell.setUpdateState(UpdateState.UPDATING, gameInstall);
                    installedCell.getUpdateProgressBar().progressProperty()
                            .bind(progressManager.getProgressProperty(addOn, gameInstall));
                }
            }
        };
        progressManager.getProgressMap().get(gameInstall).addListener(progressListener);

        // The graphic is set last, once every label, state and handler has been filled in.
        setGraphic(installedCell);
    }
}
