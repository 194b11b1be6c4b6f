/*
 * A dialog pane that loads its layout from an FXML resource. It sets itself as both root and
 * controller, so the loader adds the layout's children to this pane and injects the path text
 * field and the browse, cancel and save buttons into its fields.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class AddPathDialog extends StackPane {

	private static final Logger logger = Logger.getLogger(AddPathDialog.class
			.getName());

	@FXML
	private TextField pathTextField;
	@FXML
	private Button browseButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Button saveButton;

	public AddPathDialog() {

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/zaltevia/minion/fxml/AddPathDialog.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			// A loading failure is only logged. The constructor still returns, and the injected
			// fields may be left null.
			fxmlLoader.load();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Loader failed: ", ex);
		}

	}

}
