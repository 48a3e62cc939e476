package io.confluent.connect.hdfs3;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageObject;
import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;
import io.confluent.license.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hdfs3Storage implements SourceStorage {

  private static final Logger log = LoggerFactory.getLogger(Hdfs3Storage.class);
  private static final String FILE_PATTERN = ".+[+][\\d]+[+][\\d]+[.].*";
  private static final String PATH_PATTERN = ".+";
  /**
   * Matches the URI path only, e.g. "/topics/orders/partition=0/orders+0+0000000100.avro": a name,
   * two '+'-prefixed digit runs, then '.' and an extension.
   */
  private final static Pattern FULL_PATH_PATTERN
          = Pattern.compile(String.format("^(\\/%s)*\\/%s$", PATH_PATTERN, FILE_PATTERN));

  private final FileSystem fs;
  private final Hdfs3SourceConnectorConfig config;
  private final String url;
  private boolean ownsFileSystem;
  private ScheduledExecutorService scheduledExecutor;

  /**
   * Constructor used by connector to instantiate object.
   *
   * @param config Connector configuration properties
   * @throws IOException Exception thrown when failed to create file system
   */
  public Hdfs3Storage(Hdfs3SourceConnectorConfig config) throws IOException {
    this.config = config;
    this.url = config.getStoreUrl();
    // Kerberos login has to happen before the file system is created, so that the new instance
    // runs as the logged-in user. newInstance returns an uncached FileSystem owned by this object.
    configureKerberosAuthentication();
    this.fs = FileSystem.newInstance(URI.create(url), config.getHadoopConfiguration());
    this.ownsFileSystem = true;
  }

  /**
   * Constructor with an injected file system.
   *
   * @param config Connector configuration properties
   */
  public Hdfs3Storage(Hdfs3SourceConnectorConfig config, String url, FileSystem fileSystem) {
    // This path skips Kerberos setup, so no renew thread exists and close() does nothing.
    this.config = config;
    this.url = url;
    this.fs = fileSystem;
  }

  /**
   * Get first object key.
   *
   * @param path The path to the folder to list object keys.
   * @return String
   */
  @Override
  public String getFirstObjectKey(String path) {
    return getNextObjectKey(path, null, config.getExtension());
  }

  /**
   * Get list of directories in the path.
   *
   * @return the paths of partitions
   */
  @Override
  public List<String> getPartitions() {
    List<FileStatus> topics = list(config.getStoreUrl() + config.getTopicsDir());
    List<String> partitionDirs = new ArrayList<>();
    for (FileStatus topic : topics) {
      // Discard tmp folders
      if (!topic.getPath().toString().endsWith("+tmp")) {
        // The trailing delimiter marks each entry as a directory prefix for later lookups.
        partitionDirs.add(topic.getPath().toString() + config.getDirectoryDelimiter());
      }
    }
    return partitionDirs;
  }

  /**
   * Not supported by the HDFS3 storage.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public Map<Instant, List<StorageObjectMetadata>> listObjectsFromRootDirectory(String rootDirectory,
      long minimumPartitionDate, long maximumPartitionDate,
      AtomicReference<String> partitionTimeFormat) {
    throw new UnsupportedOperationException(
        "Implementation not added in HDFS3 Storage class.");
  }

  /**
   * Not supported by the HDFS3 storage.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public List<String> listFoldersGenericMode(String path, int depth) {
    throw new UnsupportedOperationException(
        "Implementation not added in HDFS2 Storage class.");
  }

  /**
   * List folders given a path and depth.
   *
   * @param path The path to list and inspect folders under.
   * @param depth Maximum directory depth the hierarchy should be traversed. For example, A depth
   *              of 2 means that we can go two directories deep into the object hierarchy.
   * @return List<String>
   */
  @Override
  public List<String> listFolders(String path, int depth) {
    // Asserts run only with -ea. With them off, a depth of 0 or less never reaches the depth == 1
    // case and keeps recursing.
    assert depth > 0;
    if (!path.startsWith(config.getStoreUrl())) {
      path = config.getStoreUrl() + path;
    }

    List<String> folderList = new ArrayList<>();
    List<FileStatus> files = list(path);
    final String delimiter = config.getDirectoryDelimiter();

    files.stream()
            .map(fileStatus -> fileStatus.getPath().toString())
            .filter(fileName -> !fileName.endsWith("+tmp"))
            .forEach(fileName -> {
              if (depth == 1) {
                folderList.add(fileName + delimiter);
              } else {
                // Each level goes one directory deeper. Depth 2 from the topics dir yields
                // "<topic>/<partition>" entries, each with the delimiter appended.
                folderList.addAll(listFolders(fileName, depth - 1));
              }
            });

    return folderList.stream().collect(Collectors.toList());
  }

  /**
   * Creates and returns an object implementing {@link StorageObject} with the URL of the file.
   *
   * @param object the url of a file on hdfs
   * @return a created object
   */
  @Override
  public StorageObject getStorageObject(String object) {
    return new Hdfs3StorageObject(fs, object);
  }

  /**
   * Not supported by the HDFS3 storage.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public List<StorageObject> getListOfStorageObjects(String path) {
    throw new UnsupportedOperationException(
        "Implementation not added in HDFS3 Storage class.");
  }

  /**
   * Check if a path exists
   *
   * @return true if the given path exists, false otherwise
   */
  @Override
  public boolean exists(String path) {
    try {
      // A blank path returns false without contacting the file system.
      return StringUtils.isNotBlank(path) && fs.exists(new Path(path));
    } catch (IOException e) {
      throw new ConnectException(MessageFormat.format("Error in locating file {0}", path), e);
    }
  }

  /**
   * Check if a path exists
   *
   * @return true if the currently set path exists, false otherwise
   */
  @Override
  public boolean bucketExists() {
    try {
      return StringUtils.isNotBlank(config.getStoreUrl()) && fs.exists(new Path(config.getStoreUrl()));
    } catch (IOException e) {
      throw new ConnectException("Error in getting Hdfs url", e);
    }
  }

  /**
   * List Objects recursively from the given path
   *
   * @param topicDir path from which to search
   * @return fileList list of objects
   */
  public List<FileStatus> getRecursiveFileList(String topicDir) {
    List<FileStatus> fileList = new ArrayList<>();
    try {
      RemoteIterator<LocatedFileStatus> fileStatusListIterator = fs.listFiles(new Path(topicDir),
              true);
      while (fileStatusListIterator.hasNext()) {
        fileList.add(fileStatusListIterator.next());
      }
      log.info("listing file from path {}", topicDir);
      // Path order is lexicographic on the URI string, and getNextFile walks files in this order.
      // "orders+0+10.avro" sorts before "orders+0+9.avro", so offsets only order correctly when
      // zero-padded.
      fileList.sort(Comparator.comparing(FileStatus::getPath));
      return fileList;
    } catch (FileNotFoundException e) {
      return new ArrayList<>();
    } catch (IOException e) {
      throw new ConnectException("unable to list file from hdfs", e);
    }
  }

  /**
   * Open the file at the given path
   *
   * @param filePath URL of the file
   * @return storage object for the file
   */
  @Override
  public StorageObject open(String filePath) {
    log.trace("Opening file stream from path {}", filePath);
    return new Hdfs3StorageObject(fs, filePath);
  }

  /**
   * List files in the given path
   *
   * @param folderPath path of the folder to list.
   * @return the file statuses in the folder, or an empty list if it does not exist.
   */
  public List<FileStatus> list(String folderPath) {
    if (!folderPath.startsWith(config.getStoreUrl())) {
      folderPath = config.getStoreUrl() + folderPath;
    }

    try {
      if (fs.exists(new Path(folderPath))) {
        log.info("get the list of file from the path {}", folderPath);
        // Lists one level only. If the folder disappears between exists and listStatus, the
        // resulting IOException surfaces as a ConnectException.
        return Arrays.asList(fs.listStatus(new Path(folderPath)));
      } else {
        log.info("folder path {} does not exist", folderPath);
        return new ArrayList<>();
      }
    } catch (IOException e) {
      throw new ConnectException("Failed to file list of file", e);
    }
  }

  /**
   * Get the object URL for a given topic
   *
   * @param topic the topic to fetch URL for
   * @param previousObject previous object, can be null
   * @param fileExtension file extension to filter for
   * @return a file URL path of hdfs
   */
  @Override
  public String getNextObjectKey(String topic, String previousObject, String fileExtension) {
    // The fileExtension argument is only logged. Filtering is done by isValidExtension against the
    // config.
    List<FileStatus> listFile = checkForFileExtension(getRecursiveFileList(topic), fileExtension);
    listFile = filterInvalidFile(listFile, fileExtension);
    log.trace("Get next object from topic {} using previous object {} and extension {}",
              topic, previousObject, fileExtension);

    return getNextFile(listFile, previousObject, fileExtension);
  }

  private List<FileStatus> filterInvalidFile(List<FileStatus> listFile, String extension) {
    List<FileStatus> validFileStatusList = new ArrayList<>();
    listFile.forEach(file -> {
      Matcher matcher = Hdfs3Storage.FULL_PATH_PATTERN.matcher(file.getPath().toUri().getPath());
      if (matcher.matches() && isValidExtension(file.getPath().getName(), config)) {
        validFileStatusList.add(file);
      } else {
        log.debug("Removing " + file.getPath() + " from list of blobs");
      }
    });
    return validFileStatusList;
  }

  /**
   * Get all objects in the given path
   *
   * @param path path to search for blobs
   * @return list of object URLs in the path with a valid extension
   */
  @Override
  public List<String> getObjects(String path) {
    // The trailing delimiter keeps the prefix check exact. For path "orders1" the prefix becomes
    // "orders1/", so files under a sibling "orders10" are excluded.
    if (!path.endsWith(config.getDirectoryDelimiter())) {
      path = path + config.getDirectoryDelimiter();
    }

    if (!path.startsWith(config.getStoreUrl())) {
      path = config.getStoreUrl() + path;
    }

    final String fullPath = path;

    return getRecursiveFileList(path).stream()
            .map(fileStatus -> fileStatus.getPath().toString())
            .filter(name -> name.startsWith(fullPath) && isValidExtension(name, config))
            .collect(Collectors.toList());
  }

  /**
   * Not supported by the HDFS3 storage.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public Map<Instant, List<StorageObjectMetadata>> getObjectMetadata(
      String rootDirectory, long minimumPartitionDate,
      long maximumPartitionDate, AtomicReference<String> timestampPath
  ) {
    throw new UnsupportedOperationException(
        "Implementation not added in HDFS3 Storage class.");
  }

  /**
   * Filter a list of FileStatus objects to include only a given file extension.
   *
   * @param fileList   the file list to filter
   * @param extension: the extension to include
   *
   * @return a list of FileStatus objects with the given file extension
   */
  public List<FileStatus> checkForFileExtension(List<FileStatus> fileList, String extension) {
    List<FileStatus> filterList = new ArrayList<>();
    for (FileStatus fileStatus : fileList) {
      if (isValidExtension(fileStatus.getPath().getName(), config)) {
        filterList.add(fileStatus);
      }
    }
    log.info("filter the file list on the basis of extension {}", extension);
    return filterList;
  }

  /**
   * Get the next file URL given previous object.
   * If the previous object is null, return the first object in the list.
   *
   * @param fileList List of HDFS file status for files under the directory.
   * @param previousObject URL of the file.
   * @param extension: the extension to filter by
   *
   * @return a file URL path of hdfs
   */
  public String getNextFile(List<FileStatus> fileList, String previousObject, String extension) {
    // remove invalid file form the list
    fileList = filterInvalidFile(fileList, extension);
    if (fileList.isEmpty()) {
      log.info("file list is empty");
      // An empty string means "no file". Callers must treat "" as nothing to read, never as a key.
      return "";
    }
    if (previousObject == null) {
      return fileList.get(0).getPath().toString();
    } else {
      // The previous key is widened to a full URL so that the equals check against listed paths
      // can match.
      if (!previousObject.startsWith(config.getStoreUrl())) {
        previousObject = config.getStoreUrl() + previousObject;
      }

      // Linear scan for the previous file. If it is absent, the iterator is exhausted and "" is
      // returned, just as when the previous file was the last one.
      Iterator<FileStatus> iterator = fileList.iterator();
      while (iterator.hasNext()) {
        FileStatus objectSummary = iterator.next();
        if (objectSummary.getPath().toString().equals(previousObject)) {
          break;
        }
      }

      if (iterator.hasNext()) {
        FileStatus objectSummary = iterator.next();
        return objectSummary.getPath().toString();
      }
    }
    return "";
  }

  protected void configureKerberosAuthentication() {
    try {
      final String hadoopHome = config.getString("hadoop.home");
      // This is a JVM-wide system property, shared by everything else in the process.
      System.setProperty("hadoop.home.dir", hadoopHome);

      final String hadoopConfDir = config.getString("hadoop.conf.dir");
      log.info("Hadoop configuration directory {}", hadoopConfDir);
      Configuration conf = config.getHadoopConfiguration();
      // An empty conf dir means no site files are added, and the Hadoop configuration keeps only
      // what the connector config supplied.
      if (!hadoopConfDir.equals("")) {
        conf.addResource(new Path(hadoopConfDir + config.getDirectoryDelimiter() + "core-site.xml"));
        conf.addResource(new Path(hadoopConfDir + config.getDirectoryDelimiter() + "hdfs-site.xml"));
      }

      boolean secureHadoop = config.getBoolean("hdfs.authentication.kerberos");
      if (secureHadoop) {
        SecurityUtil.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS, conf);

        String principalConfig = config.getString("connect.hdfs.principal");
        String keytab = config.getString("connect.hdfs.keytab");

        if (principalConfig == null || keytab == null) {
          throw new ConfigException(
                  "Hadoop is using Kerberos for authentication, you need to provide both a connect "
                          + "principal and the path to the keytab of the principal."
          );
        }

        conf.set("hadoop.security.authentication", "kerberos");
        conf.set("hadoop.security.authorization", "true");
        // getServerPrincipal replaces a "_HOST" token in a principal with this host name.
        String hostname = InetAddress.getLocalHost().getCanonicalHostName();
        String namenodePrincipalConfig = config.getString("hdfs.namenode.principal");
        String namenodePrincipal = SecurityUtil.getServerPrincipal(
                namenodePrincipalConfig,
                hostname
        );

        // A namenode principal already set, for example by hdfs-site.xml, takes precedence over
        // hdfs.namenode.principal.
        if (conf.get("dfs.namenode.kerberos.principal") == null) {
          conf.set("dfs.namenode.kerberos.principal", namenodePrincipal);
        }

        log.info("Hadoop namenode principal: " + conf.get("dfs.namenode.kerberos.principal"));
        // UGI must be given the Kerberos-enabled configuration before the keytab login, or the
        // login would not use Kerberos.
        UserGroupInformation.setConfiguration(conf);
        String principal = SecurityUtil.getServerPrincipal(principalConfig, hostname);
        UserGroupInformation.loginUserFromKeytab(principal, keytab);
        final UserGroupInformation ugi = UserGroupInformation.getLoginUser();
        log.info("Login as: " + ugi.getUserName());

        final long renewPeriod = config.getLong("kerberos.ticket.renew.period.ms");

        log.info("Starting the Kerberos ticket renew thread with period {}ms.", renewPeriod);
        // A single non-daemon thread re-logs from the keytab every renewPeriod ms, starting one
        // period after login.
        scheduledExecutor = Executors.newScheduledThreadPool(1, ThreadUtils.createThreadFactory(
              "hdfs3-kerberos-refresh-%d", false));

        scheduledExecutor.scheduleAtFixedRate(() -> {
          try {
            // IOException is caught so the schedule keeps running. Any other exception would
            // cancel all later runs.
            ugi.reloginFromKeytab();
          } catch (IOException e) {
            log.error("Could not refresh kerberos ticket", e);
          }
        }, renewPeriod, renewPeriod, TimeUnit.MILLISECONDS);
      }
    } catch (Exception e) {
      // Every setup failure, including the ConfigException for a missing principal or keytab, is
      // rethrown as a ConnectException.
      throw new ConnectException("Reflection exception: ", e);
    }
  }

  /**
   * Stops the Kerberos ticket renew thread, if one was started, and closes the file system if
   * this object created it
   */
  @Override
  public void close() {
    if (scheduledExecutor != null) {
      // shutdown() does not wait for a relogin already in progress.
      scheduledExecutor.shutdown();
    }
    if (ownsFileSystem) {
      try {
        fs.close();
      } catch (IOException e) {
        log.warn("Failed to close file system for {}", url, e);
      }
    }
  }
}
