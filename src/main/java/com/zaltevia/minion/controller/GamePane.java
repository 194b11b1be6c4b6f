/*
 * Builds a vertical box from GamePane.fxml, with itself as root and controller, and shows
 * GameInstall entries through GameListCell rows. The add button opens the add-game screen by
 * stacking a new pane on the root pane that MinionController.getRootPane returns. Callers fill the
 * list through getGamesList.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.GameListCell;
import com.zaltevia.minion.model.GameInstall;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class GamePane extends VBox {

    private static final Logger logger
            = Logger.getLogger(GamePane.class.getName());

    @FXML
    private ListView<GameInstall> gamesList;

    @FXML
    private Button addGameButton;

    public GamePane() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("/com/zaltevia/minion/fxml/GamePane.fxml"));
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
        gamesList.setCellFactory(list -> new GameListCell());
        addGameButton.setOnAction(event -> {
            AddNewGamePane agp = new AddNewGamePane();
            MinionController.getRootPane().getChildren().add(agp);
        });
    }

    /**
     * @return the gamesList
     */
    public ListView<GameInstall> getGamesList() {
        return gamesList;
    }
}
