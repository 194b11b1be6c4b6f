/*
 * Starts the desktop app, allowing only one instance per user. It first takes a JUnique lock; if
 * another process already holds it, it sends that process "open" and exits. Once the lock is held,
 * the steps run in a fixed order: register the shutdown hook, create the home folder, set up
 * logging, log system details and load configuration. It then builds the Guice-created controller
 * and sets it as the root of a transparent, borderless stage, using the saved position and size.
 * The stage is kept in a static field so other code can reach it through getPrimaryStage.
 */
package com.zaltevia.minion;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zaltevia.minion.controller.MinionController;
import com.zaltevia.minion.module.MinionModule;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.LoggingUtils;
import com.zaltevia.minion.util.OSUtils;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The Minion application.
 */
public class Minion extends Application {
    
    private static final Logger logger = Logger.
            getLogger(Minion.class.getName());

    /**
     * Loaded once, when the class is first initialized, from a remote URL at size 20. JavaFX's
     * Font.loadFont returns null instead of throwing if the load fails, so this field may hold
     * null.
     */
    private static final Font minionFont
            = Font.loadFont("http://cdn.vendor.example/storage/fonts/"
                            + "Interstate-Mono.woff", 20);
    
    /**
     * Null until start runs, so getPrimaryStage returns null if it is called before then.
     */
    private static Stage primaryStage;
    
    @Override
    public void start(Stage primaryStage) {
        // The class name is both the lock id and the message channel. The preloader locks on its
        // own class name, so the two locks never clash.
        String appId = getClass().getName();
        
        try {
            // JUnique throws AlreadyLockedException when another process holds a lock with the
            // same id. The handler given here returns null and does nothing with the message.
            JUnique.acquireLock(appId, 
                    (String message)  -> {
                        return null;
                    });
        } catch (AlreadyLockedException ex) {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Requesting existing Minion instance to become " +
                        "visible");
            }
            // The process exits before the shutdown hook below is registered, so a duplicate
            // instance never runs MinionShutdownHook.
            JUnique.sendMessage(appId, "open");
            // App already running so exit this instance.
            System.exit(0);
        }
       
        // Registered only after this process owns the lock.
        Runtime.getRuntime().addShutdownHook(new MinionShutdownHook());
        
        // Create the Minion Home location.
        createMinionHome();
        
        // Must run before logSystemInformation so that its INFO lines go through the configured
        // handlers.
        LoggingUtils.initializeLogging();
        
        logSystemInformation();
        
        // Must run before getPosition and isAutoStart below, which read the loaded configuration.
        ConfigurationManager.loadConfig();
        
        if(logger.isLoggable(Level.FINE)) {
            // Logs "null" if the remote font could not be loaded.
            Logger.getLogger(Minion.class.getName())
                    .log(Level.FINE, "Font: {0}", minionFont);
        }
        // Store the Primary Stage.
        Minion.primaryStage = primaryStage;
        
        // The injected controller is the scene root further down, and it receives this Application
        // through setApplication.
        Injector injector = Guice.createInjector(new MinionModule());
        
        MinionController minion = injector.getInstance(MinionController.class);
        minion.setApplication(this);
        // "Transparent" means there is no title bar.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setTitle(MinionConstants.MINION_TITLE);
        // Application icons.
        primaryStage.getIcons().add(new Image(
                Minion.class.getResource("image/minion-64.png")
                        .toExternalForm(), 64, 64, false, true));           
        primaryStage.getIcons().add(new Image(
                Minion.class.getResource("image/minion-32.png")
                        .toExternalForm(), 32, 32, false, true));
        
        // The saved bounds are applied in full: x, y, width and height each go straight onto the
        // stage.
        Rectangle position = ConfigurationManager.getPosition();
        
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Position X: {0} Y: {1} W: {2} H: {3}",
                    new Object[]{
                            position.x, 
                            position.y, 
                            position.width, 
                            position.height});
        }
        
        primaryStage.setX(position.x);
        primaryStage.setY(position.y);
        primaryStage.setWidth(position.width);
        primaryStage.setHeight(position.height);

        // Set the transparent style again before the scene is attached.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        
        // The scene fill and the stage style are both transparent, so only what the controller
        // paints is visible.
        Scene scene = new Scene(minion, Color.TRANSPARENT);
        
        // The leading slash makes these classpath-absolute paths rather than paths relative to a
        // package.
        scene.getStylesheets().add("/com/zaltevia/minion/style/combo.css");
        scene.getStylesheets().add("/com/zaltevia/minion/style/ContextMenu.css");
        scene.getStylesheets().add("/com/zaltevia/minion/style/tooltips.css");
        
        scene.setFill(Color.TRANSPARENT);
        primaryStage.setScene(scene); 
        
        // When auto-start is on, the stage gets its scene but is never shown here; the controller
        // moves the app to the system tray instead.
        if (ConfigurationManager.isAutoStart()) {
            minion.sendToSystray();
        } else {
            primaryStage.show();
        }
    }

    /**
     * Creates the Minion Home directory if it does not already exist.
     */
    private void createMinionHome() {
        // Does nothing if the folder already exists. On an IOException the error is logged and
        // startup continues without the folder.
        try {
            Files.createDirectories(
                    Paths.get(OSUtils.getUserHome(), ".minion"));
        } catch (IOException ex) {
            // Unable to create directory structure.
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Launches the JavaFX application.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // JavaFX creates an instance of this class and calls start on its application thread.
        launch(args);
    }

    /**
     * Returns the Primary Stage.
     * @return The Primary Stage.
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Logs a set of System Information properties.
     */
    private static void logSystemInformation() {

        // One check guards all eight property lookups, so none of them runs when INFO is disabled.
        if (logger.isLoggable(Level.INFO)) {
            
            logger.log(Level.INFO, "os.name={0}",
                                   System.getProperty("os.name"));
            logger.log(Level.INFO, "os.version={0}",
                                   System.getProperty("os.version"));
            logger.log(Level.INFO, "os.arch={0}",
                                   System.getProperty("os.arch"));
            logger.log(Level.INFO, "java.runtime.version={0}",
                                   System.getProperty("java.runtime.version"));
            logger.log(Level.INFO, "java.class.path={0}",
                                   System.getProperty("java.class.path"));
            logger.log(Level.INFO, "java.library.path={0}",
                                   System.getProperty("java.library.path"));
            logger.log(Level.INFO, "user.language={0}",
                                   System.getProperty("user.language"));
            logger.log(Level.INFO, "user.home={0}",
                                   System.getProperty("user.home"));
        }
    }
}
