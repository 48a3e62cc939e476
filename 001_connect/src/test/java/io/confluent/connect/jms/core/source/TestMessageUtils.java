/*
 * Reads every resource found under a package on the classpath and deserializes each one into the
 * given Message type with the shared mapper. The results come back in the resource set's iteration
 * order. Loading stops at the first resource that is missing, reports no available bytes or fails
 * to parse, after logging which file it was.
 */
package io.confluent.connect.jms.core.source;

import com.google.common.base.Preconditions;

import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jms.Message;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestMessageUtils {

  private static final Logger LOG = LoggerFactory.getLogger(TestMessageUtils.class);

  public static <T extends Message> List<T> loadMessages(String packageName, Class<T> cls)
      throws IOException {
    // A null package name is rejected before any classpath scan starts.
    Preconditions.checkNotNull(packageName, "packageName cannot be null");
    Reflections reflections = new Reflections(packageName, new ResourcesScanner());
    // The ".*" include pattern matches every resource name the scanner found.
    Set<String> resources = reflections.getResources(new FilterBuilder.Include(".*"));
    List<T> datas = new ArrayList<>(resources.size());

    for (String resource : resources) {
      LOG.trace("Loading resource {}", resource);
      // Make the resource path absolute
      File resourceFile = new File("/" + resource);
      try (InputStream inputStream = cls.getResourceAsStream(resourceFile.getAbsolutePath())) {
        if (inputStream == null || inputStream.available() == 0) {
          throw new IOException("Unable to read resource " + resourceFile.getAbsolutePath());
        }
        T data = ObjectMapperFactory.INSTANCE.readValue(inputStream, cls);
        datas.add(data);
      } catch (IOException ex) {
        // The error is logged with the file name and then rethrown unchanged, so callers still
        // receive the IOException.
        LOG.error("Exception thrown while loading {}", resourceFile, ex);
        throw ex;
      }
    }
    return datas;
  }
}
