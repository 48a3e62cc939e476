package io.confluent.connect.cloud.storage.source;

/**
 * Hook methods with empty bodies, so subclasses override only the events they need.
 */
public class TaskOffsetTrackerListener {

  // This is called when task tracker polls.
  void onTrackTaskProgress() {
  }

  // This is called when we scan and sort the objects processed by this task.
  void onScanAndSortBucket() {
  }

  // This is called when task reconfiguration was requested.
  void onRequestTaskReconfiguration() {
  }
}
