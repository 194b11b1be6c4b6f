package com.zaltevia.minion.util;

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

/**
 * A simple visitor of files. Checks to see if a file matches the input
 * criteria.
 * <p>
 * Ex. we found "Wow.exe"!
 */
public class NameFinder extends SimpleFileVisitor<Path> {

  private static final Logger logger = Logger.getLogger(NameFinder.class.getName());

  private final PathMatcher matcher;
  private List<Path> gameInstalls = new ArrayList<>();

  public NameFinder(String exeName) {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("GameExe: " + exeName);
    }
    // The glob is matched against the last name element only, so a pattern with a directory part
    // never matches. Wildcards in exeName act as glob syntax.
    matcher = FileSystems.getDefault().getPathMatcher("glob:" + exeName);
  }

  public List<Path> getGameInstalls() {
    return gameInstalls;
  }

  /**
   * Replaces the list, so later matches go into the list passed in.
   */
  public void setWowInstalls(List<Path> wowInstalls) {
    this.gameInstalls = wowInstalls;
  }


  // Compares the glob pattern against
  // the file or directory name.
  public void checkName(Path file) {
    // A root path has no file name and yields null here, so it is never matched.
    Path name = file.getFileName();

    if (name != null && matcher.matches(name)) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Found game install: " + file.toString());
      }
      // Matches accumulate across walks; nothing here clears the list.
      gameInstalls.add(file);
    }
  }

  // Invoke the pattern matching
  // method on each directory.
  @Override
  public FileVisitResult preVisitDirectory(Path dir,
      BasicFileAttributes attrs) throws IOException {
    // Directories are matched too, and their contents are still walked.
    checkName(dir);
    return FileVisitResult.CONTINUE;
  }

  // Invoke the pattern matching
  // method on each file.
  @Override
  public FileVisitResult visitFile(Path file,
      BasicFileAttributes attrs) throws IOException {
    checkName(file);
    return FileVisitResult.CONTINUE;
  }

  // Skip files that can't be visited.
  @Override
  public FileVisitResult visitFileFailed(Path file,
                                         IOException exc) throws IOException {
    // The default would rethrow and end the walk; returning CONTINUE skips unreadable entries
    // instead.
    return FileVisitResult.CONTINUE;
  }
}
