package io.confluent.connect.cloud.storage.source.util;

import com.google.re2j.Pattern;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a list of regex and produces the correct Kafka topic for a filename based on a list of
 * the regular expressions that used to extract the fields.
 */
public class RegexListTopicMapper {

  private static final Logger log = LoggerFactory.getLogger(RegexListTopicMapper.class);

  private final Map<String, Pattern> mapper;

  public RegexListTopicMapper(StorageSourceConnectorConfig config) {
    Map<String, Pattern> mutableMapper = new LinkedHashMap<>();
    Collection<String> topicRegexes = config.getTopicRegexList();
    // An empty list is rejected when the mapper is built, not later at lookup time.
    if (topicRegexes.isEmpty()) {
      throw new ConfigException("topic.regex.list"
          + " cannot be empty when the connector runs in "
          + StorageSourceConnectorConfig.Mode.GENERIC
          + " mode."
      );
    }
    log.debug("Creating regex topic mapper for " + topicRegexes + "regular expressions");
    // each entry has the form "<topic>:<regex>"
    for (String entry : topicRegexes) {
      // An entry without a colon fails here with ArrayIndexOutOfBoundsException.
      String[] pair = entry.split(":", 2);
      String kafkaTopic = pair[0];
      String regex = pair[1];
      log.debug("Registering regex '{}' to Kafka topic '{}'", regex, kafkaTopic);
      // Keyed by topic, so a repeated topic keeps its last regex but stays at the position of its
      // first entry.
      mutableMapper.put(kafkaTopic, Pattern.compile(regex));
    }

    mapper = Collections.unmodifiableMap(mutableMapper);
  }

  /**
   * Returns the Kafka topic if one of the {@link Pattern}s matches the parameter.
   *
   * @param objectPath complete Path for the File that is being processed.
   * @return Optional topic name
   */
  public Optional<String> map(String objectPath) {
    // Patterns are tried in configuration order, and the first one matching the whole path wins.
    // Partial matches do not count.
    return mapper.entrySet()
        .stream()
        .filter(e -> e.getValue().matcher(objectPath).matches())
        .peek(e -> log.trace(
            "Object path '{}' maps to Kafka topic '{}' by regex '{}'",
            objectPath,
            e.getKey(),
            e.getValue()
        ))
        .findFirst()
        .map(Map.Entry::getKey);
  }
}
