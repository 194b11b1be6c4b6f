/*
 * Shows an error message in a pane built from FXML, whose button calls
 * MinionController.closeTopDialog. Callers such as RegisterPane set the text through
 * getErrorTextArea and add the pane to the scene.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

public class StandardErrorPane extends StackPane {
    private static final Logger logger = Logger.getLogger(StandardErrorPane.class.getName());
    
    @FXML
    private Button errorButton;
    @FXML
    private TextArea errorTextArea;

    public StandardErrorPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/StandardErrorPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }

        // The handler is attached after load because errorButton is injected only then; if loading
        // failed, errorButton is null and this line throws.
        errorButton.setOnAction(event -> {
            MinionController.closeTopDialog();
        });
    }

    public TextArea getErrorTextArea() {
        return errorTextArea;
    }
    
}
