/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.zaltevia.minion.controller;

public interface MinionCore {
}
