/*
 * Drives a first start in which no game install is found, then adds World of Warcraft by hand
 * through the add-game pane and its folder browser. The static block comes before the static
 * fields, so it runs first and the home folder is reset before StandIn.start opens the app. The
 * two tests run in order and share the app and the wow field. The second test picks up the
 * AddNewGamePane that the first one leaves on top. Every read or change of a UI node goes through
 * fx, which hands back the lambda's value.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;
import com.zaltevia.minion.util.RecursiveDeleter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A first start that finds no game: the add-game pane, the folder browser and the game it adds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AddGameTest {

    static {
        StandIn.prepare();
        try {
            // Removing the Games folder leaves nothing to detect, which the first test's empty
            // install list relies on. The copied folder in MyAddOns is what the second test
            // expects to be counted as one add-on.
            Files.walkFileTree(home.resolve("Games"), new RecursiveDeleter());
            StandIn.run("cp", "-r", "stubs/data/wow/addons/1001", home.resolve("MyAddOns").toString());
        } catch (Exception ex) {
            // Any failure here aborts class initialization, so no test runs on a half-prepared
            // home.
            throw new IllegalStateException(ex);
        }
    }

    static MinionController minion = StandIn.start();
    static GameManager games = GameManager.getInstance();
    static GameConfig wow;

    /**
     * Clicks the add-game pane's row of WoW and returns the folder browser it opens.
     */
    static FileBrowser browseForWow(AddNewGamePane pane) {
        @SuppressWarnings("unchecked")
        ListView<GameConfig> list = (ListView<GameConfig>) pane.lookup("#addGameList");
        // The second test reads this field again at its end, so that check only works after this
        // method has run.
        wow = games.getGameConfigs().get("WOW");
        var cell = cell(list, wow);
        AddGameCell row = (AddGameCell) fx(() -> cell.getGraphic());
        fx(() -> {
            // A synthetic single click of the primary button with no modifier keys, fired at the
            // row's graphic rather than at the cell.
            Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        return top(FileBrowser.class);
    }

    static void select(FileBrowser browser, Path folder) {
        fx(() -> {
            // The select button acts on the path in the text field, so filling the field is enough
            // to pick a folder without walking the tree.
            browser.getPathTextField().setText(folder.toString());
            return null;
        });
        click(browser, "selectButton");
    }

    @Test
    @Order(1)
    void noInstallsFoundOpensTheAddGamePane() {
        click(top(LicensePane.class), "agreeButton");
        click(top(LoginPane.class), "guestButton");
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        click(top(GameDetectionPane.class), "continueButton");
        DriveScanPane drives = top(DriveScanPane.class);
        // Every drive other than home gets its scan box clicked; home's box is left as it is.
        for (Path drive : OSUtils.getDrives()) {
            if (!drive.equals(home)) {
                click(cell(drives.getDriveList(), drive), "scanCheckBox");
            }
        }
        click(drives, "continueButton");
        top(AddNewGamePane.class);
        // The install list must be empty here, because the second test takes index 0 as the
        // install it adds.
        assertTrue(games.getGameInstalls().isEmpty());
    }

    @Test
    @Order(2)
    void selectRegistersTheFolderOnceAndDetectsItsAddOns() throws Exception {
        FileBrowser browser = browseForWow(top(AddNewGamePane.class));
        @SuppressWarnings("unchecked")
        ListView<File> roots = (ListView<File>) browser.lookup("#fileBrowserList");
        var root = cell(roots, new File("/"));
        assertEquals("/", fx(() -> root.getText()));
        @SuppressWarnings("unchecked")
        TreeView<File> tree = (TreeView<File>) browser.lookup("#fileBrowserTree");
        TreeItem<File> folder = fx(() -> tree.getRoot().getChildren().get(0));
        fx(() -> {
            tree.getSelectionModel().select(folder);
            return null;
        });
        assertEquals(folder.getValue().getAbsolutePath(), fx(() -> browser.getPathTextField().getText()));
        // Expanding /usr again, after a collapse, lists each subfolder's own subfolders once.
        TreeItem<File> usr = fx(() -> tree.getRoot().getChildren().stream().filter(i -> i.getValue().getName().equals("usr"))
                .findFirst().get());
        Function<TreeItem<File>, List<Integer>> counts = item -> item.getChildren().stream().map(c -> c.getChildren().size())
                .collect(Collectors.toList());
        // For each child of usr, the list holds how many children that child has after the first
        // expand. At least one count must be non-zero so the comparison after collapse and
        // re-expand proves something.
        List<Integer> once = fx(() -> {
            usr.setExpanded(true);
            return counts.apply(usr);
        });
        assertTrue(once.stream().anyMatch(n -> n > 0));
        assertEquals(once, fx(() -> {
            usr.setExpanded(false);
            usr.setExpanded(true);
            return counts.apply(usr);
        }));

        select(browser, home.resolve("MyAddOns"));
        GameInstall added = games.getGameInstalls().get(0);
        waitFor("add-ons", () -> added.getInstalledCount() == 1);
        // A further pause after the add-on count settles lets a late duplicate registration show
        // up before the counts of one are checked.
        Thread.sleep(1000);
        assertEquals(1, games.getGameInstalls().size());
        // ConfigurationManager's games under WoW's header must also number one, not only
        // GameManager's list.
        assertEquals(1, ConfigurationManager.getGames(wow.getGameHeader()).size());
        assertEquals(Paths.get(home.resolve("MyAddOns").toString()), added.getAddOnPath());
        // Both the add-game pane and the browser must be gone from the root pane once the folder
        // is accepted.
        assertFalse(fx(() -> MinionController.getRootPane().getChildren().stream()
                .anyMatch(n -> n instanceof AddNewGamePane || n instanceof FileBrowser)));
        @SuppressWarnings("unchecked")
        ListView<GameInstall> list = (ListView<GameInstall>) minion.lookup("#gamesList");
        assertEquals(1, fx(() -> list.getItems().size()));

        // The same folder again adds nothing.
        click(minion, "addGameButton");
        select(browseForWow(top(AddNewGamePane.class)), home.resolve("MyAddOns"));
        assertEquals(1, games.getGameInstalls().size());
        assertEquals(1, ConfigurationManager.getGames(wow.getGameHeader()).size());
    }
}
