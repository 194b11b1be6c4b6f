/*
 * A horizontal row for one add-on category, built from an FXML resource with itself as root and
 * controller, so the image and label fields are injected. Callers fill them in through the
 * getters. If loading fails, the error is logged and the fields may stay null.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class CategoryCell extends HBox {

	private static final Logger logger = Logger.getLogger(CategoryCell.class
			.getName());

	@FXML
	private ImageView categoryImage;
	@FXML
	private Label categoryLabel;

	public CategoryCell() {

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/zaltevia/minion/fxml/CategoryCell.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Loader failed: ", ex);
		}
	}

	public ImageView getCategoryImage() {
		return categoryImage;
	}

	public Label getCategoryLabel() {
		return categoryLabel;
	}

}
