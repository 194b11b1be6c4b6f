package com.zaltevia.minion.controller.cell;

import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.util.logging.Logger;

import javafx.scene.control.ListCell;

public class FileBrowserListCell extends ListCell<File> {
	
	private static final Logger logger = Logger.getLogger(FileBrowserListCell.class.getName());
	
	/* (non-Javadoc)
	 * @see javafx.scene.control.ListCell#updateItem(java.lang.Object, boolean)
	 */
	@Override
	public void updateItem(File file, boolean empty) {
        super.updateItem(file, empty);
        
        if (file != null && !empty) {
        	// Outside macOS the full path is shown, since a root such as "C:\" or "/" has an empty
        	// name. On macOS, whose roots are the volumes, only the last path element is shown.
        	if (!OSUtils.isMac()) {
        		setText(file.getPath());
        	} else {
        		setText(file.getName());
        	}
        } else {
        	setText(null);
        }
    }
}
