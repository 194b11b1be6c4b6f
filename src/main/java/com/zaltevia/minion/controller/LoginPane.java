/*
 * Builds the login form from FXML. Only the register button is given an action here; the guest,
 * login, lost-password and input controls are reached through the getters.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class LoginPane extends StackPane {

    private static final Logger logger = Logger.getLogger(LoginPane.class.getName());
    
    @FXML
    private Button guestButton;
    @FXML
    private Hyperlink lostPassword;
    @FXML
    private TextField emailTextField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button loginButton;
    @FXML
    private Button registerButton;
    
    public LoginPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/LoginPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A load failure logs only the exception's string form, with no stack trace, and
            // leaves the injected controls null.
            logger.severe(ex.toString());
        }
    }

    @FXML
    private void initialize() {
        // Account creation happens in the RegisterPane, laid over the root pane.
        registerButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Each click adds a new RegisterPane instance to the root pane's children.
                MinionController.getRootPane().getChildren().add(new RegisterPane());
            }
        });
    }

    public Button getGuestButton() {
        return guestButton;
    }
    
    public Hyperlink getLostPassword() {
        return lostPassword;
    }
    
    public TextField getEmailTextField() {
        return emailTextField;
    }
    
    public PasswordField getPasswordField() {
        return passwordField;
    }
    
    public Button getLoginButton() {
        return loginButton;
    }

    public Button getRegisterButton() {
        return registerButton;
    }

}
