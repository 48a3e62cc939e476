/*
 * Defines every configuration key the FTPS sink accepts and parses connector properties against
 * that definition. The shared CONFIG is built once at class load by baseConfigDef. It layers the
 * storage sink keys from StorageSinkConnectorConfig, then the Ftps group for server, credentials,
 * working directory, security mode and compression. After those come the Kafka client SSL keys
 * under the ftps. prefix and the license keys. Two recommenders steer the format and Avro codec
 * choices shown to users, and a main method prints the whole definition as reStructuredText.
 */
package io.confluent.connect.ftps;

import io.confluent.connect.ftps.sink.format.avro.AvroFormat;
import io.confluent.connect.ftps.sink.format.csv.CsvFormat;
import io.confluent.connect.ftps.sink.format.json.JsonFormat;
import io.confluent.connect.ftps.sink.format.parquet.ParquetFormat;
import io.confluent.connect.ftps.sink.format.tsv.TsvFormat;
import io.confluent.connect.ftps.sink.storage.Compressor;
import io.confluent.connect.storage.StorageSinkConnectorConfig;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.ParentValueRecommender;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.SslConfigs;

public class FtpsSinkConnectorConfig extends StorageSinkConnectorConfig {
    /**
     * Holds the format classes offered for format.class; because static initializers run in
     * textual order, the static block fills it only after CONFIG has already been built with this
     * same object.
     */
    private static final GenericRecommender FORMAT_CLASS_RECOMMENDER = new GenericRecommender();
    /**
     * Recommends the codecs in AVRO_SUPPORTED_CODECS, bound to format.class with AvroFormat as its
     * parent value.
     */
    private static final ParentValueRecommender AVRO_COMPRESSION_RECOMMENDER =
            new ParentValueRecommender("format.class", AvroFormat.class, AVRO_SUPPORTED_CODECS);

    public static final String FTPS_PORT_CONFIG = "ftps.port";
    public static final int FTPS_PORT_DEFAULT = 21;
    private static final String FTPS_PORT_DISPLAY = "FTPS Port";
    private static final String FTPS_PORT_DOC =
            "Port number of FTPS server.";

    public static final String FTPS_HOST_CONFIG = "ftps.host";
    private static final String FTPS_HOST_DISPLAY = "FTPS Host";
    private static final String FTPS_HOST_DOC = "Ftps host to connect with.";

    public static final String FTPS_USERNAME_CONFIG = "ftps.username";
    private static final String FTPS_USERNAME_DISPLAY = "FTPS Username";
    private static final String FTPS_USERNAME_DOC = "Username for the ftps server.";

    public static final String FTPS_PASSWORD_CONFIG = "ftps.password";
    private static final String FTPS_PASSWORD_DISPLAY = "FTPS Password";
    private static final String FTPS_PASSWORD_DOC = "Password for the ftps server.";

    public static final String FTPS_WORKING_DIR_CONFIG = "ftps.working.dir";
    private static final String FTPS_WORKING_DIR_DISPLAY = "FTPS Working Directory";
    private static final String FTPS_WORKING_DIR_DOC =
            "The path to the directory on the FTPS server, that will contain all the files.";

    public static final String FTPS_COMPRESSION_TYPE_CONFIG = "ftps.compression.type";
    /**
     * Its toString becomes the default string for ftps.compression.type, and Kafka checks that
     * default against the same validator as user values when the key is defined.
     */
    public static final Compressor FTPS_COMPRESSION_TYPE_DEFAULT = Compressor.NONE;
    private static final String FTPS_COMPRESSION_TYPE_DISPLAY = "Compression type";
    private static final String FTPS_COMPRESSION_TYPE_DOC
            = "Compression type for file written to ftps. "
            + "Applied when using JsonFormat or ByteArrayFormat. "
            + "Available values: none, gzip.";

    public static final String FTPS_SECURITY_MODE_CONFIG = "ftps.security.mode";
    /**
     * Becomes the string default "EXPLICIT" through toString, since SecurityMode does not override
     * it.
     */
    public static final SecurityMode FTPS_SECURITY_MODE_DEFAULT = SecurityMode.EXPLICIT;
    private static final String FTPS_SECURITY_MODE_DISPLAY = "Security mode";
    private static final String FTPS_SECURITY_MODE_DOC =
            "The mode used to connect with the server. This is related to the establishment of the TLS connection and is up to to the client.";

    /**
     * Put in front of every embedded SSL key, so for example ssl.truststore.location is read as
     * ftps.ssl.truststore.location.
     */
    public static final String CONFIG_PREFIX = "ftps.";

    public static final ConfigDef CONFIG = baseConfigDef();

    static {
        // Limits the recommended format.class values to these five formats.
        FORMAT_CLASS_RECOMMENDER.addValidValues(
                Arrays.<Object>asList(
                        CsvFormat.class,
                        TsvFormat.class,
                        JsonFormat.class,
                        AvroFormat.class,
                        ParquetFormat.class
                )
        );
    }

