package com.zaltevia.minion.plugin;

import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.OSUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for plugins that scan only the drives the configuration allows.
 */
public abstract class BasePlugin implements MinionPlugin {

  /**
   * Get a list of drives that we can use, i.e. those the configuration marks as
   * scannable.
   *
   * @return the scannable drives
   */
  @Override
  public List<Path> getApprovedDrives() {
    List<Path> drives = OSUtils.getDrives();
    List<Path> approvedDrives = new ArrayList<>();
    for (Path drive : drives) {
      // Keeps the order from OSUtils.getDrives; if every drive is rejected, the list is empty and
      // nothing is scanned.
      if (ConfigurationManager.getDriveScannable(drive)) {
        approvedDrives.add(drive);
      }
    }
    return approvedDrives;
  }

}
