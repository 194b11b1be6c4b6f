/*
 * Folder picker dialog. The left list holds drive roots: the visible folders under /Volumes on
 * macOS, and File.listRoots elsewhere. Choosing a root rebuilds the tree with that root, its
 * subfolders and their subfolders, and ExpandHandler adds further levels as branches are opened.
 * Choosing a tree item copies its absolute path into the text field, which callers read through
 * getPathTextField. FileBrowserFilter decides which entries appear at every level.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.controller.cell.FileBrowserListCell;
import com.zaltevia.minion.controller.cell.FileBrowserTreeCell;
import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

public class FileBrowser extends StackPane {

    private final static Logger logger = Logger.getLogger(FileBrowser.class.getName());

    @FXML
    private ImageView tinyGameIcon;
    @FXML
    private Button closeButton;
    @FXML
    private Label gameNameLabel;
    @FXML
    private ListView<File> fileBrowserList;
    @FXML
    private TreeView<File> fileBrowserTree;
    @FXML
    private TextField pathTextField;
    @FXML
    private Button selectButton;

    public FileBrowser() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/FileBrowser.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            logger.severe(ex.toString());
        }

        closeButton.setOnAction(event -> {
            MinionController.closeTopDialog();
        });

        File[] roots;
        if (OSUtils.isMac()) {
            roots = new File("/Volumes").listFiles(new FileBrowserFilter());
        } else {
            roots = File.listRoots();
        }
        fileBrowserList.setItems(FXCollections.observableArrayList(roots));
        // Every change of root discards the old tree. The root and the first level are filled at
        // once, and each first-level item also gets its own subfolders, so it shows an expand
        // arrow when it has any. Only these first-level items get an ExpandHandler.
        fileBrowserList.getSelectionModel().selectedItemProperty().addListener((ChangeListener<File>) (ObservableValue<? extends File> observable, File oldFile, File newFile) -> {
            // Build the file system tree
            TreeItem<File> rootNode = new TreeItem<>(newFile);
            rootNode.setExpanded(true);
            fileBrowserTree.setRoot(rootNode);
            File[] dirs = newFile.listFiles(new FileBrowserFilter());
            if (dirs != null) {
                for (File dir : dirs) {
                    TreeItem<File> subNode = new TreeItem<>(dir);
                    subNode.addEventHandler(TreeItem.branchExpandedEvent(), new ExpandHandler());
                    rootNode.getChildren().add(subNode);
                    File[] subDirs = dir.listFiles(new FileBrowserFilter());
                    if (subDirs != null) {
                        for (File subDir : subDirs) {
                            TreeItem<File> leafNode = new TreeItem<>(subDir);
                            subNode.getChildren().add(leafNode);
                        }
                    }
                }
            }
        });
        // Picking any tree item, the root included, overwrites whatever the user typed in the path
        // field.
        fileBrowserTree.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<File>>) (ObservableValue<? extends TreeItem<File>> observable, TreeItem<File> oldItem, TreeItem<File> newItem) -> {
            // Selection is cleared when a new root is set
            if (newItem != null) {
                pathTextField.setText(newItem.getValue().getAbsolutePath());
            }
        });

        // This runs after both listeners are attached, so the first root's tree is built and shown
        // when the dialog opens.
        fileBrowserList.getSelectionModel().select(0);

        // Cell factories only change how each File is drawn, so setting them after the first
        // selection does not affect the tree contents.
        fileBrowserList.setCellFactory((ListView<File> l) -> new FileBrowserListCell());
        fileBrowserTree.setCellFactory((TreeView<File> t) -> new FileBrowserTreeCell());
    }

    public ImageView getTinyGameIcon() {
        return tinyGameIcon;
    }

    public Label getGameNameLabel() {
        return gameNameLabel;
    }

    public Button getSelectButton() {
        return selectButton;
    }

    public TextField getPathTextField() {
        return pathTextField;
    }

    /**
     * The root listing, the initial tree build and ExpandHandler all share this filter, so every
     * level hides the same entries.
     */
    private class FileBrowserFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Only folders are kept, and only those whose names neither start with a dot nor end
            // with .app: Games passes, .cache and Tool.app are rejected, and any plain file is
            // rejected.
            boolean retVal = true;
            if (!pathname.isDirectory()) {
                retVal = false;
            } else if (pathname.getName().startsWith(".")) {
                retVal = false;
            } else if (pathname.getName().endsWith(".app")) {
                retVal = false;
            }
            return retVal;
        }
    }

    /**
     * Expand the folders on the fly.
     */
    private class ExpandHandler implements EventHandler<TreeItem.TreeModificationEvent<File>> {

        /**
         * Fills one level ahead: each child of the expanded item gets its own subfolders, so their
         * expand arrows appear. The handler sits on first-level items, but TreeItem events bubble
         * to ancestors, so expansions deeper in that branch land here too. getTreeItem() names the
         * item that was expanded. A child already filled by an earlier expansion is left as it is.
         */
        @Override
        public void handle(TreeItem.TreeModificationEvent<File> t) {
            for (TreeItem<File> sub : t.getTreeItem().getChildren()) {
                File[] dirs = sub.getValue().listFiles(new FileBrowserFilter());
                // File.listFiles returns null when a folder cannot be listed; such a child gets no
                // children and so shows no expand arrow.
                if (dirs != null && sub.getChildren().isEmpty()) {
                    for (File dir : dirs) {
                        sub.getChildren().add(new TreeItem<>(dir));
                    }
                }
            }
        }
    }
}
