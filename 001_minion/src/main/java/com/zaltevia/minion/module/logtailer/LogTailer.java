package com.zaltevia.minion.module.logtailer;

/**
 * Lets the injector hand out Tailer instances under a project type.
 */
public interface LogTailer {
	// Just a tailer marker
}
