/*
 * Keeps two listener lists and dispatches game install change events to them. The fire methods
 * build a Change and hand it to fireChangeEvent. That method snapshots both lists under the lock
 * and then calls the listeners outside it. While any dispatch is running (lockCount above zero),
 * add and remove swap in a fresh copy of the list instead of editing it, so the snapshot being
 * iterated never changes.
 */
package com.zaltevia.minion.model;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;

public class GameInstallListenerHelper {
    private ArrayList<InvalidationListener> invalidationListeners = new ArrayList<>();
    private ArrayList<GameInstallChangeListener> changeListeners = new ArrayList<>();
    /**
     * Number of fireChangeEvent calls currently iterating a snapshot; while nonzero, the lists are
     * copied on write.
     */
    private int lockCount=0;
    /**
     * Volatile so the fire methods can read it without the lock; it only becomes true after a
     * removal leaves both lists empty.
     */
    private volatile boolean empty;
    public synchronized void addListener(InvalidationListener listener) {
        empty=false;
        if(lockCount==0) {
            invalidationListeners.add(listener);
        } else {
            // A dispatch may be looping over the current list, so the old list is left intact and
            // a larger copy replaces it.
            ArrayList<InvalidationListener> oldListeners = invalidationListeners;
            invalidationListeners = new ArrayList<>(oldListeners.size() + 1);
            invalidationListeners.addAll(oldListeners);
            invalidationListeners.add(listener);
        }
    }
    public synchronized void removeListener(InvalidationListener listener) {
        if(lockCount==0) {
            invalidationListeners.remove(listener);
        } else {
            // Checking the index first avoids copying when the listener is absent; only the first
            // equal entry is removed, as with remove(Object).
            int idx=invalidationListeners.indexOf(listener);
            if(idx!=-1) {
                invalidationListeners = new ArrayList<>(invalidationListeners);
                invalidationListeners.remove(idx);
            }
        }
        // Recomputed after every removal so the fire methods can skip building events when nobody
        // listens.
        empty=invalidationListeners.isEmpty() && changeListeners.isEmpty();
    }

    public synchronized void addListener(GameInstallChangeListener listener) {
        empty=false;
        if(lockCount==0) {
            changeListeners.add(listener);
        } else {
            ArrayList<GameInstallChangeListener> oldListeners = changeListeners;
            changeListeners = new ArrayList<>(oldListeners.size() + 1);
            changeListeners.addAll(oldListeners);
            changeListeners.add(listener);
        }
    }
    public synchronized void removeListener(GameInstallChangeListener listener) {
        if(lockCount==0) {
            changeListeners.remove(listener);
        } else {
            int idx=changeListeners.indexOf(listener);
            if(idx!=-1) {
                changeListeners = new ArrayList<>(changeListeners);
                changeListeners.remove(idx);
            }
        }
        empty=invalidationListeners.isEmpty() && changeListeners.isEmpty();
    }
    /**
     * Invalidation listeners run before change listeners and receive the install itself. Because
     * the loops run outside the lock, a listener may add or remove listeners; that affects only
     * later dispatches.
     */
    private void fireChangeEvent(GameInstallChangeListener.Change change) {
        List<InvalidationListener> iList;
        List<GameInstallChangeListener> cList;
        synchronized(this) {
            iList = invalidationListeners;
            cList = changeListeners;
            lockCount++;
        }
        try {
            for (InvalidationListener listener : iList) {
                listener.invalidated(change.getGameInstall());
            }
            for (GameInstallChangeListener listener : cList) {
                listener.onChanged(change);
            }
        } finally {
            // Runs even if a listener throws, so the count returns to its previous value and later
            // edits stop copying once no dispatch is active.
            synchronized(this) {
                lockCount--;
            }
        }
    }

    public void firePropertyChange(final GameInstall install) {
        // Unsynchronized fast path; a listener added concurrently may miss this event.
        if(empty) return;
        fireChangeEvent(new GameInstallChangeListener.Change() {
            @Override
            public GameInstall getGameInstall() {
                return install;
            }

            @Override public boolean isPropertyChange() { return true; }
            @Override public boolean isAddOnStateChange() { return false; }

            // A property change carries no add-on details, so these return null or false.
            @Override public AddOn getAddOn() { return null; }
            @Override public boolean isAddOnInstalled() { return false;}
            @Override public boolean isAddOnIgnored() { return false;}
            @Override public boolean isAddOnOutOfDate() { return false;}
            @Override public String getOldVersion() {return null;}
        });
    }
    public void fireAddOnStateChange(final GameInstall install, final AddOn addOn,final boolean isInstalled,final boolean isIgnored,final String oldVersion) {
        if(empty) return;
        fireChangeEvent(new GameInstallChangeListener.Change() {
            @Override
            public GameInstall getGameInstall() {
                return install;
            }

            @Override public boolean isPropertyChange() { return false; }
            @Override public boolean isAddOnStateChange() { return true; }

            @Override public AddOn getAddOn() { return addOn; }
            @Override public boolean isAddOnInstalled() { return isInstalled;}
            @Override public boolean isAddOnIgnored() { return isIgnored;}
            // Derived from the old version: any non-null value such as "1.2" marks the add-on out
            // of date, and null means it is current.
            @Override public boolean isAddOnOutOfDate() { return oldVersion!=null;}
            @Override public String getOldVersion() {return oldVersion;}
        });
    }
}
