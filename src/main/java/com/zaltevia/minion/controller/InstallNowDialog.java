/*
 * Loads the install-now dialog from its FXML, with itself as root and controller, and hands out
 * its two buttons and its checkbox. The caller attaches the actions and reads the choice; the
 * dialog holds no handlers or state of its own. A failed load is only logged, and the getters then
 * return null.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.StackPane;

public class InstallNowDialog extends StackPane {

    private static final Logger logger = Logger.getLogger(InstallNowDialog.class.getName());

    @FXML
    private Button installLaterButton;
    @FXML
    private Button installNowButton;
    @FXML
    private CheckBox promptLaterCheckBox;

    public InstallNowDialog() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/InstallNowDialog.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    public Button getInstallLaterButton() {
        return installLaterButton;
    }

    public Button getInstallNowButton() {
        return installNowButton;
    }

    public CheckBox getPromptLaterCheckBox() {
        return promptLaterCheckBox;
    }
}
