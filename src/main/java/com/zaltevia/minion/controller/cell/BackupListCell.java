/*
 * Shows a backup archive path as a cell with the file name up to ".zip" and the file's creation
 * time.
 */
package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.controller.BackupCell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ListCell;

public class BackupListCell extends ListCell<Path> {


    /**
     * The pattern gives a two-digit month, day and year followed by a 24-hour time with seconds.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

    @Override
    protected void updateItem(Path path, boolean empty) {
        super.updateItem(path, empty);
        if (path == null) {
            setGraphic(null);
            return;
        }


        BackupCell bc = new BackupCell();
        String fname = path.getFileName().toString();

        // The name is cut at the first ".zip", so "save.zip" shows as "save". The name must
        // contain ".zip", or substring gets -1 and throws.
        bc.getNameLabel().setText(fname.substring(0, fname.indexOf(".zip")));

        BasicFileAttributes attrs = null;
        try {
            attrs = Files.readAttributes(path, BasicFileAttributes.class);
        } catch (IOException ex) {
            Logger.getLogger(BackupListCell.class.getName()).log(Level.SEVERE, null, ex);
        }
        // If the attributes can't be read, the error is logged and the date label keeps its
        // default text.
        if (attrs != null) {
            bc.getCreationDate().setText(dateFormat.format(new Date(attrs.creationTime().toMillis())));
        }

        setGraphic(bc);


    }
}
