/*
 * Collects every file or directory whose last name element matches a glob built from the exe name.
 * On Mac and Windows it first tests each directory against an OS-specific jregex blacklist and
 * skips the whole subtree on a match. Matches pile up in gameInstalls, which is not cleared
 * between walks, so one instance can gather results over several roots. Callers read the list
 * through getGameInstalls once their walks are done.
 */
package com.zaltevia.minion.plugin;

import com.zaltevia.minion.util.OSUtils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jregex.util.io.PathPattern;

/**
 * Collects paths whose file name matches a glob for the game exe.
 */
public class NameFinder extends SimpleFileVisitor<Path> {

  private static final Logger logger = Logger.getLogger(NameFinder.class.getName());

  /**
   * Each pattern is matched against the full path string of a directory before it is entered.
   */
  public static final PathPattern[] OSX_GAME_SCAN_BLACKLIST = {
    new PathPattern("/*/*/Library"),
    new PathPattern("/*/*/Network"),
    new PathPattern("/*/*/System"),
    new PathPattern("/*/*/bin"),
    new PathPattern("/*/*/cores"),
    new PathPattern("/*/*/dev"),
    new PathPattern("/*/*/etc"),
    new PathPattern("/*/*/net"),
    new PathPattern("/*/*/private"),
    new PathPattern("/*/*/sbin"),
    new PathPattern("/*/*/tmp"),
    new PathPattern("/*/*/usr"),
    new PathPattern("/*/*/var")
  };

  /**
   * These are matched against the path with its first two characters removed, as done in
   * preVisitDirectory.
   */
  public static final PathPattern[] WIN_GAME_SCAN_BLACKLIST = {
    new PathPattern("/Windows", true),
    new PathPattern("/$Recycle.Bin", true),
    new PathPattern("/RECYCLER", true),
    new PathPattern("/ProgramData", true),
    new PathPattern("/Documents and Settings", true),
    new PathPattern("/System Volume Information", true)
  };

  private final PathMatcher matcher;
  /**
   * getGameInstalls returns this list itself, so callers see later additions; setWowInstalls
   * replaces it wholesale.
   */
  private List<Path> gameInstalls = new ArrayList<>();

  public NameFinder(String exeName) {
    if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "GameExe: {0}", exeName);
    // The glob is tested against the file name only, so a plain name without wildcards such as
    // "Game.app" needs an exact name match in any directory.
    matcher = FileSystems.getDefault().getPathMatcher("glob:" + exeName);
  }

  public List<Path> getGameInstalls() {
    return gameInstalls;
  }

  public void setWowInstalls(List<Path> wowInstalls) {
    this.gameInstalls = wowInstalls;
  }

  // Skip blacklisted directories, otherwise check the directory name.
  @Override
  public FileVisitResult preVisitDirectory(Path dir,
          BasicFileAttributes attrs) throws IOException {

    FileVisitResult result = FileVisitResult.CONTINUE;

    // Check for skip directories
    PathPattern[] blacklist = new PathPattern[0];
    // On an OS that is neither Mac nor Windows the blacklist stays empty, the loop does nothing
    // and no directory is skipped.
    boolean skip = false;
    if (OSUtils.isMac()) {
      blacklist = OSX_GAME_SCAN_BLACKLIST;
    } else if (OSUtils.isWindows()) {
      blacklist = WIN_GAME_SCAN_BLACKLIST;
    }
    for (PathPattern pattern : blacklist) {
      // On Windows, strip the drive letter before matching
      if (OSUtils.isWindows()) {
        String dirString = dir.toString();
        // Dropping two characters removes the drive prefix, e.g. "C:\Windows" becomes "\Windows"
        // and the root "C:\" becomes "\".
        skip = pattern.matches(dirString.substring(2, dirString.length()));
      } else {
        skip = pattern.matches(dir.toString());
      }
      // The first matching pattern wins; the loop breaks so a later non-match cannot reset skip.
      if (skip) {
        if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Skipping ''{0}''.", dir);
        // SKIP_SUBTREE keeps the walker out of this directory's children.
        result = FileVisitResult.SKIP_SUBTREE;
        break;
      }
    }
    if (!skip) {
      if(logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, "checking ''{0}''.", dir);
      // Directories are name-checked too, which is how an .app bundle directory is found; a
      // skipped directory is not checked.
      checkName(dir);
    }

    return result;
  }

  // Check each file's name.
  @Override
  public FileVisitResult visitFile(Path file,
          BasicFileAttributes attr) throws IOException {
    // Files are checked by name only, and scanning always continues after a match.
    checkName(file);
    return FileVisitResult.CONTINUE;
  }

  // Ignore files which could not be accessed.
  @Override
  public FileVisitResult visitFileFailed(Path file,
          IOException exc) throws IOException {
    // Unreadable entries are passed over so one failure does not end the walk.
    return FileVisitResult.CONTINUE;
  }

  // Compare the filename against the glob pattern.
  public void checkName(Path file) {
    // getFileName returns null for a root such as "/" or "C:\", hence the null guard.
    Path name = file.getFileName();
    if (name != null && matcher.matches(name)) {
      if(logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Found game install: {0}", file.toString());
      gameInstalls.add(file);
    }
  }

}
