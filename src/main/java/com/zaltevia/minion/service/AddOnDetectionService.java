package com.zaltevia.minion.service;

import com.zaltevia.minion.analytics.AnalyticsEngineBuilder;
import com.zaltevia.minion.model.AddOn;
import com.zaltevia.minion.model.AddOnDetails;
import com.zaltevia.minion.model.GameInstall;
import com.zaltevia.minion.model.ListFiles;
import com.zaltevia.minion.plugin.MinionPlugin;
import com.zaltevia.minion.util.AddOnUtils;
import com.zaltevia.minion.util.ConfigurationManager;
import com.zaltevia.minion.util.FeedClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Scans the game's addon folder and matches unrecorded addon directories to known addons,
 * recording each match as installed. This only runs for games whose required modules include
 * addons.
 */
public class AddOnDetectionService extends Service<Void>
{
	private final static Logger logger = Logger.getLogger(AddOnDetectionService.class.getName());

	private final GameInstall       gameInstall;
	private final List<String>      claimedDirs = new ArrayList<>();

	public AddOnDetectionService(GameInstall gameInstall)
	{
		this.gameInstall          = gameInstall;

	}

	protected Task<Void> createTask()
	{
		return new Task<Void>()
		{
			@Override
			protected Void call()
			{
				if (!gameInstall.getGameConfig().
				     getGameHeader().getRequiredModules().isAddOn())
					return null;

				// Stale entries are removed first. Their directories go into claimedDirs, so
				// interrogateDirs will not detect them again later in this run.
				checkSavedExist();
				checkSavedVersions();


				List<String> savedDirs = getSavedDirs();

				List<String> filteredDirs = getFilteredDirs();

				if (logger.isLoggable(Level.FINER))
				{
					logger.log(Level.FINER, "'{'0'}' Filtered Dirs: {0}", gameInstall.getUniqueGameId());
					for (String d : filteredDirs)
						logger.log(Level.FINER, "\t{0} ++--> {1}", new Object[] {gameInstall.getUniqueGameId(), d});
				}

				// Unknown means present on disk but not a UI dir of any addon still installed.
				// Only these are read for a toc.
				List<String> unknownDirs = getUnknownDirs(savedDirs, filteredDirs);

				interrogateDirs(unknownDirs);

				return null;
			}
		};
	}

