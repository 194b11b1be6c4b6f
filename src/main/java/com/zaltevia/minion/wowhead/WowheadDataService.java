/*
 * Keeps a looter add-on in the game's add-on folder current, and packs game cache and
 * saved-variable files for upload. start schedules an hourly task that fetches an update list,
 * parses it into file records, and downloads each add-on file that is missing or whose MD5
 * differs. stop cancels the timer and deletes the add-on folder. uploadData runs a fixed sequence:
 * gzip matching files from the game tree into ~/.minion/wowhead, write a JSON file beside them,
 * zip that folder and hand the zip to an uploader. patterns are built once in the constructor from
 * gamePath, and sourcePath is set by the list parse and read by the install step of the same run.
 */
package com.zaltevia.minion.wowhead;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.module.MinionModule;
import com.zaltevia.minion.module.uploader.Uploader;
import com.zaltevia.minion.module.uploader.UploaderFactory;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.FeedClient;
import com.zaltevia.minion.util.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jregex.Matcher;
import jregex.Pattern;
import jregex.util.io.PathPattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;

public class WowheadDataService {
	
	private static final Logger logger = Logger.getLogger(WowheadDataService.class.getName());
	
	/**
	 * Base for both the update list and each add-on file; names are appended directly, so it must
	 * keep its trailing slash.
	 */
	private static final String WOWHEAD_DATA_FILES = "https://client.wowhead.com/files/";
	/**
	 * Paths.get joins this under the add-on path, so the leading slash does not make it absolute.
	 */
	private static final String LOOTER_PREFIX = "/+Wowhead_Looter";

	private final GameInstall gameInstall;

	/**
	 * Two folder levels above the add-on folder; every entry in patterns is anchored here.
	 */
	private final String gamePath;

	/**
	 * Paths relative to gamePath, where each * is a wildcard for one folder level.
	 */
	private static final String[] wowheadFiles = {
			"/WTF/Account/*/SavedVariables/+Wowhead_Looter.lua",
			"/Cache/WDB/*/creaturecache.wdb",
			"/Cache/WDB/*/gameobjectcache.wdb",
			"/Cache/WDB/*/pagetextcache.wdb",
			"/Cache/WDB/*/questcache.wdb",
			"/Cache/ADB/*/item.adb",
			"/Cache/ADB/*/item-sparse.adb",
			"/Cache/ADB/*/keychain.adb",
			"/Cache/ADB/*/itemcurrencycost.adb",
			"/Cache/ADB/*/itemextendedcost.adb",
			"/Cache/ADB/*/itembonus.adb",
			"/Cache/ADB/*/spellreagents.adb"
	};

	/**
	 * Filled by buildPatterns; FileFinder tests every visited file against all of them.
	 */
	private List<PathPattern> patterns = new ArrayList<PathPattern>();

	private static final String OSX_WOWHEAD_PID = "ps -Ac -o pid,comm | awk '/^ *[0-9]+ wowhead-client$/ {print $1}'";
	private static final String WIN_WOWHEAD_PID = "";

	private Timer timer;

	/**
	 * Stays at its last value when the list fetch fails, since getLooterAddOnFiles then returns
	 * before setting it.
	 */
	private String sourcePath;

	public WowheadDataService(GameInstall gameInstall) {
		this.gameInstall = gameInstall;

		// Example: an add-on path of <game>/Interface/AddOns gives gamePath <game>; copyFiles
		// walks the same root.
		this.gamePath = gameInstall.getAddOnPath().toFile().getParentFile().getParent();

		// Must follow the gamePath assignment, since each pattern is prefixed with it.
		buildPatterns();
	}
	
	public void start() {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Starting WowheadDataService.");
		}
		
