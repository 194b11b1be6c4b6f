/*
 * Tailer listener that records each meaningful line of a tailed log in ~/.minion/hst.log and ships
 * that file when a line matches an upload expression. The expressions come from the first data
 * collection of the "HST" game config. On a match, the log is renamed with a timestamp and
 * gzipped, the uncompressed copy is removed, and an uploader made by the injected factory sends
 * the .gz file. That uploader deletes the file once it is done.
 */
package com.zaltevia.minion.module.logtailer;

import com.google.inject.Inject;
import com.zaltevia.minion.model.DataCollection;
import com.zaltevia.minion.model.GameConfig;
import com.zaltevia.minion.module.uploader.Uploader;
import com.zaltevia.minion.module.uploader.UploaderFactory;
import com.zaltevia.minion.util.GameManager;
import com.zaltevia.minion.util.OSUtils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.TailerListenerAdapter;

public class HSTLogTailerListener extends TailerListenerAdapter implements LogTailerListener {

	private static final Logger logger = Logger.getLogger(HSTLogTailerListener.class.getName());

	/**
	 * Looked up once, when the class is initialised, so config changes made later through
	 * GameManager are not seen here.
	 */
	private static final GameConfig hstGameConfig = GameManager.getInstance().getGameConfigs().get("HST");

	private final UploaderFactory uploaderFactory;

	@Inject
	public HSTLogTailerListener(UploaderFactory uploaderFactory) {
		this.uploaderFactory = uploaderFactory;
	}

	@Override
	public void handle(String line) {
		super.handle(line);

		String trimmedLine = line.trim();
		// Blank lines and lines starting with "(Filename:" are neither recorded nor checked
		// against the upload expressions.
		if (trimmedLine.isEmpty() || trimmedLine.startsWith("(Filename:")) {
			return;
		}

		// Opened in append mode for each line, so the file grows across calls until a match moves
		// it aside.
		Path logPath = Paths.get(OSUtils.getUserHome(), "/.minion/hst.log");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(logPath.toFile(), true))) {
                bw.write(trimmedLine + "\n");
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		DataCollection dataCollection = hstGameConfig.getDataCollection().get(0);

		for (String regex : dataCollection.getUploadExpressions()) {
			// Pattern.matches must match the whole line, and it is tested against the raw line
			// rather than the trimmed one. Leading or trailing spaces therefore count against the
			// expression.
			if (Pattern.matches(regex, line)) {

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Upload HST Log.");
				}

				// Move log file aside for upload.
				String uploadString = ".minion/hst-" + System.currentTimeMillis() + ".log";
				Path uploadPath = Paths.get(OSUtils.getUserHome(), uploadString);

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Creating upload file: {0}", uploadPath);
				}

				try {
					// Both paths are in the same directory, so the atomic rename leaves no
					// half-moved file. A failure is logged and the gzip step still runs.
					Files.move(logPath, uploadPath, StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException ex) {
					logger.log(Level.SEVERE, null, ex);
				}

				// Gzip log file
				Path gzipPath = Paths.get(OSUtils.getUserHome(), uploadString + ".gz");

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Gzipping upload file: {0}", gzipPath);
				}

				// Copies in 1024-byte chunks until read returns -1. Closing the GZIPOutputStream
				// at the end of the block writes the gzip trailer.
				try (FileInputStream fis = new FileInputStream(uploadPath.toFile()); FileOutputStream fos = new FileOutputStream(gzipPath.toFile()); GZIPOutputStream gos = new GZIPOutputStream(fos)) {

					byte[] buffer = new byte[1024];

					int len;
					while ((len = fis.read(buffer)) != -1) {
						gos.write(buffer, 0, len);
					}

					// Reached only if the whole copy finished without an IOException, so a failed
					// gzip leaves the uncompressed file in place.
					Files.delete(uploadPath);
				} catch (IOException ex) {
					logger.log(Level.SEVERE, null, ex);
				}

				Uploader uploader = uploaderFactory.create(dataCollection, gzipPath);
				uploader.upload();

			}
		}

	}

}