	/**
	 * An installed addon counts as removed as soon as one of its saved dirs is missing from the
	 * folder listing. If getFilteredDirs returns an empty list, every saved addon is treated as
	 * removed.
	 */
	private void checkSavedExist()
	{

		// Make a list of saved toc dirs that are no longer present
		List<String> files = getFilteredDirs();
		Set<AddOn> addOns = gameInstall.getInstalledAddOns();

		// Addon can be removed from this set multiple times if its dir is removed
		Set<AddOn> deferredRemovals = new HashSet<>();

		for (AddOn a : addOns)
		{
			List<String> dirs = ConfigurationManager.getAddOnDirs(gameInstall, a);

			for (String d : dirs)
			{
				if (!files.contains(d))
				{
					if (logger.isLoggable(Level.WARNING))
						logger.log(Level.WARNING, "AddOn ''{0}'' has been manually removed (missing dir ''{1}'').", new Object[] {a.getUiName(), d});
					deferredRemovals.add(a);
					// All of the addon's dirs are claimed, not just the missing one. Its remaining
					// dirs will then be skipped by interrogateDirs.
					claimedDirs.addAll(dirs);
					break;
				}
			}
		}

		// Removal happens after the loop so the installed set is not changed while it is being
		// iterated. The HashSet holds each addon only once.
		for (AddOn a : deferredRemovals)
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer("Deferred removal for " + a.getUiName());

			gameInstall.removeInstalledAddOn(a);
			ConfigurationManager.deleteAddOn(gameInstall, a);
			a.removeInstalledInGame(gameInstall);
		}
	}

	/**
	 * Checks to see if the remote version matches the saved version.  If not,
	 * sets the local addon's oldVersion to the saved version.
	 */
	private void checkSavedVersions()
	{
		Set<AddOn> addOns = AddOnUtils.getAddOnDetails(gameInstall.getInstalledAddOns(), gameInstall.getGameConfig(), false);
		for (AddOn a : addOns)
		{
			String installedMD5 = ConfigurationManager.getAddOnMD5(gameInstall, a);
			String referenceMD5 = a.getDetails().getUiMD5();

			// A saved MD5 that differs from the feed's MD5 means the local copy is older. Its
			// saved version is recorded as the old version.
			if (!installedMD5.equals(referenceMD5))
			{
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, "MD5 mismatch - Saved: {0} Feed: {1}", new Object[] {installedMD5, referenceMD5});

				gameInstall.setOldVersion(a, ConfigurationManager.getAddOnVersion(gameInstall, a));
			}
		}


		return;
	}

	/*
	 * The detected addon was matched up.  Add it to the installed addons.
	 */
	private void addAddOn(AddOn a, String ver)
	{
		/*
		 * I should not match up a version if the toc version matches the addOns version (ui version) because the
		 * addon has not been updated yet.
		 *
		 */

		// Check to make sure this AddOn isn't already installed and then add it.
		if (!gameInstall.isInstalled(a))
		{
			if (ver != null)
			{
				/*
				 * Since the toc version matches the addon ui version, we know
				 * this is not an out of date addon, so don't set the version.
				 */
				Pattern aPattern = Pattern.compile(Pattern.quote(a.getUiVersion().trim()));
				Pattern tPattern = Pattern.compile(Pattern.quote(ver));

				Matcher feedMatcher = aPattern.matcher(ver);
				Matcher tocMatcher = tPattern.matcher(a.getUiVersion().trim());

				// The versions match if either string, taken as literal text, is found
				// inside the other. For example, a ui version "1.2" is found in a toc version
				// "1.2.3", so no old version is set. A null toc version skips this check.
				if (!feedMatcher.find() && !tocMatcher.find()) // Versions do not match
					gameInstall.setOldVersion(a, ver);                       // Set the local version


			}

			AddOn newAddOn = AddOnUtils.getAddOnDetails(a, gameInstall.getGameConfig(), true);
			AddOnDetails saved = newAddOn.getDetails();
			// A copy older than the feed is saved with its toc version and no MD5, so that
			// checkSavedVersions finds it out of date again after a restart or a feed refresh.
			if (gameInstall.isOutOfDate(a))
			{
				saved = new AddOnDetails();
				saved.setUid(a.getUid());
				saved.setUiVersion(ver);
				saved.setUiMD5("");
			}
			ConfigurationManager.saveAddOn(gameInstall, saved);
			a.addInstalledInGame(gameInstall);
			gameInstall.addInstalledAddOn(a);
			new AnalyticsEngineBuilder()
					.setCategory("AddOn")
					.setAction("Installed")
					.setLabel(a.getGameId() + "-" + a.getUid())
					.setValue("1")
					.setAddOnTitle(a.getUiName())
					.createAnalyticsEngine().trackEvent();
		}
	}

	/**
	 * diff is the number of listed files not found on disk. For example, 58 matched of 90 gives
	 * diff 32.
	 */
	private class DetectionCount
	{
		public int total;
		public int matched;
		public int diff;
		public DetectionCount(int total, int matched)
		{
			this.total = total;
			this.matched = matched;
			this.diff = this.total - this.matched;
		}
	}

	private void detectAddOn(String current, String ver)
	{
		// There could be possible conflicts when detecting.  Once when
		// there are multiple addons using the same toc files.  Two, when
		// there are multiple addons using the same named directories
		// containing completely different files.
		// That being the case, I should be able to find the "best match"
		// by simply finding one with the highest file match count:

		// limited to one
		// multiple possible matches
		//     filelists - multiple possibles
		//          more checks
		// no matches
		// no action

		// Find possible addons.
		List<AddOn> candidates = gameInstall.getGameConfig().getAddOns().stream()
				.filter(a -> a.getUiDirs().contains(current))
				.collect(Collectors.toCollection(ArrayList::new));

		// With a single candidate there is no file comparison, and its dirs are not added to
		// claimedDirs here.
		if (candidates.size() == 1)
		{ // No further inspection needed.
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "One match found for {0}", current);
			addAddOn(candidates.get(0), ver);
		}
		else if (candidates.size() > 1)
		{ // Looks like we're doing some work.
			// Multiple addons match.  We need to compare the filelist to the current file list to see
			// which is the closest match.

			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "Multiple addons match ({0}) {1}", new Object[] {candidates.size(), current});

			// Only reached with two or more candidates, so the URL always has at least one uid
			// before the trailing comma.
			List<ListFiles> lfs = getFileLists(candidates);

			// Put the difinitive list together.  Each AddOn has one ListFiles.
			Map<AddOn, ListFiles> listFiles = new HashMap<>();

			// Put the true file list into a map for later
			if (lfs != null)
			for (ListFiles lf : lfs)
			{
				// There should only be one found, but being nice to yourself never hurt...
				if (lf.getFileList() != null)
				{
					for (AddOn a : candidates)
					{
						if (a.getUid().equals(lf.getUid()))
						{
							listFiles.put(a, lf);
							break;
						}
					}
				}
			}

			// A big list of all the dirs and files. Slow method, grep instead?
			List<String> allDirs = getAllDirs();

			// Used to replace the absolute path in allDirs for comparing my relative paths
			String aop = gameInstall.getAddOnPath().toString().replace("\\", "/");

			Map<AddOn, DetectionCount> counts = new HashMap<>();

			// Compare the saved file list to the actual list found and make some counts.
			for (AddOn a : listFiles.keySet())
			{
				int count = 0;
				boolean tocFound = false;

				// Just make a local list for easy access
				List<String> fl = listFiles.get(a).getFileList();

				// Ignore any addons that do not have file lists
				if (fl != null)
				{

					// Make sure this addon is required to install this dir by looking for a toc.
					for (String file : fl)
					{
						// A candidate is compared only if its file list has "<dir>/<dir><toc
						// extension>" for this directory, as a relative path.
						if (file.equals(current + "/" + current + gameInstall.getGameConfig().getGameAddOnTOCExtention()))
						{
							if (logger.isLoggable(Level.FINE))
								logger.log(Level.FINE, "Found toc for \"{0}\".", a.getUiName());
							tocFound = true;
							break;
						}
					}

					if (tocFound)
					{
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, "Beginning file compare for \"{0}\" ... AllCount: {1} FileListCount: {2}.", new Object[] {a.getUiName(), allDirs.size(), fl.size()});

						// Compare the saved fileList with the actual filelist to check for a match
						for (String f : fl)
						{
							// The counts only work if aop is the same prefix that getAllDirs
							// produces from absolute paths. Directory entries in the list must end
							// in "/" to match.
							String cp = aop + "/" + f;  // Build a real file path out of the relative path

							// Match!
							if (allDirs.contains(cp))
								count++;
								// No match!
							else
							{ // This should be pretty rare.
								if (logger.isLoggable(Level.FINE))
									logger.log(Level.FINE, "AddOn \"{0}\" file \"{1}\" not found.", new Object[] {a.getUiName(), f});
							}
						}

						// Create the count map to compare against the other addons.
						counts.put(a, new DetectionCount(listFiles.get(a).getFileList().size(), count));
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, "AddOn \"{0}\" file match count: {1} of {2}", new Object[] {a.getUiName(), count, listFiles.get(a).getFileList().size()});
					}
					else
					{
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, "AddOn \"{0}\" is missing a toc, ignoring.", a.getUiName());
					}
				}
				else
				{
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "AddOn: \"{0}\" has null filelist, ignoring.)", new Object[] {a.getUiName()});

				}
			}


			AddOn best = null;
			switch(counts.size())
			{
				case 0: // No suitable addons.
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "No addOns to compare for Dir ''{0}''.", current);
					break;
				case 1: // Only 1 suitable addon.
					// A single candidate that has its toc is taken even if none of its other files
					// matched.
					best = counts.keySet().toArray(new AddOn[]{})[0];
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "There is only one (AddOn) >>>> {0} <<<< (skipping best compare).", best.getUiName());
					break;
				default: // Find best match
					best = findBest(counts);
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "Best Addon ----> {0} <-----", best.getUiName());
			}


			// Claiming the winner's dirs stops its other directories from starting a second
			// detection.
			if (best != null)
			{
				addAddOn(best, ver);
				//   claim its dirs
				for (String claimedDir : best.getUiDirs())
				{
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "Adding {0} to claimed list.", claimedDir);
					claimedDirs.add(claimedDir);
				}
			}
		}
		else
		{
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "No addons match {0}", current);
		}
	}

	/**
	 * The lowest diff wins. On an equal diff, the addon with the larger or equal total replaces
	 * the current best. For example, 12/20 (diff 8) loses to 17/25 (diff 8). On equal totals, the
	 * addon that comes later in HashMap iteration wins.
	 */
	private AddOn findBest(Map<AddOn, DetectionCount> counts)
	{

		// For example:
		//   AddOn A diff 32 (58/90) ^^^ << match count / real file count (toc not found)
		//   AddOn B diff 32 (32/64) ^^^ << toc match
		//   AddOn C diff 11 (45/56) ^^^ << match count / real file count (toc not found)

		AddOn best = null;

		for (AddOn a : counts.keySet())
		{
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "AddOn: {0} diff: {1} ({2}/{3})", new Object[] {a.getUiName(), counts.get(a).diff, counts.get(a).matched, counts.get(a).total});

			if (best == null)
			{
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "AddOn: {0} diff: {1} ({2}/{3}) gets empty best slot.", new Object[] {a.getUiName(), counts.get(a).diff, counts.get(a).matched, counts.get(a).total});

				best = a;
			}
			// Two different addons with toc matches (the 32s) will crash and burn.
			// Deleting addons with toc matches will cause toc matched addons to replace
			// non-toc matched addons.
			else if (counts.get(best).diff > counts.get(a).diff)
			{
				// Bigger count matches do not automatically equal better.  Lots of matches can still be the completely wrong addon!
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "AddOn: {0} diff: {1} ({2}/{3}) has lower diff than best.", new Object[] {a.getUiName(), counts.get(a).diff, counts.get(a).matched, counts.get(a).total});

				best = a;
			}
			else if (counts.get(best).diff == counts.get(a).diff)
			{
				// Weight the file count ((a 12/20) versus (b 12/25) don't want one replaced with the other.
				if (counts.get(best).total <= counts.get(a).total)
				{
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "AddOn: {0} diff: {1} ({2}/{3}) has same diff as best, but higher total filematches.", new Object[] {a.getUiName(), counts.get(a).diff, counts.get(a).matched, counts.get(a).total});
					best = a;
				}
			}
			else
			{
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "AddOn: {0} diff: {1} ({2}/{3}) is still best.", new Object[] {best.getUiName(), counts.get(best).diff, counts.get(best).matched, counts.get(best).total});
			}

		}


		return best;
	}

	// Get a complete list of everything in the addon dir so we can quickly compare fileLists
	private List<String> getAllDirs()
	{
		List<String> addOnDirs = new ArrayList<>();

		// Lists every file and subdirectory recursively. Backslashes become "/" and directories
		// get a trailing "/", so entries can be compared with the relative paths from the file
		// lists.
		Collection<File> files = FileUtils.listFilesAndDirs(gameInstall.getAddOnPath().toFile(), TrueFileFilter.TRUE, TrueFileFilter.TRUE);

		for (File file : files)
		{
			String pp = file.getAbsolutePath();
			pp = pp.replace("\\", "/");

			// Add a trailing slash if its a dir.
			if (file.isDirectory())
				addOnDirs.add(pp + "/");
			else
				addOnDirs.add(pp);
		}

		return addOnDirs;
	}

	private void interrogateDirs(List<String> unknownDirs)
	{
		for (String unknownDir : unknownDirs)
		{
			// Dirs claimed earlier in this run, by a removed addon or a detected one, are not read
			// again.
			if (claimedDirs.contains(unknownDir))
			{
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "Skipping claimed dir: {0}", unknownDir);

				continue;
			}

			// Take the AddOn's dir name (folder) and open its toc file to see if there's specifics inside.
			Path toc = gameInstall.getAddOnPath().resolve(unknownDir).resolve(unknownDir + gameInstall.getGameConfig().getGameAddOnTOCExtention());

			// The keys are found anywhere in a line, not only at its start. The value is whatever
			// follows the key, trimmed.
			Pattern lodPattern = Pattern.compile("## LoadOnDemand:");
			Pattern xCatPattern = Pattern.compile("## X-Category:");
			Pattern versionPattern = Pattern.compile("## Version:");

			String xCat = null;
			String version = null;

			// If lod != 0 or version exists, this is probably a dependency of another addon
			// if lod == 0, this might be the main addon and X-Category might be used to
			// determine exactly what kind of addon.

			boolean foundLod = false;

			String foundDir = null;

			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "interrogating TOC: {0}", toc.toString());
			if (Files.exists(toc))
			{

				try (BufferedReader br = new BufferedReader(new FileReader(toc.toFile())))
				{
					version = null;
					String line;

					while ((line = br.readLine()) != null)
					{
						Matcher lodMatcher = lodPattern.matcher(line);
						Matcher xCatMatcher = xCatPattern.matcher(line);
						Matcher versionMatcher = versionPattern.matcher(line);

						if (lodMatcher.find())
						{
							foundLod = true;
							String lod = line.substring(lodMatcher.end()).trim();
							// LoadOnDemand "0" marks the dir for detection even though foundLod is
							// set. This also holds when X-Category is Library.
							if (lod.equals("0"))
								foundDir = unknownDir;
						}

						if (xCatMatcher.find())
							xCat = line.substring(xCatMatcher.end()).trim();

						if (versionMatcher.find())
						{
							// If the toc has several Version lines, the last one wins.
							version = line.substring(versionMatcher.end()).trim();
							if (logger.isLoggable(Level.FINE))
								logger.log(Level.FINE, "{0} - TOC Version: {1}", new Object[] {unknownDir, version});
						}
					}

					// A nonzero LoadOnDemand, or X-Category "Library" without LoadOnDemand "0",
					// leaves foundDir null, so no detection happens.
					if (foundLod || (xCat != null && xCat.equals("Library")))
					{ // No detection, this might be a required module or child of another addon.
						// lod can be ommitted from toc along with x-cat. This has a real possibility
						// to catch potentially really ADd0n-ey addons that do not offer a
						// x-cat.

					}
					else
					{
						foundDir = unknownDir;
						// Detection should happen
					}

				}
				catch(IOException ex)
				{
					Logger.getLogger(AddOnDetectionService.class.getName()).log(Level.SEVERE, null, ex);
				}

				// If reading failed after LoadOnDemand "0" was seen, detection still runs, with
				// whatever version had been read so far.
				if (foundDir != null)
					detectAddOn(foundDir, version);
			}
			else
			{
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "Toc not found for: {0}", toc);
			}
		}
	}

	private List<String> getUnknownDirs(List<String> savedDirs, List<String> filteredDirs)
	{
		List<String> unknownDirs = new ArrayList<>();

		for (String d : filteredDirs)
		{
			if (!savedDirs.contains(d))
				unknownDirs.add(d);
		}

		return unknownDirs;
	}

	private List<String> getSavedDirs()
	{
		List<String> addOnDirs = new ArrayList<>();

		for (AddOn a : gameInstall.getInstalledAddOns())
		{
			new AnalyticsEngineBuilder()
					.setCategory("AddOn")
					.setAction("Installed")
					.setLabel(a.getGameId() + "-" + a.getUid())
					.setValue("1")
					.setAddOnTitle(a.getUiName())
					.createAnalyticsEngine().trackEvent();

			for (String d : a.getUiDirs())
				addOnDirs.add(d);
		}

		return addOnDirs;
	}

	/**
	 * Returns only the entry names directly under the addon path. If the path is null, the list
	 * is empty. A plugin that cannot be loaded or a folder that cannot be created or listed fails
	 * the task.
	 */
	private List<String> getFilteredDirs()
	{
		List<String> addOnDirs = new ArrayList<>();
		DirectoryStream<Path> ds = null;

Path path = gameInstall.getAddOnPath();
if (path != null)
{

		{
			try
			{
				MinionPlugin plugin = null;
				try
				{
					plugin = (MinionPlugin) Class.forName(gameInstall.getGameConfig().getPlugin()).newInstance();
				}
				catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex)
				{
					throw new IllegalStateException("Couldn't load the game plugin", ex);

				}

				File addonDir = path.toFile();

				// The addon folder is created if it does not exist, so a fresh install gives an
				// empty list rather than an error.
				if ((addonDir.exists() || addonDir.mkdirs()))
				{

					if (plugin != null)
					{
						// Without a plugin filter, every entry is listed, files included.
						if (plugin.getAddOnFilter() != null)
						{
							try
							{
								ds = Files.newDirectoryStream(path, plugin.getAddOnFilter());
							}
							catch (IOException ex)
							{
								throw new IllegalStateException("Couldn't list " + path, ex);
							}
						}
						else
						{
							try
							{
								ds = Files.newDirectoryStream(path);
							}
							catch (IOException ex)
							{
								throw new IllegalStateException("Couldn't list " + path, ex);
							}
						}

						if (ds != null)
						for (Path p : ds)
						{

							addOnDirs.add(p.getFileName().toString());
						}

					}
				}
				else
					throw new IllegalStateException("Couldn't create " + path);
			}
			finally
			{
				if (ds != null)
				{
					try
					{
						ds.close();
					}
					catch (IOException ex)
					{
						Logger.getLogger(AddOnDetectionService.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
		}
}

		return addOnDirs;
	}

	/** Type reference for deserializing a List<ListFiles>. */
	static class ListFilesTypeReference
			extends TypeReference<List<ListFiles>>
	{
	}

	/**
	 * Builds "<feed base><uid1>,<uid2>.json". For example, uids 12 and 34 give base +
	 * "12,34.json". Returns null if the request or parsing fails.
	 */
	private List<ListFiles> getFileLists(List<AddOn> addOns)
	{
		StringBuilder sb = new StringBuilder(gameInstall.getGameConfig().getApiFeeds().getListFiles());
		for (AddOn a : addOns)
			sb.append(a.getUid()).append(",");

		// Removes the trailing comma after the last uid.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(".json");

		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "FileList URL: {0}", sb.toString());

		HttpClient client = FeedClient.getClient();

		HttpGet get = new HttpGet(sb.toString());

		HttpResponse response = null;

		try
		{
			response = client.execute(get);
		}
		catch (IOException ex)
		{
			Logger.getLogger(AddOnDetectionService.class.getName()).log(Level.SEVERE, null, ex);
		}

		ObjectMapper mapper = new ObjectMapper();
		// Accept single objects as single element JSON arrays
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

		List<ListFiles> lfs = null;

		if (response != null)
		{
			try
			{
				lfs = mapper.readValue(response.getEntity().getContent(), new ListFilesTypeReference());
			}
			catch (IOException ex)
			{
				Logger.getLogger(AddOnDetectionService.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		return lfs;
	}
}
