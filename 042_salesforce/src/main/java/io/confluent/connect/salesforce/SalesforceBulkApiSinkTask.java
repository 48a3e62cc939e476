/*
 * Writes Kafka Connect sink records to one Salesforce object through the Bulk API. start logs in
 * over SOAP, builds the Bulk connection from the same session config, and describes the target
 * sObject into a field map shared with the JSON helper, so put works only after start. Each put
 * groups records by sink operation, taken from config or from an event type field, and creates one
 * parallel JSON job per operation. It uploads batches of at most 10000 records, polls until every
 * batch is Completed or Failed, reports each record's outcome, then closes the jobs. A Bulk API
 * error aborts the jobs, may trigger a re-login, and retries the whole collection with backoff.
 */
package io.confluent.connect.salesforce;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;
import com.sforce.async.Result;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.salesforce.SalesforceBulkApiSinkConnectorConfig.SinkOperation;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.RetryCounter;
import io.confluent.salesforce.util.SchemaUtil;
import io.confluent.salesforce.util.SoapClientUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink task for the Salesforce Bulk API
 */
public class SalesforceBulkApiSinkTask extends SinkTask {

  /**
   * Upper bound on records per uploaded batch, applied by both the plain partitioning and the
   * unique external id splitting.
   */
  private static final int BATCH_SIZE = 10000;
  private static final Logger log = LoggerFactory.getLogger(SalesforceBulkApiSinkTask.class);

  /**
   * Appended, with the API version, to the part of the SOAP service endpoint before "/services" to
   * form the Bulk REST endpoint.
   */
  private static final String SERVICES_ASYNC_ENDPOINT = "/services/async/";
  private static final String SERVICES_SOAP_ENDPOINT = "/services/Soap/u/";

  protected SalesforceBulkApiSinkConnectorConfig config;
  protected Reporter reporter;
  protected BulkConnection bulkConnection;
  protected BatchInfo batchInfo;
  protected PartnerConnection partnerConnection;
  protected SalesforceBulkApiUtil bulkUtil;
  /**
   * Keyed by field API name; the same map instance is handed to bulkUtil, so it must be filled
   * before any JSON is built.
   */
  private Map<String, Field> fieldsMap;
  /**
   * External id field name sent on every job; stays "Id" unless start finds a custom id field
   * configured.
   */
  private String id = "Id";
  private DescribeSObjectResult sobjectResult;

  public SalesforceBulkApiSinkTask() {}

  /**
   * Builds a task from a prepared field map without logging in or describing the object; id stays
   * "Id" here because the custom id flag is not read.
   */
  protected SalesforceBulkApiSinkTask(final Map<String, Object> settings,
                                      Map<String, Field> fieldsMap) {
    config = new SalesforceBulkApiSinkConnectorConfig(settings);
    this.fieldsMap = fieldsMap;
    bulkUtil = new SalesforceBulkApiUtil(this.fieldsMap, id, config);
  }

  /**
   * start
   *
   * @param settings configuration settings
   */
  @Override
  public void start(final Map<String, String> settings) {
    // Order matters: id must be chosen before bulkUtil is built, and login must precede the
    // describe call, which uses partnerConnection.
    config = new SalesforceBulkApiSinkConnectorConfig(settings);
    if (config.salesforceUseCustomIdField) {
      id = config.salesforceCustomIdFieldName;
    }
    fieldsMap = new HashMap<>();
    reporter = new Reporter();
    reporter.configure(config.reporterConfig());

    loginToSalesforce();

    updateFieldInformations(config.table());
    bulkUtil = new SalesforceBulkApiUtil(fieldsMap, id, config);
  }

  /**
   * put
   *
   * @param records records to send to Salesforce
   *
   * @throws ConnectException on any error
   */
  @Override
  public void put(Collection<SinkRecord> records) {
    // Throws ConnectException once retries run out or the error cannot be retried.
    tryBatch(records);
  }

