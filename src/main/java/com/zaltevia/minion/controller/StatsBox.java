/*
 * Builds a grid of download, favorite and version labels plus a version icon from FXML, and
 * exposes each node so a caller can fill in the numbers and the image.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class StatsBox extends GridPane {
    private static final Logger logger = Logger.getLogger(StatsBox.class.getName());
    
    @FXML
    private Label downloadsLabel;
    @FXML
    private Label favoritesLabel;
    @FXML
    private Label versionLabel;
    @FXML
    private ImageView versionIcon;

    public StatsBox() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/StatsBox.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is logged and not rethrown, so the getters then return null.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * Returns the label as is; the box neither formats nor stores the count itself.
     */
    public Label getDownloadsLabel() {
        return downloadsLabel;
    }

    public Label getFavoritesLabel() {
        return favoritesLabel;
    }

    public Label getVersionLabel() {
        return versionLabel;
    }

    public ImageView getVersionIcon() {
        return versionIcon;
    }
    
    
}
