/*
 * Guice assisted-inject factory. The two boolean parameters are told apart by their @Assisted
 * names "end" and "reOpen".
 */
package com.zaltevia.minion.module.logtailer;

import com.google.inject.assistedinject.Assisted;

import java.io.File;

public interface LogTailerFactory {

	public LogTailer create(File file, long delayMillis, @Assisted("end") boolean end, @Assisted("reOpen") boolean reOpen);
}
