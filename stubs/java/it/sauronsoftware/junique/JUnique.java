/*
 * A small stand-in replacement for the JUnique library, written from its callers.
 */
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One lock per application id: a file lock under ~/.junique that a second process cannot take.
 * The holder listens on an ephemeral loopback port, written next to the lock, for the messages
 * of later instances.
 */
public class JUnique {

    private static final Logger logger = Logger.getLogger(JUnique.class.getName());

    private static final File DIR = new File(System.getProperty("user.home"), ".junique");

    /**
     * Keeps the locks reachable, so they last as long as the process.
     */
    private static final Map<String, FileLock> locks = new HashMap<>();

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        FileLock lock;
        try {
            DIR.mkdirs();
            lock = new RandomAccessFile(new File(DIR, id + ".lock"), "rw").getChannel().tryLock();
        } catch (IOException | OverlappingFileLockException ex) {
            lock = null;
        }
        if (lock == null) {
            throw new AlreadyLockedException(id);
        }
        // Nothing ever removes this entry: this stub has no releaseLock, unlike JUnique, whose
        // releaseLock frees the lock, so here the lock and its listener last until the process
        // exits.
        locks.put(id, lock);
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.write(new File(DIR, id + ".port").toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            Thread listener = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        String reply = handler.handle(new DataInputStream(s.getInputStream()).readUTF());
                        new DataOutputStream(s.getOutputStream()).writeUTF(reply == null ? "" : reply);
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, null, ex);
                    }
                }
            }, "JUnique-" + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends the message to the holder of the lock.
     *
     * @return the holder's reply, or null when it can't be reached.
     */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(new File(DIR, id + ".port").toPath()), StandardCharsets.UTF_8).trim());
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(s.getOutputStream()).writeUTF(message);
                return new DataInputStream(s.getInputStream()).readUTF();
            }
        } catch (IOException | NumberFormatException ex) {
            logger.log(Level.WARNING, null, ex);
            return null;
        }
    }
}
