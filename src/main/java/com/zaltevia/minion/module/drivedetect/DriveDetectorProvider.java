/*
 * Guice provider that picks the detector by host OS: the OSX detector on Mac, the Windows detector
 * on Windows, and null on any other OS.
 */
package com.zaltevia.minion.module.drivedetect;

import com.google.inject.Provider;
import com.zaltevia.minion.util.OSUtils;

public class DriveDetectorProvider implements Provider<DriveDetector> {

	@Override
	public DriveDetector get() {

		DriveDetector driveDetector = null;

		if (OSUtils.isMac()) {
			driveDetector = new OSXDriveDetector();
		} else if (OSUtils.isWindows()) {
			driveDetector = new WindowsDriveDetector();
		}

		return driveDetector;
	}

}
