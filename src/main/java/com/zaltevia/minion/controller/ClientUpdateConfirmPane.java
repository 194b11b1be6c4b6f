/*
 * Shows the patch notes page named by the global config and asks whether to install a client
 * update. Update and Later each count down a latch that a caller can wait on. Update starts a
 * background thread that compares the feed's client and libs builds with the stored ones. For each
 * build that differs, it downloads a zip into the updates folder under the user home, checks the
 * zip's MD5 and unpacks it into the folder of the running code. It then stores the new build
 * numbers, launches the platform updater script and exits the JVM. runDir, winExeDir and updateDir
 * are written by the download step and read by the restart step.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.UpdateInfo;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.FeedClient;
import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class ClientUpdateConfirmPane extends StackPane {

	private static final Logger logger = Logger
			.getLogger(ClientUpdateConfirmPane.class.getName());

	@FXML
	private Button updateButton;
	@FXML
	private Button laterButton;
	@FXML
	private ProgressBar updateProgress;
	@FXML
	private WebView patchNotesWebView;

	/**
	 * Set in update(url, filename, md5) from the code source location and read by
	 * restartAndInstall. runDir ends in the platform separator, so script names are appended
	 * directly.
	 */
	private String updateDir = null;
	private String runDir = null;
	private String winExeDir = null;

	/**
	 * Counted down once by whichever button is pressed, releasing a thread blocked on await.
	 */
	private CountDownLatch latch;
	private UpdateInfo updateInfo;

	public ClientUpdateConfirmPane(CountDownLatch latch, UpdateInfo updateInfo) {

		this.latch = latch;
		this.updateInfo = updateInfo;

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"/com/zaltevia/minion/fxml/ClientUpdateConfirmPane.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Loader failed: ", ex);
		}

	}

	@FXML
	private void initialize() {

		// Hidden until a download begins; the update thread makes it visible.
		updateProgress.setVisible(false);

		updateButton.setOnAction((event) -> {

			// Both buttons are disabled so that another click cannot start a second update thread.
			updateButton.setDisable(true);
			laterButton.setDisable(true);
			// update() only starts a thread and returns, so the countdown below runs right after
			// the click, not after the download.
			update();
			latch.countDown();

		});

		laterButton.setOnAction((event) -> {

			// Later only closes the dialog; the stored build numbers are left unchanged.
			MinionController.closeTopDialog();
			latch.countDown();
		});

		final WebEngine we = patchNotesWebView.getEngine();

		we.getLoadWorker()
				.stateProperty()
				.addListener(
						(ObservableValue<? extends Worker.State> observable,
								Worker.State oldState, Worker.State newState) -> {

							// This listener runs on every state change, not only on success.
							patchNotesWebView.setBlendMode(BlendMode.LIGHTEN);

							final Document document = we.getDocument();

							// getDocument is null until the page has a document, so anchors are
							// wired only once one exists.
							if (document != null) {

								// Loop through anchor elements and change
								// behavior so
								// hrefs open in external browser

								final NodeList nodeList = document
										.getElementsByTagName("a");
								for (int i = 0; i < nodeList.getLength(); i++) {
									final Node node = nodeList.item(i);
									final EventTarget eventTarget = (EventTarget) node;
									eventTarget
											.addEventListener(
													"click",
													evt -> {
														final EventTarget target = evt
																.getCurrentTarget();
														// The current target is the anchor itself, even when
														// the click hit a child node of the link.
														final HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
														String href = anchorElement
																.getHref();
														MinionController
																.openBrowser(href);
														// Keeps the WebView on the patch notes instead of
														// navigating to the link.
														evt.preventDefault();
													}, false);
								}
							}
						});

		// The URL comes from the client section of the global config. load is asynchronous, and
		// the listener above reacts as it proceeds.
		we.load(MinionController.getGlobalConfig().getClient().getPatchNotes());

	}

	/**
	 * All blocking HTTP and disk work runs on a separate thread. UI changes are posted back
	 * through Platform.runLater.
	 */
	private void update() {

		new Thread(() -> {

			// Any difference from the stored build counts as an update, not only a newer one. For
			// example, a stored "12" and a feed "11" still trigger a download.
			final boolean updateClient = !updateInfo.getClient()
					.getCurrentBuild()
					.equals(ConfigurationManager.getClientBuild());
			final boolean updateLibs = !updateInfo.getLibs().getCurrentBuild()
					.equals(ConfigurationManager.getLibsBuild());

			Platform.runLater(() -> {
				updateProgress.setVisible(true);
			});

			if (updateClient) {
				String updateUrl = updateInfo.getClient().getDownloadUrl();
				// The file name is the text after the last slash, so ".../files/minion-3.zip"
				// gives "minion-3.zip". With no slash, lastIndexOf returns -1 and the whole URL is
				// used.
				update(updateUrl,
						updateUrl.substring(updateUrl.lastIndexOf("/") + 1),
						updateInfo.getClient().getMd5());
				// The build is stored only after update returned normally. A download that throws
				// ends the thread with the old build still stored and without a restart.
				ConfigurationManager.setClientBuild(updateInfo.getClient()
						.getCurrentBuild());
			}
			if (updateLibs) {
				String updateUrl = updateInfo.getLibs().getDownloadUrl();
				update(updateUrl,
						updateUrl.substring(updateUrl.lastIndexOf("/") + 1),
						updateInfo.getLibs().getMd5());
				ConfigurationManager.setLibsBuild(updateInfo.getLibs()
						.getCurrentBuild());
			}
			// Reached only when no download threw.
			restartAndInstall();
		}, "Minion Update Thread").start();
	}

	/**
	 * Downloads url into the updates folder as filename and verifies it against md5. It then sets
	 * the directory fields from the code location and unpacks the file into runDir.
	 */
	private void update(final String url, final String filename,
			final String md5) {

		HttpClient client = FeedClient.getClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = null;

		try {
			// A network failure becomes an IllegalStateException, which ends the update thread.
			response = client.execute(get);
		} catch (IOException ex) {
			logger.severe(ex.toString());
			throw new IllegalStateException("Couldn't download update: " + url, ex);
		}

		// The header's content length is the denominator of the progress fraction below.
		final long fileSize = response.getEntity().getContentLength();

		Path dest = Paths.get(OSUtils.getUserHome() + "/.minion/updates/"
				+ filename);

		File f = dest.toFile();

		File parent1 = f.getParentFile();

		// The folder is created only if it is missing. Failing to create it stops the update.
		if (!parent1.exists() && !parent1.mkdirs()) {
			throw new IllegalStateException("Couldn't create dir/file: "
					+ parent1);
		}

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		byte[] buffer = new byte[1024];

		// The DigestInputStream feeds every byte read into md, so the hash covers exactly what is
		// written to the file.
		try (InputStream is = new DigestInputStream(response.getEntity()
				.getContent(), md);
				FileOutputStream fos = new FileOutputStream(f)) {

			int len;
			int total = 0;
			while ((len = is.read(buffer)) >= 0) {
				fos.write(buffer, 0, len);
				total += len;
				// t is copied into a local for the lambda. With fileSize 2048, after one full
				// 1024-byte read the bar is set to 0.5.
				long t = total;

				// runLater is needed because this is not the FX thread; one progress update is
				// queued per read.
				Platform.runLater(() -> {
					updateProgress.setProgress((double) t / fileSize);
				});
			}

		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Exception while writing update.", ex);
		}

		String hash = AddOnUtils.toHexString(md.digest());

		// Both strings are trimmed, so surrounding whitespace in the feed value does not cause a
		// mismatch. The comparison is case sensitive.
		if (!hash.trim().equals(md5.trim())) {
			throw new IllegalStateException(
					"File verification failed - MD5 mismatch: Feed md5: " + md5
							+ " calculated: " + hash);
		}

		// The code source is the jar or class folder holding this class. Its parent folder becomes
		// the run directory.
		URL location = ClientUpdateConfirmPane.class.getProtectionDomain()
				.getCodeSource().getLocation();

		String locationStr = null;

		try {
			// Decoding turns escapes such as %20 back into characters, so File receives a real
			// path.
			locationStr = URLDecoder.decode(location.toURI()
					.getSchemeSpecificPart(), "UTF-8");
		} catch (UnsupportedEncodingException | URISyntaxException ex) {
			Logger.getLogger(ClientUpdateConfirmPane.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "startLocation: {0}", locationStr);
		}

		File runFile = new File(locationStr);

		// On Windows the folder above the run directory is also recorded, as the place of
		// Minion.exe for the updater.
		if (!OSUtils.isWindows()) {
			runDir = runFile.getParentFile().toString() + "/";
		} else {
			runDir = runFile.getParentFile().toString() + "\\";
			winExeDir = runFile.getParentFile().getParentFile().toString()
					+ "\\";
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "RunDir --> {0}", runDir);
		}

		updateDir = OSUtils.getUserHome() + "/.minion/updates/";

		// Files in the zip overwrite files of the same name under runDir.
		extract(f, runDir);
	}

	/**
	 * Launches the platform updater and exits the JVM right after starting it, without waiting for
	 * the script.
	 */
	private void restartAndInstall() {

		ProcessBuilder pb = null;
		Process p = null;

		if (!OSUtils.isWindows()) {
			File updateScript = new File(runDir + "minion_updater.sh");
			// Files written by extract get no execute permission, and bash -c runs the path as a
			// command, which needs that permission.
			updateScript.setExecutable(true);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "updateScript: {0}",
						updateScript.getAbsolutePath());
			}
			pb = new ProcessBuilder("bash", "-c",
					updateScript.getAbsolutePath());
		} else {
			// cscript runs the WSF script, and /exefile passes the path of Minion.exe in
			// winExeDir.
			pb = new ProcessBuilder("cscript", runDir + "minion_updater.wsf",
					"/exefile:" + winExeDir + "Minion.exe");
		}

		if (pb != null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "UpdateDir: {0}", updateDir);
				logger.log(Level.FINE, "RunDir: {0}", runDir);
			}
			try {
				// A failed start is only logged, and the exit below still happens.
				p = pb.start();
			} catch (IOException ex) {
				Logger.getLogger(ClientUpdateConfirmPane.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}
		// Exits in every case, including when the updater could not be started.
		System.exit(0);
	}

	/**
	 * Writes every file entry of the zip under outDir and creates parent folders as needed.
	 * Directory entries are skipped because mkdirs builds them.
	 */
	private void extract(File inFile, String outDir) {

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Input: {0}", inFile.toString());
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Output: {0}", outDir);
		}

		try (ZipFile zf = new ZipFile(inFile.getAbsoluteFile())) {

			Enumeration<? extends ZipEntry> entries = zf.entries();

			FileOutputStream os = null;
			InputStream in = null;

			while (entries.hasMoreElements()) {

				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory()) {
					continue;
				}

				// Both paths are made absolute and normalized before comparing, so ".." is
				// resolved. For example, outDir /app/ with entry ../x.sh gives /x.sh, which fails
				// the check and stops extraction.
				Path basePath = Paths.get(outDir).toAbsolutePath().normalize();
				Path outPath = Paths.get(outDir, entry.getName())
						.toAbsolutePath().normalize();

				// Path.startsWith compares whole name elements, so /app2/x does not count as
				// inside /app.
				if (!outPath.startsWith(basePath)) {
					throw new IOException("Entry is outside of the target dir: "
							+ entry.getName());
				}

				File outFile = outPath.toFile();

				File parent = outFile.getParentFile();

				if (!parent.exists() && !parent.mkdirs()) {
					throw new IllegalStateException(
							"Couldn't create dir/file: " + parent);
				}

				// createNewFile does nothing when the file already exists; the stream below
				// truncates it.
				outFile.createNewFile();

				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Extracting: {0}",
							outFile.getAbsolutePath());
				}

				try {

					in = zf.getInputStream(entry);
					os = new FileOutputStream(outFile);

					byte[] buffer = new byte[1024];
					int len;

					while ((len = in.read(buffer)) >= 0) {
						os.write(buffer, 0, len);
					}

				} finally {
					// in and os are declared outside the loop, so each entry's streams are closed
					// here before the next entry opens new ones.
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							logger.log(Level.SEVERE, "Loader failed: ", ex);
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException ex) {
							logger.log(Level.SEVERE, "Loader failed: ", ex);
						}
					}
				}
			}

		} catch (IOException ex) {
			logger.severe(ex.toString());
			// Any I/O error, including an entry outside outDir, becomes an IllegalStateException
			// that ends the update thread.
			throw new IllegalStateException("Couldn't extract update: " + inFile, ex);
		}
	}

}
