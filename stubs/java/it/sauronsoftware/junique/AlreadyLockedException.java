/*
 * A small stand-in replacement for the JUnique library, written from its callers.
 */
package it.sauronsoftware.junique;

/**
 * Thrown when another process, or this one, already holds the lock.
 */
public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        // Unlike the JUnique class, this stub has no getID; the id survives only in the message
        // text.
        super("Already locked: " + id);
    }
}
