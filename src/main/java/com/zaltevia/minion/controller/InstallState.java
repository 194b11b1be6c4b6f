/*
 * Declares four install-state constants with no fields or behaviour.
 */
package com.zaltevia.minion.controller;

public enum InstallState {
    INSTALLED,
    NOT_INSTALLED,
    INSTALLING,
    OUT_OF_DATE;
}
