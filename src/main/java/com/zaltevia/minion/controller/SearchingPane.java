/*
 * JavaFX vertical layout pane that exposes an IndexManager to subclasses.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.util.IndexManager;

import javafx.scene.layout.VBox;

public class SearchingPane extends VBox { 

    /**
     * Set from IndexManager.getInstance() when each pane is constructed.
     */
    protected IndexManager indexManager = IndexManager.getInstance();

    
}
