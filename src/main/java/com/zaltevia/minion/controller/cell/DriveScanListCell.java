/*
 * Lists drive paths, each with a checkbox showing whether that drive is marked scannable. The
 * starting state is read from ConfigurationManager, and every toggle is written straight back to
 * it for that path.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.DriveScanCell;
import com.zaltevia.minion.util.ConfigurationManager;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ListCell;

/**
 * Custom cell for drive scanning configuration list.
 */
public class DriveScanListCell extends ListCell<Path> {

    private final static Logger logger = Logger.getLogger(DriveScanListCell.class.getName());

    @Override
    public void updateItem(Path path, boolean empty) {
        super.updateItem(path, empty);
        if (path != null && !empty) {
            DriveScanCell driveScanCell = new DriveScanCell();
            driveScanCell.getDriveName().setText(path.toString());
            // The box starts from the stored setting for this exact path.
            driveScanCell.getScanCheckBox().setSelected(ConfigurationManager.getDriveScannable(path));

            driveScanCell.setOnMouseClicked(event -> {
                // A click on the cell flips the box by hand, so the new value is the opposite of
                // what it showed. For example, a checked box becomes unchecked and false is
                // stored.
                boolean scannable = !driveScanCell.getScanCheckBox().isSelected();
                driveScanCell.getScanCheckBox().setSelected(scannable);
                ConfigurationManager.setDriveScannable(path, scannable);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Setting scannable to ''{0}'' for ''{1}''.",
                            new Object[]{scannable, path.toString()});
                }
            });

            driveScanCell.getScanCheckBox().setOnAction(event -> {
                // The checkbox has already toggled itself when its action fires, so the current
                // selection is the new value and is stored as it is.
                boolean scannable = driveScanCell.getScanCheckBox().isSelected();
                ConfigurationManager.setDriveScannable(path, scannable);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Setting scannable to ''{0}'' for ''{1}''.",
                            new Object[]{scannable, path.toString()});
                }
            });

            setGraphic(driveScanCell);
        }
    }
}
