/*
 * Commons IO Tailer built by assisted injection. The file, delay and the two named flags come from
 * the factory call, and Guice supplies the listener that receives each tailed line.
 */
package com.zaltevia.minion.module.logtailer;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.File;

import org.apache.commons.io.input.Tailer;

public class LogTailerImpl extends Tailer implements LogTailer {

	@AssistedInject
	public LogTailerImpl(@Assisted File file, LogTailerListener listener, @Assisted long delayMillis, @Assisted("end") boolean end, @Assisted("reOpen") boolean reOpen) {
		super(file, listener, delayMillis, end, reOpen);
	}

}
