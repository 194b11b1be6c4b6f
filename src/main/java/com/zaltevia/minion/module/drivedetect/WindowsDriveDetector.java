package com.zaltevia.minion.module.drivedetect;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsDriveDetector extends ExecBase implements DriveDetector {

	private static final Logger logger = Logger.getLogger(WindowsDriveDetector.class.getName());

	private static final String CMD = "";

	/**
	 * Reads the command output to its end, the same way the OSX detector does.
	 */
	@Override
	public List<Path> getDrives() {

		List<Path> drives = new ArrayList<>();

		// An IOException while running or reading the command, or an empty command that can't be
		// run, is logged, and the list built so far is returned.
		try {
			exec(CMD);

			String line;
			while ((line = getLine()) != null) {
				line = line.trim();
			}
		} catch (IOException | IllegalArgumentException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		return drives;
	}

}
