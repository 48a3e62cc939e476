/*
 * Holds one file-set entry as package-visible fields that Maven sets by name. The no-argument
 * constructor serves that injection, and the other builds entries in code.
 */
package io.confluent.connect.packaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of files for the archive: the files of {@code directory} matching {@code includes}, put
 * under {@code outputDirectory}. Maven fills it from a {@code <fileSet>} of the goal's
 * {@code <fileSets>}.
 */
public class FileSet {
  String directory;
  String outputDirectory;
  /**
   * Starts empty so an entry without includes has an empty list; the three-argument constructor
   * stores whatever list it is given.
   */
  List<String> includes = new ArrayList<>();

  public FileSet() {
  }

  public FileSet(String directory, String outputDirectory, List<String> includes) {
    this.directory = directory;
    this.outputDirectory = outputDirectory;
    this.includes = includes;
  }
}