  /**
   * The job map is filled in place so that tryBatch can abort jobs that were already created when
   * a later step fails.
   */
  private void putBatch(Collection<SinkRecord> records,
                        Map<SinkOperation, JobInfo> sinkOperationToJobMap)
      throws AsyncApiException {
    List<Batch> batchesList = new ArrayList<>();
    Map<SinkOperation, List<SinkRecord>> recordsBatchedBySinkOperation =
        batchRecordsBySinkOperation(records);

    // Creates every job before any upload; if all records were invalid the map is empty and no
    // job, batch or report is made.
    mapSinkOperationToJob(sinkOperationToJobMap, recordsBatchedBySinkOperation.keySet());
    Set<SinkOperation> sinkOperations = recordsBatchedBySinkOperation.keySet();
    //start all jobs
    for (SinkOperation operation : sinkOperations) {

      List<List<SinkRecord>> recordBatchesList;

      // Update and upsert by external id need batches without a repeated id; other cases just
      // split by size.
      if (config.salesforceUseCustomIdField && (operation == SinkOperation.UPDATE
          || operation == SinkOperation.UPSERT)) {
        recordBatchesList = getUniqueExternalIdBatches(recordsBatchedBySinkOperation.get(operation));
      } else {
        // Partitions by size only; for example 25000 records give batches of 10000, 10000 and
        // 5000.
        recordBatchesList = Lists.partition(recordsBatchedBySinkOperation.get(operation),
            BATCH_SIZE);
      }
      for (List<SinkRecord> r: recordBatchesList) {
        String jsonArray = bulkUtil.getJsonArrayString(r, operation);
        BatchInfo batchInfo = bulkConnection.createBatchFromStream(
            sinkOperationToJobMap.get(operation),
            new ByteArrayInputStream(jsonArray.getBytes(StandardCharsets.UTF_8))
        );
        // Keeps the records beside their batch so reportBatchResults can pair each result with its
        // record by position.
        batchesList.add(new Batch(r, batchInfo, sinkOperationToJobMap.get(operation)));
      }
    }

    // Waits for every batch of every job before reading any result, and closes the jobs only after
    // reporting.
    awaitCompletionForBatches(sinkOperationToJobMap.values());
    reportBatchResults(batchesList);
    closeAllJobs(sinkOperationToJobMap.values());
  }

  private void tryBatch(Collection<SinkRecord> records) {
    RetryCounter retryCounter =
        SalesforceBulkApiUtil.createRetryCounter(config.maxRequestRetryTimeMs());

    while (true) {
      // A fresh map for each attempt means only jobs from the failed attempt are aborted.
      Map<SinkOperation, JobInfo> sinkOperationToJobMap = new HashMap<>();
      try {
        putBatch(records, sinkOperationToJobMap);
        return;
      } catch (AsyncApiException e) {
        // Abort runs before re-login, so it still uses the Bulk connection of the failing session.
        abortJobs(sinkOperationToJobMap.values());
        // Throws ConnectException for non-retriable errors, which ends the loop without backoff.
        maybeRetryLogin(e, "Error while processing results");
        try {
          // Sleeps before the next attempt; throws once the total time passes
          // maxRequestRetryTimeMs.
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          log.error("Retry timeout reached. No more retries.");
          throw new ConnectException(e);
        }
      }
    }
  }

  /**
   * For a retriable error, replaces both connections with a fresh login; if that login fails, the
   * login error is thrown with the original error attached as suppressed.
   */
  void maybeRetryLogin(AsyncApiException e, String errorMessage) {
    if (SalesforceBulkApiUtil.isRetriable(e)) {
      log.info("Attempt to re-establish session after receiving invalid session ID exception.");
      logoutOfSalesforce();
      try {
        loginToSalesforce();
      } catch (RuntimeException loginException) {
        ConnectException connectException = new ConnectException(
            "Failed to re-establish session after receiving invalid session ID exception",
            loginException
        );
        connectException.addSuppressed(new ConnectException(
            errorMessage,
            e
        ));
        throw connectException;
      }
    } else {
      throw new ConnectException(errorMessage, e);
    }
  }

