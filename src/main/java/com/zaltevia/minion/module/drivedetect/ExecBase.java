/*
 * Base for classes that run an external command and read its standard output line by line. exec
 * starts the process and wraps its stdout in a reader, and getLine and close use the two fields
 * that exec sets, so exec must be called first.
 */
package com.zaltevia.minion.module.drivedetect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecBase {

	private static final Logger logger = Logger.getLogger(ExecBase.class.getName());

	private Process process;
	private BufferedReader commandOutput;

	protected void exec(String command) throws IOException {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Executing command " + command);
		}

		process = Runtime.getRuntime().exec(command);
		commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	protected String getLine() throws IOException {
		// Returns null once the command's output has ended, which is how callers end their read
		// loops.
		return commandOutput.readLine();
	}

	protected void close() {
		
		try {
			commandOutput.close();
		} catch (IOException ex) {
            Logger.getLogger(ExecBase.class.getName()).log(Level.SEVERE, null, ex);
        }
		// Both fields are cleared so that a later exec starts from a fresh process and reader.
		commandOutput = null;
		
		if (process != null) {
			process.destroy();
		}
		process = null;

	}

}
