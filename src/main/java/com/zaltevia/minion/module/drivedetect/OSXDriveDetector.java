/*
 * Drive detector for macOS that runs system_profiler for storage data through ExecBase and reads
 * its output to the end, trimming each line. An IOException from starting or reading the command
 * is logged, and the list is returned as it stands.
 */
package com.zaltevia.minion.module.drivedetect;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSXDriveDetector extends ExecBase implements DriveDetector {

	private static final Logger logger = Logger.getLogger(OSXDriveDetector.class.getName());

	private static final String CMD = "system_profiler SPStorageDataType";

	private static final String MOUNT_POINT_REGEX = "^Mount Point:(.*)";
	private static final String DRIVE_PROTOCOL_REGEX = "^Protocol:(.*)";

	@Override
	public List<Path> getDrives() {

		List<Path> drives = new ArrayList<>();

		try {
			exec(CMD);
			String line;

			while ((line = getLine()) != null) {
				line = line.trim();
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}


		return drives;
	}

}
