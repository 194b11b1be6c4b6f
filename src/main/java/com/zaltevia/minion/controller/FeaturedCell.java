/*
 * A JavaFX pane for a featured item that builds its children from a bundled FXML layout, acting as
 * both that layout's root and its controller. The getters hand the injected nodes to callers so
 * they can fill them in directly.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

/**
 * Live view of addon.
 *
 */
public class FeaturedCell extends StackPane {
    private final static Logger logger = Logger.getLogger(FeaturedCell.class.getName());

    /**
     * Attributes
     */
    @FXML private Hyperlink detailsLink;
    @FXML private TitleBox titleBox;
    @FXML private StatsBox statsBox;
    
    @FXML private ImageView categoryImage;
    @FXML private ImageView gameIcon;
    
    /**
     * Constructor
     */
    public FeaturedCell() {
        //
        // Load FXML
        //
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/com/zaltevia/minion/fxml/FeaturedCell.fxml"));
        // Root and controller must both be set before load, so the layout fills this pane and its
        // @FXML fields are injected into this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // The failure is only logged, so the constructor still returns and the fields may stay
            // null.
            logger.severe(ex.toString());
        }
    }
    
    /**
     * Getters to unwind obnoxious fx:id traversal
     */
    public ImageView getCategoryImage() {
        // These getters return null if loading failed.
        return this.categoryImage;
    }
    
    public TitleBox getTitleBox() {
        return this.titleBox;
    }
    
    public StatsBox getStatsBox() {
        return this.statsBox;
    }
    
    public Hyperlink getDetailsLink() {
        return this.detailsLink;
    }
    
    public ImageView getGameIcon() {
        return this.gameIcon;
    }
}
