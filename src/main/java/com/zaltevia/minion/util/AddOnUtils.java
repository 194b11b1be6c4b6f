/*
 * Fetches add-on details from a feed and removes add-ons from disk. The set form of
 * getAddOnDetails puts the uid of every add-on that needs details into one comma-separated request
 * URL. It runs the fetch synchronously and writes each returned record onto the add-on with the
 * same uid; the single-add-on form wraps it. deleteAddOn removes the add-on's folders first, and
 * updates the install records only once the folders are gone or were already missing.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.service.AddOnDetailsTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddOnUtils {

    private static final Logger logger = Logger.getLogger(AddOnUtils.class.getName());

    /**
     * Emits two lowercase, zero-padded hex digits per byte; the initial capacity of 40 fits a
     * 20-byte digest, and longer input just grows the builder.
     */
    public static String toHexString(byte[] digest) {

        StringBuilder hexStr = new StringBuilder(40);

        for (byte b : digest) {
            // Masking with 0xff maps the signed byte to 0..255, and adding 0x100 forces three
            // digits whose leading 1 is dropped: 0x0a gives 266, "10a", then "0a"; -1 gives 511,
            // "1ff", then "ff".
            hexStr.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return hexStr.toString();
    }

    /**
     * Details are set on the add-on in place, so the element returned is the same instance that
     * was passed in.
     */
    public static AddOn getAddOnDetails(AddOn addOn, GameConfig gameConfig, boolean forceRefresh) {
        Set<AddOn> addOns = new HashSet<>();
        addOns.add(addOn);
        addOns = getAddOnDetails(addOns, gameConfig, forceRefresh);
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "AddOn: {0}", addOn.getUiName());
        }
        AddOn[] addOnArray = new AddOn[1];
        addOnArray = addOns.toArray(addOnArray);
        return addOnArray[0];
    }

    public static Set<AddOn> getAddOnDetails(Set<AddOn> addOns, GameConfig gameConfig, boolean forceRefresh) {

        boolean fetch = false;
        // Each add-on that needs details appends "uid,", so uids 12 and 34 turn base into base +
        // "12,34,"; without forceRefresh, add-ons that already have details are left out.
        StringBuilder detailsUrl = new StringBuilder(gameConfig.getApiFeeds().getFileDetails());
        for (AddOn addOn : addOns) {
            if (addOn.getDetails() != null && !forceRefresh) {
                // Already have details
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "Using Cached Details for ''{0}'' (forceRefresh=''{1}'')",
                            new Object[]{addOn.getUiName(), forceRefresh});
                }
            } else { // need details
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "Fetching Details for ''{0}'' (forceRefresh=''{1}'')",
                            new Object[]{addOn.getUiName(), forceRefresh});
                }
                detailsUrl.append(addOn.getUid()).append(",");
                fetch = true;
            }
        }
        if (fetch) {

            // Only reached after at least one uid was appended, so the deleted character is always
            // the trailing comma; the example becomes base + "12,34.json".
            detailsUrl.deleteCharAt(detailsUrl.length() - 1).append(".json");
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "DetailsUrl: {0}", detailsUrl);
            }

            AddOnDetailsTask adt = new AddOnDetailsTask(detailsUrl.toString());
            FutureTask<List<AddOnDetails>> ft = new FutureTask<>(adt);
            // run executes the task on the calling thread, so get returns at once; a failure comes
            // back as ExecutionException, is logged, and leaves the list null so no add-on
            // changes.
            ft.run();
            List<AddOnDetails> addOnDetails = null;
            try {
                addOnDetails = ft.get();
            } catch (InterruptedException | ExecutionException ex) {
                logger.log(Level.SEVERE, null, ex);
            }

            if (addOnDetails != null) {
                for (AddOn addOn : addOns) {
                    for (AddOnDetails details : addOnDetails) {
                        // The first record with an equal uid wins; add-ons with no matching record
                        // keep their earlier details.
                        if (addOn.getUid().equals(details.getUid())) {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.log(Level.FINER, "\t---> Details for ''{0}''", addOn.getUiName());
                            }
                            addOn.setDetails(details);
                            break;
                        }
                    }
                }
            }
        } else {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Skipping Details network call - all details are cached.");
            }
        }
        return addOns;
    }

    public static void deleteAddOn(AddOn addOn, boolean uninstall, GameInstall gameInstall) {

        List<String> deleteDirs = ConfigurationManager.getAddOnDirs(gameInstall, addOn);

        for (String dir : deleteDirs) {
            // A blank entry would resolve to the add-on folder itself, so it is skipped.
            if (!dir.trim().isEmpty()) {
                try {
                    Files.walkFileTree(Paths.get(gameInstall.getAddOnPath().toString(), dir), new RecursiveDeleter());
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    // A directory that is already gone is no failure; any other keeps the add-on recorded.
                    if (!(ex instanceof NoSuchFileException)) {
                        return;
                    }
                }
            }
        }

        // Only an uninstall unlinks add-on and install on both sides and drops the out-of-date
        // marker; ConfigurationManager.deleteAddOn runs either way.
        if (uninstall) {
            addOn.removeInstalledInGame(gameInstall);
            gameInstall.removeInstalledAddOn(addOn);
            if (gameInstall.isOutOfDate(addOn)) {
                gameInstall.removeOldVersion(addOn);
            }
        }
        ConfigurationManager.deleteAddOn(gameInstall, addOn);
    }
}
