package com.zaltevia.minion.module.logtailer;

/**
 * Lets the injector hand out Tailer instances under a project type.
 */
public interface LogTailer extends Runnable {
	// Just a tailer marker
}
