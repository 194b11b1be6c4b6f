/*
 * Shows each game that can be added as a cell with its icon and name, and a click on the cell
 * places a folder browser for that game on the root pane. When the browser's select button fires,
 * the chosen path is checked against the installs already stored for that game. A new path becomes
 * a GameInstall, which is saved to the configuration, handed to the game manager and then scanned
 * for add-ons. The scan is a JavaFX Service started through Platform.runLater, and only its FAILED
 * state is reported, through the logger.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.AddGameCell;
import com.zaltevia.minion.controller.FileBrowser;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.service.AddOnDetectionService;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;

import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.ListCell;

/**
 * Custom cell for the list of games that can be added.
 *
 */
public class AddGameListCell extends ListCell<GameConfig> {

    private static final Logger logger = Logger.getLogger(AddGameListCell.class.getName());

    @Override
    public void updateItem(GameConfig gameConfig, boolean empty) {
        super.updateItem(gameConfig, empty);
        // A fresh AddGameCell is built on each update, so click handlers from an earlier item
        // never stay on the cell. Null or empty items clear the graphic.
        if (gameConfig != null && !empty) {
            AddGameCell agc = new AddGameCell();

            agc.getGameIcon().setImage(gameConfig.getIconImage());
            agc.getGameName().setText(gameConfig.getGameName());

            agc.setOnMouseClicked(event -> {
                FileBrowser fb = new FileBrowser();
                fb.getTinyGameIcon().setImage(gameConfig.getIconImage());
                fb.getGameNameLabel().setText(gameConfig.getGameName());
                MinionController.getRootPane().getChildren().add(fb);
                fb.getSelectButton().setOnAction(selectEvent -> {
                    // The text field holds whatever path was typed or picked. An empty or null
                    // entry ends the action after the dialog is closed, and nothing is saved.
                    String installDir = fb.getPathTextField().getText();
                    MinionController.closeTopDialog();
                    if (installDir == null || installDir.isEmpty()) {
                        return;
                    }

                    // skip paths that are already configured for this game
                    boolean installExists = false;
                    for (GameInstall gi : ConfigurationManager.getGames(gameConfig.getGameHeader())) {
                        // This is an exact string comparison against the stored path's toString,
                        // so only an identical path string counts as already configured.
                        if (gi.getAddOnPath().toString().equals(installDir)) {
                            installExists = true;
                        }
                    }
                    if (installExists) {
                        return;
                    }

                    MinionController.closeTopDialog();
                    /*
                     Save the game to the configuration file
                     */
                    final GameInstall gameInstall = new GameInstall();
                    gameInstall.setAddOnPath(Paths.get(installDir));
                    gameInstall.setGameConfig(gameConfig);
                    // The id comes from the configuration for this game config and is set before
                    // saveGame, so the stored entry carries it.
                    gameInstall.setUniqueGameId(ConfigurationManager.getNextUniqueId(gameConfig));
                    gameInstall.setDisplayName(gameConfig.getGameName());

                    ConfigurationManager.saveGame(gameInstall);
                    // The install is saved first and then registered with the GameManager
                    // singleton, so both hold the same object before detection starts.
                    GameManager.getInstance().addGameInstall(gameInstall);

                    // Add-on detection is a JavaFX Service, and it is started on the FX thread.
                    // A failure is only logged.
                    Platform.runLater(() -> {
                        AddOnDetectionService installedAddonService = new AddOnDetectionService(gameInstall);
                        installedAddonService.start();
                        installedAddonService.stateProperty().addListener(o -> {
                            Worker.State state = installedAddonService.getState();
                            if (state == Worker.State.FAILED) {
                                logger.log(Level.SEVERE, "AddOn Detection failed: ", installedAddonService.getException());
                            }
                        });
                    });
                });
            });

            setGraphic(agc);
        } else {
            setGraphic(null);
        }
    }
}
