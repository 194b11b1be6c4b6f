/*
 * Header control for a details dialog, built from DetailsHeader.fxml with the instance as both
 * root and controller, so loading injects the @FXML controls and then calls initialize. The close
 * button is wired to MinionController.closeTopDialog, while callers fill in the other controls and
 * attach handlers to them through the getters. For each install state, setInstallState shows
 * exactly one of the installed button, install button, progress bar and update button, and hides
 * the other three.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class DetailsHeader extends VBox {

    private final static Logger logger = Logger.getLogger(DetailsHeader.class.getName());

    @FXML
    private Label titleLabel;
    @FXML
    private Button closeButton;
    @FXML
    private Label categoryLabel;
    @FXML
    private Label authorLabel;
    @FXML
    private Button installButton;
    @FXML
    private Hyperlink siteLink;
    @FXML
    private Button installedButton;
    @FXML
    private ProgressBar installProgress;
    @FXML
    private Button updateButton;

    public DetailsHeader() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/DetailsHeader.fxml"));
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
        closeButton.setOnAction((ActionEvent e) -> {
            MinionController.closeTopDialog();
        });
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Label getCategoryLabel() {
        return categoryLabel;
    }

    public Label getAuthorLabel() {
        return authorLabel;
    }

    public Button getInstallButton() {
        return installButton;
    }

    public Hyperlink getSiteLink() {
        return siteLink;
    }

    public Button getInstalledButton() {
        return installedButton;
    }


    public Button getUpdateButton() {
        return updateButton;
    }
    
    public ProgressBar getInstallProgress() {
        return installProgress;
    }

    /**
     * The four controls share one spot in the header, and each case sets the visibility of all
     * four so nothing from the previous state stays shown; for example, INSTALLING after
     * NOT_INSTALLED hides the install button and shows the progress bar. A null state throws
     * NullPointerException at the switch.
     */
    public void setInstallState(InstallState state) {
        switch (state) {
            case INSTALLED:
                installedButton.setVisible(true);
                installButton.setVisible(false);
                installProgress.setVisible(false);
                updateButton.setVisible(false);
                break;
            case NOT_INSTALLED:
                installedButton.setVisible(false);
                installButton.setVisible(true);
                installProgress.setVisible(false);
                updateButton.setVisible(false);
                break;
            case INSTALLING:
                installedButton.setVisible(false);
                installButton.setVisible(false);
                installProgress.setVisible(true);
                updateButton.setVisible(false);
                break;
            case OUT_OF_DATE:
                installedButton.setVisible(false);
                installButton.setVisible(false);
                installProgress.setVisible(false);
                updateButton.setVisible(true);
                break;
        }
    }
}
