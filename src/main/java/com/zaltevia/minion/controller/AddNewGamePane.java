/*
 * Shows the configured games in a list, each row drawn by a custom cell, inside a pane built from
 * an FXML resource with itself as root and controller. The loader calls initialize after injecting
 * the list and the close button, and initialize wires both; closing is handed to the controller's
 * top-dialog closer.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.AddGameListCell;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.util.GameManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

public class AddNewGamePane extends StackPane {

    private static final Logger logger = Logger.getLogger(AddNewGamePane.class.getName());
    
    @FXML
    private ListView<GameConfig> addGameList;

    @FXML
    private Button closeButton;

    public AddNewGamePane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/AddNewGamePane.fxml"));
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
        addGameList.setCellFactory(list -> {
            return new AddGameListCell();
        });
        // The items are copied once from the game configs present when the pane loads, so configs
        // added later do not appear in this list.
        addGameList.setItems(FXCollections.observableArrayList(GameManager.getInstance().getGameConfigs().values()));
        
        closeButton.setOnAction((ActionEvent event) -> {
            MinionController.closeTopDialog();
        });
    }
}
