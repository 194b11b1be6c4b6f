/*
 * Points the global configuration at a file that doesn't exist, through a system property set
 * before StandIn.start. The test then checks that start returns within 60 seconds and that the
 * network error pane ends up on top.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.StandIn;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static com.zaltevia.minion.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A start whose global configuration can't be read, while the network is up, ends in the network
 * error pane instead of waiting for ever.
 */
class GlobalConfigFailureTest {

    static {
        StandIn.prepare();
        System.setProperty("client/global-version", base + "no-such-config.json");
    }

    @Test
    void anUnreadableGlobalConfigShowsTheNetworkError() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), StandIn::start);
        top(NetworkErrorPane.class);
    }
}