		timer = new Timer();
		// Delay 0 and period 3,600,000 ms: the first check runs at once, then hourly on the
		// timer's own background thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				
				if (!wowheadClientRunning()) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Wowhead Data Running");
						logger.log(Level.FINER, "GamePath: {0}", gamePath);
					}

					installOrUpdateLooterAddOn();
				}
			}
			
		}, 0, 1*60*60*1000);
	}

	public void uploadData() {

		// Order matters: copyFiles and writeGetData fill ~/.minion/wowhead, and zipData packs
		// whatever is in that folder before uploading.
		copyFiles();

		writeGetData();

		zipData();

	}

	public void stop() {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Stopping WowheadDataService.");
		}

		// cancel stops future runs without interrupting one in progress; purge drops the cancelled
		// task from the queue.
		timer.cancel();
		timer.purge();

		// Runs on every stop, so the next start downloads all add-on files again.
		removeLooterAddOn();
	}

	private boolean wowheadClientRunning() {
		
		boolean wowheadClientIsRunning = false;
		
		if (OSUtils.isMac() || OSUtils.isWindows()) {
			// No detection is performed; the client is always reported as not running.
		}
		
		return wowheadClientIsRunning;
	}

	/**
	 * Returns an empty array on a network error or non-200 status; otherwise one record per file
	 * in the header's count.
	 */
	private MTWCFile[] getLooterAddOnFiles() {
		
		HttpClient client = FeedClient.getClient();
		HttpGet get = new HttpGet(WOWHEAD_DATA_FILES + "updates.dat");

		byte[] updateData = null;
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				updateData = EntityUtils.toByteArray(response.getEntity());
			}
		} catch (IOException ex) {
			logger.log(SEVERE, null, ex);
		}

		// Without the list there is nothing to install; the next run tries again.
		if (updateData == null) {
			return new MTWCFile[0];
		}

		// Both headers parse the same byte array; the header also gives the offset of the first
		// file record.
		MTWCPreHeader preHeader = new MTWCPreHeader(updateData);

		MTWCHeader header = new MTWCHeader(updateData);

		sourcePath = header.getSourcePath();

		if (logger.isLoggable(FINEST)) {
			logger.log(FINEST, "PreHeader.magic = {0}", preHeader.getMagic());
			logger.log(FINEST, "PreHeader.recordLength = {0}", preHeader.getRecordLength());

			logger.log(FINEST, "Header.hash = {0}", header.getHash());
			logger.log(FINEST, "Header.fileCount = {0}", header.getFileCount());
			logger.log(FINEST, "Header.sourcePath = {0}", header.getSourcePath());
			logger.log(FINEST, "Header.name = {0}", header.getName());
			logger.log(FINEST, "Header.fileOffset = {0}", header.getFilesOffset());
		}

		MTWCFile[] files = new MTWCFile[header.getFileCount()];
		// Records vary in length: each one's getNextOffset is where the next begins, so they must
		// be parsed in order.
		files[0] = new MTWCFile(updateData, header.getFilesOffset());

		for (int i = 1; i < header.getFileCount(); i++) {
			files[i] = new MTWCFile(updateData, files[i-1].getNextOffset());
		}

		return files;
	}

	private void removeLooterAddOn() {
		try {
			FileUtils.deleteDirectory(Paths.get(gameInstall.getAddOnPath().toString(), LOOTER_PREFIX).toFile());
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}

	private void installOrUpdateLooterAddOn() {

		MTWCFile[] files = getLooterAddOnFiles();

		if (logger.isLoggable(FINEST)) {
			for (MTWCFile file : files) {
				logger.log(FINEST, "File.hash = {0}", file.getHash());
				logger.log(FINEST, "File.size = {0}", file.getSize());
				logger.log(FINEST, "File.flags = {0}", file.getFlags());
				logger.log(FINEST, "File.flagsBak = {0}", file.getFlagsBak());
				logger.log(FINEST, "File.name = {0}", file.getName());
				logger.log(FINEST, "File.destinationPath = {0}", file.getDestinationPath());
			}
		}

		installLooterAddOnUpdates(sourcePath, files);

	}

	private void installLooterAddOnUpdates(String source, MTWCFile[] files) {
		MessageDigest md = null;
		String md5 = null;

		Path looterFolder = Paths.get(gameInstall.getAddOnPath().toString(), LOOTER_PREFIX);
		if (logger.isLoggable(FINE)) {
			logger.log(FINE, "Checking Looter folder: {0}", looterFolder);
		}

		if (!looterFolder.toFile().exists()) {
			looterFolder.toFile().mkdirs();
		}

		for (MTWCFile file : files) {
			try {
				// A new digest per file, so no hash state carries over from the previous file.
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
				logger.log(SEVERE, null, ex);
			}

			if (md != null) {
				Path addOnPath = Paths.get(looterFolder.toString(), file.getName());
				// The name comes from downloaded data; names that normalize outside the looter
				// folder, such as ones with .. segments, or onto the folder itself, are skipped.
				if (!isInsideFolder(looterFolder, addOnPath)) {
					logger.log(SEVERE, "Skipping file outside Looter folder: {0}", file.getName());
					continue;
				}
				if (logger.isLoggable(FINE)) {
					logger.log(FINE, "Checking {0}", addOnPath);
				}

				if (addOnPath.toFile().exists()) {
					try (InputStream is = Files.newInputStream(addOnPath)) {
						DigestInputStream dis = new DigestInputStream(is, md);
						// Reading through the stream feeds every byte into md; the bytes
						// themselves are discarded.
						while (dis.read() != -1) {
						}
					} catch (IOException ex) {
						logger.log(SEVERE, null, ex);
					}

					// digest also resets md, though a new instance is created for the next file
					// anyway.
					md5 = AddOnUtils.toHexString(md.digest());
					if (logger.isLoggable(FINE)) {
						logger.log(FINE, "File.hash: {0} md5: {1}", new Object[] {file.getHash(), md5});
					}

					// A plain string comparison, so the list's hash must use the same hex case as
					// AddOnUtils.toHexString.
					if (md5 != null && !md5.equals(file.getHash())) {
						downloadUpdate(source, addOnPath);
					}
				} else {
					downloadUpdate(source, addOnPath);
				}
			}
		}
	}

	private static boolean isInsideFolder(Path folder, Path candidate) {
		Path base = folder.toAbsolutePath().normalize();
		Path resolved = candidate.toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements: folder AddOns/+X and name ../Y resolve to
		// AddOns/Y and fail, and a sibling +X2 is not inside +X.
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	private void downloadUpdate(String source, Path addOnPath) {
		if (logger.isLoggable(FINE)) {
			// The request URL is built from the base constant and the file name only; source
			// appears only in this log message.
			logger.log(FINE, "Downloading {0}", source + addOnPath.getFileName());
		}

		HttpClient client = FeedClient.getClient();
		HttpGet get = new HttpGet(WOWHEAD_DATA_FILES + addOnPath.getFileName());

		HttpResponse response = null;
		try {
			response = client.execute(get);
        } catch (IOException e) {
            logger.severe(e.toString());
        }

        // On an error or non-200 status the existing file is left untouched, and the next hourly
        // run compares and retries.
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
			if (logger.isLoggable(FINE)) {
				logger.log(FINE, "Null or failed response getting +Wowhead_Looter file ({0}).", addOnPath);
			}
		} else {
			byte[] buffer = new byte[1024];
			// The target file is created or truncated only after a 200 response.
			try (InputStream is = response.getEntity().getContent();
				 FileOutputStream fos = new FileOutputStream(addOnPath.toFile())
			) {
				int len;
				while ((len = is.read(buffer)) >= 0) {
					fos.write(buffer, 0, len);
				}
			} catch (IOException e) {
                logger.severe(e.toString());
			}

		}
	}

	private void buildPatterns() {
		for (String file : wowheadFiles) {
            patterns.add(new PathPattern(gamePath + file));
        }
	}

	private void zipData() {
		Path zipFile = Paths.get(OSUtils.getUserHome(), ".minion/wowhead/wowhead.zip");
		File wowheadDir = new File(OSUtils.getUserHome() + "/.minion/wowhead");
		byte[] buffer = new byte[1024];

		int count = 0;

		try (FileOutputStream fos = new FileOutputStream(zipFile.toFile());
			 ZipOutputStream zos = new ZipOutputStream(fos);
		){
			// Takes every regular file here except the zip itself, namely the gz copies and
			// wowhead.json; subfolders are skipped.
			for (File file : wowheadDir.listFiles()) {

				if (!file.getName().equals("wowhead.zip") && !file.isDirectory()) {

					ZipEntry zipEntry = new ZipEntry(file.getName());
					zos.putNextEntry(zipEntry);

					try (FileInputStream fis = new FileInputStream(file)) {

						while ((count = fis.read(buffer)) >= 0) {
                            zos.write(buffer, 0, count);
                        }
					}
                    // Each source is deleted after being written into the zip, so the next upload
                    // starts from an emptied folder.
                    file.delete();
				}
			}
		} catch (IOException ex) {
			logger.log(SEVERE, null, ex);
		}

		// Runs even if zipping threw, so whatever zip file exists is uploaded.
		submitData(zipFile);
	}

	private void submitData(Path zipFile) {
		// Builds a new injector on every upload just to obtain the factory.
		Injector injector = Guice.createInjector(new MinionModule());
		UploaderFactory uploaderFactory = injector.getInstance(UploaderFactory.class);
		// Uses the first entry of the game config's data-collection list.
		Uploader uploader = uploaderFactory.create(gameInstall.getGameConfig().getDataCollection().get(0), zipFile);

		uploader.upload();
	}

	private void copyFiles() {
		try {
			// Walks the same root as gamePath; an IOException thrown while visiting a file ends
			// the whole walk and is logged here.
			Files.walkFileTree(gameInstall.getAddOnPath().getParent().getParent(), new FileFinder());
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Gzips each visited file that matches a pattern into ~/.minion/wowhead, then empties the
	 * original.
	 */
	private class FileFinder extends SimpleFileVisitor<Path> {

		public FileFinder() {}

		// Invoke the pattern matching
        // method on each file.
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			Path gzipDir = Paths.get(OSUtils.getUserHome(), ".minion", "wowhead");

			if(!gzipDir.toFile().exists()){
				gzipDir.toFile().mkdirs();
			}

			for (Pattern pattern : patterns) {
				Matcher matcher = pattern.matcher(file.toString());
				// find looks for the pattern anywhere in the path string rather than requiring a
				// whole-string match.
				if (matcher.find()) {
					if (logger.isLoggable(FINE)) {
						logger.log(FINE, "Match - {0} (Pattern - {1})", new Object[]{file.toString(), pattern.toString()});
					}

					File gzipFile = new File(gzipDir.toString() + "/" + file.toFile().getName() + ".gz");
					// Another account or realm can have a file of the same name: number the later ones.
					for (int n = 1; gzipFile.exists(); n++) {
						gzipFile = new File(gzipDir.toString() + "/" + n + "_" + file.toFile().getName() + ".gz");
					}
					byte[] buffer = new byte[1024];

					int count = 0;

					// The source is emptied only after this copy completes; if the copy throws, it
					// is left intact and the walk ends.
					try (FileInputStream fis = new FileInputStream(file.toFile());
						 FileOutputStream fos = new FileOutputStream(gzipFile);
						 GZIPOutputStream gos = new GZIPOutputStream(fos);
					) {
						// Stopping at 0 is fine since read returns 0 only for an empty buffer and
						// -1 at end of file.
						while((count = fis.read(buffer)) > 0){
							gos.write(buffer, 0, count);
						}

						// Finish zipping
						gos.finish();
					}

					// Truncate the original file instead of deleting it.
					new FileOutputStream(file.toFile()).close();
				}
			}

            return CONTINUE;
        }

	}

	private void writeGetData() {
		// Serialized as-is to wowhead.json in the staging folder, where zipData picks it up.
		WowheadGetData getData = new WowheadGetData();
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(OSUtils.getUserHome() + "/.minion/wowhead/wowhead.json"), getData);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}

}
