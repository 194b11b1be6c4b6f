/*
 * Runs the main window of a desktop add-on manager. It loads its FXML layout into itself and wires
 * the window controls: close, minimize to the system tray, maximize, edge and corner resizing, and
 * dragging by the header. It also runs the login and startup sequence. Startup first blocks on a
 * fetch of the global configuration. After login, a background thread walks a fixed chain of
 * steps: the license and client-update gates, game configs, scan dialogs, feed data, game
 * detection, the backup prompt and add-on version detection. CountDownLatches tie each background
 * step to the dialogs and services that finish on the FX thread. When the chain ends, the FX
 * thread fills the game list and starts auto-updates, the out-of-date badge, a periodic feed
 * refresh and log tailers, while static fields and accessors share the root pane and global config
 * with other panes.
 */
package com.zaltevia.minion.controller;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zaltevia.minion.Minion;
import com.zaltevia.minion.analytics.AnalyticsEngineBuilder;
import com.zaltevia.minion.model.AccessTokenResponse;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.Category;
import com.zaltevia.minion.model.DownloadRequest;
import com.zaltevia.minion.model.DownloadType;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameHeader;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.GlobalConfig;
import com.zaltevia.minion.model.ResizeType;
import com.zaltevia.minion.model.SessionResponse;
import com.zaltevia.minion.model.UpdateInfo;
import com.zaltevia.minion.module.logtailer.LogTailer;
import com.zaltevia.minion.module.logtailer.LogTailerFactory;
import com.zaltevia.minion.service.AddOnDetectionService;
import com.zaltevia.minion.service.GameDetectionService;
import com.zaltevia.minion.service.InstallLaterTask;
import com.zaltevia.minion.util.CASUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.DownloadManager;
import com.zaltevia.minion.util.FeedClient;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;
import com.zaltevia.minion.util.ProgressManager;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.ImageCursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.ImageIcon;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@Singleton
public class MinionController extends StackPane {

    private static final Logger logger = Logger.getLogger(MinionController.class.getName());

    @FXML
    private Button closeButton;

    @FXML
    private Button maxButton;

    @FXML
    private Button minButton;

    @FXML
    private HBox header;

    @FXML
    private StackPane updateCountPane;

    @FXML
    private StackPane loaderPane;

    @FXML
    private Label updateCountLabel;

    @FXML
    private Label versionLabel;

    /**
     * Set to this controller in initialize(). It is static so that other panes can stack overlays
     * through getRootPane() and closeTopDialog(). A StackPane paints its children in order, so the
     * last child is the topmost visible overlay, and several methods here rely on that.
     */
    @FXML
    private static StackPane rootPane;

    /**
     * Status pane shown inside loaderPane during startup. The final FX step of initData removes it
     * from the layout, but the feed refresh timer still writes status lines to it after that.
     */
    private LoadProgressPane loadProgressPane;

    /**
     * initLogin() assigns a new LoginPane here. bootMinion() takes it off the root pane, and the
     * login link puts the same instance back.
     */
    @FXML
    private LoginPane loginPane;

    @FXML
    private GamePane gamePane;

    @FXML
    private ComboBox<String> userComboBox;

    @FXML
    private Hyperlink loginHyperlink;

    @FXML
    private StackPane masterPane;

    @FXML
    private Button settingsButton;

    @FXML
    private HBox contentBox;

    /**
     * Scene coordinates of the last press on the header. The header drag handler subtracts them
     * from the pointer's screen position, so the grabbed point stays under the pointer.
     */
    private double dragX;

    private double dragY;

    /**
     * Toggled by the max button. On the first click its value is first inferred from the stage's
     * real size (see maximizeInitComplete), because the window may start out filling the screen.
     */
    private boolean maximized = false;

    /**
     * Used only by the fallback path of openBrowser(), and stays null until setApplication() is
     * called.
     */
    private static Application application;

    /**
     * Written once by the global configuration thread and then read on the FX thread, the data
     * thread and the feed timer thread. It stays null when the network is down or the request or
     * parse fails, and in that case bootMinion() does nothing.
     */
    private static GlobalConfig globalConfig;

    /**
     * One shared task for the whole process. initData starts it on its own thread once the startup
     * chain is done, and other code reaches it through getInstallLaterTask().
     */
    private static final InstallLaterTask installLaterTask = new InstallLaterTask();

    /**
     * Guards the one-time data setup in bootMinion(), so later logins, guest choices and logouts
     * never start a second data thread.
     */
    private boolean initialized = false;

    /**
     * Set from outside through setNewInstall(). When it is true and at least one install exists,
     * the backup step shows its confirmation dialog.
     */
    private static boolean newInstall = false;

    /**
     * Makes sure the client update dialog is added at most once per controller. Every later boot
     * releases updateMinionLatch directly, even if the builds still differ.
     */
    private boolean updatePresented = false;

    /**
     * Custom diagonal resize cursors, used only on macOS. Other systems use the built-in SE and SW
     * resize cursors instead.
     */
    private static final ImageCursor SE_NW_CURSOR = new ImageCursor(new Image("/com/zaltevia/minion/image/se_nw_resize.png"));

    private static final ImageCursor SW_NE_CURSOR = new ImageCursor(new Image("/com/zaltevia/minion/image/sw_ne_resize.png"));

    /**
     * The last pointer position seen during a drag, kept as four fields: pane coordinates and
     * screen coordinates. They are set on press and moved forward after each drag event, so each
     * step applies only the movement since the previous event.
     */
    private double dragStartX;

    private double dragStartY;

    private double dragStartScreenX;

    private double dragStartScreenY;

    /**
     * True from a press on the master pane until the release. While it is set, mouse moves do not
     * re-run checkResize, so the edge picked before the press stays in force.
     */
    private boolean resizing = false;

    /**
     * Lower bounds for manual resizing, also used as the restore size when un-maximizing. The
     * checks are strictly greater-than, so a step that would make the window 1204 wide or less, or
     * 688 high or less, is ignored for that axis.
     */
    private static final double MIN_WIDTH = 1204;

    private static final double MIN_HEIGHT = 688;

    /**
     * Injected through the constructor. startDataLogService uses it to create one LogTailer for
     * each install that needs the data-log module.
     */
    private final LogTailerFactory logTailerFactory;

    /**
     * Shared holder of game configs and installs. Its observable install list backs the game list
     * view, the badge count and most of the startup steps.
     */
    private final GameManager gameManager = GameManager.getInstance();

    private final ProgressManager progressManager = ProgressManager.getInstance();

    /**
     * Static so it lives across controller instances. initLogin shows the license pane the first
     * time and then clears the flag, and setShowLicense can turn it off beforehand.
     */
    private static boolean showLicense = true;

    /**
     * Holds the data thread until the client update check is settled. bootMinion counts it down
     * when there is no update info, when the builds match, or when the dialog was already
     * presented. Otherwise it is handed to ClientUpdateConfirmPane.
     */
    private final CountDownLatch updateMinionLatch = new CountDownLatch(1);

    /**
     * Holds the data thread until the license step is settled. It is counted down at once when no
     * license is shown, and otherwise handed to LicensePane.
     */
    private final CountDownLatch licenseLatch = new CountDownLatch(1);

    /**
     * Transparent 1x1 utility stage, created when the window goes to the tray. While it is
     * showing, hiding the main window does not leave the application with no window showing.
     */
    private Stage dummyPopup = null;

    /**
     * Created anew on each call to sendToSystray(). open() compares this exact instance with the
     * icons currently in the system tray.
     */
    private TrayIcon trayIcon = null;

    /**
     * Stays false until the first max-button click. That click infers the starting state from
     * whether the stage already fills the screen's visual bounds to within 5 pixels.
     */
    private boolean maximizeInitComplete = false;

    /**
     * The edge or corner under the pointer. checkResize sets it on mouse moves and the drag
     * handler reads it. NONE means dragging the master pane does not resize the window.
     */
    private ResizeType resizeType = ResizeType.NONE;

    /**
     * Released by the worker thread in fetchGlobalConfig() once globalConfig has been assigned, or
     * the request or its parsing has failed.
     */
    private CountDownLatch globalConfigLatch = new CountDownLatch(1);

    /**
     * Created again in detectGames, with one count per game header in the global config.
     */
    private CountDownLatch gameDetectLatch;

