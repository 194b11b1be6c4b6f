/*
 * Checks that a first start reaches the main view even when the backup it offers cannot be
 * written.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.util.GameManager;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static com.zaltevia.minion.StandIn.*;

/**
 * A backup whose folder can't be made (it links to a path under a file) closes the offer, and the
 * start goes on to the main view.
 */
class BackupFailureTest {

    static {
        StandIn.prepare();
    }

    @Test
    void aBackupThatFailsStillLeadsToTheMainView() throws Exception {
        StandIn.start();
        AddOnBackupConfirmPane offer = toBackupOffer(null, null);
        // minion.xml is a file, so no folder can be made through this link. The link is made only
        // after the offer is open.
        Files.createSymbolicLink(home.resolve(".minion/backups"), home.resolve(".minion/minion.xml/backups"));
        click(offer, "yesButton");
        GameInstall gameInstall = fx(() -> GameManager.getInstance().getGameInstalls().get(0));
        waitFor("main view", () -> fx(() -> gameInstall.getGameTabs().getScene() != null));
    }
}
