/*
 * Builds a stack pane from GameDetectionPane.fxml, with the pane itself as both root and
 * controller, and shows each GameConfig in the list through a GameDetectionListCell. It sets no
 * handlers of its own. Callers reach the list, the continue button and the never check box through
 * the getters and wire their behaviour.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.GameDetectionListCell;
import com.zaltevia.minion.model.GameConfig;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

public class GameDetectionPane extends StackPane {

    private static final Logger logger
            = Logger.getLogger(GameDetectionPane.class.getName());

    @FXML
    private ListView<GameConfig> scanGameList;
    @FXML
    private Button continueButton;
    @FXML
    private CheckBox neverCheckBox;

    public GameDetectionPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("/com/zaltevia/minion/fxml/GameDetectionPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Loading injects the @FXML fields, so the cell factory below has to be set after it.
            // An IOException is only logged, and construction carries on.
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
        scanGameList.setCellFactory(list -> new GameDetectionListCell());
    }

    /**
     * @return the scanGameList
     */
    public ListView<GameConfig> getScanGameList() {
        return scanGameList;
    }

    /**
     * @return the continueButton
     */
    public Button getContinueButton() {
        return continueButton;
    }

    /**
     * @return the neverCheckBox
     */
    public CheckBox getNeverCheckBox() {
        return neverCheckBox;
    }

}
