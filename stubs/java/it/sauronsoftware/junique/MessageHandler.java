/*
 * A small stand-in replacement for the JUnique library, written from its callers.
 */
package it.sauronsoftware.junique;

/**
 * Receives the messages sent to the holder of a lock.
 */
public interface MessageHandler {

    /**
     * @return the reply sent back to the sender, may be null.
     */
    String handle(String message);
}