  /**
   * Best effort: an abort failure is logged at debug and the remaining jobs are still aborted.
   */
  void abortJobs(Collection<JobInfo> jobs) {
    jobs.forEach(job -> {
      try {
        bulkConnection.abortJob(job.getId());
      } catch (AsyncApiException e) {
        log.debug("Failed to abort job {}", job, e);
      }
    });
  }

  /**
   * partnerConnection is cleared even when logout fails, so a second call does nothing;
   * bulkConnection is left as is.
   */
  void logoutOfSalesforce() {
    log.debug("Logging out of Salesforce");
    try {
      if (partnerConnection != null)  {
        this.partnerConnection.logout();
      }
    } catch (ConnectionException e) {
      log.error("Error while logging out from salesforce");
    } finally {
      partnerConnection = null;
    }
  }

  /**
   * Takes a list of records and constructs a list of lists such that for each list,
   * the custom id fields are unique. Needed for update and upsert operations.
   * @param records List of Sink records to get seperate lists of unique external id values.
   * @return List of list of Sink Records.
   */
  private List<List<SinkRecord>> getUniqueExternalIdBatches(List<SinkRecord> records) {
    // Starts a new batch when an external id repeats or the batch is full. Example ids A, B, A, C
    // give [A, B] and [A, C]. Empty input gives an empty list, and the cast is safe because
    // validation already required a Struct value.
    List<List<SinkRecord>> recordBatches = new ArrayList<>();
    List<SinkRecord> batch = new ArrayList<>();
    Set<Object> externalIds = new HashSet<>();
    for (SinkRecord record: records) {
      Struct struct = (Struct)record.value();
      Object externalId = struct.get(config.salesforceCustomIdFieldName);
      if (externalIds.contains(externalId) || batch.size() == BATCH_SIZE) {
        recordBatches.add(batch);
        batch = new ArrayList<>();
        externalIds.clear();
      }
      batch.add(record);
      externalIds.add(externalId);
    }
    if (!batch.isEmpty()) {
      recordBatches.add(batch);
    }
    return recordBatches;
  }

  /**
   * Stop
   *
   * @throws ConnectException on any error
   */
  @Override
  public void stop() {
    // Only the SOAP session is ended; jobs are not touched here.
    logoutOfSalesforce();
    log.info("Stopping SalesforceBulkApiSinkTask");
  }

  /**
   * Return version number
   *
   * @return version number in string
   */
  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  /**
   * Salesforce login
   *
   * @throws ConnectException
   */
  protected void loginToSalesforce() {
    // The Bulk connection reuses this config, so it is built after the partner connection has set
    // the service endpoint.
    ConnectorConfig bulkApiConfig = SoapClientUtil.getSoapClientConfig(config, config.apiVersion());

    try {
      log.info("Logging in to Salesforce");
      partnerConnection = new PartnerConnection(bulkApiConfig);

      // Bulk API endpoint is derived from the SOAP service endpoint
      String endpoint = bulkApiConfig.getServiceEndpoint();
      // Keeps everything before the first "/services" and adds "/services/async/" plus the API
      // version.
      bulkApiConfig.setRestEndpoint(endpoint.substring(0, endpoint.indexOf("/services"))
          + SERVICES_ASYNC_ENDPOINT + config.apiVersion());

      bulkConnection = new BulkConnection(bulkApiConfig);
    } catch (AsyncApiException | ConnectionException e) {
      throw new ConnectException("Unable to establish connection with salesforce ", e);
    }
  }

