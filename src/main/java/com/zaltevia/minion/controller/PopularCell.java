/*
 * Builds a StackPane whose children come from an FXML layout, with the pane serving as both root
 * and controller so the layout fills its fields, which callers reach through the getters.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

public class PopularCell extends StackPane {

    private static final Logger logger = Logger.getLogger(PopularCell.class.getName());
    @FXML
    private Hyperlink detailsLink;
    @FXML
    private TitleBox titleBox;
    @FXML
    private ImageView categoryImage;
    @FXML
    private ImageView gameIcon;

    public PopularCell() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/PopularCell.fxml"));
        // Root and controller must both be set before load(), so the loaded nodes attach to this
        // pane and the @FXML fields get injected.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is only logged, so the cell still exists, empty, and every getter
            // returns null.
            logger.severe(ex.toString());
        }

    }

    public ImageView getCategoryImage() {
        return categoryImage;
    }

    public TitleBox getTitleBox() {
        return titleBox;
    }

    public Hyperlink getDetailsLink() {
        return detailsLink;
    }

    public ImageView getGameIcon() {
        return gameIcon;
    }
}
