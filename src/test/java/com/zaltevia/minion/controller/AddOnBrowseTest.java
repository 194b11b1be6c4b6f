/*
 * Walks the add-on screens of one WoW install after a first start as guest: the Installed tab's
 * search, sorts and row menu, then the Find More tab's filters and sorts. It then checks the
 * details overlay with its pictures and change log, and finally uninstalls. The @BeforeAll method
 * finds the two tab panes once, and the seven tests run in order on the same app, each taking over
 * the screen the last one left. The fourth test leaves the details open for the fifth and sixth,
 * and the seventh removes every installed add-on. Sort order is checked by sorts and sorted
 * against the string keys in KEYS.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.cell.AvailableAddOnCell;
import com.zaltevia.minion.controller.cell.InstalledAddOnCell;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnSort;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.AddOnUtils;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Installed and Find More tabs of the stand-in's WoW install (BagSorter out of date, MapCoords
 * and QuickBars current), the details overlay, its pictures and the change log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class AddOnBrowseTest {

    static {
        StandIn.prepare();
    }

    static MinionController minion = StandIn.start();
    static GameInstall wow;
    static InstalledPane installed;
    static FindMorePane findMore;

    /** Each sort's key, as a string that sorts the same way. */
    static final Map<AddOnSort, Function<AddOn, String>> KEYS = Map.of(
            AddOnSort.TITLE, a -> a.getUiName().toLowerCase(),
            AddOnSort.AUTHOR, a -> a.getUiAuthorName().toLowerCase(),
            AddOnSort.CATEGORY, AddOn::getCategoryId,
            AddOnSort.DOWNLOADS, a -> String.format("%015d", a.getUiDownloadTotal()),
            AddOnSort.FAVORITES, a -> String.format("%015d", a.getUiFavoriteTotal()),
            AddOnSort.DATE, a -> String.format("%015d", a.getUiDate().getTime()));

    @BeforeAll
    static void firstStartAsGuest() {
        wow = toMainView(toBackupOffer(null, null));
        // A selector with no # matches by type, which is the node's class simple name, so these
        // calls find the panes by class inside the game tabs.
        installed = fx(() -> (InstalledPane) wow.getGameTabs().lookup("InstalledPane"));
        findMore = fx(() -> (FindMorePane) wow.getGameTabs().lookup("FindMorePane"));
    }

    @Test
    @Order(1)
    void installedListsTheOutOfDateFirstSearchesAndSortsEachWay() {
        ListView<AddOn> list = installed.getInstalledAddOns();
        TextField search = installed.getSearchInstalled();
        // The expected names show that the search reads both fields: TAMSIN is found among
        // authors, and sort is found inside BagSorter's name.
        type(search, "TAMSIN");
        waitFor("author search", () -> names(list).equals(List.of("MapCoords", "QuickBars")));
        type(search, "sort");
        waitFor("name search", () -> names(list).equals(List.of("BagSorter")));
        type(search, "");
        // BagSorter is the out-of-date add-on and must stay first under every sort. So ready
        // checks for it, and the order is checked from index 1.
        sorts(installed.getInstalledSort(), installed.getInstalledSortDirection(),
                () -> names(list).get(0).equals("BagSorter") && names(list).size() == 3, list, 1);
    }

    @Test
    @Order(2)
    void theRowMenuIgnoresUpdatesOutOfTheBadgeAndVisitsTheWebsite() throws Exception {
        Label badge = (Label) minion.lookup("#updateCountLabel");
        menu(cell(InstalledAddOnCell.class, "QuickBars"), "Visit Website");
        opened(base + "pages/info.html");
        menu(cell(InstalledAddOnCell.class, "BagSorter"), "Ignore Updates");
        // Ignoring writes an addon entry with that uid to the saved XML; unignoring must take it
        // out again.
        assertTrue(xml().contains("<addon uid=\"1002\"/>"));
        // With the only pending update ignored, both the header badge (checked through its parent)
        // and the game list's count must hide.
        waitFor("badges hidden", () -> fx(() -> !badge.getParent().isVisible()
                && !minion.lookup("#gamesList").lookup("#updateCount").isVisible()));
        waitFor("row shown current", () -> !shown(cell(InstalledAddOnCell.class, "BagSorter"), "#updateButton"));
        menu(cell(InstalledAddOnCell.class, "BagSorter"), "Unignore Updates");
        assertFalse(xml().contains("<addon uid=\"1002\"/>"));
        waitFor("badge back", () -> fx(() -> badge.getParent().isVisible() && badge.getText().equals("1")));
    }

    @Test
    @Order(3)
    void findMoreFiltersByCategoryVersionAndTextSortsEachWayAndMarksTheInstalled() {
        click(wow.getGameTabs(), "availableTab");
        ListView<AddOn> list = findMore.getAvailableAddOns();
        ComboBox<?> categories = (ComboBox<?>) findMore.lookup("#categoryComboBox");
        ComboBox<?> versions = (ComboBox<?>) findMore.lookup("#versionFilter");
        // Combo boxes are picked by index. Index 3 of categories leaves the two MapCoords entries,
        // and index 2 of versions narrows them to the Classic one.
        select(categories, 3);
        waitFor("category", () -> Set.copyOf(names(list)).equals(Set.of("MapCoords", "MapCoords Classic")));
        select(versions, 2);
        waitFor("category and version", () -> names(list).equals(List.of("MapCoords Classic")));
        select(categories, 0);
        // Clearing the category keeps the version filter, so three add-ons remain; the text filter
        // then applies on top of both.
        waitFor("version", () -> Set.copyOf(names(list)).equals(Set.of("BagSorter", "ChatStamp", "MapCoords Classic")));
        type((TextField) findMore.lookup("#searchAvailable"), "oren");
        waitFor("version and text", () -> Set.copyOf(names(list)).equals(Set.of("BagSorter", "ChatStamp")));
        type((TextField) findMore.lookup("#searchAvailable"), "");
        select(versions, 0);
        // All six add-ons are back once both filters and the text are cleared, so here the whole
        // list is checked, from index 0.
        sorts((ComboBox<AddOnSort>) findMore.lookup("#availableSort"), (ButtonBase) findMore.lookup("#availableSortDirection"),
                () -> names(list).size() == 6, list, 0);
        // QuickBars is installed, so its row swaps the install button for the installed marker;
        // ChatStamp is not installed and keeps the install button.
        waitFor("installed marker", () -> shown(cell(AvailableAddOnCell.class, "QuickBars"), "#installedButton")
                && !shown(cell(AvailableAddOnCell.class, "QuickBars"), "#installButton")
                && shown(cell(AvailableAddOnCell.class, "ChatStamp"), "#installButton"));
    }

    @Test
    @Order(4)
    void detailsShowTheAddOnItsBBCodeDescriptionAndStepThroughTheList() {
        ListView<AddOn> list = findMore.getAvailableAddOns();
        click(cell(AvailableAddOnCell.class, "BagSorter"), "detailsLink");
        AddOnDetailsPane details = top(AddOnDetailsPane.class);
        assertEquals(List.of("BagSorter", "World of Warcraft", "Retail (10.2.5)", "3.4", "July 1, 2024", "120,554", "2,210"),
                fx(() -> List.of("#titleLabel", "#gameNameLabel", "#gameVersionLabel", "#addOnVersionLabel", "#lastUpdatedLabel",
                        "#downloadsLabel", "#favoritesLabel").stream().map(id -> ((Label) details.lookup(id)).getText())
                        .collect(Collectors.toList())));
        // The version label's tooltip holds the other game version, ending in a newline.
        assertEquals("Classic (1.15.1)\n", fx(() -> ((Label) details.lookup("#gameVersionLabel")).getTooltip().getText()));
        assertEquals(2, fx(() -> ((javafx.scene.Parent) details.lookup("#imageBox")).getChildrenUnmodifiable().size()));
        WebView description = (WebView) details.lookup("#description");
        // The BBCode description is rendered as HTML, with its link made absolute against base and
        // a text color set in the page's style.
        waitFor("description", () -> html(description).contains("<a href=\"" + base + "pages/info.html#guide\">the guide</a>")
                && html(description).contains("color: #dddddd"));
        // The link goes to the browser; its click is cancelled in the description.
        assertEquals(false, fx(() -> description.getEngine().executeScript("document.getElementsByTagName('a')[0]"
                + ".dispatchEvent(new MouseEvent('click', {bubbles: true, cancelable: true}))")));
        // dispatchEvent returns false only when a listener cancelled the cancelable click, so the
        // false above shows the description blocked it. opened then confirms the address still
        // reached the browser.
        opened(base + "pages/info.html#guide");
        // BagSorter must not be the last item, or get(at + 1) below throws.
        int at = names(list).indexOf("BagSorter");
        // The next add-on has no change log; stepping back shows BagSorter's link again.
        AddOn next = list.getItems().get(at + 1);
        fx(() -> {
            // Clearing the change log on the details that AddOnUtils returns for the next add-on
            // makes the next step show details without a change log link.
            AddOnUtils.getAddOnDetails(next, wow.getGameConfig(), false).getDetails().setUiChangeLog(null);
            return null;
        });
        // Next and previous step along the Find More list, so the title follows the list's order.
        click(details, "nextButton");
        assertEquals(next.getUiName(), fx(() -> ((Label) details.lookup("#titleLabel")).getText()));
        assertFalse(fx(() -> details.lookup("#changelogLink").isVisible()));
        click(details, "previousButton");
        assertEquals("BagSorter", fx(() -> ((Label) details.lookup("#titleLabel")).getText()));
        assertTrue(fx(() -> details.lookup("#changelogLink").isVisible()));
    }

    @Test
    @Order(5)
    void aThumbnailOpensItsPictureWhichStepsAndClosesOnEscape() {
        AddOnDetailsPane details = top(AddOnDetailsPane.class);
        // Firing the first thumbnail button opens the picture viewer at the first picture.
        fx(() -> {
            ((ButtonBase) ((javafx.scene.Parent) details.lookup("#imageBox")).getChildrenUnmodifiable().get(0)).fire();
            return null;
        });
        PictureViewPane pictures = top(PictureViewPane.class);
        // picture gives null until the fade-in ends, so waiting for the address also waits out the
        // animation.
        waitFor("first picture", () -> picture(pictures).equals(base + "img/1002-1.png"));
        click(pictures, "nextButton");
        waitFor("next picture", () -> picture(pictures).equals(base + "img/1002-2.png"));
        click(pictures, "previousButton");
        waitFor("previous picture", () -> picture(pictures).equals(base + "img/1002-1.png"));
        // Escape closes only the picture viewer, and the details must be on top again for the next
        // test.
        escape();
        top(AddOnDetailsPane.class);
    }

    @Test
    @Order(6)
    void theChangeLogOpensFromTheDetailsAndFromTheRowAndCloses() {
        click(top(AddOnDetailsPane.class), "changelogLink");
        ChangelogViewPane log = top(ChangelogViewPane.class);
        waitFor("change log", () -> html((WebView) log.lookup("#changelog")).contains("<b>3.4</b> Reagent bag.<br>"));
        escape();
        click(top(AddOnDetailsPane.class), "closeButton");
        // The root pane's last child is the topmost overlay, so once it is not the details pane,
        // the details have closed.
        waitFor("details closed", () -> fx(() -> !(MinionController.getRootPane().getChildren()
                .get(MinionController.getRootPane().getChildren().size() - 1) instanceof AddOnDetailsPane)));
        click(wow.getGameTabs(), "installedTab");
        click(cell(InstalledAddOnCell.class, "BagSorter"), "changelogLink");
        click(top(ChangelogViewPane.class), "closeButton");
        // A lookup by type name returns null once no ChangelogViewPane is left anywhere under the
        // root pane.
        waitFor("change log closed", () -> fx(() -> MinionController.getRootPane().lookup("ChangelogViewPane") == null));
    }

    @Test
    @Order(7)
    void uninstallingFromTheRowMenuRemovesTheFoldersUntilNoneIsDetected() {
        for (String name : List.of("BagSorter", "MapCoords", "QuickBars")) {
            menu(cell(InstalledAddOnCell.class, name), "Uninstall");
        }
        waitFor("not detected panel", () -> fx(() -> installed.getMissingPanel().isVisible()
                && !installed.getInstalledAddOns().isVisible()));
        assertTrue(fx(() -> ((Label) installed.lookup("#missingLabel")).getText().endsWith("World of Warcraft.")));
        // Removing the add-ons also deletes the LibQuick folder from the add-on path, and the
        // install's count drops to zero.
        assertFalse(Files.exists(wow.getAddOnPath().resolve("LibQuick")));
        assertEquals(0, fx(() -> wow.getInstalledCount()));
    }

    /**
     * Picks each sort, checks the list (from index from, once ready) in the sort's default
     * direction and, after the direction button, in the other.
     */
    static void sorts(ComboBox<AddOnSort> box, ButtonBase direction, java.util.function.BooleanSupplier ready,
            ListView<AddOn> list, int from) {
        // Sorts are tried in enum order. After one sort is reversed, the next is still expected in
        // its own default direction, so picking a sort must reset the direction.
        for (AddOnSort sort : AddOnSort.values()) {
            fx(() -> {
                box.setValue(sort);
                return null;
            });
            // ready keeps the check from running on a list that is empty or short, which would
            // count as sorted.
            waitFor(sort + " default", () -> ready.getAsBoolean() && sorted(list, sort, from, sort.isDefaultAscending()));
            fx(() -> {
                direction.fire();
                return null;
            });
            waitFor(sort + " other way", () -> ready.getAsBoolean() && sorted(list, sort, from, !sort.isDefaultAscending()));
        }
    }

    static boolean sorted(ListView<AddOn> list, AddOnSort sort, int from, boolean ascending) {
        // Items before index from are skipped, and the rest become their KEYS strings. Numbers
        // there are zero-padded to fifteen digits so that text order matches number order: 9 and
        // 10 become 000000000000009 and 000000000000010, which compare correctly, while plain 9
        // and 10 would not. Titles and authors are lower-cased, so case never decides order.
        List<String> keys = fx(() -> list.getItems().stream().skip(from).map(KEYS.get(sort)).collect(Collectors.toList()));
        // Adjacent keys are compared. Ascending fails on a key greater than the next one, and
        // descending fails on one that is smaller. Equal keys pass both ways, and zero or one key
        // counts as sorted; keys b, a, a fail ascending and pass descending.
        for (int i = 1; i < keys.size(); i++) {
            int c = keys.get(i - 1).compareTo(keys.get(i));
            if (ascending ? c > 0 : c < 0) {
                return false;
            }
        }
        return true;
    }

    static List<String> names(ListView<AddOn> list) {
        return fx(() -> list.getItems().stream().map(AddOn::getUiName).collect(Collectors.toList()));
    }

    static boolean shown(ListCell<?> cell, String id) {
        return fx(() -> cell.lookup(id).isVisible());
    }

    static void type(TextField field, String text) {
        fx(() -> {
            field.setText(text);
            // A KEY_RELEASED event follows the new text, as it would after a real keystroke.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
            return null;
        });
    }

    static void select(ComboBox<?> box, int index) {
        fx(() -> {
            box.getSelectionModel().select(index);
            return null;
        });
    }

    static void escape() {
        fx(() -> {
            MinionController.getRootPane().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            return null;
        });
    }

    static String html(WebView view) {
        // outerHTML gives the rendered document, so checks see the description after its
        // conversion.
        return fx(() -> (String) view.getEngine().executeScript("document.documentElement.outerHTML"));
    }

    /** The address of the picture shown once its fade-in is over. */
    static String picture(PictureViewPane pane) {
        return fx(() -> {
            var shown = ((javafx.scene.Parent) pane.lookup("#imageBox")).getChildrenUnmodifiable();
            // Any other child count gives null, which never equals an address, so callers keep
            // waiting.
            return shown.size() == 2 ? ((ImageView) shown.get(1)).getImage().getUrl() : null;
        });
    }
}
