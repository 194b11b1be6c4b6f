/*
 * A horizontal box whose layout comes from an FXML resource, with itself as both root and
 * controller, so the loader injects the icon view and name label declared there; the getters hand
 * those nodes out so callers can fill in a game's icon and name.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class AddGameCell extends HBox {

    private static final Logger logger = Logger.getLogger(AddGameCell.class.getName());

    @FXML
    private ImageView gameIcon;

    @FXML
    private Label gameName;

    public AddGameCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/AddGameCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // If loading fails the error is only logged, and the injected fields may stay null.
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

}
