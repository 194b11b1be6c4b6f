/*
 * Builds a version panel from FXML with new and old version labels and a changelog link, and
 * exposes those nodes for a caller to fill. disableHyperlink reshapes the panel by dropping the
 * link and lifting the nested box's contents into the outer box.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class StatsBoxVersion extends VBox {
    private static final Logger logger = Logger.getLogger(StatsBoxVersion.class.getName());
    
    @FXML
    private Label newVersionLabel;
    @FXML
    private Label oldVersionLabel;
    @FXML
    private Hyperlink changelogLink;
    @FXML
    private VBox versionBox;
    @FXML
    private VBox innerVersionBox;
    
    public StatsBoxVersion() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/StatsBoxVersion.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is only logged, and the getters then return null.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    public Label getNewVersionLabel() {
        return newVersionLabel;
    }

    public Label getOldVersionLabel() {
        return oldVersionLabel;
    }

    public Hyperlink getChangelogLink() {
        return changelogLink;
    }

    public VBox getVersionBox() {
        return versionBox;
    }
    
    /**
     * Removing a node that is not a direct child of versionBox does nothing. Because a JavaFX node
     * has only one parent, each node moved into versionBox leaves innerVersionBox.
     */
    public void disableHyperlink() {
        versionBox.getChildren().remove(changelogLink);
        versionBox.getChildren().addAll(innerVersionBox.getChildren());
    }
    
}