    /**
     * Counted down directly when no backup prompt is needed, and otherwise handed to
     * AddOnBackupConfirmPane. The data thread waits on it before it sends analytics and detects
     * add-on versions.
     */
    private final CountDownLatch backupAddOnsLatch = new CountDownLatch(1);

    /**
     * Created in detectAddOnVersions with one count per game install. Each install's detection
     * releases one count, whether it succeeds or fails.
     */
    private CountDownLatch versionDetectLatch;

    /**
     * Set by the feed refresh task when a round starts. A timer tick that finds it set logs and
     * skips that round.
     */
    private boolean updateInProgress = false;

    /**
     * Counts feed refresh rounds. It is used only in log messages.
     */
    private int refreshCount = 0;

    /**
     * Formats the time of the last feed refresh as the full month name, the day, the year and a
     * 12-hour time with an AM/PM marker. It is used only on the timer thread.
     */
    private static final SimpleDateFormat lastDateFormat = new SimpleDateFormat("MMMMM dd, yyyy h:mma");

    /**
     * Poll interval in milliseconds handed to each LogTailer. 10_000 ms is logged as 10 seconds.
     */
    private static final long DATALOG_INTERVAL = 10_000;

    @Inject
    public MinionController(LogTailerFactory logTailerFactory) {
        this.logTailerFactory = logTailerFactory;
        // The loader uses this object as both root and controller, so @FXML fields are injected
        // and initialize() runs inside load(), before the constructor returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/Minion.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A load failure is only logged. The object is still built, but without its layout,
            // and the @FXML fields stay unset.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    /**
     * Called by FXMLLoader after injection, and the order matters. rootPane must be set before
     * initWindowControls and initLogin add to it. loadProgressPane must exist before
     * initWindowControls writes its first status. fetchGlobalConfig blocks until the configuration
     * is read or has failed, so initLogin and bootMinion see either a loaded globalConfig or none.
     */
    @FXML
    private void initialize() {
        // Any addition or removal in the manager's install list recomputes the out-of-date badge.
        gameManager.addGameInstallListener((ListChangeListener.Change<? extends GameInstall> c) -> {
            recalcUpdateCount();
        });
        rootPane = this;
        loadProgressPane = new LoadProgressPane();
        loaderPane.getChildren().add(loadProgressPane);
        initWindowControls();
        fetchGlobalConfig();
        initLogin();

    }

    /**
     * Takes effect only if called before initLogin() runs. After that the license pane has already
     * been shown or skipped.
     */
    public static void setShowLicense(boolean showLicense) {
        MinionController.showLicense = showLicense;
    }

    /**
     * Runs on every login, guest choice and logout, not just at startup. The one-time data setup
     * at the end is guarded by initialized. Nothing here runs while the network is down or the
     * global configuration could not be read.
     */
    private void bootMinion() {
        if (!FeedClient.isNetworkDown() && globalConfig != null) {
            // Gate for the data thread. It is settled before any other work here, so a boot that
            // ends up showing the dialog still lets the UI update below.
            UpdateInfo updateInfo = globalConfig.getUpdateInfo();
            if (updateInfo != null) {
                // No update is offered only when both the client build and the library build equal
                // the current builds named in the update info. For example, a matching client
                // build with an older library build still shows the dialog, unless it was already
                // presented.
                if ((updateInfo.getClient().getCurrentBuild().equals(ConfigurationManager.getClientBuild()) && updateInfo.getLibs().getCurrentBuild().equals(ConfigurationManager.getLibsBuild()))
                        || updatePresented) {
                    updateMinionLatch.countDown();
                } else {
                    updatePresented = true;
                    // The confirm pane receives the latch, so the data thread waits until the user
                    // answers. open() brings the window back if it is hidden in the tray.
                    rootPane.getChildren().add(new ClientUpdateConfirmPane(updateMinionLatch, updateInfo));
                    open();
                }
            } else {
                updateMinionLatch.countDown();
            }

            String loginName = ConfigurationManager.getLoginId();
            // Any login id other than Guest counts as a signed-in user and gets the name box with
            // its logout entry. Guest gets the login link instead.
            if (!loginName.equals("Guest")) {
                userComboBox.setVisible(true);
                loginHyperlink.setVisible(false);
                // The item list holds only the logout entry. Adding it only when the list is empty
                // keeps repeated boots from adding it twice.
                if (userComboBox.getItems().size() == 0) {
                    userComboBox.getItems().addAll("logout");
                }
                Label name = new Label(loginName);
                name.getStyleClass().add("username");
                // Measures the name with an off-screen Text in its default font, not the label's
                // style class. snapshot() forces layout so the bounds are real. For example, a
                // name 80 pixels wide gives the box a preferred width of 140.
                Text measureText = new Text(name.getText());
                measureText.snapshot(null, null);
                double width = measureText.getLayoutBounds().getWidth();
                userComboBox.setPrefWidth(width + 60);
                // The box's value shows the user's name while its only item is logout, so picking
                // from the list is the only way to trigger the handler below.
                userComboBox.setValue(name.getText());
                // setOnAction replaces any earlier handler, so repeated boots still leave exactly
                // one logout handler.
                userComboBox.setOnAction(e -> {
                    String action = userComboBox.getSelectionModel().getSelectedItem();
                    if ("logout".equals(action)) {
                        // Logging out resets to Guest and clears both tokens. The recursive
                        // bootMinion() then hides the combo box and shows the login link.
                        // "logout" is unselected once this pick is handled, so the next login's
                        // name shows in the box.
                        Platform.runLater(() -> userComboBox.getSelectionModel().clearSelection());
                        ConfigurationManager.setLoginId("Guest");
                        ConfigurationManager.clearAccessToken();
                        ConfigurationManager.clearRefreshToken();
                        bootMinion();
                    }
                });
            } else {
                userComboBox.setVisible(false);
                loginHyperlink.setVisible(true);
            }
            // Removing does nothing if the login pane is not currently on the root pane, for
            // example on a logout boot.
            rootPane.getChildren().remove(loginPane);
            if (!initialized) {
                initialized = true;
                // Runs only once per controller: the version label, then the background data
                // chain, then hiding the badge until a recount finds out-of-date add-ons.
                initBuildAndVersion();
                initData();
                initUpdateAll();
            }
        }
    }

    private void initLogin() {
        // The login pane is added before the license pane, so the license sits on top and is the
        // first overlay the user has to close.
        loginPane = new LoginPane();
        rootPane.getChildren().add(loginPane);
        if (showLicense) {
            showLicense = false;
            rootPane.getChildren().add(new LicensePane(licenseLatch));
        } else {
            licenseLatch.countDown();
        }
        // A saved login id, either Guest or a user, skips the login screen because bootMinion
        // removes the pane again at once. If the network is down or no configuration was read,
        // bootMinion does nothing and the pane stays.
        if (ConfigurationManager.getLoginId() != null) {
            bootMinion();
        }

        // Reopening the login screen reuses the same pane with its handlers already attached.
        loginHyperlink.setOnAction((e) -> {
            rootPane.getChildren().add(loginPane);
        });

        loginPane.getGuestButton().setOnAction(e -> {
            // An existing login id is kept. Only a missing id becomes Guest before booting.
            if (ConfigurationManager.getLoginId() == null) {
                ConfigurationManager.setLoginId("Guest");
            }
            bootMinion();
        });
        loginPane.getGuestButton().setTooltip(new Tooltip("Use Minion without an account."));
        loginPane.getLoginButton().setOnAction((e) -> {
            // Sends the entered email and password. A null response leaves the pane open and the
            // password in place. On success the password field is cleared before booting.
            AccessTokenResponse accessTokenResponse = CASUtils.getAccessToken(loginPane.getEmailTextField().getText(), loginPane.getPasswordField().getText());
            if (accessTokenResponse != null) {
                loginPane.getPasswordField().clear();
                bootMinion();
            }
        });
        // Reads globalConfig only when clicked, so the link needs the configuration to have
        // loaded.
        loginPane.getLostPassword().setOnAction(e -> openBrowser(globalConfig.getLoginConfig().getLostPassword()));
    }

    /**
     * Falls back to the application's HostServices when AWT Desktop is unavailable or can't browse.
     * That path requires setApplication() to have been called.
     */
    public static void openBrowser(String url) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException ex) {
                // A malformed URL or a failure to browse is only logged, and the host-services
                // fallback is not tried in that case.
                logger.warning(ex.toString());
            }
        } else {
            application.getHostServices().showDocument(url);
        }
    }

    private void initBuildAndVersion() {
        String build = ConfigurationManager.getClientBuild();
        String version = ConfigurationManager.getVersion();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Build: {0}", build);
            logger.log(Level.FINE, "Version: {0}", version);
        }
        // makeSelectable then shows this text through a read-only text field, so the version can
        // be selected and copied.
        versionLabel.setText("Version: " + version);
        makeSelectable(versionLabel, "build-label");
    }

    /**
     * Shows a label's text through a borderless, read-only TextField stacked over a hidden copy of
     * the label. The hidden label is still laid out, so it gives the stack the width of the text,
     * since a TextField's preferred width comes from its column count. The label and field texts
     * are bound both ways, so later text changes reach the field.
     */
    private Label makeSelectable(Label label, String styleClass) {
        StackPane textStack = new StackPane();
        TextField textField = new TextField(label.getText());
        textField.setEditable(false);
        textField.getStyleClass().add(styleClass);
        textField.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-background-radius: 0; -fx-padding: 0;");
        Label invisibleLabel = new Label();
        invisibleLabel.textProperty().bind(label.textProperty());
        invisibleLabel.setVisible(false);
        textStack.getChildren().addAll(invisibleLabel, textField);

        label.textProperty().bindBidirectional(textField.textProperty());
        label.setGraphic(textStack);
        label.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        return label;
    }

    private void initUpdateAll() {
        // Only hides the badge. recalcUpdateCount shows it again once it counts at least one
        // out-of-date add-on that is not ignored.
        updateCountPane.setVisible(false);
    }

    /**
     * Runs the check on the FX thread. It restores the window only when this controller's current
     * tray icon is in the system tray, that is, after sendToSystray(). Outside Windows the icon is
     * left in the tray after restoring.
     */
    public void open() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting new Minion instance.");
        }
        if (SystemTray.isSupported()) {
            Platform.runLater(() -> {
                TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
                if (Arrays.asList(trayIcons).contains(trayIcon)) {
                    ((Stage) minButton.getScene().getWindow()).show();
                    minButton.getScene().getWindow().sizeToScene();
                    if (OSUtils.isWindows()) {
                        SystemTray.getSystemTray().remove(trayIcon);
                    }
                }
            });
        }
    }

    public void sendToSystray() {
        if (SystemTray.isSupported()) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("System Tray supported");
            }
            // Each call builds a new icon and menu. On Windows the icon is always added; elsewhere
            // it is added only when the tray holds no icons yet, because restoring there does not
            // remove the icon.
            trayIcon = new TrayIcon(new ImageIcon(getClass().getResource("/com/zaltevia/minion/image/tray-icon.png")).getImage());
            PopupMenu popup = new PopupMenu();
            MenuItem openMenuItem = new MenuItem("Open Minion");
            MenuItem helpMenuItem = new MenuItem("Minion Help");
            MenuItem exitMenuItem = new MenuItem("Exit");
            popup.add(openMenuItem);
            popup.add(helpMenuItem);
            popup.add(exitMenuItem);
            trayIcon.setPopupMenu(popup);
            SystemTray tray = SystemTray.getSystemTray();
            try {
                if (OSUtils.isWindows() || tray.getTrayIcons().length == 0) {
                    tray.add(trayIcon);
                }
            } catch (AWTException ex) {
                logger.log(Level.SEVERE, null, ex);
            }

            // Activating the icon and choosing the open menu item do the same thing: show the main
            // stage, resize it to its scene and, on Windows only, remove the icon from the tray.
            trayIcon.addActionListener(e -> {
                Platform.runLater(() -> {
                    ((Stage) minButton.getScene().getWindow()).show();
                    minButton.getScene().getWindow().sizeToScene();
                    if (OSUtils.isWindows()) {
                        tray.remove(trayIcon);
                    }
                });
            });

            openMenuItem.addActionListener(e -> {
                Platform.runLater(() -> {
                    ((Stage) minButton.getScene().getWindow()).show();
                    minButton.getScene().getWindow().sizeToScene();
                    if (OSUtils.isWindows()) {
                        tray.remove(trayIcon);
                    }
                });
            });

            helpMenuItem.addActionListener(e -> {
                openBrowser("http://minion.example/details.html#Help");
            });

            // Exit ends the whole JVM at once, without stopping the data, timer or tailer threads
            // first.
            exitMenuItem.addActionListener(e -> {
                System.exit(0);
            });

            // The transparent stage sits at the bottom-right corner of the primary screen's visual
            // bounds and is shown before the main window is hidden.
            dummyPopup = new Stage();
            dummyPopup.initModality(Modality.NONE);
            dummyPopup.initStyle(StageStyle.UTILITY);
            dummyPopup.setOpacity(0);
            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();
            dummyPopup.setX(bounds.getMaxX());
            dummyPopup.setY(bounds.getMaxY());
            Group root = new Group();
            dummyPopup.setScene(new Scene(root, 1d, 1d, Color.TRANSPARENT));
            dummyPopup.show();

            // The window is hidden rather than iconified, so it comes back only through the tray
            // icon, its menu or open().
            minButton.getScene().getWindow().hide();

        } else {
            // Without tray support the window is only iconified and can be restored from the
            // platform's task bar.
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("System Tray not supported");
            }
            ((Stage) minButton.getScene().getWindow()).setIconified(true);
        }
    }

    private void initWindowControls() {
        // This needs loadProgressPane, which is why initialize() creates that pane before calling
        // here.
        loadProgressPane.addStatus("Initializing Window controls.");
        settingsButton.setOnAction((ActionEvent event) -> {
            // Each click stacks a new settings pane on the root pane.
            GlobalSettingsPane gsp = new GlobalSettingsPane();
            rootPane.getChildren().add(gsp);
        });
        closeButton.setOnAction((e) -> {
            System.exit(0);
        });

        minButton.setOnAction((e) -> {
            sendToSystray();
        });

        // One listener on the primary stage's x, y, width and height saves the window bounds on
        // every change, including each step of a drag or resize.
        ResizeListener resizeListener = new ResizeListener();
        Minion.getPrimaryStage().widthProperty().addListener(resizeListener);
        Minion.getPrimaryStage().heightProperty().addListener(resizeListener);
        Minion.getPrimaryStage().xProperty().addListener(resizeListener);
        Minion.getPrimaryStage().yProperty().addListener(resizeListener);

        maxButton.setOnAction((evt) -> {

            // On the first click the window state is not known, so it is inferred. A stage within
            // 5 pixels of the primary screen's visual bounds in both width and height counts as
            // maximized. For example, bounds of 1920x1040 and a stage of 1918x1040 differ by 2 and
            // 0, so the first click restores.
            if (!maximizeInitComplete) {
                Screen screen = Screen.getPrimary();
                Rectangle2D bounds = screen.getVisualBounds();
                double currentWidth = Minion.getPrimaryStage().getWidth();
                double currentHeight = Minion.getPrimaryStage().getHeight();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "BoundsWidth: {0} CurrentWidth: {1}", new Object[]{bounds.getWidth(), currentWidth});
                    logger.log(Level.FINE, "BoundsHeight: {0} CurrentHeight: {1}", new Object[]{bounds.getHeight(), currentHeight});
                }
                if (bounds.getWidth() - currentWidth <= 5 && bounds.getHeight() - currentHeight <= 5) {
                    maximized = true;
                }
                maximizeInitComplete = true;
            }
            // Restoring places the window at (100, 100) at the minimum size. Maximizing fills the
            // primary screen's visual bounds, which leave out taskbars and docks.
            if (maximized) {
                Minion.getPrimaryStage().setX(100.0);
                Minion.getPrimaryStage().setY(100.0);
                Minion.getPrimaryStage().setWidth(MIN_WIDTH);
                Minion.getPrimaryStage().setHeight(MIN_HEIGHT);
            } else {
                Screen screen = Screen.getPrimary();
                Rectangle2D bounds = screen.getVisualBounds();
                Minion.getPrimaryStage().setX(bounds.getMinX());
                Minion.getPrimaryStage().setY(bounds.getMinY());
                Minion.getPrimaryStage().setWidth(bounds.getWidth());
                Minion.getPrimaryStage().setHeight(bounds.getHeight());
            }
            maximized = !maximized;
        });

        // Only gives cursor feedback: nothing resizes until a press and a drag follow. The cursor
        // is left as it is while a resize is in progress.
        masterPane.setOnMouseMoved((MouseEvent event) -> {
            if (!resizing) {
                checkResize(event);
                switch (resizeType) {
                    case EAST:
                        masterPane.setCursor(Cursor.E_RESIZE);
                        break;
                    case WEST:
                        masterPane.setCursor(Cursor.W_RESIZE);
                        break;
                    case NORTH:
                        masterPane.setCursor(Cursor.N_RESIZE);
                        break;
                    case SOUTH:
                        masterPane.setCursor(Cursor.S_RESIZE);
                        break;
                    case SE_CORNER:
                    case NW_CORNER:
                        // On macOS the corners use the custom image cursors. NW shares the SE
                        // cursor and NE shares the SW cursor, because each pair lies on the same
                        // diagonal.
                        if (OSUtils.isMac()) {
                            masterPane.setCursor(SE_NW_CURSOR);
                        } else {
                            masterPane.setCursor(Cursor.SE_RESIZE);
                        }
                        break;
                    case SW_CORNER:
                    case NE_CORNER:
                        if (OSUtils.isMac()) {
                            masterPane.setCursor(SW_NE_CURSOR);
                        } else {
                            masterPane.setCursor(Cursor.SW_RESIZE);
                        }
                        break;
                    default:
                        masterPane.setCursor(Cursor.DEFAULT);
                }
            }
        });

        // Every press on the master pane marks a resize as in progress and records where it
        // started. Whether the drag actually resizes depends on the resizeType left by the last
        // mouse move.
        masterPane.setOnMousePressed((MouseEvent event) -> {
            resizing = true;
            dragStartX = event.getX();
            dragStartY = event.getY();
            dragStartScreenX = event.getScreenX();
            dragStartScreenY = event.getScreenY();
        });

        masterPane.setOnMouseDragged((MouseEvent event) -> {
            Stage stage = (Stage) this.header.getScene().getWindow();
            double currentWidth = stage.getWidth();
            double currentHeight = stage.getHeight();
            double eventX = event.getX();
            double eventY = event.getY();
            double screenX = event.getScreenX();
            double screenY = event.getScreenY();
            // East and south grow by the pointer's move in pane coordinates. West and north use
            // screen coordinates, since moving those edges can move the window and the pane
            // coordinates move with it. For example, dragging the west edge from screen x 500 to
            // 490 gives diffScreenX 10, so a width of 1300 becomes 1310 and the window's x becomes
            // 490.
            double dragDiffX = eventX - dragStartX;
            double dragDiffY = eventY - dragStartY;
            double diffScreenX = dragStartScreenX - screenX;
            double diffScreenY = dragStartScreenY - screenY;
            double newWidth = 0;
            double newHeight = 0;
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "CurrentWidth: {0} EventX: {1} DragStartX: {2} DragStartY: {3} DragDiffX: {4} DragDiffY {5} NewWidth: {6} NewHeight: {7}",
                        new Object[]{currentWidth, event.getX(), dragStartX, dragDiffX, dragDiffY, newWidth, newHeight});
            }
            // Each axis is applied only when its new size is above the minimum, so a corner drag
            // can still change one axis while the other is at its limit. For example, a width of
            // 1300 dragged 100 pixels narrower on the east edge gives 1200, which is not above
            // 1204, so the width stays 1300.
            switch (resizeType) {
                case EAST:
                    newWidth = currentWidth + dragDiffX;
                    if (newWidth > MIN_WIDTH) {
                        stage.setWidth(newWidth);
                    }
                    break;
                case WEST:
                    newWidth = currentWidth + diffScreenX;
                    if (newWidth > MIN_WIDTH) {
                        stage.setX(screenX);
                        stage.setWidth(newWidth);
                    }
                    break;
                case NORTH:
                    newHeight = currentHeight + diffScreenY;
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    break;
                case SOUTH:
                    newHeight = currentHeight + dragDiffY;
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    break;
                case SE_CORNER:
                    newWidth = currentWidth + dragDiffX;
                    newHeight = currentHeight + dragDiffY;
                    if (newWidth > MIN_WIDTH) {
                        stage.setWidth(newWidth);
                    }
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    break;
                case NW_CORNER:
                    newHeight = currentHeight + diffScreenY;
                    newWidth = currentWidth + diffScreenX;
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    if (newWidth > MIN_WIDTH) {
                        stage.setX(screenX);
                        stage.setWidth(newWidth);
                    }
                    break;
                case SW_CORNER:
                    newHeight = currentHeight + dragDiffY;
                    newWidth = currentWidth + diffScreenX;
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    if (newWidth > MIN_WIDTH) {
                        stage.setX(screenX);
                        stage.setWidth(newWidth);
                    }
                    break;
                case NE_CORNER:
                    newHeight = currentHeight + diffScreenY;
                    newWidth = currentWidth + dragDiffX;
                    if (newHeight > MIN_HEIGHT) {
                        stage.setHeight(newHeight);
                    }
                    if (newWidth > MIN_WIDTH) {
                        stage.setWidth(newWidth);
                    }
                    break;
                default:
                    break;
            }
            // JavaFX 21 on Linux (GTK) resizes the window only when its width and height are set
            // together, so both are set again after a resize.
            if (resizeType != ResizeType.NONE) {
                stage.setWidth(stage.getWidth());
                stage.setHeight(stage.getHeight());
            }
            // The start point moves to the current position, so the next drag event measures only
            // the movement since this one.
            dragStartX = eventX;
            dragStartY = eventY;
            dragStartScreenX = screenX;
            dragStartScreenY = screenY;
        });

        // Ends the resize. The next mouse move picks a new resizeType from the pointer's position.
        masterPane.setOnMouseReleased((MouseEvent event) -> {
            resizing = false;
        });

        // The press records the grab offset within the scene, and the drag keeps that offset under
        // the pointer. For example, a press at scene x 200 with the pointer then at screen x 900
        // puts the window at x 700.
        header.setOnMousePressed(event -> {
            dragX = event.getSceneX();
            dragY = event.getSceneY();
        }
        );

        header.setOnMouseDragged(event -> {
            header.getScene().getWindow().setX(event.getScreenX() - dragX);
            header.getScene().getWindow().setY(event.getScreenY() - dragY);
        });

        // Escape closes only a picture viewer or changelog viewer that is on top of the root pane.
        // Other overlays ignore the key.
        rootPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                Object top = rootPane.getChildren().get(rootPane.getChildren().size() - 1);
                if (top instanceof PictureViewPane || top instanceof ChangelogViewPane) {
                    closeTopDialog();
                }
            }
        });

        // A null selection leaves the tabs that are already shown in place. Any other selection
        // makes that install current and shows its tabs.
        gamePane.getGamesList().getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends GameInstall> observable, GameInstall oldValue, GameInstall newValue) -> {
            if (newValue != null && logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "GameInstall changed to {0}.", newValue.getUniqueGameId());
            }
            if (newValue != null) {
                setCurrentGameInstall(newValue);
            }
        });
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Controls initialized.");
        }
    }

    /**
     * Checks location of cursor and determines if resizing is occuring and which
     * edge/corner.
     *
     * @param event the {@code MouseEvent} to parse
     */
    private void checkResize(MouseEvent event) {
        ResizeType type = ResizeType.NONE;
        Stage stage = Minion.getPrimaryStage();
        double minionWidth = stage.getWidth();
        double minionHeight = stage.getHeight();
        double minionX = stage.getX();
        double minionY = stage.getY();

        // Pointer coordinates are in master pane space and are compared with the stage's width and
        // height. Each hot band lies between 10 and 20 pixels inside an edge, exclusive at both
        // ends.
        double mouseX = event.getX();
        double mouseY = event.getY();
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "mouseX: {0} mouseY: {1} minionWidth: {2} minionHeight: {3} minionX: {4} minionY: {5}",
                    new Object[]{mouseX, mouseY, minionWidth, minionHeight, minionX, minionY});
        }
        // Corners are tested first, so where two bands overlap the corner wins. For example, on a
        // 1300x700 stage the pointer at (1285, 685) falls inside the square from 1280 to 1290 by
        // 680 to 690 and gives SE_CORNER.
        if (mouseX > minionWidth - 20.0 && mouseX < minionWidth - 10.0 && mouseY > minionHeight - 20.0 && mouseY < minionHeight - 10.0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("SE Corner");
            }
            type = ResizeType.SE_CORNER;
        } else if (mouseX > 10.0 && mouseX < 20.0 && mouseY > 10.0 && mouseY < 20.0) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("NW Corner");
            }
            type = ResizeType.NW_CORNER;
        } else if (mouseX > 10.0 && mouseX < 20.0 && mouseY < minionHeight - 10.0 && mouseY > minionHeight - 20.0) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("SW Corner");
            }
            type = ResizeType.SW_CORNER;
        } else if (mouseX > minionWidth - 20.0 && mouseX < minionWidth - 10.0 && mouseY > 10.0 && mouseY < 20.0) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("NE Corner");
            }
            type = ResizeType.NE_CORNER;
        } else if (event.getX() > minionWidth - 20.0 && event.getX() < minionWidth - 10.0) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("East");
            }
            type = ResizeType.EAST;
        } else if (event.getX() > 10.0 && event.getX() < 20.0) {
            type = ResizeType.WEST;
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("West");
            }
        } else if (event.getY() > 10.0 && event.getY() < 20.0) {
            type = ResizeType.NORTH;
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("North");
            }
        } else if (event.getY() > minionHeight - 20.0 && event.getY() < minionHeight - 10.0) {
            type = ResizeType.SOUTH;
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("South");
            }
        }
        // A pointer outside every band leaves NONE here, which switches the cursor back to the
        // default and turns drags on the pane into no-ops.
        resizeType = type;
    }

    private void setCurrentGameInstall(GameInstall gameInstall) {
        gameManager.setCurrentGameInstall(gameInstall);
        // The child at index 0 is kept. Any child at index 1 is removed before the install's tabs
        // are appended, so after the first selection, index 1 always holds the current install's
        // tabs.
        if (contentBox.getChildren().size() > 1) {
            contentBox.getChildren().remove(1);
        }
        contentBox.getChildren().add(gameInstall.getGameTabs());
    }

    /**
     * Blocks the caller on globalConfigLatch until the worker thread has parsed the configuration.
     * When the network is down, or the configuration can't be read, globalConfig is left unset and
     * only the error pane is shown.
     */
    private void fetchGlobalConfig() {
        // The connectivity check runs synchronously on the caller's thread before any request is
        // made.
        FeedClient.checkNetworkConnections();
        if (FeedClient.isNetworkDown()) {
            Platform.runLater(() -> {
                rootPane.getChildren().add(new NetworkErrorPane());
            });
        } else {
            loadProgressPane.addStatus("Fetching Global Configuration.");
            new Thread(new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    try {
                        HttpClient client = FeedClient.getClient();
                        HttpGet get = new HttpGet(ConfigurationManager.getGlobalVersion());
                        HttpResponse response;
                        response = client.execute(get);
                        ObjectMapper mapper = new ObjectMapper();
                        // Lets a single JSON value be read where the model expects an array.
                        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                        // An exception from the request or the parse leaves call(). The Task
                        // records it without logging it here, and the finally block still releases
                        // the waiting caller.
                        globalConfig = mapper.readValue(response.getEntity().getContent(), GlobalConfig.class);
                    } finally {
                        globalConfigLatch.countDown();
                    }
                    return null;
                }
            }, "Global Configuration Thread").start();
            // If the wait is interrupted, it ends early and globalConfig may still be unset, which
            // shows the error pane below.
            try {
                globalConfigLatch.await();
            } catch (InterruptedException ex) {
                Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (globalConfig == null) {
                Platform.runLater(() -> {
                    rootPane.getChildren().add(new NetworkErrorPane());
                });
            }
        }
    }

    private void initData() {
        // This thread runs the whole startup chain in order. Steps that need the FX thread post
        // their work there and wait on a latch, so this thread blocks while the FX thread stays
        // free for dialogs.
        new Thread(() -> {
            // Sent first, before the license and update gates. It makes a blocking HTTP call when
            // a user is signed in.
            sendGAPremiumStatus();
            try {
                licenseLatch.await();
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, null, ex);
            }

            try {
                updateMinionLatch.await();
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, null, ex);
            }

            // The order matters. Configs must exist before the scan dialog reads them. Feed data
            // is loaded for saved installs before loadGames registers those installs. Detection
            // runs after that, and add-on versions are checked only once every install, saved or
            // detected, is known.
            loadGameConfigs();
            presentGameScanDialog();
            presentDriveScanDialog();
            loadGameData();
            loadGames();
            detectGames();
            backupOriginalAddOnDirs();
            sendGAInstalledGames();
            detectAddOnVersions();
            // Posted to the FX thread because it touches the list view and the panes. This thread
            // does not wait for it and goes on to start the install-later thread.
            Platform.runLater(() -> {
                ObservableList<GameInstall> installedGames = gameManager.getGameInstalls();
                initializeGameList(installedGames);
                DownloadManager.startUpdater();
                startAutoUpdate(installedGames);
                setupRecalc(installedGames);
                loaderPane.getChildren().remove(loadProgressPane);
                startFeedUpdateTimer();
                startDataLogServices();
            });
            Thread th = new Thread(installLaterTask, "Install Later Thread");
            th.start();
        }, "Data Initialization Thread").start();
    }

    /**
     * The value is "1" for a premium session and "0" otherwise, including for Guest and for any
     * failed session request.
     */
    private void sendGAPremiumStatus() {
        new AnalyticsEngineBuilder()
                .setCategory("User")
                .setAction("Properties")
                .setLabel("Premium")
                .setValue(isPremium() ? "1" : "0")
                .createAnalyticsEngine()
                .trackEvent();
    }

    /**
     * Registers the saved installs for each loaded config's header. Headers skipped in
     * loadGameConfigs have no config and get nothing here.
     */
    private void loadGames() {
        gameManager.getGameConfigs().values().forEach((gameConfig) -> {
            ConfigurationManager.loadGames(gameConfig.getGameHeader());
        });
    }

    private void loadGameData() {
        gameManager.getGameConfigs().values().forEach((gameConfig) -> {
            loadGameData(gameConfig);
        });
    }

    /**
     * Offers a scan only for configs with no install saved in minion.xml, ignored or not. Afterwards
     * the scannable flag of every config is saved, whether or not the dialog was shown.
     */
    private void presentGameScanDialog() {
        List<GameConfig> scanList = new ArrayList<>();
        for (GameConfig gc : gameManager.getGameConfigs().values()) {
            // Loads each config's saved scannable flag first. The dialog's list may change it, and
            // the final loop saves whatever values result.
            gc.setScannable(ConfigurationManager.getGameScannable(gc));
            if (ConfigurationManager.getGames(gc.getGameHeader()).isEmpty()) {
                scanList.add(gc);
            }
        }
        boolean neverAsk = ConfigurationManager.getGameScanNeverAsk();
        if (!neverAsk && !scanList.isEmpty()) {
            CountDownLatch gameDetectionDialogLatch = new CountDownLatch(1);
            GameDetectionPane gameDetectionPane = new GameDetectionPane();
            // Always false here, because the dialog is only built when neverAsk is false.
            gameDetectionPane.getNeverCheckBox().setSelected(neverAsk);
            gameDetectionPane.getScanGameList().setItems(FXCollections.observableArrayList(scanList));
            gameDetectionPane.getNeverCheckBox().setOnAction(event -> {
                ConfigurationManager.setGameScanNeverAsk(gameDetectionPane.getNeverCheckBox().isSelected());
            });
            // Continue closes whatever pane is last on the root pane, so the scan dialog must
            // still be on top. It then releases the waiting data thread.
            gameDetectionPane.getContinueButton().setOnAction(event -> {
                Platform.runLater(() -> {
                    closeTopDialog();
                    gameDetectionDialogLatch.countDown();
                });
            });
            Platform.runLater(() -> {
                rootPane.getChildren().add(gameDetectionPane);
                open();
            });
            // The data thread waits here until Continue is pressed. If the wait is interrupted, it
            // goes on early.
            try {
                gameDetectionDialogLatch.await();
            } catch (InterruptedException ex) {
                Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        gameManager.getGameConfigs().values().stream().forEach(config -> ConfigurationManager.setGameScannable(config, config.isScannable()));
    }

    private void presentDriveScanDialog() {
        boolean neverAsk = ConfigurationManager.getDriveScanNeverAsk();
        List<Path> drives = OSUtils.getDrives();
        // Shown only when the never-ask setting is off and at least one drive is found. Unlike the
        // game scan dialog, the latch is released in the handler before the dialog is removed on
        // the FX thread.
        if (!neverAsk && !drives.isEmpty()) {
            DriveScanPane driveScanPane = new DriveScanPane();
            CountDownLatch driveScanLatch = new CountDownLatch(1);
            driveScanPane.getContinueButton().setOnAction(event -> {
                Platform.runLater(() -> {
                    closeTopDialog();
                });
                driveScanLatch.countDown();
            });
            driveScanPane.getDriveList().setItems(FXCollections.observableArrayList(drives));
            driveScanPane.getNeverCheckBox().setOnAction(event -> {
                ConfigurationManager.setDriveScanNeverAsk(driveScanPane.getNeverCheckBox().isSelected());
            });
            Platform.runLater(() -> {
                rootPane.getChildren().add(driveScanPane);
                open();
            });
            try {
                driveScanLatch.await();
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Detect games on local filesystem.
     */
    private void detectGames() {
        // The latch holds one count per game header. Skipped headers count down here; scanned
        // headers count down when their detection succeeds or fails.
        gameDetectLatch = new CountDownLatch(globalConfig.getGameHeaders().size());
        boolean isIgnored = false;
        for (GameHeader gameHeader : globalConfig.getGameHeaders()) {
            // A header skipped by loadGameConfigs, because it is inactive or failed to load, has
            // no config, so it falls to the skip branch.
            GameConfig gameConfig = gameManager.getGameConfigs().get(gameHeader.getGameId());
            for (GameInstall gi : gameManager.getGameInstalls(gameHeader.getGameId())) {
                if (ConfigurationManager.getIgnoreGameInstall(gi)) {
                    isIgnored = true;
                }
            }
            // A scan starts only when the config exists, no install is registered for the header,
            // none of its installs is marked ignored, and the config is scannable.
            if (gameConfig != null && !gameManager.hasGameInstall(gameHeader) && !ConfigurationManager.hasIgnoredGameInstall(gameConfig) && gameConfig.isScannable()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Initiating scan for ''{0}''.", gameHeader.getGameId());
                }
                detectInstalledGames(gameConfig);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Skipping scan for ''{0}''.", gameHeader.getGameId());
                }
                gameDetectLatch.countDown();
            }
        }
        // Waits for every header. A detection that never reaches success or failure keeps the data
        // thread here.
        try {
            gameDetectLatch.await();
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    private void backupOriginalAddOnDirs() {
        // The prompt appears only on a new install with at least one install registered. The pane
        // receives the latch, and this thread then waits for the user's answer.
        if (newInstall && !gameManager.getGameInstalls().isEmpty()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("New Install: Presenting Backup Dialog.");
            }
            AddOnBackupConfirmPane abc = new AddOnBackupConfirmPane(backupAddOnsLatch);
            Platform.runLater(() -> {
                rootPane.getChildren().add(abc);
            });
        } else {
            backupAddOnsLatch.countDown();
        }
        try {
            backupAddOnsLatch.await();
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    private void sendGAInstalledGames() {
        // Sends one analytics event per install, with the game id as the label and the install's
        // display name.
        gameManager.getGameInstalls().stream().forEach((gameInstall) -> {
            new AnalyticsEngineBuilder()
                    .setCategory("Game")
                    .setAction("Installed")
                    .setLabel(gameInstall.getGameConfig().getGameHeader().getGameId())
                    .setValue("1")
                    .setGameName(gameInstall.getDisplayName())
                    .createAnalyticsEngine()
                    .trackEvent();
        });
    }

    private void detectAddOnVersions() {
        // The count is fixed from the install list size before the stream runs, so with no
        // installs the wait below returns at once. For each install, the stream loads its saved
        // add-ons, posts detection to the FX thread, then loads its ignored add-ons. The ignored
        // list is therefore in place before detection runs.
        versionDetectLatch = new CountDownLatch(gameManager.getGameInstalls().size());
        gameManager.getGameInstalls().stream()
                .map(gameInstall -> {
                    ConfigurationManager.loadAddOns(gameInstall);
                    return gameInstall;
                }).map(gameInstall -> {
                    checkAddOnVersions(gameInstall);
                    return gameInstall;
                }).forEach(gameInstall -> {
                    ConfigurationManager.loadIgnoredAddOns(gameInstall);
                });
        try {
            versionDetectLatch.await();
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Adds an out-of-date and an ignored listener to each install, then computes the badge once
     * for the current state.
     */
    private void setupRecalc(ObservableList<GameInstall> installedGames) {
        installedGames.stream().forEach((gameInstall) -> {
            gameInstall.addOutOfDateAddOnsListener(change -> {
                recalcUpdateCount();
            });
            gameInstall.addIgnoredAddOnListener(change -> {
                recalcUpdateCount();
            });
        });
        recalcUpdateCount();
    }

    private void startAutoUpdate(ObservableList<GameInstall> installedGames) {
        // Only installs with auto-update on are used, and each out-of-date add-on that is not
        // ignored is queued as an UPDATE download. The INFO filter comes after the map, so every
        // download is queued before the filter is reached, whether or not INFO logging is enabled.
        installedGames.stream()
                .filter(gameInstall -> ConfigurationManager.getAutoUpdate(gameInstall))
                .forEach(gameInstall -> gameInstall.getOutOfDateAddOns().keySet().stream()
                        .filter(addOn -> !gameInstall.isIgnored(addOn)).map(addOn -> {
                            DownloadManager.download(new DownloadRequest(addOn, gameInstall, true, DownloadType.UPDATE));
                            return addOn;
                        }).filter(addOn -> logger.isLoggable(Level.INFO)).forEach(addOn -> {
                    logger.log(Level.INFO, "AutoUpdate: {0}", addOn.getUiName());
                }));
    }

    private void startDataLogServices() {
        // Starts one log tailer for each install whose game header requires the data-log module.
        gameManager.getGameInstalls().stream()
                .filter(gameInstall -> gameInstall.getGameConfig().getGameHeader().getRequiredModules().isDataLog())
                .forEach(gameInstall -> startDataLogService(gameInstall));
    }

    private void initializeGameList(ObservableList<GameInstall> installedGames) {
        // The list view shares the manager's observable list, so later additions and removals show
        // without setting the items again. The first install is selected and shown.
        gamePane.getGamesList().setItems(installedGames);
        if (installedGames.size() > 0) {
            gamePane.getGamesList().getSelectionModel().select(0);
            setCurrentGameInstall(gamePane.getGamesList().getItems().get(0));
        } else {
            // With no installs, the add-game pane is stacked on the root pane instead.
            AddNewGamePane addGamePane = new AddNewGamePane();
            getRootPane().getChildren().add(addGamePane);
        }
    }

    private void startFeedUpdateTimer() {
        // The interval is in milliseconds; it is logged divided by 60000 as minutes, and the first
        // refresh comes one interval after the start. For example, 1,800,000 is logged as 30 and
        // the refresh repeats every 30 minutes.
        final long interval = ConfigurationManager.getRefreshInterval();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Starting feed refresh thread with {0} minute interval.", interval / 60000);
        }
        // This thread only creates the Timer and then ends. The Timer's own non-daemon thread runs
        // every tick, one at a time.
        new Thread(() -> {
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (updateInProgress) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Update in process ...");
                        }
                    } else {
                        String lastRefresh = lastDateFormat.format(new Date());
                        ConfigurationManager.setLastDataRefresh(lastRefresh);
                        updateInProgress = true;
                        refreshCount++;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Starting fileinfo refresh (iteration #{0}).", refreshCount);
                        }
                        List<AddOn> addOns = null;
                        HttpClient client = FeedClient.getClient();
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                        // Only add-on games are refreshed. A failed category or file-list request
                        // skips that game for this round and leaves its previous lists in place.
                        for (GameConfig gameConfig : gameManager.getGameConfigs().values()) {
                            if (gameConfig.getGameHeader().getRequiredModules().isAddOn()) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "refreshing ''{0}", gameConfig.getGameName());
                                }
                                GameHeader gameHeader = gameConfig.getGameHeader();
                                String gameId = gameHeader.getGameId();
                                List<Category> categories = null;
                                HttpGet get = new HttpGet(gameConfig.getApiFeeds().getCategories());
                                HttpResponse response;
                                try {
                                    response = client.execute(get);
                                    categories = mapper.readValue(response.getEntity().getContent(), new CategoryListTypeReference());
                                } catch (IOException ex) {
                                    Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
                                    continue;
                                }
                                // The any-category entry goes first. The loop skips the entry
                                // titled "Category: Any", so it is in the list but not in the id
                                // map. Every other category gets an icon that loads in the
                                // background. A repeated id keeps the last category.
                                List<Category> cats = new ArrayList<>();
                                cats.add(Category.ANY_CATEGORY);
                                cats.addAll(categories);

                                gameConfig.setCategoryList(cats);
                                Map<String, Category> catMap = new HashMap<>();
                                loadProgressPane.addStatus(new StringBuilder("Loading ").append(gameHeader.getGameId()).append(" categories.").toString());
                                for (Category cat : cats) {
                                    if (cat.getUiCatTitle().equals("Category: Any")) {
                                        continue;
                                    }
                                    cat.setIcon(new Image(cat.getUiCatIcon(), true));
                                    catMap.put(cat.getUiCatId(), cat);
                                }
                                gameConfig.setCategoryMap(catMap);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Getting filelist for ''{0}''", gameConfig.getGameName());
                                }
                                get = new HttpGet(gameConfig.getApiFeeds().getFileList());
                                try {
                                    response = client.execute(get);
                                    addOns = mapper.readValue(response.getEntity().getContent(), new AddOnListTypeReference());
                                } catch (IOException ex) {
                                    Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
                                    continue;
                                }
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "New filelist for ''{0}'' contains {1} addOns.", new Object[]{gameConfig.getGameName(), addOns.size()});
                                }
                                // Tags every add-on with its game id before the new list replaces
                                // the config's add-ons.
                                for (AddOn addOn : addOns) {
                                    addOn.setGameId(gameId);
                                }

                                gameConfig.setAddOns(addOns);
                                List<GameInstall> gameInstalls = gameManager.getGameInstalls(gameId);
                                // One count per install of this game. Each install's saved and
                                // ignored add-ons are reloaded, and a new detection service is
                                // started on the FX thread.
                                CountDownLatch gameInstallLatch = new CountDownLatch(gameInstalls.size());
                                for (GameInstall gameInstall : gameInstalls) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, "Starting refresh of ''{0}''.", gameInstall.getUniqueGameId());
                                    }
                                    // Clearing first means entries left from the previous round
                                    // can't mix with the reloaded data.
                                    gameInstall.clearInstalledAddOns();
                                    gameInstall.clearIgnoredAddOns();
                                    gameInstall.clearOutdatedAddOns();
                                    ConfigurationManager.loadAddOns(gameInstall);
                                    ConfigurationManager.loadIgnoredAddOns(gameInstall);
                                    Platform.runLater(() -> {
                                        AddOnDetectionService installedAddonService = new AddOnDetectionService(gameInstall);
                                        installedAddonService.start();
                                        installedAddonService.stateProperty().addListener(observable -> {
                                            Worker.State state = installedAddonService.getState();
                                            if (state == Worker.State.SUCCEEDED) {
                                                // After a successful detection, out-of-date add-ons
                                                // that are not ignored are queued again for installs
                                                // with auto-update on, in the same way as
                                                // startAutoUpdate.
                                                if (ConfigurationManager.getAutoUpdate(gameInstall)) {
                                                    for (AddOn outOfDateAddOn : gameInstall.getOutOfDateAddOns().keySet()) {
                                                        if (!gameInstall.isIgnored(outOfDateAddOn)) {
                                                            DownloadManager.download(new DownloadRequest(outOfDateAddOn, gameInstall, true, DownloadType.UPDATE));
                                                            logger.log(Level.INFO, "AutoUpdate: {0}", outOfDateAddOn.getUiName());
                                                        }
                                                    }
                                                }
                                                if (logger.isLoggable(Level.FINE)) {
                                                    logger.log(Level.FINE, "Completed refresh of ''{0}''.", gameInstall.getUniqueGameId());
                                                }
                                                gameInstallLatch.countDown();
                                            } else if (state == Worker.State.FAILED) {
                                                // A failure also counts down, so the timer thread
                                                // does not wait forever on this game.
                                                gameInstallLatch.countDown();
                                                logger.log(Level.SEVERE, "AddOn Detection failed: {0}", installedAddonService);
                                            }
                                        });
                                    });
                                }
                                try {
                                    // The timer thread waits for every install of this game before
                                    // moving on. With no installs the count is zero and it goes on
                                    // at once.
                                    gameInstallLatch.await();
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Completed refresh for ''{0}''", gameConfig.getGameName());
                                }
                            }
                            updateInProgress = false;
                        }
                    }
                }
            }, interval, interval);
        }, "Feed Update Thread").start();
    }

    private void startDataLogService(GameInstall gameInstall) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Starting HearthHead Uploader thread with {0} second interval.", DATALOG_INTERVAL / 1000);
        }
        // The paths of the game's log configuration and of the log to tail depend on the OS. On
        // any other system both stay null.
        File hstLogConfig = null;
        File hstLogFile = null;
        if (OSUtils.isMac()) {
            hstLogConfig = new File(OSUtils.getUserHome() + "/Library/Preferences/Blizzard/Hearthstone/log.config");
            hstLogFile = new File(System.getProperty("user.home") + "/Library/Logs/Unity/Player.log");
        } else if (OSUtils.isWindows()) {
            hstLogConfig = new File(OSUtils.getUserHome() + "\\AppData\\Local\\Blizzard\\Hearthstone\\log.config");
            // On Windows the log path comes from the install's add-on folder: its parent folder,
            // then a data subfolder and the output log file.
            hstLogFile = gameInstall.getAddOnPath().getParent().resolve("Hearthstone_Data\\output_log.txt").toFile();
        } else {
            logger.warning("Unknown OS when adding log configuration.");
        }
        // The configuration is written from the bundled /log.config resource only when the file
        // does not exist yet. An existing file is left untouched.
        if (hstLogConfig != null && !hstLogConfig.exists()) {
            logger.info("Creating log configuration file.");
            hstLogConfig.getParentFile().mkdirs();
            try {
                hstLogConfig.createNewFile();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
            try {
                String line;
                // The resource is read as UTF-8 and written line by line with \n endings.
                // FileWriter uses the platform's default charset.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(ConfigurationManager.class.getResourceAsStream("/log.config"), "UTF8"))) {
                    try (FileWriter fw = new FileWriter(hstLogConfig)) {
                        hstLogConfig.createNewFile();
                        while ((line = r.readLine()) != null) {
                            fw.write(line);
                            fw.write("\n");
                        }
                    }
                }

            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Exception while creating new configuration file: {0}", ex);
            }

        }
        // A tailer is created and started on its own thread on every call, with DATALOG_INTERVAL
        // and the two flags passed as shown.
        LogTailer logTailer = logTailerFactory.create(hstLogFile, DATALOG_INTERVAL, true, true);
        new Thread(logTailer, "Log Tailer Thread").start();
    }

    private void loadGameConfigs() {
        for (GameHeader gameHeader : globalConfig.getGameHeaders()) {
            // Headers whose active status is anything other than 1 are skipped and get no config.
            if (gameHeader.getActive().getStatus() != 1) {
                continue;
            }
            loadProgressPane.addStatus("Loading GameConfig for " + gameHeader.getGameId() + ".");
            HttpClient client = FeedClient.getClient();
            HttpGet get = new HttpGet(gameHeader.getGameConfigUrl());
            HttpResponse response;
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            List<GameConfig> game = null;
            // A failed request or parse is logged and the game is skipped. So is a response that
            // does not hold exactly one config.
            try {
                response = client.execute(get);
                game = mapper.readValue(response.getEntity().getContent(), new GameListTypeReference());
            } catch (IOException ex) {
                Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (game != null && game.size() == 1) {
                GameConfig gameConfig = game.get(0);
                gameConfig.setGameHeader(gameHeader);
                // The banner and icon load synchronously, with no background flag, on the data
                // thread.
                gameConfig.setBannerImage(new Image(gameConfig.getGameBanner()));
                gameConfig.setIconImage(new Image(gameConfig.getGameIcon()));
                gameManager.addGameConfig(gameConfig);
            }
        }
    }

    /**
     * Parses categories the same way as the refresh timer, but a failed request falls back to an
     * empty list. The config then still gets a list holding only the any-category entry and an
     * empty map.
     */
    private void loadGameCategories(GameConfig gameConfig) {
        loadProgressPane.addStatus("Loading " + gameConfig.getGameHeader().getGameId() + " Categories.");
        HttpClient client = FeedClient.getClient();
        HttpResponse response;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        List<Category> categories = null;
        HttpGet get = new HttpGet(gameConfig.getApiFeeds().getCategories());
        try {
            response = client.execute(get);
            categories = mapper.readValue(response.getEntity().getContent(), new CategoryListTypeReference());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            categories = new ArrayList<>();
        }
        List<Category> cats = new ArrayList<>();
        cats.add(Category.ANY_CATEGORY);
        cats.addAll(categories);

        gameConfig.setCategoryList(cats);
        Map<String, Category> catMap = new HashMap<>();
        for (Category cat : cats) {
            if (cat.getUiCatTitle().equals("Category: Any")) {
                continue;
            }
            cat.setIcon(new Image(cat.getUiCatIcon(), true));
            catMap.put(cat.getUiCatId(), cat);
        }
        gameConfig.setCategoryMap(catMap);
    }

    /**
     * A failed request leaves the game with an empty add-on list instead of none, and the add-ons
     * are tagged with the game id.
     */
    private void loadGameAddOns(GameConfig gameConfig) {
        loadProgressPane.addStatus("Loading " + gameConfig.getGameHeader().getGameId() + " AddOns.");
        HttpClient client = FeedClient.getClient();
        HttpResponse response;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        List<AddOn> addOns = null;
        HttpGet get = new HttpGet(gameConfig.getApiFeeds().getFileList());
        try {
            response = client.execute(get);
            addOns = mapper.readValue(response.getEntity().getContent(), new AddOnListTypeReference());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            addOns = new ArrayList<>();
        }
        for (AddOn addOn : addOns) {
            addOn.setGameId(gameConfig.getGameHeader().getGameId());
        }

        gameConfig.setAddOns(addOns);
        loadProgressPane.addStatus("Indexing " + gameConfig.getGameHeader().getGameId() + " AddOns.");
    }

    /**
     * Category and add-on feeds are fetched only for add-on games that are scannable or already
     * installed. This runs before loadGames(), so the installs are those saved in minion.xml.
     */
    private void loadGameData(GameConfig gameConfig) {
        if (gameConfig.getGameHeader().getRequiredModules().isAddOn() && (gameConfig.isScannable() || !ConfigurationManager.getGames(gameConfig.getGameHeader()).isEmpty())) {
            loadGameCategories(gameConfig);
            loadGameAddOns(gameConfig);
        }
    }

    /**
     * The detection service must be created and started on the FX thread. The latch counts down
     * when detection succeeds or fails.
     */
    private void detectInstalledGames(GameConfig gameConfig) {
        Platform.runLater(() -> {
            GameDetectionService gameDetectionService = new GameDetectionService(gameConfig);
            gameDetectionService.start();
            // Attaching the listener after start() still sees SUCCEEDED and FAILED, because those
            // states are set by later events on the FX thread.
            gameDetectionService.stateProperty().addListener(observable -> {
                Worker.State state = gameDetectionService.getState();
                if (state == Worker.State.SUCCEEDED) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Detection finished for ''{0}''.", gameConfig.getGameHeader().getGameId());
                    }
                    gameDetectLatch.countDown();
                } else if (state == Worker.State.FAILED) {
                    logger.log(Level.SEVERE, "GameDetectionService failed: {0}", gameDetectionService.getException());
                    gameDetectLatch.countDown();
                }
            });
        });
    }

    /**
     * Each install's AddOnDetectionService is started on the FX thread. A failure is logged and,
     * like a success, releases the install's count, so loading goes on.
     */
    private void checkAddOnVersions(GameInstall gameInstall) {
        Platform.runLater(() -> {
            AddOnDetectionService installedAddonService = new AddOnDetectionService(gameInstall);
            installedAddonService.start();
            // Status text added when detection for this install is started, on the FX thread.
            loadProgressPane.addStatus("Detecting " + gameInstall.getUniqueGameId() + " AddOns");
            installedAddonService.stateProperty().addListener(observable -> {
                Worker.State state = installedAddonService.getState();
                if (state == Worker.State.SUCCEEDED) {
                    versionDetectLatch.countDown();
                } else if (state == Worker.State.FAILED) {
                    logger.log(Level.SEVERE, "AddOn Detection failed: {0}", installedAddonService.getException());
                    versionDetectLatch.countDown();
                }
            });
        });
    }

    /**
     * Counts out-of-date add-ons that are not ignored across all installs and sums the installed
     * counts. Badge changes are posted to the FX thread, so any thread can call this. For example,
     * installs with 3 and 2 outdated add-ons, one of them ignored, and 40 and 25 installed show 4
     * with the tooltip "4 out of 65 need updating."; a count of zero hides the badge.
     */
    public void recalcUpdateCount() {
        int outOfDateCount = 0;
        int installedCount = 0;

        for (GameInstall gameInstall : gameManager.getGameInstalls()) {
            for (AddOn addOn : gameInstall.getOutOfDateAddOns().keySet()) {
                if (!gameInstall.isIgnored(addOn)) {
                    outOfDateCount++;
                }
            }
            installedCount += gameInstall.getInstalledCount();
        }
        if (outOfDateCount == 0) {
            Platform.runLater(() -> {
                updateCountPane.setVisible(false);
            });
        } else {
            String outdated = String.valueOf(outOfDateCount);
            String installed = String.valueOf(installedCount);
            Platform.runLater(() -> {
                updateCountPane.setVisible(true);
                Text text = new Text(outdated);
                text.snapshot(null, null);
                updateCountLabel.setText(outdated + "");
                updateCountLabel.setTooltip(new Tooltip(outdated + " out of " + installed + " need updating."));
            });
        }
    }

    /**
     * Needed before openBrowser can fall back to the application's host services.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public static InstallLaterTask getInstallLaterTask() {
        return installLaterTask;
    }

    static public StackPane getRootPane() {
        return rootPane;
    }

    /**
     * Stays null until the global configuration has been fetched and parsed.
     */
    public static GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * Removes whichever child is last on the root pane, whatever its type. Callers run it on the
     * FX thread while the pane they mean to close is on top.
     */
    public static void closeTopDialog() {
        rootPane.getChildren().remove(rootPane.getChildren().size() - 1);
    }

    /**
     * Read by the backup step on the data thread, so it has to be set before that step runs.
     */
    public static void setNewInstall(boolean newInstall) {
        MinionController.newInstall = newInstall;
    }

    /**
     * Guest is never premium and no request is sent. Otherwise a POST goes to the session URL
     * built from the access token. Only a 200 response whose body parses with a premium value of
     * "Yes" counts as premium. Any other status, an I/O error or a failed parse gives false.
     */
    public boolean isPremium() {
        if (ConfigurationManager.getLoginId().equals("Guest")) {
            return false;
        }
        HttpClient client = FeedClient.getClient();
        HttpPost post = new HttpPost("https://api.minion.example/session/" + ConfigurationManager.getAccessToken());
        SessionResponse sessionResponse = null;
        HttpResponse response = null;
        ObjectMapper mapper = new ObjectMapper();
        boolean premium = false;
        try {
            response = client.execute(post);
        } catch (IOException ex) {
            Logger.getLogger(MinionController.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (response != null) {
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case 200:
                    try {
                        sessionResponse = mapper.readValue(response.getEntity().getContent(), SessionResponse.class);
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                    if (sessionResponse != null && sessionResponse.getPremium().equals("Yes")) {
                        premium = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return premium;
    }

    /**
     * Hands the primary stage to ConfigurationManager.setPosition on every change of its x, y,
     * width or height.
     */
    private class ResizeListener implements ChangeListener<Number> {

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            ConfigurationManager.setPosition(Minion.getPrimaryStage());
        }
    }

    /**
     * A named subclass keeps the generic list type at runtime, so Jackson builds a List of AddOn
     * objects instead of a list of maps.
     */
    private static class AddOnListTypeReference extends TypeReference<List<AddOn>> {

        public AddOnListTypeReference() {
        }
    }

    /**
     * Same technique as the add-on reference, for the category feeds read at startup and on
     * refresh.
     */
    private static class CategoryListTypeReference extends TypeReference<List<Category>> {

        public CategoryListTypeReference() {
        }
    }

    /**
     * Same technique, for the per-game config feed, which may hold a single object or an array.
     */
    private static class GameListTypeReference extends TypeReference<List<GameConfig>> {

        public GameListTypeReference() {
        }
    }

}
