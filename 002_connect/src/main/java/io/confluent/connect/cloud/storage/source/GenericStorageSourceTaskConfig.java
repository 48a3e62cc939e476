/*
 * Task settings: the connector settings plus the earliest timestamp and the serialized list of
 * files assigned to this task.
 */
package io.confluent.connect.cloud.storage.source;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class GenericStorageSourceTaskConfig extends StorageSourceConnectorConfig {

	public static final String EARLIEST = "earliest";
	public static final String FILES_CONFIG = "files";
	private static final String FILES_DOC = "List of files for this task to upload";

	/**
	 * Neither setting has a default, so ConfigDef rejects task properties missing either one.
	 */
	static ConfigDef config = config()
			.define(EARLIEST, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, FILES_DOC)
			.define(FILES_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, FILES_DOC);
	
	public GenericStorageSourceTaskConfig(Map<String, String> props) {
		super(config, props);
	}
}
