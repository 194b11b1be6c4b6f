/*
 * Builds an overlay whose layout comes from an FXML file, with this object serving as both root
 * and controller. The loader calls initialize, which sets the title, makes Close close the top
 * dialog and renders the add-on's change log. The change log text goes through a BBCode processor
 * into HTML. That HTML is wrapped in a page that inlines a stylesheet read line by line, then
 * loaded into the WebView. Once the load succeeds, every anchor gets a click handler that sends
 * its href to the system browser opener.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.AddOnUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.kefirsf.bb.BBProcessorFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Overlay on the root pane showing an add-on's change log, rendered from BBCode like the
 * description in AddOnDetailsPane. Close and Escape remove it.
 */
public class ChangelogViewPane extends VBox {

    private static final Logger logger = Logger.getLogger(ChangelogViewPane.class.getName());

    @FXML
    private Label titleLabel;
    @FXML
    private Button closeButton;
    @FXML
    private WebView changelog;

    private final AddOn addOn;
    private final GameInstall gameInstall;

    public ChangelogViewPane(AddOn addOn, GameInstall gameInstall) {
        // Both fields are assigned before load(), because load calls initialize and initialize
        // reads them.
        this.addOn = addOn;
        this.gameInstall = gameInstall;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/ChangelogViewPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A failed load is only logged, and the constructor still returns the pane.
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    @FXML
    private void initialize() {
        titleLabel.setText(addOn.getUiName() + " - Change Log");
        closeButton.setOnAction(event -> MinionController.closeTopDialog());
        // Takes the focus when shown, so Escape reaches the root pane's handler even when the
        // Installed list had it.
        sceneProperty().addListener((observable, oldScene, newScene) -> requestFocus());
        // Cached details are reused; bb.xml turns the BBCode into HTML.
        String changeLog = AddOnUtils.getAddOnDetails(addOn, gameInstall.getGameConfig(), false).getDetails().getUiChangeLog();
        // The processor is built from the bb.xml classpath resource on every call, and its output
        // is plain HTML text.
        String html = BBProcessorFactory.getInstance().createFromResource("bb.xml").process(changeLog);
        StringBuilder sb = new StringBuilder("<html><head><style media=\"screen\" type=\"text/css\">");
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(ChangelogViewPane.class.getResourceAsStream("/com/zaltevia/minion/style/WebView.css")))) {
            String line;
            // readLine drops line breaks, so the stylesheet lines are joined with nothing between
            // them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed to read the WebView stylesheet", ex);
        }
        // The processed HTML goes into the body as is, after the inlined style block.
        sb.append("</style></head><body>").append(html).append("</body></html>");
        // Turns off the WebView's default right-click menu.
        changelog.setContextMenuEnabled(false);
        WebEngine we = changelog.getEngine();
        // Once loaded, each link opens in the system browser instead of in the WebView.
        we.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // The listener is attached before loadContent is called, so the change to SUCCEEDED is
            // not missed. Other states are ignored.
            if (newState == Worker.State.SUCCEEDED) {
                NodeList nodeList = we.getDocument().getElementsByTagName("a");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    ((EventTarget) nodeList.item(i)).addEventListener("click", evt -> {
                        // getCurrentTarget is the anchor the handler was registered on, even when
                        // the click landed on a child element inside the link.
                        MinionController.openBrowser(((HTMLAnchorElement) evt.getCurrentTarget()).getHref());
                        // Stops the WebView from following the href itself, so the change log
                        // stays shown.
                        evt.preventDefault();
                    }, false);
                }
            }
        });
        we.loadContent(sb.toString());
    }
}