  /**
   * Gets field informations
   *
   * @param objectName salesforce SObject API name
   * @throws ConnectException
   */
  protected void updateFieldInformations(String objectName) {

    try {
      // Needs the login from loginToSalesforce; the describe result feeds both the capability
      // checks and the field map.
      sobjectResult = partnerConnection.describeSObject(objectName);
    } catch (ConnectionException e) {
      throw new ConnectException("Unable to describe " + objectName);
    }

    // Capabilities are checked only when the operation is fixed by config; with event type
    // routing, a forbidden operation surfaces only when jobs run. checkState throws
    // IllegalStateException.
    if (config.overrideEventType) {
      Preconditions.checkState(!config.operationDelete() || sobjectResult.isDeletable(),
          "sObject '%s' is not deletable but sink connector is configured with 'delete'"
              + " operation", config.salesforceSObject);
      Preconditions.checkState(!config.operationInsert() || sobjectResult.isCreateable(),
          "sObject '%s' is not creatable but sink connector is configured with 'insert'"
              + " operation", config.salesforceSObject);
      Preconditions.checkState(!config.operationUpdate() || sobjectResult.isUpdateable(),
          "sObject '%s' is not updatable but sink connector is configured with 'update'"
              + " operation", config.salesforceSObject);
      // Upsert may create or update records, so the object must allow both.
      Preconditions.checkState(
          !config.operationUpsert() || (sobjectResult.isCreateable() && sobjectResult.isUpdateable()),
          "sObject '%s' is not updatable or not insertable but sink connector is configured with 'upsert'"
              + " operation", config.salesforceSObject);
    }

    Field[] fields = sobjectResult.getFields();

    // Field names from describe are unique within an object, so each put adds one entry.
    for (int i = 0; i < fields.length; i++) {
      fieldsMap.put(fields[i].getName(), fields[i]);
    }
  }

  private void closeAllJobs(Collection<JobInfo> values) throws AsyncApiException {
    for (JobInfo info: values) {
      // A new JobInfo carrying only the id and the Closed state is sent, so no other job settings
      // are resent.
      JobInfo job = new JobInfo();
      job.setId(info.getId());
      job.setState(JobStateEnum.Closed);
      bulkConnection.updateJob(job);
    }
  }

  /**
   * Reports the success or error based on the result for the salesforce request.
   *
   * @param batches batches for which the result is to be analyzed
   * @throws ConnectException on any error
   */
  private void reportBatchResults(List<Batch> batches) throws AsyncApiException {
    // The i-th result of a batch belongs to the i-th record sent in it. All reporter writes are
    // started first and awaited afterwards; the first failed write stops with ConnectException.
    List<Future<RecordMetadata>> futures = new ArrayList<>();
    for (Batch batch : batches) {
      BatchResult result = bulkConnection.getBatchResult(
          batch.jobInfo().getId(),
          batch.batchInfo().getId(),
          ContentType.JSON
      );
      Result[] results = result.getResult();
      int counter = 0;

      for (SinkRecord r : batch.records()) {
        if (results[counter].isSuccess()) {
          futures.add(reporter.reportResult(
              r,
              Schema.STRING_SCHEMA,
              bulkUtil.getSuccessMessage(results[counter])));
        } else {
          futures.add(reporter.reportError(
              r,
              Schema.STRING_SCHEMA,
              bulkUtil.getErrorMessage(results[counter].getErrors())));
        }
        counter++;
      }
    }

    for (Future<RecordMetadata> future : futures) {
      try {
        future.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new ConnectException("Error while logging response for sent requests via connect-reporter.", e);
      }
    }
  }

