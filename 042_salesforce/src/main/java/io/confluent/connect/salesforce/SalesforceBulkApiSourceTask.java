/*
 * Runs one Kafka Connect source task that copies the rows of a single Salesforce object into one
 * Kafka topic through Bulk API query jobs. start logs in over SOAP, derives the Bulk endpoint,
 * reads the stored offset and builds a Connect schema from the object's fields. Each poll then
 * either creates a job whose query selects those fields, or checks the open job and turns finished
 * result sets into records. The state carried between polls (job, batch, completed sub-batch ids
 * and query times) is reset by clearJobInfo when a job finishes or fails, or when the session is
 * renewed. A job's timestamp becomes the offset only on its last record, so a restart repeats the
 * query from the previous time.
 */
package io.confluent.connect.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.async.QueryResultList;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import io.confluent.connect.operations.http.json.JsonParser;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.RetryCounter;
import io.confluent.salesforce.util.SoapClientUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceBulkApiSourceTask extends SourceTask {
	private static final Logger log = LoggerFactory.getLogger(SalesforceBulkApiSourceTask.class);
    private static final String SERVICES_ASYNC_ENDPOINT = "/services/async/%s";
    private static final String SERVICES_SOAP_ENDPOINT = "/services/Soap/u/%s";
    /**
     * UTC timestamp pattern. Values in this form are placed unquoted into the query's
     * LastModifiedDate filter and are stored as offsets.
     */
    private static final String DATE_QUERY_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Offsets are stored under the partition {table: object name} with this single key holding the
     * last query time.
     */
    private static final String OFFSET_KEY = "time";
    private static final String PARTITION_KEY = "table";
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern(DATE_QUERY_FORMAT);
    private static final ObjectMapper mapper = new ObjectMapper();
    private SalesforceBulkApiSourceConnectorConfig config;
    /**
     * buildSchemaForSObject adds fields to this builder; the built result is kept in schema.
     */
    private SchemaBuilder schemaBuilder = SchemaBuilder.struct();
    private Time time;
    private JsonParser parser;
    BulkConnection bulkConnection;
    JobInfo job;
    /**
     * This is true while a job is open. pollBatch creates a new job only when it is false.
     */
    boolean isJobCreated = false;
    /**
     * Holds the UTC query time of the last finished job, or null when no job has finished and no
     * offset was stored. It filters LastModifiedDate and is written as the offset.
     */
    String lastQueriedTime;
    BatchInfo batchInfo;
    /**
     * Ids of PK-chunked sub-batches already read, so a later poll does not emit them again. The
     * set is cleared along with the job.
     */
    Set<String> completedBatches;
    PartnerConnection partnerConnection;
    List<String> columns;
    Schema schema;
    /**
     * Clock time at which the current job was created. It is zero before the first job, so
     * sleepTime is negative and the first job starts at once.
     */
    long lastUpdatedInMillis;
    BatchInfoList batchInfoList;
    /**
     * Time captured when the current job was created. It replaces lastQueriedTime only once the
     * job finishes.
     */
    String jobQueriedTime;

    public SalesforceBulkApiSourceTask() {

    }

    /**
     * Sets up the config and collections without logging in, reading offsets or building the
     * schema, so the connections, lastQueriedTime and schema are left unset.
     */
    protected SalesforceBulkApiSourceTask(Map<String, Object> settings) {
        config = new SalesforceBulkApiSourceConnectorConfig(settings);
        parser = new JsonParser();
        completedBatches = new HashSet<>();
        columns = new ArrayList<>();
        time = Time.SYSTEM;
    }

    /**
     * Order matters here. Login must come before buildSchemaForSObject, which describes the object
     * through partnerConnection, and columns must exist before that method appends to it.
     */
    public void start(Map<String, String> settings) {
    	this.config = new SalesforceBulkApiSourceConnectorConfig(settings);
        this.parser = new JsonParser();
        loginToSalesforce();
        this.columns = new ArrayList<>();
        this.time = Time.SYSTEM;
        lastQueriedTime = getLastQueriedTime();
        completedBatches = new HashSet<>();
        buildSchemaForSObject(config.table());
    }

    public List<SourceRecord> poll() {
        return tryBatch();
    }

    /**
     * Returns null rather than an empty list when nothing is ready, for example while the batch is
     * Queued or InProgress. The next poll checks the same job again.
     */
    private List<SourceRecord> pollBatch() throws AsyncApiException{
        List<SourceRecord> records = new ArrayList<>();

        try {
            if (!isJobCreated){
            	configureJob();
            	if (config.enableBatching()){
                    // With PK chunking, Salesforce splits the query into sub-batches of at most
                    // batchSize rows and leaves the original batch NotProcessed.
                    // extractSubBatchResults handles both that case and a plain Completed batch.
                    bulkConnection.addHeader("Sforce-Enable-PKChunking","chunkSize="+ config.batchSize());
                }
                // Only job creation is throttled. For example, with the last job at 100000 ms, an
                // interval of 10000 and now at 104000, the task sleeps 6000 ms. Status checks of
                // an open job are not delayed.
                long sleepMs = sleepTime();
                if (sleepMs > 0) {
                    log.trace("Waiting {} ms to poll next query", sleepMs);
                    time.sleep(sleepMs);
                }
                job = bulkConnection.createJob(job);
                batchInfo = bulkConnection.createBatchFromStream(job, getQueryAsBytesStream());
                // Records from this job but its last keep the previous time as their offset; the
                // last carries this UTC timestamp, which the next query uses.
                jobQueriedTime = dtf.format(ZonedDateTime.now(ZoneOffset.UTC));
                lastUpdatedInMillis = time.milliseconds();
                isJobCreated = true;
            }

            // The stored batchInfo is refreshed on each poll, because its state drives both the
            // failure check and extractSubBatchResults.
            batchInfo = bulkConnection.getBatchInfo(job.getId(), batchInfo.getId(), ContentType.JSON);
            if (batchInfo.getState() == BatchStateEnum.Failed){
                log.warn("-------------- failed ----------" + batchInfo);
                String stateMessage = batchInfo.getStateMessage();
                // The job is closed and the state reset before throwing, so any later poll starts
                // a new job.
                clearJobInfo(true);
                throw new ConnectException("Batch Failed: " + stateMessage);
            }
            // The list holds the original batch and, when PK chunking applies, every sub-batch.
            batchInfoList = bulkConnection.getBatchInfoList(job.getId(), ContentType.JSON);
            extractSubBatchResults(records);
        } catch (IOException e) {
            throw new ConnectException(e);
        }
        return records.isEmpty() ? null: records;
    }


    private List<SourceRecord> tryBatch(){
        // The retry budget is created anew for each poll call, so the timeout does not carry over
        // between polls.
        RetryCounter retryCounter = SalesforceBulkApiUtil.createRetryCounter(config.maxRequestRetryTimeMs());

        while (true) {
            try {
                return pollBatch();
            } catch (AsyncApiException e) {
                // On a retriable error, the open job is dropped without closing it, a new session
                // is opened, and after a backoff the loop starts a fresh job. Once the budget is
                // spent, the original exception is rethrown wrapped.
                if (SalesforceBulkApiUtil.isRetriable(e)) {
                    log.info("Attempt to re-establish session after receiving invalid session ID exception.");
                    try {
                        clearJobInfo(false);
                    } catch (AsyncApiException ex){
                        throw new ConnectException(ex);
                    }

                    try {
                        loginToSalesforce();
                    } catch (RuntimeException loginException) {
                        ConnectException connectException = new ConnectException("Failed to re-establish session after receiving invalid session ID exception",
                            loginException);
                        throw connectException;
                    }
                    // After successfully re-establishing a connection, check if we have retry timeout left
                    try {
                        retryCounter.backoffAfterFailedAttempt();
                    } catch (RetryCounter.RetryCounterException retryEx) {
                        log.error("Retry timeout reached. No more retries.");
                        throw new ConnectException(e);
                    }
                } else {
                    throw new ConnectException(e);
                }
            }
        }
    }

    public void stop() {
        log.info("Stopping SalesforceBulkApiSourceTask");
        if (null != partnerConnection) {
            if (null != batchInfo && null != bulkConnection) {
                try {
                    // A job whose batch is still pending is aborted and a completed one is closed.
                    // Failed and other states are left as they are.
                    switch (batchInfo.getState()) {
                        case InProgress:
                        case Queued:
                        case NotProcessed:
                            bulkConnection.abortJob(batchInfo.getJobId());
                            break;
                        case Completed:
                            bulkConnection.closeJob(batchInfo.getJobId());
                            break;
                        default:
                        	 break;
                    }
                } catch (AsyncApiException e) {
                    log.error("Exception while cleaning up job '{}'", batchInfo.getId(), e);
                }
            }
            try {
            	partnerConnection.logout();
            } catch (ConnectionException e) {
                // nothing we can do, we're shutting down anyway.
                log.error("Exception occurred while logging out", e);
            } finally {
            	// Clearing the connection makes a repeated stop call do nothing.
            	partnerConnection = null;
            }
        }
    }

	@Override
	public String version() {
		return Version.forClass(getClass());
	}

	/**
	 * A zero or negative result means the interval since the last job creation has already passed.
	 */
	protected long sleepTime() {
        long nextUpdate = lastUpdatedInMillis + config.pollInterval();
        long now = time.milliseconds();
        return nextUpdate - now;
    }


    protected void extractSubBatchResults(List<SourceRecord> records) throws AsyncApiException, IOException{
        // Completed means a single unchunked batch holding every result. All rows are read, the
        // last record gets the new offset, and the job is closed.
        if(batchInfo.getState() == BatchStateEnum.Completed) {
            extractQueryResults(records, batchInfo);
            setJobTimeOnLastRecord(records);
            clearJobInfo(true);
        }else if (batchInfo.getState() == BatchStateEnum.NotProcessed) {
            for (BatchInfo singleBatchInfo: batchInfoList.getBatchInfo()){
                if (singleBatchInfo.getState() == BatchStateEnum.Failed){
                    String stateMessage = singleBatchInfo.getStateMessage();
                    clearJobInfo(true);
                    throw new ConnectException("Batch Failed: " + stateMessage);
                }
                if (singleBatchInfo.getState() == BatchStateEnum.Completed && !completedBatches.contains(singleBatchInfo.getId())){
                    extractQueryResults(records, singleBatchInfo);
                    completedBatches.add(singleBatchInfo.getId());
                }
                // Stops taking further sub-batches once this poll holds at least batchSize
                // records; the rest are read on later polls. A single sub-batch can push the count
                // above batchSize.
                if (records.size() >= config.batchSize()) {
                    break;
                }
            }
            // The list also holds the original NotProcessed batch, hence the minus one. For
            // example, four entries finish the job once three sub-batches are recorded.
            if ( (batchInfoList.getBatchInfo().length - 1) == completedBatches.size()){
                setJobTimeOnLastRecord(records);
                clearJobInfo(true);
            }
        }
    }

    private void setJobTimeOnLastRecord(List<SourceRecord> records) {
        // The offset is advanced first so that sourceOffset() below returns the new time. The last
        // record is then rebuilt with the same topic, schema and value but that newer offset.
        lastQueriedTime = jobQueriedTime;
        if (!records.isEmpty()) {
            SourceRecord last = records.get(records.size() - 1);
            records.set(records.size() - 1, new SourceRecord(sourcePartition(), sourceOffset(),
                    last.topic(), null, null, null, last.valueSchema(), last.value()));
        }
    }

    /**
     * Each result set is fetched as a JSON array of row objects, and each row is appended in
     * order.
     */
    protected void extractQueryResults(List<SourceRecord> records, BatchInfo info) throws AsyncApiException, IOException{
        log.trace("Extracting results for {}:{}", batchInfo.getJobId(), info.getId());
        QueryResultList resultList = bulkConnection.getQueryResultList(job.getId(), info.getId(), ContentType.JSON);
        for (String resultId : resultList.getResult()) {
            try(InputStream stream = bulkConnection.getQueryResultStream(job.getId(), info.getId(), resultId)) {
                try(InputStream input = maybeLog("bulk query response : {}", stream)) {
                    for (JsonNode node : mapper.readValue(input, JsonNode[].class)) {
                        records.add(createSourceRecord(node));
                    }
                }
            }
        }
    }

    private InputStream maybeLog(final String logMessage, final InputStream stream) throws IOException {
        // Buffers the whole result in memory only when trace logging is on, so the body can be
        // logged and still be read afterwards.
        if (!log.isTraceEnabled()) return stream;
        final byte[] bytes = IOUtils.toByteArray(stream);
        log.trace(logMessage, new String(bytes, StandardCharsets.UTF_8));
        return new ByteArrayInputStream(bytes);
    }

    protected SourceRecord createSourceRecord(JsonNode node) throws IOException {
        Struct valueStruct = new Struct(schema);
        for (Field field: schema.fields()){
            String fieldName = field.name();
            JsonNode valueNode = node.get(fieldName);
            Object fieldValue;
            // Number fields sent as JSON text are stripped of quotes and parsed as doubles; for
            // example, the text "12.5" becomes 12.5. All other fields go through the shared parser
            // with their field schema.
            if ((field.schema().type() == Schema.Type.FLOAT64) &&
                    (valueNode instanceof  TextNode)) {
                String valueWithoutQuotes = valueNode.asText().replaceAll("\"","");
                fieldValue = Double.valueOf(valueWithoutQuotes);
            }else {
                fieldValue =  parser.parse(valueNode, field.schema()).value();
            }
            log.trace("\t {} : {}", fieldName, fieldValue);
            valueStruct.put(fieldName, fieldValue);
        }
        log.trace("--------------------------------------------------");
        // Records carry no key, and every record in a job but its last shares the same offset.
        return new SourceRecord(sourcePartition(),
                                sourceOffset(),
                                config.kafkaTopic(),
                                null,
                                null,
                                null,
                                schema,
                                valueStruct);
    }


    /**
     * Reads lastQueriedTime at call time, so records built during a job carry the previous time
     * until setJobTimeOnLastRecord advances it.
     */
    protected Map<String, String> sourceOffset() {
        Map<String, String> sourceOffset = new HashMap<>();
        sourceOffset.put(OFFSET_KEY, lastQueriedTime);
        return sourceOffset;
    }

    private String getColumns(){
        return columns.stream().collect(Collectors.joining(","));
    }

    /**
     * Passing false skips the remote close call. This is used on the retry path after a session
     * error.
     */
    protected void clearJobInfo(boolean closeJob) throws AsyncApiException{
        completedBatches.clear();
        if (closeJob)
            bulkConnection.closeJob(job.getId());
        isJobCreated = false;
        job = null;
        batchInfo = null;
    }

    protected void loginToSalesforce() {
        ConnectorConfig configuration = SoapClientUtil.getSoapClientConfig(config, "52.0");
        try {
        	partnerConnection = new PartnerConnection(configuration);
            String serviceEndPoint = configuration.getServiceEndpoint();
            // Keeps everything before "/services". For example, an endpoint of
            // X/services/Soap/u/52.0 gives X, and the Bulk endpoint becomes X/services/async/
            // followed by the resolved version.
            String baseUrl = serviceEndPoint.substring(0, serviceEndPoint.indexOf("/services"));
            // The SOAP login uses 52.0, while the Bulk endpoint uses the version returned by
            // SalesforceApiVersionUtil.
            String currentApiVersion = SalesforceApiVersionUtil.currentApiVersion(config, baseUrl);
            configuration.setRestEndpoint(baseUrl + String.format(SERVICES_ASYNC_ENDPOINT, currentApiVersion));
            bulkConnection = new BulkConnection(configuration);
        } catch (AsyncApiException  | ConnectionException e) {
            throw new ConnectException("Unable to establish connection with salesforce ", e);
        }
    }



    protected void buildSchemaForSObject(String objectName) {
        DescribeSObjectResult result;
        try {
            result = partnerConnection.describeSObject(objectName);
        } catch (ConnectionException e) {
            throw new ConnectException("Error while describing " + objectName, e);
        }
        com.sforce.soap.partner.Field[] fields = result.getFields();
        for (int i = 0; i < fields.length; i++) {
            // Address and location compound fields are left out of both the schema and the query
            // columns, so those two stay in the same order.
            if ((fields[i].getType() == FieldType.address) || (fields[i].getType() == FieldType.location)) {
                log.info("Discarding Address and Location Fields");
            } else {
                schemaBuilder.field(fields[i].getName(), SchemaGenerator.schema(fields[i].getType()));
                log.trace("\t SF Object Type {} : {}", fields[i].getName(), fields[i].getType());
                columns.add(fields[i].getName());
            }
        }
        schema = schemaBuilder.build();
    }

    /**
     * Returns null when no offset exists for this table, so the first query has no
     * LastModifiedDate filter.
     */
    protected String getLastQueriedTime() {
        OffsetStorageReader reader = context.offsetStorageReader();
        Map<String, Object> offset = reader.offset(sourcePartition());
        if (offset == null || offset.size() == 0) {
            return null;
        }
        Object value = offset.get(OFFSET_KEY);
        return value == null ? null : value.toString();
    }


    protected Map<String, String> sourcePartition() {
        return Collections.singletonMap(PARTITION_KEY, config.table());
    }


    private void configureJob() {
        this.job = new JobInfo();
        job.setObject(config.table());
        job.setOperation(OperationEnum.query);
        job.setConcurrencyMode(ConcurrencyMode.Parallel);
        job.setContentType(ContentType.JSON);
    }
    private ByteArrayInputStream getQueryAsBytesStream(){
        // For example, with columns Id,Name and table T the query reads: SELECT Id,Name FROM T
        // where CreatedDate > sinceT00:00:00Z. The LastModifiedDate clause is added only once
        // lastQueriedTime is set.
        String query = "SELECT " + getColumns() + " FROM " + config.table() + " where CreatedDate > "+config.sinceDate()+"T00:00:00Z";
        if (lastQueriedTime != null){
            query = query + " and LastModifiedDate > "+ lastQueriedTime;
        }
        log.trace("Query: {}", query);
        return new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8));
    }
}
