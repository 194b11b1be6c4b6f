package com.zaltevia.minion.module.logtailer;

import org.apache.commons.io.input.TailerListener;

/**
 * Binding type for the listener that gets injected into LogTailerImpl.
 */
public interface LogTailerListener extends TailerListener {
	// Just a tailer listener marker
}
