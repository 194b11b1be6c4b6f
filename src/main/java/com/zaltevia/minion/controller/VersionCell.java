/*
 * Builds a one-label row from FXML for showing a version and returns that label for a caller to
 * fill; a failed load is logged and leaves the label null.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class VersionCell extends HBox {
    private static final Logger logger = Logger.getLogger(VersionCell.class.getName());
    
    @FXML
    private Label versionLabel;

    public VersionCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/VersionCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * The caller sets the version text on this label directly.
     */
    public Label getVersionLabel() {
        return versionLabel;
    }
    
}
