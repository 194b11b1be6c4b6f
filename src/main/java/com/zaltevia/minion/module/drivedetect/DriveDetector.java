/*
 * Contract for finding drives: getDrives returns their paths as a list.
 */
package com.zaltevia.minion.module.drivedetect;

import java.nio.file.Path;
import java.util.List;

public interface DriveDetector {

	List<Path> getDrives();

}
