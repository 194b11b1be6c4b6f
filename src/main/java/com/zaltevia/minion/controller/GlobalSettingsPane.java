/*
 * Builds the global settings panel from its FXML layout, with this object as both the layout root
 * and the controller, and links its controls to ConfigurationManager so each change is stored as
 * soon as it is made. The loader calls initialize after it injects the fields. initialize reads
 * the stored values into the sliders, the checkbox, the proxy radios and the text fields, and only
 * then attaches the listeners. The host, port and toggle listeners share one ProxyConfig; each one
 * changes its own part and then saves the whole object. On Windows the auto-start checkbox copies
 * a bundled script next to the application, runs it with cscript and deletes the copy; on other
 * systems the auto-start box is removed from the layout.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.ProxyConfig;
import com.zaltevia.minion.model.ProxyType;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.OSUtils;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class GlobalSettingsPane extends VBox {

    private static final Logger logger = Logger.getLogger(GlobalSettingsPane.class.getName());

    @FXML
    private Button resetAddOnsButton;
    @FXML
    private Button resetGamesButton;
    @FXML
    private Button resetDrivesButton;
    @FXML
    private Button openLogButton;
    @FXML
    private Button closeButton;
    @FXML
    private CheckBox networkTest;
    @FXML
    private ToggleGroup proxyToggleGroup;
    @FXML
    private RadioButton defaultRadio;
    @FXML
    private RadioButton noneRadio;
    @FXML
    private RadioButton customRadio;
    @FXML
    private TextField host;
    @FXML
    private TextField port;
    @FXML
    private Slider scanDepth;
    @FXML
    private Slider concurrentDownloads;
    @FXML
    private Label lastRefresh;
    @FXML
    private CheckBox autoStart;
    @FXML
    private Label autoStartLabel;
    @FXML
    private Separator autoStartSeparator;
    @FXML
    private VBox globalSettingsBox;
    @FXML
    private VBox autoStartBox;

    /**
     * The proxy settings edited by the host, port and toggle listeners. initialize replaces this
     * with the stored config before any listener is attached, so all three listeners change and
     * save this same instance.
     */
    private ProxyConfig proxyConfig;

    /**
     * With setRoot(this) and setController(this), the loader fills this node, injects the fields
     * and calls initialize. A failed load is only logged, which leaves the fields null.
     */
    public GlobalSettingsPane() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/GlobalSettingsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }

    // Init
    @FXML
    private void initialize() {
        
        
        
        // Config tab
        lastRefresh.setText(ConfigurationManager.getLastDataRefresh());
        
        // Set min/max slider values
        scanDepth.setMin(0);
        // The range starts at 0, but the listener below never lets 0 be stored.
        scanDepth.setMax(20);
        
        // Set default slider value
        scanDepth.setValue(ConfigurationManager.getGameScanDepth());
        
        // Style slider, snap to integers
        scanDepth.setShowTickLabels(true);
        scanDepth.setShowTickMarks(true);
        // A major unit of 2 with one minor tick between puts a tick on every whole number, so
        // snapping to ticks gives integer depths such as 2, 3 and 4.
        scanDepth.setMajorTickUnit(2);
        scanDepth.setMinorTickCount(1);
        scanDepth.setBlockIncrement(1);
        scanDepth.setSnapToTicks(true);
        
        // If the value reaches 0 it is pushed back to 1 and 1 is stored. That setValue fires this
        // listener again with 1, which stores 1 a second time. intValue truncates, so a value of
        // 2.7 would be stored as 2.
        scanDepth.valueProperty().addListener((ov, oldVal, newVal) -> {
            if (newVal.intValue() == 0) {
                scanDepth.setValue(1);
                ConfigurationManager.setGameScanDepth(1);
            } else {
                ConfigurationManager.setGameScanDepth(newVal.intValue());
            }
        });

        // Set min/max slider values
        concurrentDownloads.setMin(0);
        concurrentDownloads.setMax(20);

        // Set default slider value
        concurrentDownloads.setValue(ConfigurationManager.getConcurrentUpdates());

        // Style slider, snap to integers
        concurrentDownloads.setShowTickLabels(true);
        concurrentDownloads.setShowTickMarks(true);
        concurrentDownloads.setMajorTickUnit(2);
        concurrentDownloads.setMinorTickCount(1);
        concurrentDownloads.setBlockIncrement(1);
        concurrentDownloads.setSnapToTicks(true);

        // Uses the same clamping as the scan depth: 0 becomes 1, and any other value is truncated
        // and stored as the concurrent-update count.
        concurrentDownloads.valueProperty().addListener((ov, oldVal, newVal) -> {
            if (newVal.intValue() == 0) {
                concurrentDownloads.setValue(1);
                ConfigurationManager.setConcurrentUpdates(1);
            } else {
                ConfigurationManager.setConcurrentUpdates(newVal.intValue());
            }
        });

        // Proxy config
        proxyConfig = new ProxyConfig();

        // Config tab, data reset buttons
        resetAddOnsButton.setDisable(false);
        // Clears the stored add-on data and then disables the button, so it works once per pane;
        // each new pane re-enables it in initialize.
        resetAddOnsButton.setOnAction((ActionEvent event) -> {
            ConfigurationManager.clearAddons();

            // Disable button
            resetAddOnsButton.setDisable(true);
        });

        resetGamesButton.setDisable(false);
        // Clears the stored game scan results once, the same way as the add-on reset.
        resetGamesButton.setOnAction((ActionEvent event) -> {
            ConfigurationManager.clearGameScan();

            // Disable button
            resetGamesButton.setDisable(true);
        });

        resetDrivesButton.setDisable(false);
        // Clears the stored drive scan results once, the same way as the add-on reset.
        resetDrivesButton.setOnAction((ActionEvent event) -> {
            ConfigurationManager.clearDriveScan();

            // Disable button
            resetDrivesButton.setDisable(true);
        });

        // Close button
        closeButton.setOnAction((ActionEvent event) -> {
            // Close settings pane
            MinionController.closeTopDialog();
        });

        // Open log button
        openLogButton.setOnAction((ActionEvent event) -> {
            // AWT Desktop calls made on the JavaFX thread hang on Linux (GTK), so the folder is
            // opened from a thread of its own.
            new Thread(() -> {
                try {
                    // Opens the .minion folder under the user's home in the desktop file manager.
                    // An IOException is logged on this worker thread and is not reported to the
                    // pane.
                    Desktop.getDesktop().open(new File(OSUtils.getUserHome() + "/.minion"));
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }, "Open Log Folder Thread").start();
        });

        // Network test checkbox
        networkTest.setSelected(!ConfigurationManager.skipNetworkCheck());
        // The checkbox shows the opposite of the skip flag: selected means the network check runs.
        // Each branch tests the current flag first, so the skip marker is added or removed, and
        // the change logged, only when the state really changes.
        networkTest.setOnAction((ActionEvent event) -> {
            // Check if box selected
            if (networkTest.isSelected()) {
                // Check if not already performing a network check
                if (ConfigurationManager.skipNetworkCheck()) {
                    logger.info("Performing network check");
                    // Remove skip file
                    ConfigurationManager.removeSkipNetworkCheck();
                }
            } else {
                // Check if not already skipping the network check
                if (!ConfigurationManager.skipNetworkCheck()) {
                    logger.info("Skipping network check");
                    // Add skip file
                    ConfigurationManager.addSkipNetworkCheck();
                }
            }
        });

        // Proxy radio buttons
        // Get current config
        proxyConfig = ConfigurationManager.getProxyConfig();

        // Select current option
        switch (proxyConfig.getType()) {
            // This runs before the text and toggle listeners are attached, so selecting a radio
            // and filling the fields here does not write the config back. Only CUSTOM fills the
            // host and port fields and makes them editable; DEFAULT and NONE leave them locked and
            // unfilled.
            case DEFAULT:
                defaultRadio.setSelected(true);
                host.setEditable(false);
                port.setEditable(false);
                break;
            case NONE:
                noneRadio.setSelected(true);
                host.setEditable(false);
                port.setEditable(false);
                break;
            case CUSTOM:
                customRadio.setSelected(true);
                host.setEditable(true);
                port.setEditable(true);
                host.setText(proxyConfig.getProxyHost());
                port.setText(String.valueOf(proxyConfig.getProxyPort()));
                break;
            default:
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Unknown Proxy type: {0}", proxyConfig.getType().name());
                }
                break;
        }

        // Proxy server listener
        host.textProperty().addListener((observable, oldText, newText) -> {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Host Event: {0}", newText);
            }
            // Every change to the text saves the whole proxy config, whatever the current type is.
            proxyConfig.setProxyHost(newText);
            ConfigurationManager.setProxyConfig(proxyConfig);
        });

        // Proxy port listener
        port.textProperty().addListener((observable, oldText, newText) -> {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Port Event: {0}", newText);
            }
            try {
                // Text that does not parse as an int stores port 0; for example, an empty field or
                // "80a" both give 0.
                proxyConfig.setProxyPort(Integer.parseInt(port.getText()));
            } catch (NumberFormatException ex) {
                proxyConfig.setProxyPort(0);
            }
            ConfigurationManager.setProxyConfig(proxyConfig);
        });

        // Cases 0, 1 and 2 match the radios by their position in the toggle group, so the FXML
        // must list default, none and custom in that order. If nothing is selected, indexOf(null)
        // gives -1; that index falls to default, and the config is still saved.
        proxyToggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> ov, Toggle oldToggle, Toggle newToggle) -> {
            if (oldToggle != newToggle) {
                final ObservableList<Toggle> toggles = proxyToggleGroup.getToggles();
                switch (toggles.indexOf(newToggle)) {
                    case 0:
                        proxyConfig.setType(ProxyType.DEFAULT);
                        host.setEditable(false);
                        port.setEditable(false);
                        break;
                    case 1:
                        proxyConfig.setType(ProxyType.NONE);
                        host.setEditable(false);
                        port.setEditable(false);
                        break;
                    case 2:
                        proxyConfig.setType(ProxyType.CUSTOM);
                        // A blank host field, never filled unless the stored type was CUSTOM,
                        // keeps the host already held in proxyConfig.
                        if (!host.getText().trim().isEmpty()) {
                            proxyConfig.setProxyHost(host.getText());
                        }
                        // A blank port field keeps the stored port. Text that is not blank but
                        // does not parse stores 0.
                        if (!port.getText().trim().isEmpty()) {
                            try {
                                proxyConfig.setProxyPort(Integer.parseInt(port.getText()));
                            } catch (NumberFormatException ex) {
                                proxyConfig.setProxyPort(0);
                            }
                        }
                        host.setEditable(true);
                        port.setEditable(true);
                        break;
                    default:
                        break;
                }
                // Saving after the switch means a change of type alone is stored even when host
                // and port are untouched.
                ConfigurationManager.setProxyConfig(proxyConfig);
            }

        });

        // The auto-start option is wired only on Windows, because it runs Windows script files
        // through cscript.
        if (OSUtils.isWindows()) {
            autoStart.selectedProperty().set(ConfigurationManager.isAutoStart());
            // The stored flag is set after the script runs, whatever the script did, because
            // executeAutoInstallScript catches and logs its I/O errors instead of throwing.
            autoStart.setOnAction((ActionEvent event) -> {
                // Check if box checked
                if (autoStart.isSelected()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Installing autoStart.");
                    }
                    // Setup AutoStart
                    executeAutoInstallScript("autostart-install.wsf");

                    ConfigurationManager.setAutoStart(true);
                } else {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Removing autoStart.");
                    }
                    // Remove Autostart.
                    executeAutoInstallScript("autostart-remove.wsf");
                    ConfigurationManager.setAutoStart(false);
                }
            });
        } else {
            // On other systems the whole auto-start box is taken out of the layout instead of
            // being hidden.
            globalSettingsBox.getChildren().remove(autoStartBox);
        }
    }

    /**
     * Copies the named script from the classpath root into the run directory, runs it with
     * cscript, reads its output to the end, then deletes the copy. Reading the output blocks the
     * calling thread, here the JavaFX thread, until the script closes its output.
     */
    private void executeAutoInstallScript(final String scriptName) {
        // Get current run dir from the code source location of the jar
        final URL location = ClientUpdateConfirmPane.class.getProtectionDomain().getCodeSource().getLocation();
        String locationStr = null;
        try {
            // Takes the path part of the code-source URI and URL-decodes it as UTF-8 before it is
            // turned into a File.
            locationStr = URLDecoder.decode(location.toURI().getSchemeSpecificPart(), "UTF-8");
        } catch (UnsupportedEncodingException | URISyntaxException ex) {
            Logger.getLogger(ClientUpdateConfirmPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The run directory is two levels above the code-source location: for /opt/app/lib/x.jar,
        // the parent is /opt/app/lib and its parent is /opt/app.
        final String runDir = new File(locationStr).getParentFile().getParent();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "RunDir: {0}", runDir);
        }

        // Copy the bundled script into the run dir
        final File autoStartFile = Paths.get(runDir, scriptName).toFile();

        // The resource is read as UTF-8, one line at a time, and each line is written back with a
        // \n ending, whatever ending the original used. FileWriter writes in the platform's
        // default charset.
        try (final BufferedReader reader = new BufferedReader(
                new InputStreamReader(GlobalSettingsPane.class.getResourceAsStream("/" + scriptName), "UTF8"))) {
            try (FileWriter writer = new FileWriter(autoStartFile)) {
                autoStartFile.createNewFile();
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line + "\n");
                }
            }
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Exception while creating autostart script: {0}", e);
        }

        // The script's absolute path is passed to cscript, which has to be found on the PATH.
        final ProcessBuilder processBuilder = new ProcessBuilder("cscript", autoStartFile.toString());
        Process process = null;
        try {
            process = processBuilder.start();
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        String line;
        if (process != null) {
            // The loop ends only when the script's output stream closes, which is how this method
            // waits for the script. Each line goes to the FINER log.
            try (final InputStream stream = process.getInputStream();
                    final InputStreamReader streamReader = new InputStreamReader(stream);
                    final BufferedReader br = new BufferedReader(streamReader);) {
                while ((line = br.readLine()) != null) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(line);
                    }
                }
            } catch (final IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } else if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Could not get process for autostart script: " + scriptName);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Finished execution of {0}", scriptName);
        }

        //Delete executed script
        autoStartFile.delete();
    }
}
