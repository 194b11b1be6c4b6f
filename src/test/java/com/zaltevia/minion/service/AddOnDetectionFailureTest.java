/*
 * Seeds minion.xml before start-up with a guest user, both scan prompts turned off and one WoW
 * game that saves add-on 1001 with a version but no md5 attribute. It then starts the app and puts
 * off the client update offer. It checks that the game install still loads with 1001 among its
 * installed add-ons.
 */
package com.zaltevia.minion.service;

import com.zaltevia.minion.StandIn;
import com.zaltevia.minion.controller.ClientUpdateConfirmPane;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.util.GameManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A start whose add-on detection fails (a saved add-on without its MD5) still ends in the main
 * window, with the saved add-ons loaded (and indexed) from minion.xml.
 */
class AddOnDetectionFailureTest {

    static {
        StandIn.prepare();
        try {
            String path = home.resolve("Games/World of Warcraft/Interface/AddOns").toString();
            String xml = new String(StandIn.class.getResourceAsStream("/minion.xml").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("</minion>", "<user><login-id>Guest</login-id></user>"
                            + "<game-scan><never-ask>true</never-ask></game-scan><drive-scan><never-ask>true</never-ask></drive-scan>"
                            + "<games><game unique-game-id=\"WOW-1\" game-id=\"WOW\" auto-update=\"false\" addon-path=\""
                            + Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)) + "\">"
                            + "<addons><addon uid=\"1001\" ui-version=\"2.1.0\"/></addons></game></games></minion>");
            Files.writeString(home.resolve(".minion/minion.xml"), xml);
        } catch (Exception ex) {
            // A static initialiser can't throw checked exceptions, so a failed read or write is
            // wrapped and stops the class from loading.
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void loadingGoesOnWhenDetectionFails() {
        StandIn.start();
        click(top(ClientUpdateConfirmPane.class), "laterButton");
        // A current game install stands for the main window having loaded; the uids are read from
        // it only after this wait.
        waitFor("game tabs", () -> GameManager.getInstance().getCurrentGameInstall() != null);
        assertEquals(Set.of("1001"), fx(() -> GameManager.getInstance().getCurrentGameInstall().getInstalledAddOns().stream()
                .map(AddOn::getUid).collect(Collectors.toSet())));
    }
}