  /**
   * awaitCompletionForBatches
   *
   * @param batchInfo jobs whose batches are awaited
   *
   * @throws ConnectException
   */
  private void awaitCompletionForBatches(
      Collection<JobInfo> batchInfo) throws AsyncApiException {
    // Each job gets its own retry counter bounded by maxCompletionTimeoutMs, so the total wait can
    // grow with the number of jobs.
    for (JobInfo job: batchInfo) {
      try (RetryCounter retryCounter = RetryCounter.usingExponentialJitter(
          config.maxCompletionTimeoutMs(),
          TimeUnit.MILLISECONDS
      )) {
        List<BatchInfo> batchInfoList = Arrays.asList(bulkConnection.getBatchInfoList(
            job.getId(),
            ContentType.JSON
        ).getBatchInfo());

        // Batch ids are captured once; only these are waited for.
        Set<String> incompleteBatches = new HashSet<>();
        for (BatchInfo b: batchInfoList) {
          incompleteBatches.add(b.getId());
        }

        while (!incompleteBatches.isEmpty()) {
          try {
            // Backs off before every poll, including the first, so a job is never polled twice
            // without a delay.
            retryCounter.backoffAfterFailedAttempt();

            // Thread.interrupted also clears the interrupt flag.
            if (Thread.interrupted()) {
              throw new ConnectException("Retry interrupted");
            }
          } catch (RetryCounter.RetryCountExceeded
                   | RetryCounter.BackoffInterruptedException
                   | RetryCounter.RetryTimeoutExceeded retryException) {
            throw new ConnectException(retryException);
          }

          log.debug("Awaiting results..." + incompleteBatches.size());
          batchInfoList = Arrays.asList(bulkConnection.getBatchInfoList(
              job.getId(),
              ContentType.JSON
          ).getBatchInfo());

          for (BatchInfo b: batchInfoList) {
            if ((b.getState() == BatchStateEnum.Completed || b.getState() == BatchStateEnum.Failed)) {
              // remove returns true only on the first sighting, so each finished batch is logged
              // once; a Failed batch counts as finished and its errors surface in the results.
              if (incompleteBatches.remove(b.getId())) {
                log.info("Batch status:\n" + b);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Maps sink operations to job
   *
   * @param sinkOperationToJobMap map of sink operations to job type
   * @param sinkOperations collection of sink operations in the sink records
   * @throws AsyncApiException
   */
  private void mapSinkOperationToJob(
      Map<SinkOperation, JobInfo> sinkOperationToJobMap,
      Set<SinkOperation> sinkOperations
  ) throws AsyncApiException {

    // One job per operation, all on config.table() with the external id field set, even for insert
    // and delete.
    for (SinkOperation operation: sinkOperations) {
      JobInfo job = new JobInfo();
      job.setObject(config.table());
      job.setOperation(getSalesforceOperation(operation));
      job.setExternalIdFieldName(id);
      job.setConcurrencyMode(ConcurrencyMode.Parallel);
      job.setContentType(ContentType.JSON);

      // The returned JobInfo carries the server-assigned id that batches, polling, abort and close
      // use.
      job = bulkConnection.createJob(job);
      sinkOperationToJobMap.put(operation, job);
    }
  }

  /**
   * Converts sink operations type to salesforce operation type
   * @param operation sink operations type
   * @throws ConnectException on invalid sink operation type
   * @return equivalent salesforce operation type
   */
  protected OperationEnum getSalesforceOperation(SinkOperation operation) {
    switch (operation) {
      case INSERT:
        return OperationEnum.insert;
      case UPDATE:
        // For updating based on a custom id field, we need to use the upsert operation.
        return config.salesforceUseCustomIdField ? OperationEnum.upsert : OperationEnum.update;
      case DELETE:
        return OperationEnum.delete;
      case UPSERT:
        return OperationEnum.upsert;
      // Reached only by a SinkOperation constant without a case above.
      default:
        throw new ConnectException("Invalid Operation Type " + operation);
    }
  }

  /**
   * Batches records by sink operation
   * @param records records to be batched
   * @return map of type to list of sink records
   */
  private Map<SinkOperation, List<SinkRecord>> batchRecordsBySinkOperation(
      Collection<SinkRecord> records
  ) {
    // Invalid records go to handleException and are left out. Record order within each list is
    // kept; example events created, updated, created give INSERT [r1, r3] and UPDATE [r2].
    Map<SinkOperation, List<SinkRecord>> recordsBatchedBySinkOperation = new HashMap<>();
    for (SinkRecord record: records) {
      try {
        Struct struct = validateSinkRecord(record);

        // With override on, every valid record goes to the configured operation and the event type
        // field is ignored.
        if (config.overrideEventType) {
          List<SinkRecord> sinkRecords =
              recordsBatchedBySinkOperation.get(config.salesforceSinkOperation);
          if (sinkRecords == null) {
            sinkRecords = new ArrayList<>();
          }
          sinkRecords.add(record);

          recordsBatchedBySinkOperation.put(config.salesforceSinkOperation, sinkRecords);
          continue;
        }

        String evtType = struct.getString(config.eventTypeKey);

        SinkOperation operation = getSinkOperationForEventType(evtType);

        List<SinkRecord> sinkRecords = recordsBatchedBySinkOperation.get(operation);
        if (sinkRecords == null) {
          sinkRecords = new ArrayList<>();
        }
        sinkRecords.add(record);

        recordsBatchedBySinkOperation.put(operation, sinkRecords);
      } catch (ConnectException e) {
        handleException(record, e);
      }
    }
    return recordsBatchedBySinkOperation;
  }

  /**
   * Get sink operation type for different values of event types
   * @param evtType event type values from record
   * @throws ConnectException on invalid event type value
   * @return equivalent sink operation type
   *
   */
  protected SinkOperation getSinkOperationForEventType(String evtType) {
    // Matching is exact and case-sensitive; validation has already rejected null or empty values
    // when override is off.
    switch (evtType) {
      case "created":
        return SinkOperation.INSERT;
      case "updated":
        return SinkOperation.UPDATE;
      case "deleted":
        return SinkOperation.DELETE;
      default:
        throw new ConnectException("Invalid Event Type " + evtType);
    }
  }

  /**
   * Validates sink record
   * @param record sink record to be validated
   * @throws ConnectException on bad sink records
   *
   * @return struct as valid sink record
   */
  private Struct validateSinkRecord(SinkRecord record) {
    if (record == null) {
      throw new ConnectException("null SinkRecord found");
    }
    if (!(record.value() instanceof Struct)) {
      throw new ConnectException("Bad Kafka SinkRecord. Value is not of type Struct. "
          + "Kafka topics are not in the format the connector is expecting.");
    }
    Struct struct = (Struct)record.value();

    // Bad record - if event type is null or blank and override is not set to true
    String evtType = SchemaUtil.readStructField(struct, config.eventTypeKey);
    // An event type is required only when the operation is not fixed by config.
    if ((evtType == null || evtType.isEmpty()) && !config.overrideEventType) {
      throw new ConnectException(String.format("Kafka Record doesn't match config. `%s` field is "
              + "missing and config property %s=false. Please set the config property %s=true and set"
              + " the %s or include the %s field in the record.",
          config.eventTypeKey,
          "override.event.type",
          "override.event.type",
          "salesforce.sink.object.operation",
          config.eventTypeKey)
      );
    } else if (config.salesforceUseCustomIdField) {
      // Delete by external id is rejected in both routing modes.
      if (((!config.overrideEventType) && "deleted".equals(evtType))
          || (config.overrideEventType
          && SinkOperation.DELETE == config.salesforceSinkOperation)) {
        throw new ConnectException(
            "Unable to delete the records with external ids. Operation not supported");
      }
      Object externalId = struct.get(config.salesforceCustomIdFieldName);
      // A null external id is rejected here, so the batch splitter never sees one.
      if (externalId == null) {
        throw new ConnectException("External id can't be null");
      }
    }
    return struct;
  }

  private void handleException(SinkRecord record, Exception e) {
    // Three modes: fail stops put, log reports the error and waits for the reporter, otherwise the
    // record is dropped with a trace log.
    if (config.failOnError()) {
      throw new ConnectException(e);
    }
    if (config.logOnError()) {
      log.error("{}", e);
      try {
        reporter.reportError(record, Schema.STRING_SCHEMA, e.toString()).get();
      } catch (InterruptedException | ExecutionException waitException) {
        throw new ConnectException("Error while logging response for "
            + "successfully sent requests via connect-reporter.", e);
      }
    } else {
      log.trace("{}", e);
    }
  }
}
