/*
 * Implements LogTailerFactory by passing every argument unchanged to a LogTailerFactory that Guice
 * injects into the field.
 */
package com.zaltevia.minion.module.logtailer;

import com.google.inject.Inject;

import java.io.File;

public class LogTailerFactoryImpl implements LogTailerFactory {

	@Inject
	LogTailerFactory logTailerFactory;

	@Override
	public LogTailer create(File file, long delayMillis, boolean end, boolean reOpen) {
		return logTailerFactory.create(file, delayMillis, end, reOpen);
	}

}
