/*
 * Shows a game's banner and a web page taken from its config, as a JavaFX pane that is loaded from
 * FXML with itself as root and controller. The page loads asynchronously, and a listener on the
 * load state adds a click handler to every anchor in the document. That handler opens the link
 * through MinionController.openBrowser and cancels the click's default action, so the link opens
 * outside the embedded view.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.GameConfig;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class DefaultPane extends StackPane {
    
    private static final Logger logger = Logger.getLogger(DefaultPane.class.getName());
    
    @FXML private WebView webView;
    @FXML private ImageView gameBanner;
    
    private final GameConfig gameConfig;
    
    /**
     * Loading with this object as root and controller runs initialize; a load failure is only
     * logged.
     */
    public DefaultPane(GameConfig gameConfig) {
        
        this.gameConfig = gameConfig;
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/DefaultPane.fxml"));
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
           
        gameBanner.setImage(gameConfig.getBannerImage());
        
        WebEngine we = webView.getEngine();
        
        // load returns at once; the state listener below handles the page once a document exists.
        we.load(gameConfig.getOptions().getDefaultPane().getUrl());
       
        // This runs on every state change of the load worker, not only when loading completes, so
        // the document is null until one exists.
        we.getLoadWorker().stateProperty().addListener((ChangeListener)(ObservableValue observable, Object oldState, Object newState) -> {
            
            Platform.runLater(() -> {
                webView.setBlendMode(BlendMode.LIGHTEN);
            });
            
            Document document = we.getDocument();
            if (document == null) {
                return;
            }
            // Only anchors present when the state changes are found; anchors added later by the
            // page get no handler.
            NodeList nodeList = document.getElementsByTagName("a");
            
            for (int i = 0; i < nodeList.getLength(); i++) {
                
                Node node = nodeList.item(i);

                EventTarget eventTarget = (EventTarget) node;

                eventTarget.addEventListener("click", (org.w3c.dom.events.Event evt) -> {
                    
                    // currentTarget is the anchor the handler was added to, even when the click
                    // lands on a child element, so the cast holds.
                    EventTarget target = evt.getCurrentTarget();
                    HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
                    
                    String href = anchorElement.getHref();
                    
                     MinionController.openBrowser(href);
                     
                     // Cancelling the default action keeps the WebView from navigating to the link
                     // itself.
                     evt.preventDefault();
                    
                }, false); 
            }
        });
    }
}
