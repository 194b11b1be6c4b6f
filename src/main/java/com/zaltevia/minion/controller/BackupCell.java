/*
 * A horizontal row that shows one backup, loading its layout from an FXML resource with itself as
 * root and controller. Callers set the backup's name and creation date through the two label
 * getters. If loading fails, the error is only logged.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class BackupCell extends HBox {

	private static final Logger logger = Logger.getLogger(BackupCell.class
			.getName());

	@FXML
	private Label nameLabel;
	@FXML
	private Label creationDate;

	public BackupCell() {

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/zaltevia/minion/fxml/BackupCell.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Loader failed: ", ex);
		}
	}

	public Label getNameLabel() {
		return nameLabel;
	}

	public Label getCreationDate() {
		return creationDate;
	}

}
