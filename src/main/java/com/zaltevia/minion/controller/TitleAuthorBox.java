/*
 * Builds a stacked group of title, category and author labels from FXML and hands out the three
 * labels for a caller to set; it holds no data of its own.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class TitleAuthorBox extends VBox {
    private static final Logger logger = Logger.getLogger(TitleAuthorBox.class.getName());
    
    @FXML
    private Label titleLabel;
    @FXML
    private Label categoryLabel;
    @FXML
    private Label authorLabel;

    public TitleAuthorBox() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/TitleAuthorBox.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A load failure is only logged, so a missing FXML file shows up later as null labels
            // from the getters.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Label getCategoryLabel() {
        return categoryLabel;
    }

    public Label getAuthorLabel() {
        return authorLabel;
    }
    
}
