/*
 * Loads its layout from FXML with this object as root and controller. initialize then inserts a
 * WebView showing the premium details URL from the global config as the second child, and points
 * the premium link at the fixed premium URL.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.MinionConstants;
import com.zaltevia.minion.model.GameInstall;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

/**
 * Cloud tab content for users that aren't premium: the premium details page named by the global
 * config and a link to the premium page. It reads the same for every game install.
 */
public class CloudNonPremiumPane extends VBox {

    private static final Logger logger = Logger.getLogger(CloudNonPremiumPane.class.getName());

    @FXML
    private Hyperlink premiumLink;

    public CloudNonPremiumPane(GameInstall gameInstall) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/CloudNonPremiumPane.fxml"));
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
        // GameTabs builds this pane off the FX thread, where no WebView can be made.
        Platform.runLater(() -> {
            WebView premiumDetails = new WebView();
            // The id is what CSS selectors and lookups can match.
            premiumDetails.setId("premiumDetails");
            premiumDetails.getEngine().load(MinionController.getGlobalConfig().getCloudConfig().getPremiumDetails());
            // Index 1 places the view right after the first child of the FXML layout, so the
            // layout needs at least one child or add throws.
            getChildren().add(1, premiumDetails);
        });
        // The link opens in the system browser through MinionController, not inside the app.
        premiumLink.setOnAction(event -> MinionController.openBrowser(MinionConstants.PREMIUM_URL));
    }
}
