/*
 * Runs in a child JVM that LaunchTest starts with the mode as its only argument. The main thread
 * hands control to Minion.main with no arguments, while the driver thread waits for panes and
 * fires buttons through StandIn's fx, top and click. Modes either let the program end itself or
 * call System.exit with the code the test expects. Files under the home are the only channel to
 * the test process.
 */
package com.zaltevia.minion;

import com.zaltevia.minion.controller.ClientUpdateConfirmPane;
import com.zaltevia.minion.controller.GameDetectionPane;
import com.zaltevia.minion.controller.GlobalSettingsPane;
import com.zaltevia.minion.controller.LicensePane;
import com.zaltevia.minion.controller.LoginPane;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.controller.NetworkErrorPane;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.zaltevia.minion.StandIn.*;

/**
 * Test main for the jobs that end the program (see LaunchTest): starts the program as its launcher
 * does, with its preloader, while a thread of its own fires what the mode names. A failed step
 * exits with 1.
 */
public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) {
        new Thread(() -> {
            try {
                // The home comes from the -Duser.home given on the command line. A missing mode
                // argument throws here and also ends with exit code 1.
                drive(args[0], Paths.get(System.getProperty("user.home")));
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }, "Test driver").start();
        Minion.main(new String[0]);
    }

    private static void drive(String mode, Path home) throws Exception {
        switch (mode) {
            case "close":
                // The preloader window is recognised by the id of its scene root. Any window whose
                // scene is still null makes the check throw, which waitFor treats as not yet.
                waitFor("splash", () -> fx(() -> Window.getWindows().stream()
                        .anyMatch(w -> w.isShowing() && "preloaderWindow".equals(w.getScene().getRoot().getId()))));
                click(top(LicensePane.class), "agreeButton");
                fx(() -> {
                    // The bounds are moved away from the defaults so that
                    // closeKeepsTheMovedWindowsBounds can find exactly these numbers in minion.xml
                    // after the close button is fired.
                    Minion.getPrimaryStage().setX(120);
                    Minion.getPrimaryStage().setY(90);
                    // GTK resizes the window only when both sides are set.
                    Minion.getPrimaryStage().setWidth(1300);
                    Minion.getPrimaryStage().setHeight(688);
                    return null;
                });
                // Resizing takes effect later, so close is fired only once the width reads 1300.
                // Otherwise older bounds could be saved.
                waitFor("new bounds", () -> fx(() -> Minion.getPrimaryStage().getWidth() == 1300));
                click(MinionController.getRootPane(), "closeButton");
                break;
            case "second":
                // Waiting for the login pane means no licence pane came first, because the close
                // run already agreed to the licence in the same home.
                top(LoginPane.class);
                Stage stage = Minion.getPrimaryStage();
                Node root = MinionController.getRootPane();
                // The stage's doubles must equal the values saved by the close run exactly. For
                // example, a width of 1299.0 fails the list comparison.
                if (!List.of(120.0, 90.0, 1300.0, 688.0).equals(List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()))) {
                    throw new AssertionError("Bounds not restored");
                }
                // Signals the test that this first instance is up. It then waits until the test
                // writes second-done after the second JVM has exited.
                Files.createFile(home.resolve("first-ready"));
                waitFor("second start", () -> Files.exists(home.resolve("second-done")));
                // Exit code 0 only if the second start left this instance's root pane in place,
                // attached to its scene and shown.
                System.exit(fx(() -> MinionController.getRootPane() == root && stage.isShowing() && stage.getScene().getRoot() == root) ? 0 : 1);
                break;
            case "disagree":
                click(top(LicensePane.class), "disagreeButton");
                break;
            case "network":
                click(top(NetworkErrorPane.class), "errorButton");
                break;
            case "links":
                // The record file is filled by the browser command named in BROWSER_LOG; each
                // opening adds one line.
                Path record = Paths.get(System.getProperty("record"));
                click(top(LicensePane.class), "agreeButton");
                click(top(LoginPane.class), "lostPassword");
                waitFor("browser", () -> Files.exists(record));
                click(MinionController.getRootPane(), "settingsButton");
                click(top(GlobalSettingsPane.class), "openLogButton");
                // The second line appears when the log folder is opened, after the first line from
                // the lost-password page.
                waitFor("file browser", () -> lines(record) == 2);
                System.exit(0);
                break;
            case "update":
            case "badmd5":
                click(top(LicensePane.class), "agreeButton");
                click(top(LoginPane.class), "guestButton");
                ClientUpdateConfirmPane update = top(ClientUpdateConfirmPane.class);
                if (mode.equals("badmd5")) {
                    // Only in badmd5 mode, the checksum expected for the client archive is
                    // overwritten in the loaded global config before the update starts.
                    MinionController.getGlobalConfig().getUpdateInfo().getClient().setMd5("00000000000000000000000000000000");
                }
                click(update, "updateButton");
                // The update thread ends the program, or dies on a mismatch.
                waitFor("update thread", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Minion Update Thread")));
                System.exit(3);
                break;
            case "restarted":
                // Runs in the copy restarted by the update script. It writes "ok" unless a
                // ClientUpdateConfirmPane is still among the root pane's children.
                top(GameDetectionPane.class);
                boolean offered = fx(() -> MinionController.getRootPane().getChildren().stream().anyMatch(ClientUpdateConfirmPane.class::isInstance));
                Files.writeString(home.resolve("restarted"), offered ? "update offered again" : "ok");
                System.exit(0);
                break;
            // Any other mode, such as "none", drives nothing and leaves the program to run or exit
            // on its own.
            default:
                break;
        }
    }

    /**
     * Any read error, such as the record not existing yet, counts as 0 lines so waitFor keeps
     * polling.
     */
    private static long lines(Path file) {
        try {
            return Files.lines(file).count();
        } catch (Exception ex) {
            return 0;
        }
    }
}
