package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * An instance acts as a Game List cell.
 */
public class GameCell extends HBox {

    private final static Logger logger = Logger.getLogger(GameCell.class.getName());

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
     * The count of available add-on updates.
     */
    @FXML
    private Label updateCount;

    /**
     * Create a new cell.
     */
    public GameCell() {
        // Loads GameCell.fxml with this object as root and controller, so gameIcon, gameName and
        // updateCount are injected into these fields.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/GameCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // On a load failure only a log entry is written. The fields stay null and the getters
        // return null.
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

    public Label getUpdateCount() {
        return updateCount;
    }

}
