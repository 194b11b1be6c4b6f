/*
 * Shows a fixed connection-failure message in a web view, with a button that exits the
 * application. The constructor builds one HTML page with the bundled WebView.css inlined in a
 * style element and loads it. Any link in the message opens in the external browser instead of in
 * the view.
 */
package com.zaltevia.minion.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class NetworkErrorPane extends StackPane {

    private static final Logger logger = Logger.getLogger(NetworkErrorPane.class.getName());
    
    @FXML
    private Button errorButton;
    @FXML
    private WebView errorWebView;
    
    /**
     * Inserted into the page body unchanged, so its single anchor is what the click handlers below
     * pick up.
     */
    private static final String errorMarkup = "Minion is unable to connect to the internet. Please check your firewall, security & proxy settings. Please visit our <a href='http://help.portal.example/details.html#Help'>Help & Support</a> page for additional information.";

    public NetworkErrorPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/NetworkErrorPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><style media=\"screen\" type=\"text/css\">");
        // Lines are appended without separators; if reading fails the error is logged and the page
        // keeps whatever CSS was read, which may be none.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(NetworkErrorPane.class.getResourceAsStream("/com/zaltevia/minion/style/WebView.css")))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            logger.severe(ex.toString());
        }
        sb.append("</style></head><body>").append(errorMarkup).append("</body></html>");
        WebEngine we = errorWebView.getEngine();
        // The listener is attached before loadContent so the load's state changes reach it. On
        // each change with a document, every anchor gets a click handler that opens its href
        // externally and calls preventDefault, so the web view itself does not navigate.
        we.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
            Document document = we.getDocument();
            // no document yet while the content is still being scheduled
            if (document == null) {
                return;
            }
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
        });
        we.loadContent(sb.toString());
        // The only way out of this pane is to end the process.
        errorButton.setOnAction((ActionEvent event) -> {
            System.exit(0);
        });
    }
    
}
