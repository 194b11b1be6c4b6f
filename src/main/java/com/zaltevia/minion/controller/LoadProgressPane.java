/*
 * A busy screen with a progress bar that shows no fraction and a read-only log of status lines
 * that any thread can append to.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

public class LoadProgressPane extends StackPane {
    
    private static final Logger logger = Logger.getLogger(LoadProgressPane.class.getName());
    
    @FXML
    private ProgressBar loadProgressBar;
    @FXML
    private TextArea statusTextArea;
    
    public LoadProgressPane() {
       FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/LoadProgressPane.fxml"));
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
        statusTextArea.setEditable(false);
        // -1 is the JavaFX indeterminate value, so the bar animates without showing an amount of
        // progress.
        loadProgressBar.setProgress(-1);
    }
    
    /**
     * Can be called from any thread, because the append runs through runLater; scrolling to
     * Double.MAX_VALUE keeps the newest line in view.
     */
    public void addStatus(String msg) {
        Platform.runLater(() -> {
            statusTextArea.appendText(msg + "\n");
            statusTextArea.setScrollTop(Double.MAX_VALUE);
        });
    }
    
}