    /**
     * Parses and validates props against CONFIG; keys defined without a default, such as
     * ftps.host, ftps.username, ftps.password and ftps.working.dir, must be present.
     */
    public FtpsSinkConnectorConfig(Map<String, String> props) {
        super(CONFIG, props);
    }

    /**
     * Order matters: addSecurityConfigs numbers the SSL keys from the current key count, so they
     * sort after the storage and Ftps keys added before them.
     */
    public static ConfigDef baseConfigDef() {
        ConfigDef configDef = StorageSinkConnectorConfig.newConfigDef(
                FORMAT_CLASS_RECOMMENDER,
                AVRO_COMPRESSION_RECOMMENDER
        );
        addFileServerConfigs(configDef);
        addSecurityConfigs(configDef);
        LicenseConfigUtil.addToConfigDef(configDef);
        return configDef;
    }

    private static void addSecurityConfigs(ConfigDef configDef) {
        final String group = "Security";
        final ConfigDef sslConfigDef = new ConfigDef();
        SslConfigs.addClientSslSupport(sslConfigDef);
        // embed copies each client SSL key with the prefix into the Security group, starting its
        // order at the number of keys already defined.
        configDef.embed(CONFIG_PREFIX, group, configDef.configKeys().size(), sslConfigDef);
    }

    protected static void addFileServerConfigs(ConfigDef configDef) {
        final String group = "Ftps";
        // Incremented after each use, so host, port, username, password and security mode get
        // orders 0 to 4 in the Ftps group; compression takes the remaining value, 5, without
        // incrementing.
        int orderInGroup = 0;

        // Port defaults to 21 and must be at least 1. Security mode and compression are stored as
        // strings that are checked by Validators.oneOfUppercase against the constants of
        // SecurityMode or Compressor, and the same enums supply their recommended values.
        configDef.define(
                        FTPS_HOST_CONFIG,
                        Type.STRING,
                        Importance.HIGH,
                        FTPS_HOST_DOC,
                        group,
                        orderInGroup++,
                        Width.NONE,
                        FTPS_HOST_DISPLAY
                )
                .define(
                        FTPS_PORT_CONFIG,
                        Type.INT,
                        FTPS_PORT_DEFAULT,
                        Validators.atLeast(1),
                        Importance.MEDIUM,
                        FTPS_PORT_DOC,
                        group,
                        orderInGroup++,
                        Width.NONE,
                        FTPS_PORT_DISPLAY
                )
                .define(
                        FTPS_USERNAME_CONFIG,
                        Type.STRING,
                        Importance.HIGH,
                        FTPS_USERNAME_DOC,
                        group,
                        orderInGroup++,
                        Width.NONE,
                        FTPS_USERNAME_DISPLAY
                )
                .define(
                        FTPS_PASSWORD_CONFIG,
                        Type.PASSWORD,
                        Importance.HIGH,
                        FTPS_PASSWORD_DOC,
                        group,
                        orderInGroup++,
                        Width.NONE,
                        FTPS_PASSWORD_DISPLAY
                )
                .define(
                        FTPS_WORKING_DIR_CONFIG,
                        Type.STRING,
                        Importance.HIGH,
                        FTPS_WORKING_DIR_DOC,
                        group,
                        configDef.configKeys().size(),
                        Width.LONG,
                        FTPS_WORKING_DIR_DISPLAY
                )
                .define(
                        FTPS_SECURITY_MODE_CONFIG,
                        Type.STRING,
                        FTPS_SECURITY_MODE_DEFAULT.toString(),
                        Validators.oneOfUppercase(SecurityMode.class),
                        Importance.LOW,
                        FTPS_SECURITY_MODE_DOC,
                        group,
                        orderInGroup++,
                        Width.LONG,
                        FTPS_SECURITY_MODE_DISPLAY,
                        Recommenders.enumValues(SecurityMode.class)
                ).define(
                        FTPS_COMPRESSION_TYPE_CONFIG,
                        Type.STRING,
                        FTPS_COMPRESSION_TYPE_DEFAULT.toString(),
                        Validators.oneOfUppercase(Compressor.class),
                        Importance.LOW,
                        FTPS_COMPRESSION_TYPE_DOC,
                        group,
                        orderInGroup,
                        Width.LONG,
                        FTPS_COMPRESSION_TYPE_DISPLAY,
                        Recommenders.enumValues(Compressor.class)
                );
    }

    /**
     * Prints the full definition, SSL and license keys included, as reStructuredText for
     * documentation.
     */
    public static void main(String[] args) {
        System.out.println(CONFIG.toEnrichedRst());
    }

    /**
     * Its constant names are the accepted values of ftps.security.mode, with EXPLICIT as the
     * default.
     */
    public enum SecurityMode {
        EXPLICIT,
        IMPLICIT,
    }
}
