package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;

import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A new install started as a user starts it: files, licence, guest, client update offer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    static {
        StandIn.prepare();
    }

    static MinionController minion = StandIn.start();

    @Test
    @Order(1)
    void newInstallCreatesHomeFilesAndShowsLicence() {
        assertTrue(Files.exists(home.resolve(".minion/minion.xml")));
        assertTrue(Files.exists(home.resolve(".minion/minion0.log")));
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
}
