/*
 * Finds every JSON resource under a package and reads each into the caller's test-case class with
 * the shared mapper. It then names each case after its file so parameterized tests can report it.
 * The mapper's custom readers let the files hold schemas and records.
 */
package io.confluent.connect.utils;

import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;

/**
 * Loads test cases kept as JSON resource files.
 */
public class TestDataUtils {

  /**
   * A test case that takes its name from the file it was read from.
   */
  public interface NamedTest {
    String testName();

    void testName(String name);
  }

  /**
   * Reads every {@code *.json} resource under the package, in folders or jars, with
   * {@link ObjectMapperFactory#INSTANCE}, and names each case after its file without ".json".
   * The list is sorted by resource path; a package without such files gives an empty list.
   */
  public static <T extends NamedTest> List<T> loadJsonResourceFiles(String packageName, Class<T> cls)
      throws IOException {
    Reflections reflections = new Reflections(packageName, new ResourcesScanner());
    List<String> resources = new ArrayList<>(reflections.getResources(Pattern.compile(".*\\.json")));
    // Sorting makes the test order the same on every run, since the scanner returns an unordered
    // set.
    Collections.sort(resources);
    List<T> result = new ArrayList<>(resources.size());
    for (String resource : resources) {
      // Resource names are relative to the classpath root, so the leading slash keeps
      // getResourceAsStream from resolving them against the class's package.
      try (InputStream inputStream = cls.getResourceAsStream("/" + resource)) {
        if (inputStream == null) {
          throw new IOException("Unable to read resource " + resource);
        }
        T testCase = ObjectMapperFactory.INSTANCE.readValue(inputStream, cls);
        String fileName = resource.substring(resource.lastIndexOf('/') + 1);
        // For example, a resource at a/b/case1.json gets the name case1.
        testCase.testName(fileName.substring(0, fileName.length() - ".json".length()));
        result.add(testCase);
      }
    }
    return result;
  }
}
