/*
 * A thread that, when run, logs at FINE level and then cancels the task that
 * MinionController.getInstallLaterTask() returns, so that task is stopped during shutdown.
 */
package com.zaltevia.minion;

import com.zaltevia.minion.controller.MinionController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MinionShutdownHook extends Thread {

	private final static Logger logger = Logger.getLogger(MinionShutdownHook.class.getName());

    @Override
    public void run() {
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Shutdown hook called.");
        }
        MinionController.getInstallLaterTask().cancel();
    }
}
