/*
 * Helpers shared by the tests. prepare() sets up the static home and base that the other methods
 * read, so it must run first. fx() carries work onto the JavaFX thread, and waitFor() polls, so
 * top, click, cell and menu can drive the scene from a test thread. startLoggedIn chains start,
 * toBackupOffer and toMainView to answer the startup dialogs in the order the program shows them.
 */
package com.zaltevia.minion;

import com.zaltevia.minion.controller.AddOnBackupConfirmPane;
import com.zaltevia.minion.controller.ClientUpdateConfirmPane;
import com.zaltevia.minion.controller.DriveScanPane;
import com.zaltevia.minion.controller.GameDetectionPane;
import com.zaltevia.minion.controller.InstallNowDialog;
import com.zaltevia.minion.controller.LicensePane;
import com.zaltevia.minion.controller.LoginPane;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Test support: a fresh home made by stubs/make-home.sh, the stand-in feed server from stubs/ on
 * a free port, and the program started as its launcher starts it. Each test class runs in a JVM of
 * its own (see pom.xml), so it calls {@link #prepare()} from a static block, before any class of
 * the program reads user.home.
 */
public final class StandIn {

    /**
     * The home of the test JVM, set by prepare and null before it.
     */
    public static Path home;
    public static String base;
    /**
     * Kept so the shutdown hook can stop the server when this JVM exits.
     */
    private static Process server;

    private StandIn() {
    }

    /**
     * Makes the home, starts the feed server and points the program at both.
     */
    public static void prepare() {
        try {
            home = Files.createTempDirectory("minion-test").resolve("home");
            // The home is made by the shell script and must succeed, or run throws and prepare
            // fails.
            run("stubs/make-home.sh", home.toString());
            int port;
            // Binding to port 0 makes the system pick a free port. The socket is closed again so
            // the feed server can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            base = "http://127.0.0.1:" + port + "/";
            // The server is run as a single source file with the port, the data directory and an
            // uploads directory beside the home.
            server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/feedserver/FeedServer.java", "" + port, "stubs/data", home + "-uploads")
                    .redirectErrorStream(true).redirectOutput(new File(home + "-feedserver.log")).start();
            // Waits for its end, so that the next test class's server can take port 443.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroyForcibly().onExit().join()));
            // status returns -1 while connections are refused, so the loop simply waits until the
            // server answers 200.
            waitFor("feed server", () -> status(base + "globalconfig.json") == 200);
            // Set only after the server is up. Program classes that read user.home when they load,
            // such as OSUtils, must not load before this.
            System.setProperty("user.home", home.toString());
            System.setProperty("client/global-version", base + "globalconfig.json");
        } catch (Exception ex) {
            // From a static block this surfaces as an ExceptionInInitializerError, failing the
            // whole test class.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Starts JavaFX and the program's main window, as Minion.main does, and returns its controller.
     */
    public static MinionController start() {
        try {
            // Platform.startup throws IllegalStateException when JavaFX is already running, so a
            // second start in the same JVM reuses the toolkit.
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // Already started.
        }
        // Keeps JavaFX alive when the last window closes so that later starts in the same JVM
        // still work.
        Platform.setImplicitExit(false);
        return fx(() -> {
            // The controller is the root pane itself, so the root pane is returned cast to
            // MinionController.
            new Minion().start(new Stage());
            return (MinionController) MinionController.getRootPane();
        });
    }

    /**
     * Runs a command of the repository and waits for it.
     */
    public static void run(String... command) throws Exception {
        // Output goes to the test's own console. A nonzero exit throws with the command line as
        // the message.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command));
        }
    }

    public static int status(String url) {
        try {
            // Any failure, such as a refused connection, is reported as -1 rather than thrown.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Runs the call on the JavaFX thread and returns its result.
     */
    public static <T> T fx(Callable<T> call) {
        // A FutureTask lets a caller on another thread block for the result. On the JavaFX thread
        // it runs directly, because queueing it with runLater and then waiting would block that
        // thread on itself.
        FutureTask<T> task = new FutureTask<>(call);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            // A failing call arrives as an ExecutionException and is rethrown as
            // IllegalStateException. Inside waitFor that counts as a condition not yet met.
            return task.get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Waits up to 60 seconds for the condition; one that throws counts as not yet met.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 100 ms until 60 seconds have passed.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
                // A condition that throws skips this pause and is tried again at once.
                Thread.sleep(100);
            } catch (RuntimeException ex) {
                // Not yet.
            } catch (InterruptedException ex) {
                // Restores the interrupt status and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // An AssertionError fails the calling test with the name of what was awaited.
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Waits until the stand-in browser (stubs/browser) was asked to open the URL. */
    public static void opened(String url) {
        waitFor("browser at " + url, () -> {
            try {
                // An unset BROWSER_LOG or a log that does not exist yet makes this throw, which
                // counts as not opened.
                return Files.readAllLines(Paths.get(System.getenv("BROWSER_LOG"))).contains(url);
            } catch (Exception ex) {
                return false;
            }
        });
    }

    /**
     * Waits until the root pane's topmost child is of the given type and returns it.
     */
    public static <T extends Node> T top(Class<T> type) {
        waitFor(type.getSimpleName(), () -> fx(() -> {
            var children = MinionController.getRootPane().getChildren();
            // The last child is the one drawn on top. An empty list makes get(-1) throw, which
            // waitFor treats as not yet.
            return type.isInstance(children.get(children.size() - 1));
        }));
        return fx(() -> {
            var children = MinionController.getRootPane().getChildren();
            return type.cast(children.get(children.size() - 1));
        });
    }

    /**
     * Fires the button with this fx:id inside the node, on the JavaFX thread.
     */
    public static void click(Node node, String id) {
        // lookup searches the node and its descendants for the fx:id. A missing id or a non-button
        // fails inside fx and is rethrown as IllegalStateException.
        fx(() -> {
            ((ButtonBase) node.lookup("#" + id)).fire();
            return null;
        });
    }

    /**
     * Starts the program and answers its first dialogs as a user does: licence, log in with the
     * stand-in's account, update later, every game, only the home drive, no backup, install later.
     * Returns the fake World of Warcraft install.
     */
    public static GameInstall startLoggedIn() {
        start();
        GameInstall gameInstall = toMainView(toBackupOffer("player@example.com", "secret"));
        // After the backup offer is declined, an install dialog follows, and it is dismissed for
        // later.
        click(top(InstallNowDialog.class), "installLaterButton");
        return gameInstall;
    }

    /**
     * Makes empty files under the home, with their folders.
     */
    public static void make(String... files) {
        try {
            for (String file : files) {
                // Parent folders are created as needed. For example, make("a/b/c.txt") creates a
                // and b first; a file that already exists makes createFile throw.
                Files.createDirectories(home.resolve(file).getParent());
                Files.createFile(home.resolve(file));
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Answers the start dialogs up to the add-on backup offer and returns it: licence agreed, logged
     * in (as a guest when email is null), client update later, the games scanned on the home only.
     */
    public static AddOnBackupConfirmPane toBackupOffer(String email, String password) {
        click(top(LicensePane.class), "agreeButton");
        LoginPane login = top(LoginPane.class);
        if (email == null) {
            click(login, "guestButton");
        } else {
            // The text fields are filled on the JavaFX thread, since scene nodes are only touched
            // there.
            fx(() -> {
                ((TextField) login.lookup("#emailTextField")).setText(email);
                ((TextField) login.lookup("#passwordField")).setText(password);
                return null;
            });
            click(login, "loginButton");
        }
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        click(top(GameDetectionPane.class), "continueButton");
        DriveScanPane drives = top(DriveScanPane.class);
        fx(() -> {
            // Every drive except one equal to the home is marked not scannable. getDrives lists
            // the home itself only on Linux, so elsewhere every drive is marked.
            OSUtils.getDrives().stream().filter(d -> !d.equals(home)).forEach(d -> ConfigurationManager.setDriveScannable(d, false));
            return null;
        });
        click(drives, "continueButton");
        return top(AddOnBackupConfirmPane.class);
    }

    /**
     * Declines the backup offer, waits for the main view and returns the first game install.
     */
    public static GameInstall toMainView(AddOnBackupConfirmPane offer) {
        click(offer, "noButton");
        // The first install in the GameManager is read on the JavaFX thread.
        GameInstall gameInstall = fx(() -> GameManager.getInstance().getGameInstalls().get(0));
        // The main view counts as shown once the install's game tabs are part of a scene.
        waitFor("main view", () -> fx(() -> gameInstall.getGameTabs().getScene() != null));
        return gameInstall;
    }

    /**
     * The shown list cell of this type whose add-on has this name.
     */
    public static ListCell<?> cell(Class<?> type, String name) {
        waitFor(name + " row", () -> fx(() -> findCell(type, name) != null));
        return fx(() -> findCell(type, name));
    }

    private static ListCell<?> findCell(Class<?> type, String name) {
        for (Node n : MinionController.getRootPane().lookupAll(".list-cell")) {
            // Only visible cells of the given class count, and only when their item is an AddOn
            // whose UI name matches exactly.
            if (type.isInstance(n) && n.isVisible() && ((ListCell<?>) n).getItem() instanceof AddOn a && a.getUiName().equals(name)) {
                return (ListCell<?>) n;
            }
        }
        // null means no cell is shown yet, and cell() keeps waiting for that case.
        return null;
    }

    /**
     * Fires the item with this text of the cell's context menu.
     */
    public static void menu(ListCell<?> cell, String text) {
        fx(() -> {
            // The first item with exactly this text is fired. If none matches, orElseThrow fails
            // and fx rethrows it as IllegalStateException.
            cell.getContextMenu().getItems().stream().filter(i -> i.getText().equals(text)).findFirst().orElseThrow().fire();
            return null;
        });
    }

    /**
     * The text of the home's minion.xml.
     */
    public static String xml() {
        try {
            // A missing minion.xml fails with IllegalStateException instead of returning empty
            // text.
            return Files.readString(home.resolve(".minion/minion.xml"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Waits for the list's cell that shows the item.
     */
    @SuppressWarnings("unchecked")
    public static <T> ListCell<T> cell(ListView<T> list, T item) {
        // Every node with the list-cell style class under the list is compared by item.equals, so
        // item must not be null. Cells holding null never match.
        waitFor("cell of " + item, () -> fx(() -> list.lookupAll(".list-cell").stream()
                .anyMatch(n -> item.equals(((ListCell<T>) n).getItem()))));
        // Reads the list again and takes the first cell that shows the item.
        return fx(() -> list.lookupAll(".list-cell").stream().map(n -> (ListCell<T>) n)
                .filter(c -> item.equals(c.getItem())).findFirst().get());
    }
}
