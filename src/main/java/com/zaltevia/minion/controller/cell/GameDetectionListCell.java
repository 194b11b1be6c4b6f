/*
 * Lists the known game configs with their icon, their name and a checkbox for whether each game is
 * marked scannable. A click on the cell and a click on the box lead to the same result. Each
 * updates both the shared GameConfig object and the stored setting in ConfigurationManager, so the
 * two agree.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.GameDetectionCell;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.util.ConfigurationManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ListCell;

/**
 * Custom cell for game detection configuration list.
 *
 */
public class GameDetectionListCell extends ListCell<GameConfig> {
    private static final Logger logger = Logger.getLogger(GameDetectionListCell.class.getName());

    @Override
    public void updateItem(GameConfig gameConfig, boolean empty) {
        super.updateItem(gameConfig, empty);
        if (gameConfig != null && !empty) {
            GameDetectionCell gdc = new GameDetectionCell();
            gdc.getGameIcon().setImage(gameConfig.getIconImage());
            gdc.getGameName().setText(gameConfig.getGameName());
            gdc.getScanCheckBox().setSelected(gameConfig.isScannable());

            gdc.setOnMouseClicked(event -> {
                // A click on the cell flips the box by hand. The new value is therefore the
                // inverse of what the box showed before the click.
                boolean scannable = !gdc.getScanCheckBox().isSelected();
                gdc.getScanCheckBox().setSelected(scannable);
                // The flag is set on the in-memory config and in the stored configuration.
                // Anything reading isScannable and anything reading the file then see the same
                // value.
                gameConfig.setScannable(scannable);
                ConfigurationManager.setGameScannable(gameConfig, scannable);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Setting scannable to ''{0}'' for ''{1}''.",
                            new Object[]{scannable, gameConfig.getGameName()});
                }
            });

            gdc.getScanCheckBox().setOnAction(event -> {
                // The checkbox has already toggled when this action fires, so its current
                // selection is the value to store.
                boolean scannable = gdc.getScanCheckBox().isSelected();
                gameConfig.setScannable(scannable);
                ConfigurationManager.setGameScannable(gameConfig, scannable);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Setting scannable to ''{0}'' for ''{1}''.",
                            new Object[]{scannable, gameConfig.getGameName()});
                }
            });

            setGraphic(gdc);
        }
    }

}
