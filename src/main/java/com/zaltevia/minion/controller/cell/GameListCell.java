/*
 * Shows each configured game install with its icon, display name and a badge counting the add-ons
 * that need updating. The badge is recounted whenever the install's out-of-date or ignored add-ons
 * change, and once when the cell is filled. A context menu entry drops the install from the game
 * manager and marks it ignored in the configuration.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.GameCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

/**
 * Custom cell for GameInstall list.
 *
 */
public class GameListCell extends ListCell<GameInstall> {

    /**
     * Counts the out-of-date add-ons that aren't ignored. For example, 5 out of date with 2 of
     * them ignored gives 3. The work is queued with Platform.runLater, so the badge controls are
     * touched only on the FX thread, whatever thread reported the change.
     */
    public void refreshUpdateCount(GameInstall gameInstall, GameCell gameCell) {
        Platform.runLater(() -> {
            int count = 0;
            for (AddOn a : gameInstall.getOutOfDateAddOns().keySet()) {
                if (!gameInstall.isIgnored(a)) {
                    count++;
                }
            }
            // At zero the badge is hidden rather than showing 0.
            if (count > 0) {

                Text text = new Text(count + "");
                text.snapshot(null, null);

                gameCell.getUpdateCount().setText(count + "");
                // The tooltip reads, for example, "3 out of 12 need updating for <game name>.",
                // where 12 is the install's installed count.
                gameCell.getUpdateCount().setTooltip(
                        new Tooltip(String.valueOf(count) + " out of " +
                                gameInstall.getInstalledCount() + " need " +
                                "updating for " + gameInstall.getGameConfig().
                                getGameName() + "."));
                gameCell.getUpdateCount().setVisible(true);
            } else {
                gameCell.getUpdateCount().setVisible(false);
            }
        });
    }

    @Override
    public void updateItem(GameInstall gameInstall, boolean empty) {
        super.updateItem(gameInstall, empty);
        if (gameInstall != null && !empty) {
            GameCell gameCell = new GameCell();
            gameCell.getGameIcon().setImage(
                    gameInstall.getGameConfig().getIconImage());
            gameCell.getGameName().setText(gameInstall.getDisplayName());
            gameCell.getGameName().setTooltip(new
                    Tooltip(gameInstall.getDisplayName()));

            // Recounts whenever the out-of-date or ignored set changes. The next call sets the
            // initial value.
            gameInstall.addOutOfDateAddOnsListener(change -> refreshUpdateCount(
                    gameInstall, gameCell));
            gameInstall.addIgnoredAddOnListener(change -> refreshUpdateCount(
                    gameInstall, gameCell));

            refreshUpdateCount(gameInstall, gameCell);

            ContextMenu cm = new ContextMenu();
            MenuItem cmItem1 = new MenuItem("Remove Game From Minion");
            // Both the live list in GameManager and the stored configuration are updated for this
            // install.
            cmItem1.setOnAction(event -> {
                GameManager.getInstance().removeGameInstall(gameInstall);
                ConfigurationManager.ignoreGameInstall(gameInstall);
            });
            cm.getItems().add(cmItem1);
            setContextMenu(cm);

            setGraphic(gameCell);
        } else {
            setGraphic(null);
        }
    }
}
