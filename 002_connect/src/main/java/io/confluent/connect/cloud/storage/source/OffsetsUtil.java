package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.cloud.storage.source.util.FileListConverter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.connect.storage.OffsetStorageReader;

public class OffsetsUtil {

    /**
     * Retrieves the distributed offsets of all the tasks for this connector.
     *
     * @return offsets for partitions
     */
    public static Map<Map<String, String>, Map<String, Object>> readSourceOffsets(
            String connectorName, int maxTasks, OffsetStorageReader offsetStorageReader) {
        // Look up task ids well beyond maxTasks
        List<Map<String, String>> tasksOffsets = IntStream.range(0, maxTasks + 1000)
                .mapToObj(id -> StorageSourceConnectorConfig.generateFullTaskId(connectorName, id))
                .map(OffsetsUtil::buildGenericSourcePartition)
                .collect(Collectors.toList());

        // Partitions with nothing stored come back as null and are left out of the result.
        return offsetStorageReader.offsets(tasksOffsets).entrySet().stream()
                // Filter tasks with no offsets
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Extract set of completed files from offset all partitions.
     *
     * @param offsets map of all offsets
     * @param fileListConverter
     * @return set of completed files
     */
    public static Set<StorageObjectMetadata> completed(
            Map<Map<String, String>, Map<String, Object>> offsets,
            FileListConverter fileListConverter) {
        // Every offset present must hold a "completedFiles" string. Files completed by several
        // tasks collapse into one set entry through equals and hashCode.
        return offsets.entrySet().stream()
                .map(offset -> (String) offset.getValue().get("completedFiles"))
                .map(fileListConverter::convertToMetadata)
                .flatMap(List::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Extract set of completed files for a given task id.
     *
     * @param offsets map of all offsets
     * @param taskId id of the task
     * @param fileListConverter
     * @return set of completed files for the given task id
     */
    public static List<StorageObjectMetadata> completedByTask(
            Map<Map<String, String>, Map<String, Object>> offsets,
            String taskId,
            FileListConverter fileListConverter) {

        // An unknown task, or an offset without "completedFiles", gives an empty list.
        Map<String, Object> taskOffset =
                offsets.getOrDefault(buildGenericSourcePartition(taskId), Collections.emptyMap());
        String completedFiles =
                (String) taskOffset.get("completedFiles");

        return completedFiles != null ? fileListConverter.convertToMetadata(completedFiles)
                : Collections.emptyList();
    }

    /**
     * Group files by timestamp.
     *
     * @param files the list of files to group
     * @return map of grouped files and their timestamp
     */
    public static TreeMap<Instant, List<StorageObjectMetadata>> groupByTimestamp(
            Collection<StorageObjectMetadata> files) {
        // Keys are creation times in ascending order, and files with equal timestamps share one
        // list. A single file stays an immutable singleton list.
        return files.stream()
                .collect(Collectors.toMap(StorageObjectMetadata::creationTime,
                        Collections::singletonList,
                        (a, b) -> {
                            List<StorageObjectMetadata> another = a;
                            // Lazily create list allowing modification
                            if (another.size() == 1) {
                                another = new ArrayList<>(a);
                            }
                            another.addAll(b);
                            return another;
                        },
                        TreeMap::new));
    }

    /**
     * Extracts the offset of the file with the earliest timestamp
     *
     * @param files grouped files
     */
    public static Instant earliestOffset(final TreeMap<Instant, List<StorageObjectMetadata>> files) {
        // An empty assignment yields Instant.MIN.
        return files.isEmpty() ? Instant.MIN : files.firstKey();
    }

    /**
     * Extracts earliest offset for a given task id.
     *
     * @param offsets map of all offsets.
     * @param taskId id of the task to extract earliest offset for.
     * @return earliest offset
     */
    public static Instant earliestPersistedOffset(
            Map<Map<String, String>, Map<String, Object>> offsets, String taskId) {

        Map<String, Object> taskOffset =
                offsets.getOrDefault(buildGenericSourcePartition(taskId), Collections.emptyMap());
        String earliestPersistedTimestamp =
                (String) taskOffset.get("earliestIncomplete");

        // Instant.MIN when the task has no stored "earliestIncomplete".
        return earliestPersistedTimestamp != null ? Instant.parse(earliestPersistedTimestamp)
                : Instant.MIN;
    }

    /**
     * Remove completed files from assignment.
     *
     * @param files           files to process
     * @param completedSlots map of completed files
     */
    public static void removeCompleted(
            TreeMap<Instant, List<StorageObjectMetadata>> files,
            TreeMap<Instant, List<StorageObjectMetadata>> completedSlots) {

        // Modifies files in place. Timestamps not assigned to this task are ignored.
        completedSlots.forEach((completedSlot, completedFiles) -> {
            List<StorageObjectMetadata> assignedFiles = files.get(completedSlot);
            if (assignedFiles == null) {
                return;
            }

            // A one-file slot may be an immutable singleton list, so its key is removed instead of
            // calling removeAll on it.
            if (assignedFiles.size() == 1) {
                if (completedFiles.contains(assignedFiles.get(0))) {
                    files.remove(completedSlot);
                }
            } else {
                assignedFiles.removeAll(completedFiles);
                if (assignedFiles.isEmpty()) {
                    files.remove(completedSlot);
                }
            }
        });
    }

    /**
     * Utility method to build map for offset tracking
     *
     * @param taskId unique identifier of the task
     * @return single entity map
     */
    public static Map<String, String> buildGenericSourcePartition(String taskId) {
        // The partition is {"taskId": id}. Writes and lookups must build it the same way for
        // stored offsets to be found.
        return Collections.singletonMap(GenericStorageSourceTask.SOURCE_PARTITION_KEY, taskId);
    }

    /**
     * Utility method to build map for offset tracking
     *
     * @param fileListConverter
     * @param genericOffset an object to store the offsets
     * @param recordNum current record number
     * @return map containing offset object
     */
    public static Map<String, String> buildGenericSourceOffset(FileListConverter fileListConverter, GenericOffset genericOffset,
                                                               long recordNum) {
        // All values are strings. "completedFiles" and "earliestIncomplete" are the keys read back
        // by completed, completedByTask and earliestPersistedOffset.
        Map<String, String> sourceOffset = new LinkedHashMap<>();
        sourceOffset.put("earliestIncomplete",
                String.valueOf(genericOffset.timestamp()));
        sourceOffset.put("completedFiles",
                fileListConverter.convertFromMetadata(genericOffset.completed()));
        sourceOffset.put("recordNum",
                String.valueOf(recordNum));

        return sourceOffset;
    }
}
