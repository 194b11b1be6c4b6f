/*
 * Row view for one detected game: it loads GameDetectionCell.fxml with itself as root and
 * controller, injecting the icon, the name label and the check box that callers fill and read
 * through the getters. A load failure is only logged, and the fields then stay null.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class GameDetectionCell extends HBox {

    private final static Logger logger = Logger.getLogger(GameDetectionCell.class.getName());

    /**
     * The game icon.
     */
    @FXML
    private ImageView gameIcon;

    /**
     * The game name as stored in the configuration.
     */
    @FXML
    private Label gameName;

    /**
     * The check box is exposed through getScanCheckBox; this class neither reads nor changes its
     * state.
     */
    @FXML
    private CheckBox scanCheckBox;

    public GameDetectionCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/GameDetectionCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    public ImageView getGameIcon() {
        return gameIcon;
    }

    public Label getGameName() {
        return gameName;
    }

    public CheckBox getScanCheckBox() {
        return scanCheckBox;
    }
}
