/*
 * Row view for one drive in the drive scan list: it loads DriveScanCell.fxml with itself as root
 * and controller, which injects a label for the drive name and a check box for choosing whether to
 * scan it. Callers fill and read both through the getters. A load failure is only logged, and both
 * fields then stay null.
 */
package com.zaltevia.minion.controller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class DriveScanCell extends HBox {

    private final static Logger logger = Logger.getLogger(DriveScanCell.class.getName());

    @FXML
    private Label driveName;
    @FXML
    private CheckBox scanCheckBox;

    public DriveScanCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/DriveScanCell.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    public Label getDriveName() {
        return driveName;
    }

    public CheckBox getScanCheckBox() {
        return scanCheckBox;
    }
}
