/*
 * Defines the HDFS 3 source settings by adding a Hadoop group and a Kerberos security group to the
 * storage source definition, and parses given properties against that combined definition.
 * config() builds a fresh definition on each call, so the constructor and any other caller see the
 * same keys. Each instance also owns one Hadoop Configuration that the file system is built with.
 */
package io.confluent.connect.hdfs3;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Settings of the HDFS 3 source: the storage source settings ({@code store.url} is the file
 * system URL, e.g. {@code hdfs://namenode:9000/}) plus the Hadoop and Kerberos ones.
 */
public class Hdfs3SourceConnectorConfig extends StorageSourceConnectorConfig {

  public static final String HADOOP_CONF_DIR_CONFIG = "hadoop.conf.dir";
  public static final String HADOOP_HOME_CONFIG = "hadoop.home";
  public static final String HDFS_AUTHENTICATION_KERBEROS_CONFIG = "hdfs.authentication.kerberos";
  public static final String CONNECT_HDFS_PRINCIPAL_CONFIG = "connect.hdfs.principal";
  public static final String CONNECT_HDFS_KEYTAB_CONFIG = "connect.hdfs.keytab";
  public static final String HDFS_NAMENODE_PRINCIPAL_CONFIG = "hdfs.namenode.principal";
  public static final String KERBEROS_TICKET_RENEW_PERIOD_MS_CONFIG =
      "kerberos.ticket.renew.period.ms";
  private static final String HDFS_GROUP = "HDFS";
  private static final String SECURITY_GROUP = "Security";

  /**
   * Created with the instance, so it holds whatever Hadoop loads by default; nothing shown here
   * copies these settings into it.
   */
  private final Configuration hadoopConfiguration = new Configuration();

  public Hdfs3SourceConnectorConfig(Map<String, String> props) {
    // The combined definition is passed up so the parent validates the Hadoop and Kerberos keys
    // together with its own.
    super(config(), props);
  }

  public static ConfigDef config() {
    // Starts from the parent's definition and adds to it, so every storage source key stays valid
    // here.
    ConfigDef configDef = StorageSourceConnectorConfig.config();
    int order = 0;
    configDef.define(HADOOP_CONF_DIR_CONFIG, Type.STRING, "", Importance.HIGH,
        "The Hadoop configuration directory, holding core-site.xml and hdfs-site.xml.",
        HDFS_GROUP, ++order, Width.MEDIUM, "Hadoop Configuration Directory");
    configDef.define(HADOOP_HOME_CONFIG, Type.STRING, "", Importance.HIGH,
        "The Hadoop home directory.", HDFS_GROUP, ++order, Width.MEDIUM, "Hadoop home directory");
    // The display order restarts at 1 for the security group, since ordering counts within a
    // group.
    order = 0;
    configDef.define(HDFS_AUTHENTICATION_KERBEROS_CONFIG, Type.BOOLEAN, false, Importance.HIGH,
        "Whether HDFS uses Kerberos for authentication.", SECURITY_GROUP, ++order, Width.SHORT,
        "HDFS Authentication Kerberos");
    // A null default leaves the principal, the keytab and the NameNode principal optional; nothing
    // here requires them when Kerberos is on.
    configDef.define(CONNECT_HDFS_PRINCIPAL_CONFIG, Type.STRING, null, Importance.HIGH,
        "The principal the connector logs in as.", SECURITY_GROUP, ++order, Width.MEDIUM,
        "Connect Kerberos Principal");
    configDef.define(CONNECT_HDFS_KEYTAB_CONFIG, Type.STRING, null, Importance.HIGH,
        "The path to the keytab of the connector's principal.", SECURITY_GROUP, ++order,
        Width.MEDIUM, "Connect Kerberos Keytab");
    configDef.define(HDFS_NAMENODE_PRINCIPAL_CONFIG, Type.STRING, null, Importance.HIGH,
        "The principal of the HDFS NameNode.", SECURITY_GROUP, ++order, Width.MEDIUM,
        "HDFS NameNode Kerberos Principal");
    // Defaults to one hour, i.e. 3,600,000 ms.
    configDef.define(KERBEROS_TICKET_RENEW_PERIOD_MS_CONFIG, Type.LONG, TimeUnit.HOURS.toMillis(1),
        Importance.LOW, "The period in milliseconds to renew the Kerberos ticket.",
        SECURITY_GROUP, ++order, Width.LONG, "Kerberos Ticket Renew Period (ms)");
    return configDef;
  }

  /**
   * The Hadoop configuration the file system is built with; the same object on every call.
   */
  public Configuration getHadoopConfiguration() {
    return hadoopConfiguration;
  }
}
