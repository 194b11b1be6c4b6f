/*
 * Builds a spotlight row from FXML, with this HBox as root and controller, and hands out its
 * image, title and description nodes so callers can fill them in; the cell sets no content itself.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class SpotlightCell extends HBox {
    private static final Logger logger = Logger.getLogger(SpotlightCell.class.getName());
    
    @FXML
    private ImageView spotlightImage;
    @FXML
    private Label spotlightTitle;
    @FXML
    private TextArea spotlightDescription;

    public SpotlightCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/SpotlightCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is only logged, and each getter then returns null.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * Returns the injected node itself, so callers set content on it directly.
     */
    public ImageView getSpotlightImage() {
        return spotlightImage;
    }

    public Label getSpotlightTitle() {
        return spotlightTitle;
    }

    public TextArea getSpotlightDescription() {
        return spotlightDescription;
    }
    
}
