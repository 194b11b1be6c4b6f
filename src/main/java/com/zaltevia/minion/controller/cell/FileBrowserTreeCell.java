/*
 * Cell renderer for a TreeView of File items; the view reuses cells as rows scroll.
 */
package com.zaltevia.minion.controller.cell;

import java.io.File;

import javafx.scene.control.TreeCell;

/**
 * Shows a folder of the file browser tree by its name, or by its whole path where the name is
 * empty, as for a file-system root.
 */
public class FileBrowserTreeCell extends TreeCell<File> {

	@Override
	public void updateItem(File file, boolean empty) {
        // super runs first so the cell's item and empty state are current. Clearing the text for
        // empty cells stops a reused cell from showing an old name.
        super.updateItem(file, empty);

        if (file != null && !empty) {
        	setText(file.getName().isEmpty() ? file.getPath() : file.getName());
        } else {
        	setText(null);
        }
    }
}
