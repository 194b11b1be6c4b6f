/*
 * Shows each manually ignored add-on of one game install as a styled label. A context menu entry
 * takes the add-on off that install's ignore list and out of the stored configuration.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;

/**
 * A custom cell with a context menu for the List of addons that have
 * been manually ignored.
 */
public class IgnoreListCell extends ListCell<AddOn> {

    /**
     * This is the install whose ignore list the cell edits. It is fixed at construction, so every
     * item shown by this cell acts on the same game.
     */
    final private GameInstall gameInstall;

    public IgnoreListCell(GameInstall gameInstall) {
        this.gameInstall = gameInstall;
    }

    @Override
    public void updateItem(AddOn addOn, boolean empty) {
        super.updateItem(addOn, empty);
        if (addOn != null && !empty) {

            ContextMenu cm = new ContextMenu();
            MenuItem unignoreMenuItem = new MenuItem("Unignore");
            unignoreMenuItem.setOnAction(event -> {
                // The in-memory install is updated first and then the stored configuration, so the
                // two agree once the action returns.
                gameInstall.unignoreAddOn(addOn);
                ConfigurationManager.removeIgnoredAddOn(gameInstall, addOn);
            });
            cm.getItems().add(unignoreMenuItem);
            setContextMenu(cm);

            Label l = new Label();
            l.setText(addOn.getUiName());
            l.getStyleClass().add("ignore-label");

            // The cell gets "ignore-cell" and its label gets "ignore-label", which are the class
            // names a stylesheet can target.
            getStyleClass().add("ignore-cell");

            setGraphic(l);
        } else {
            setGraphic(null);
        }
    }

}
