/*
 * Shows a 360x277 transparent splash image while the main application loads. It also takes its own
 * JUnique lock keyed on this class's name. While the lock is held, any message makes the
 * controller's root pane open. A second launch instead sends "open" to the running process and
 * exits. When the BEFORE_START notification arrives, a background thread waits four seconds and
 * then hides the splash on the JavaFX thread. The other notification handlers defer to Preloader
 * and only add a FINE log line.
 */
package com.zaltevia.minion;

import com.zaltevia.minion.controller.MinionController;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MinionPreloader extends Preloader {
    private static final Logger logger = Logger.
            getLogger(MinionPreloader.class.getName());
    private Stage stage;
    /**
     * Holds the splash image that is placed in the window's only layout pane.
     */
    private ImageView iv;
    
    @Override
    public void start(Stage stage) throws Exception {
        String appId = getClass().getName();
        
        try {
            // On any message, whatever its text, the running controller is asked to open.
            JUnique.acquireLock(appId, 
                    (String message)  -> {
                        ((MinionController) MinionController.getRootPane()).open();
                        // This null is the reply sent back to whoever sent the message.
                        return null;
                    });
        } catch (AlreadyLockedException ex) {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Requesting existing Minion instance to become " +
                        "visible");
            }
            // Reaches the handler registered above in the process that holds the lock, which opens
            // the controller.
            JUnique.sendMessage(appId, "open");
            // App already running so exit this instance.
            System.exit(0);
        }        
        
        // Kept so the delayed thread can hide this same stage later.
        this.stage = stage;
        
        if(logger.isLoggable(Level.FINE)) logger.fine("start()");
        
        iv = new ImageView(new Image("/com/zaltevia/minion/image/splash.jpg"));
        
        VBox p = new VBox();
        p.getChildren().add(iv);
        p.setId("preloaderWindow");
        
        stage.initStyle(StageStyle.TRANSPARENT);
        
        // 360x277 is the fixed window size for the splash.
        Scene scene = new Scene(p, 360, 277);
        scene.setFill(Color.TRANSPARENT);
        
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Loading Preloader CSS.");
        }
        
        scene.getStylesheets().add("/com/zaltevia/minion/style/preloader.css");     
        stage.setScene(scene);
        
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Showing Minion Splash.");
        }
        
        stage.show();
    }

    @Override
    public void handleProgressNotification(ProgressNotification pn) {
        super.handleProgressNotification(pn);
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("handleProgressNotification()");
        }
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification scn) {
        super.handleStateChangeNotification(scn);
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("handleStateChangeNotification()");
        }
        
        // BEFORE_START arrives just before the application's start method is called. The splash
        // therefore stays up for about four seconds after that point, not for the whole startup.
        if(scn.getType() == StateChangeNotification.Type.BEFORE_START) {
            // Hide the splash after a delay on a separate thread.
            new Thread(
                    () -> {
                        try {
                            if(logger.isLoggable(Level.FINE)) {
                                logger.fine("Minion 'Before Start' "
                                        + "notification received");
                            }
                            // How long to display the image, milliseconds.
                            Thread.sleep(4_000);
                        } catch (InterruptedException ex) {
                            // If the thread is interrupted, the error is logged and the splash is
                            // hidden straight away.
                            Logger.getLogger(MinionPreloader.class.getName())
                                    .log(Level.SEVERE, null, ex);
                        }
                        // Stage.hide must run on the JavaFX application thread, so the call is
                        // posted there rather than made from this worker thread.
                        Platform.runLater(stage::hide);
                    }, "Splash image unload delay Thread"
            ).start();
        }
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification pn) {
        super.handleApplicationNotification(pn);
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("handleApplicationNotification()");
        }
    }

    @Override
    public boolean handleErrorNotification(ErrorNotification en) {
        // The parent's result is returned unchanged, so this override does not alter error
        // handling.
        boolean ret = super.handleErrorNotification(en);
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("handleErrorNotification()");
        }
        return ret;
    }
    
}
