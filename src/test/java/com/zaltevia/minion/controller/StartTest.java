/*
 * Walks a new install from its first start, in Order sequence, to logged in twice. The program
 * starts when the class loads, and every test uses the same minion and stage. The helpers keep UI
 * work on the FX thread: logIn types and clicks through the shown login pane, type sets text
 * directly, read loads a file as text, and drag moves the real mouse with a Robot. Tests 4 and 5
 * need a screen, since they drag and resize the real window.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.Minion;
import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.ProxyType;
import com.zaltevia.minion.util.ConfigurationManager;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A new install started as a user starts it: files, licence, guest, client update offer, the main
 * window and its controls, the global settings, then an account: a wrong password, registration
 * with a wrong and a right captcha answer, login with the new account, logout and a second login.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    static {
        StandIn.prepare();
    }

    /**
     * Started when the class loads, so test 1 finds the files and panes already in place.
     */
    static MinionController minion = StandIn.start();

    static Stage stage = Minion.getPrimaryStage();

    @Test
    @Order(1)
    void newInstallCreatesHomeFilesAndShowsLicence() {
        // Start creates the configuration and the first log file in .minion under home.
        assertTrue(Files.exists(home.resolve(".minion/minion.xml")));
        assertTrue(Files.exists(home.resolve(".minion/minion0.log")));
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals(Color.TRANSPARENT, stage.getScene().getFill());
        // While loading, the loader pane's first child is the progress pane.
        assertTrue(fx(() -> loader().getChildren().get(0) instanceof LoadProgressPane));
        click(top(LicensePane.class), "agreeButton");
        top(LoginPane.class);
    }

    @Test
    @Order(2)
    void guestBootsAndUpdateLaterContinues() {
        click(top(LoginPane.class), "guestButton");
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        top(GameDetectionPane.class);
    }

    @Test
    @Order(3)
    void scansLeadToTheMainWindow() {
        click(top(GameDetectionPane.class), "continueButton");
        DriveScanPane drives = top(DriveScanPane.class);
        // The drive list's cells are reached directly. Empty cells have a null item and are
        // skipped, and home stays ticked.
        fx(() -> {
            for (Node n : drives.lookupAll(".list-cell")) {
                Object drive = ((ListCell<?>) n).getItem();
                if (drive != null && !drive.equals(home)) {
                    ((CheckBox) n.lookup("#scanCheckBox")).fire();
                }
            }
            return null;
        });
        click(drives, "continueButton");
        // No backup is made, so the loading goes on at once.
        click(top(AddOnBackupConfirmPane.class), "noButton");
        // An empty loader pane means loading is finished and the main window shows.
        waitFor("loading pane gone", () -> fx(() -> loader().getChildren().isEmpty()));
        // The version label sits in the bottom of the BorderPane that is the first child of
        // masterPane.
        assertEquals("Version: 2.0", fx(() -> ((Label) ((BorderPane) ((Pane) minion.lookup("#masterPane")).getChildren().get(0))
                .getBottom().lookup("#versionLabel")).getText()));
    }

    @Test
    @Order(4)
    void headerDragMovesAndEdgeResizesTheSavedWindow() {
        // The starting bounds are kept so every expected value below is relative to them.
        double x = stage.getX(), y = stage.getY(), w = stage.getWidth(), h = stage.getHeight();
        // The drag starts 400 px right and 25 px down from the corner, on the header, and moves
        // the window by 60, 40.
        drag(x + 400, y + 25, 60, 40);
        // The move must be exact, because the window follows the pointer one to one.
        waitFor("moved", () -> stage.getX() == x + 60 && stage.getY() == y + 40);
        // The east edge's band, 10 to 20 px inside it, on the status bar.
        drag(x + 60 + w - 15, y + 40 + h - 5, 50, 0);
        waitFor("resized", () -> stage.getWidth() == w + 50);
        // The stored position is x + 60, y + 40, w + 50, h, as ints.
        assertEquals(new Rectangle((int) x + 60, (int) y + 40, (int) w + 50, (int) h), ConfigurationManager.getPosition());
    }

    @Test
    @Order(5)
    void maximiseRestoresAndMinimiseIconifies() {
        var bounds = Screen.getPrimary().getVisualBounds();
        click(minion, "maxButton");
        // Maximised, the stage fills the screen's visual bounds.
        waitFor("maximised", () -> List.of(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight())
                .equals(List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())));
        click(minion, "maxButton");
        // A second click restores the bounds the test expects here.
        waitFor("restored", () -> List.of(100.0, 100.0, 1204.0, 688.0)
                .equals(List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())));
        click(minion, "minButton");
        assertTrue(stage.isIconified());
        fx(() -> {
            // The window is shown again so the later tests can click in it.
            stage.setIconified(false);
            return null;
        });
    }

    @Test
    @Order(6)
    void globalSettingsStoreWhatTheyShow() {
        // Set before opening, so the pane shows it on the lastRefresh label.
        ConfigurationManager.setLastDataRefresh("June 01, 2024 9:00AM");
        click(minion, "settingsButton");
        GlobalSettingsPane gsp = top(GlobalSettingsPane.class);
        Path skip = home.resolve(".minion/skip-network-check");
        fx(() -> {
            assertEquals("June 01, 2024 9:00AM", ((Label) gsp.lookup("#lastRefresh")).getText());
            Slider depth = (Slider) gsp.lookup("#scanDepth");
            Slider downloads = (Slider) gsp.lookup("#concurrentDownloads");
            // Before any change, the depth slider is at 6 and the downloads slider at 4.
            assertEquals(List.of(6.0, 4.0), List.of(depth.getValue(), downloads.getValue()));
            depth.setValue(0);
            downloads.setValue(7);
            // A depth of 0 is clamped to 1, both in the slider and in the stored value. Downloads
            // are stored as 7.
            assertEquals(List.of(1.0, 1, 7), List.of(depth.getValue(), ConfigurationManager.getGameScanDepth(),
                    ConfigurationManager.getConcurrentUpdates()));
            // The box is "check the network": unticked while the skip file exists.
            CheckBox network = (CheckBox) gsp.lookup("#networkTest");
            assertFalse(network.isSelected());
            // Each click toggles the skip file: ticking removes it and unticking creates it again.
            network.fire();
            assertFalse(Files.exists(skip));
            network.fire();
            assertTrue(Files.exists(skip));
            ((RadioButton) gsp.lookup("#customRadio")).fire();
            ((TextField) gsp.lookup("#host")).setText("proxy.test");
            ((TextField) gsp.lookup("#port")).setText("3128");
            var proxy = ConfigurationManager.getProxyConfig();
            assertEquals(List.of(ProxyType.CUSTOM, "proxy.test", 3128), List.of(proxy.getType(), proxy.getProxyHost(), proxy.getProxyPort()));
            ((RadioButton) gsp.lookup("#noneRadio")).fire();
            assertEquals(ProxyType.NONE, ConfigurationManager.getProxyConfig().getType());
            ((RadioButton) gsp.lookup("#defaultRadio")).fire();
            assertEquals(ProxyType.DEFAULT, ConfigurationManager.getProxyConfig().getType());
            // The global settings have no auto-start box.
            assertNull(gsp.lookup("#autoStartBox"));
            return null;
        });
        String xml = home.resolve(".minion/minion.xml").toString();
        // Each pair holds a reset button and the XML element it clears. The element is there
        // before the click and gone after it, and the button then disables.
        for (String[] reset : new String[][]{{"resetAddOnsButton", "<addons>"}, {"resetGamesButton", "<game-scan>"},
                {"resetDrivesButton", "<drive-scan>"}}) {
            assertTrue(read(xml).contains(reset[1]), reset[1]);
            click(gsp, reset[0]);
            assertFalse(read(xml).contains(reset[1]), reset[1]);
            assertTrue(gsp.lookup("#" + reset[0]).isDisabled());
        }
        click(gsp, "closeButton");
        // Close removes the pane from the root pane.
        assertFalse(fx(() -> MinionController.getRootPane().getChildren().contains(gsp)));
        // Opened again with DEFAULT stored, the host field is blank; choosing custom keeps the host.
        click(minion, "settingsButton");
        GlobalSettingsPane again = top(GlobalSettingsPane.class);
        fx(() -> {
            ((RadioButton) again.lookup("#customRadio")).fire();
            // The host typed earlier is still stored.
            assertEquals("proxy.test", ConfigurationManager.getProxyConfig().getProxyHost());
            ((RadioButton) again.lookup("#defaultRadio")).fire();
            return null;
        });
        click(again, "closeButton");
    }

    @Test
    @Order(7)
    void wrongPasswordShowsTheErrorPane() {
        click(minion, "loginHyperlink");
        // The wrong password fails at the server, which the error pane reports.
        logIn("player@example.com", "wrong");
        StandardErrorPane error = top(StandardErrorPane.class);
        assertEquals("Login failed.  Please check your userid and password.",
                fx(() -> ((TextArea) error.lookup("#errorTextArea")).getText()));
        click(error, "errorButton");
        // A failed login stores no access token, and the login pane comes back.
        assertNull(ConfigurationManager.getAccessToken());
        top(LoginPane.class);
    }

    @Test
    @Order(8)
    void registerChecksTheCaptchaAndTheNewAccountLogsIn() {
        click(top(LoginPane.class), "registerButton");
        RegisterPane register = top(RegisterPane.class);
        for (String field : List.of("emailTextField", "emailConfirmTextField")) {
            // Both email fields must match, and both password fields too.
            type(register, field, "new@example.com");
        }
        for (String field : List.of("passwordField", "passwordConfirmField")) {
            type(register, field, "пароль1");
        }
        // The wrong answer gets its own error text, and registration stays open.
        type(register, "answerTextField", "WRONG");
        click(register, "registerButton");
        StandardErrorPane error = top(StandardErrorPane.class);
        assertEquals("The captcha answer is not correct.", fx(() -> ((TextArea) error.lookup("#errorTextArea")).getText()));
        click(error, "errorButton");
        // The newest "Captcha " line in the feed server's log holds the answer. replaceFirst is
        // greedy, so the answer is all the text after the last ": ".
        List<String> log = read(home + "-feedserver.log").lines().filter(l -> l.startsWith("Captcha ")).toList();
        type(top(RegisterPane.class), "answerTextField", log.get(log.size() - 1).replaceFirst(".*: ", ""));
        click(register, "registerButton");

        // Sent as UTF-8, a password of other letters than Latin-1 ones is told apart from another.
        logIn("new@example.com", "паролъ1");
        // The near-miss password fails, and its error is dismissed.
        click(top(StandardErrorPane.class), "errorButton");
        LoginPane login = logIn("new@example.com", "пароль1");
        // The login pane leaving the root pane shows the login is done.
        waitFor("logged in", () -> fx(() -> !MinionController.getRootPane().getChildren().contains(login)));
        assertEquals("new@example.com", ConfigurationManager.getLoginId());
        // The tokens are stored with their prefixes: "AT." for access and "RT." for refresh.
        assertTrue(ConfigurationManager.getAccessToken().startsWith("AT."));
        assertTrue(ConfigurationManager.getRefreshToken().startsWith("RT."));
        ComboBox<?> user = (ComboBox<?>) minion.lookup("#userComboBox");
        assertTrue(user.isVisible());
        assertEquals("new@example.com", user.getValue());
    }

    @Test
    @Order(9)
    void logoutFromTheUserBox() {
        @SuppressWarnings("unchecked")
        ComboBox<String> user = (ComboBox<String>) minion.lookup("#userComboBox");
        fx(() -> {
            // Choosing "logout" in the user box logs out and goes back to the guest.
            user.getSelectionModel().select("logout");
            return null;
        });
        assertEquals("Guest", ConfigurationManager.getLoginId());
        assertNull(ConfigurationManager.getAccessToken());
        assertNull(ConfigurationManager.getRefreshToken());
        assertFalse(user.isVisible());
        // Once logged out, the user box hides and the login link shows instead.
        assertTrue(minion.lookup("#loginHyperlink").isVisible());
    }

    @Test
    @Order(10)
    void aSecondLoginShowsTheNameInTheUserBox() {
        click(minion, "loginHyperlink");
        LoginPane login = logIn("player@example.com", "secret");
        waitFor("logged in", () -> fx(() -> !MinionController.getRootPane().getChildren().contains(login)));
        ComboBox<?> user = (ComboBox<?>) minion.lookup("#userComboBox");
        // The box shows its value in its button cell, after a layout pass.
        assertEquals("player@example.com", fx(() -> {
            minion.layout();
            // The first ListCell among the box's children is its button cell.
            return ((ListCell<?>) user.getChildrenUnmodifiable().filtered(ListCell.class::isInstance).get(0)).getText();
        }));
    }

    private static Pane loader() {
        return (Pane) minion.lookup("#loaderPane");
    }

    /**
     * Logs in with the account through the shown login pane and returns the pane.
     */
    private static LoginPane logIn(String email, String password) {
        LoginPane login = top(LoginPane.class);
        type(login, "emailTextField", email);
        type(login, "passwordField", password);
        // The pane is returned so callers can wait for it to leave the root pane.
        click(login, "loginButton");
        return login;
    }

    private static void type(Node pane, String id, String text) {
        fx(() -> {
            ((TextField) pane.lookup("#" + id)).setText(text);
            return null;
        });
    }

    private static String read(String file) {
        try {
            return Files.readString(Path.of(file));
        } catch (Exception ex) {
            // The checked exception is wrapped so read can be used inside lambdas and assertions.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Presses the primary button at the screen point, moves it by dx, dy and releases it.
     */
    private static void drag(double x, double y, double dx, double dy) {
        // The Robot is made on the FX thread, and so is each call to it below.
        Robot robot = fx(Robot::new);
        // The pointer moves in three steps: to the start, halfway, then the full offset.
        for (double[] step : new double[][]{{0, 0}, {dx / 2, dy / 2}, {dx, dy}}) {
            fx(() -> {
                robot.mouseMove(x + step[0], y + step[1]);
                return null;
            });
            // Each move reaches the window (and the resize type is set) before the next step.
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // The button is pressed only at the start point, after that move has settled.
            if (step[0] == 0 && step[1] == 0) {
                fx(() -> {
                    robot.mousePress(MouseButton.PRIMARY);
                    return null;
                });
            }
        }
        fx(() -> {
            // The release comes after the last step, which finishes the drag.
            robot.mouseRelease(MouseButton.PRIMARY);
            return null;
        });
    }
}
