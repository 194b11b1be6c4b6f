/*
 * Prompt pane for choosing which drives to scan, loaded from DriveScanPane.fxml with itself as
 * root and controller. It holds a list of drive paths, a continue button and a never-ask check
 * box. Callers supply the list items and handle the button and check box through the getters.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.DriveScanListCell;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

public class DriveScanPane extends StackPane {

    private final static Logger logger = Logger.getLogger(DriveScanPane.class.getName());

    /**
     * Drive list
     */
    @FXML
    private ListView<Path> driveList;

    /**
     * Continue button
     */
    @FXML
    private Button continueButton;

    /**
     * Never ask checkbox
     */
    @FXML
    private CheckBox neverCheckBox;

    public DriveScanPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/DriveScanPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.severe(ex.toString());
        }
        
        // This runs after load because driveList exists only once the FXML is injected; each Path
        // row is drawn by a DriveScanListCell.
        driveList.setCellFactory(list -> new DriveScanListCell());
    }

    public ListView<Path> getDriveList() {
        return driveList;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public CheckBox getNeverCheckBox() {
        return neverCheckBox;
    }
    
    
}
