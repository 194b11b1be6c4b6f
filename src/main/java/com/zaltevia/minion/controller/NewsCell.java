/*
 * One row of a news list, loaded from FXML, with labels for a title, a game and a time. The class
 * sets no text itself; callers fill the labels through the getters.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class NewsCell extends HBox {
    private static final Logger logger = Logger.getLogger(NewsCell.class.getName());
    
    @FXML
    private Label titleLabel;
    @FXML
    private Label gameLabel;
    @FXML
    private Label timeLabel;
    
    /**
     * If the FXML fails to load, the error is logged and the getters return null.
     */
    public NewsCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/NewsCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }
    
    public Label getTitleLabel() {
        return titleLabel;
    }
    
    public Label getGameLabel() {
        return gameLabel;
    }
    
    public Label getTimeLabel() {
        return timeLabel;
    }
    
}
