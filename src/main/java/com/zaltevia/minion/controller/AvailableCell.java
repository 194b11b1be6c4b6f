/*
 * A cell for an add-on that can be installed, built from an FXML layout with itself as root and
 * controller. Callers fill in the title, stats, category image and details link through the
 * getters. They drive the install flow with setInstallState, which records the state and decides
 * which one of the install button, installed button or progress box is shown.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AvailableCell extends StackPane {

	private static final Logger logger = Logger
			.getLogger(AvailableCell.class.getName());

	@FXML
	private Hyperlink detailsLink;
	@FXML
	private TitleAuthorBox titleAuthorBox;
	@FXML
	private StatsBox statsBox;
	@FXML
	private ImageView categoryImage;
	@FXML
	private Button installButton;
	@FXML
	private Button installedButton;
	@FXML
	private ProgressBar installProgressBar;
	@FXML
	private VBox progressBox;

	/**
	 * Last state passed to setInstallState; null until that method is first called.
	 */
	private InstallState state;

	public AvailableCell() {

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/zaltevia/minion/fxml/AvailableAddOnCell.fxml"));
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

	public TitleAuthorBox getTitleAuthorBox() {
		return titleAuthorBox;
	}

	public StatsBox getStatsBox() {
		return statsBox;
	}

	public Hyperlink getDetailsLink() {
		return detailsLink;
	}

	public Button getInstallButton() {
		return installButton;
	}

	public ProgressBar getInstallProgressBar() {
		return installProgressBar;
	}

	public InstallState getInstallState() {
		return state;
	}

	public void setInstallState(InstallState state) {

		this.state = state;

		// Guarded so the argument array and the title lookup are built only when FINER logging is
		// enabled.
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER,
					"State changed to {0} for addOn ''{1}''.", new Object[] {
							state, titleAuthorBox.getTitleLabel().getText() });
		}

		// Visibility changes are queued onto the JavaFX application thread, so this method can be
		// called from any thread. The state field changes at once, while the controls change
		// later.
		Platform.runLater(() -> {

			// Each state shows exactly one of the three controls. For example, INSTALLING hides
			// both buttons and shows the progress box.
			switch (state) {
			case INSTALLED:
				installedButton.setVisible(true);
				installButton.setVisible(false);
				progressBox.setVisible(false);
				break;
			case NOT_INSTALLED:
				installedButton.setVisible(false);
				installButton.setVisible(true);
				progressBox.setVisible(false);
				break;
			case INSTALLING:
				installedButton.setVisible(false);
				installButton.setVisible(false);
				progressBox.setVisible(true);
				break;
			}
		});
	}
}
