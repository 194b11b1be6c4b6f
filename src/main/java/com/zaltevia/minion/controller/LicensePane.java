/*
 * Shows the license text in a web view with agree and disagree buttons. Agreeing counts down the
 * latch passed to the constructor, which releases whatever waits on it, and closes the top dialog.
 * Disagreeing schedules the user's minion.xml for deletion and exits the JVM. Links in the license
 * open in the external browser rather than inside the view.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class LicensePane extends StackPane {
    private static final Logger logger = Logger.getLogger(LicensePane.class.getName());
    
    @FXML
    private Button agreeButton;
    @FXML
    private Button disagreeButton;
    @FXML
    private WebView webView;
    
    /**
     * Agreement is signaled only through this latch; disagreeing ends the process without counting
     * it down.
     */
    private final CountDownLatch licenseLatch;
    
    public LicensePane(CountDownLatch licenseLatch) {
        this.licenseLatch = licenseLatch;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/LicensePane.fxml"));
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
        agreeButton.setOnAction((ActionEvent event) -> {
            licenseLatch.countDown();
            MinionController.closeTopDialog();
        });
        disagreeButton.setOnAction((ActionEvent event) -> {
            // deleteOnExit has to be registered before System.exit, because the file is removed
            // during the JVM's shutdown.
            File f = new File(OSUtils.getUserHome() + "/.minion/minion.xml");
            f.deleteOnExit();
            System.exit(0);
        });
        // Deferred with runLater so the web engine is set up after initialize returns.
        Platform.runLater(() -> {
            WebEngine we = webView.getEngine();
            // This is registered before loadContent so the load's state changes reach it. On each
            // change that finds a document, every anchor gets a click handler; preventDefault
            // stops the web view from navigating while the link opens externally.
            we.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
                Document document = we.getDocument();
                if (null != document) {
                    NodeList nodeList = document.getElementsByTagName("a");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        EventTarget eventTarget = (EventTarget) node;
                        eventTarget.addEventListener("click", evt -> {
                            EventTarget target = evt.getCurrentTarget();
                            HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
                            String href = anchorElement.getHref();
                            MinionController.openBrowser(href);
                            evt.preventDefault();
                        }, false);
                    }
                }
            });
            String license = null;
            try {
                // The license is read from the classpath root; if reading fails the error is
                // logged and license stays null.
                license = IOUtils.toString(getClass().getResourceAsStream("/license.html"));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
            we.loadContent(license);
        });
    }
    
}
