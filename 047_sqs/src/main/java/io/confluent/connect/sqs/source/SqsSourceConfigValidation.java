/*
 * Checks a proposed SQS source configuration against the live queue and attaches readable errors
 * to the offending config keys. performValidation parses the configs and builds an async client
 * unless one was injected. It then probes receive permission with a short receive and, only if
 * that succeeds, probes delete permission with a fake receipt handle. Each probe waits on the SDK
 * future, unwraps the failure and maps AWS error codes to messages. Credential errors land on the
 * key fields when both keys are configured, otherwise on the provider class field.
 */
package io.confluent.connect.sqs.source;

import io.confluent.connect.sqs.util.SqsClientUtil;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SqsException;

public class SqsSourceConfigValidation extends ConfigValidation {

    /**
     * Set by performValidation. The probe methods dereference it, so they can only run after
     * parsing succeeds.
     */
    private SqsSourceConnectorConfig connectorConfig;
    /**
     * True only when both access key id and secret are configured. It decides which fields
     * recordCredentialsError blames.
     */
    private boolean usingAwsCredentialsFromConfig;
    /**
     * Either injected through the package-private constructor or created in performValidation. It
     * is closed in the finally either way.
     */
    private SqsAsyncClient client;

    private static final Logger log = LoggerFactory.getLogger(SqsSourceConfigValidation.class);
    public static final String INVALID_ACCESS_KEY_ERROR_CODE = "InvalidClientTokenId";
    public static final String INVALID_SECRET_KEY_ERROR_CODE = "SignatureDoesNotMatch";
    public static final String EXPIRED_CREDENTIALS_ERROR_CODE = "ExpiredToken";
    public static final String INSUFFICIENT_PERMISSIONS_ERROR_CODE = "AccessDenied";
    public static final String RECEIPT_HANDLE_INVALID_ERROR_CODE = "ReceiptHandleIsInvalid";
    public static final String INVALID_ADDRESS_ERROR_CODE = "InvalidAddress";
    public static final String QUEUE_DOES_NOT_EXIST_MESSAGE = "The specified Amazon SQS queue could not be found";
    public static final String INVALID_ACCESS_KEY_MESSAGE = "The provided AWS Access Key is invalid";
    public static final String INVALID_SECRET_KEY_MESSAGE = "The provided AWS Secret Key is invalid";
    public static final String EXPIRED_CREDENTIALS_ERROR_MESSAGE = "The provided credentials have expired";
    public static final String RECEIVE_PERMISSIONS_MISSING_MESSAGE =
        "The provided credentials don't have permission for the action sqs:ReceiveMessage";
    public static final String DELETE_PERMISSIONS_MISSING_MESSAGE =
        "The provided credentials don't have permission for the action sqs:DeleteMessage";
    public static final String COULD_NOT_CONNECT_TO_SQS = "Could not connect to your Amazon SQS queue";
    public static final String COULD_NOT_INFER_REGION = "The AWS region could not be inferred from the provided SQS URL. " +
        "Please also provide the config sqs.region";

    public SqsSourceConfigValidation(ConfigDef configDef, Map<String, String> connectorConfigs) {
        super(configDef, connectorConfigs);
    }

    /**
     * Lets a prebuilt client be supplied. performValidation then skips client creation but still
     * closes this client when done.
     */
    SqsSourceConfigValidation(
        ConfigDef configDef,
        Map<String, String> connectorConfigs,
        SqsAsyncClient client
    ) {
        super(configDef, connectorConfigs);
        this.client = client;
    }

    @Override
    protected void performValidation() {
        try {
            try {
                // Any config parsing error stops the live checks here with only a log line,
                // because the probes need a parsed config.
                connectorConfig = new SqsSourceConnectorConfig(originals());
            } catch (ConfigException e) {
                log.error("Individual config validation failed", e);
                return;
            }
            usingAwsCredentialsFromConfig =
                connectorConfig.awsAccessKeyId() != null && connectorConfig.awsSecretKeyId() != null;

            // A client is built only when none was injected. Region inference failure is reported
            // on sqs.url, and a failing credentials provider on sqs.credentials.provider.class.
            if (client == null) {
                try {
                    client = SqsClientUtil.createAsyncClient(connectorConfig);
                } catch (SqsClientUtil.UnableToInferSqsRegionException e) {
                    log.error(COULD_NOT_INFER_REGION, e.getCause());
                    recordError(COULD_NOT_INFER_REGION, "sqs.url");
                    return;
                } catch (SqsClientUtil.InvalidCredentialProviderException e) {
                    log.error("Unable to invoke static method create()", e.getCause());
                    recordError("Unable to invoke static method create()",
                        "sqs.credentials.provider.class");
                    return;
                }
            }

            // The delete probe runs only after receive succeeds, so a bad URL or bad credentials
            // yield one set of errors rather than two.
            boolean receiveMessagePermissionsEnabled = checkReceiveMessagePermission();
            if (!receiveMessagePermissionsEnabled)
                return;

            checkDeleteMessagePermission();

        } finally {
            // Runs on every exit, including the early returns, so an injected client is also
            // closed and is unusable after validation.
            if (client != null)
                client.close();
        }
    }

    /**
     * Receives at most one message, with a 1-second wait and a 1-second visibility timeout. Any
     * message taken here is not deleted and becomes visible to consumers again about a second
     * later. Returns true on success and false after recording errors.
     */
    private boolean checkReceiveMessagePermission() {
        ReceiveMessageRequest request = ReceiveMessageRequest.builder()
            .queueUrl(connectorConfig.getString("sqs.url"))
            .waitTimeSeconds(1)
            .visibilityTimeout(1)
            .maxNumberOfMessages(1)
            .build();
        CompletableFuture<ReceiveMessageResponse> future = client.receiveMessage(request);
        try {
            handleFuture(future);
            return true;
        } catch (QueueDoesNotExistException e) {
            log.error(QUEUE_DOES_NOT_EXIST_MESSAGE, e);
            recordError(QUEUE_DOES_NOT_EXIST_MESSAGE, "sqs.url");
            return false;
        } catch (SqsException e) {
            // String.valueOf turns a null error code into "null", which falls to default instead
            // of throwing inside the switch.
            switch (String.valueOf(e.awsErrorDetails().errorCode())) {
                case INVALID_ADDRESS_ERROR_CODE:
                    log.error(QUEUE_DOES_NOT_EXIST_MESSAGE, e);
                    recordError(QUEUE_DOES_NOT_EXIST_MESSAGE, "sqs.url");
                    break;
                case INVALID_ACCESS_KEY_ERROR_CODE:
                    log.error(INVALID_ACCESS_KEY_MESSAGE, e);
                    recordCredentialsError(INVALID_ACCESS_KEY_MESSAGE, "aws.access.key.id");
                    break;
                case INVALID_SECRET_KEY_ERROR_CODE:
                    log.error(INVALID_SECRET_KEY_MESSAGE, e);
                    recordCredentialsError(INVALID_SECRET_KEY_MESSAGE, "aws.secret.key.id");
                    break;
                case EXPIRED_CREDENTIALS_ERROR_CODE:
                    log.error("ExpiredToken", e);
                    recordCredentialsError(EXPIRED_CREDENTIALS_ERROR_MESSAGE,
                        "aws.access.key.id", "aws.secret.key.id");
                    break;
                case INSUFFICIENT_PERMISSIONS_ERROR_CODE:
                    log.error(RECEIVE_PERMISSIONS_MISSING_MESSAGE, e);
                    recordCredentialsError(RECEIVE_PERMISSIONS_MISSING_MESSAGE,
                        "aws.access.key.id", "aws.secret.key.id");
                    break;
                // Unrecognised codes blame both the URL and the credentials, since either could be
                // the cause.
                default:
                    log.error(COULD_NOT_CONNECT_TO_SQS, e);
                    recordError(COULD_NOT_CONNECT_TO_SQS, "sqs.url");
                    recordCredentialsError(COULD_NOT_CONNECT_TO_SQS,
                        "aws.access.key.id", "aws.secret.key.id");
            }
            return false;
        } catch (Throwable e) {
            if (e.getCause() instanceof UnknownHostException) {
                log.error(QUEUE_DOES_NOT_EXIST_MESSAGE, e);
                recordError(QUEUE_DOES_NOT_EXIST_MESSAGE, "sqs.url");
            } else {
                log.error(COULD_NOT_CONNECT_TO_SQS, e);
                recordError(COULD_NOT_CONNECT_TO_SQS, "sqs.url");
                recordCredentialsError(COULD_NOT_CONNECT_TO_SQS, "aws.access.key.id",
                    "aws.secret.key.id");
            }
            return false;
        }
    }

    /**
     * Blocks until the SDK call finishes and rethrows the real cause of an ExecutionException, so
     * callers can catch SqsException subtypes directly. An InterruptedException from get also
     * surfaces to them as a Throwable.
     */
    private void handleFuture(CompletableFuture<?> future) throws Throwable {
        try {
            future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * With delete permission, SQS rejects only the fake handle with ReceiptHandleIsInvalid;
     * without it, it answers AccessDenied. No real message is touched. Every path returns true,
     * including those that record errors, and performValidation ignores the result.
     */
    private boolean checkDeleteMessagePermission() {
        DeleteMessageRequest deleteMessageRequest = DeleteMessageRequest.builder()
            .queueUrl(connectorConfig.getString("sqs.url"))
            .receiptHandle("dummy_receipt_handle") // Using a dummy receipt handle. We only want to make sure that we have permissions
            .build();
        CompletableFuture<DeleteMessageResponse> future = client.deleteMessage(deleteMessageRequest);
        try {
            handleFuture(future);
        } catch (SqsException e) {
            String errorCode = e.awsErrorDetails().errorCode();
            if (INSUFFICIENT_PERMISSIONS_ERROR_CODE.equals(errorCode)) {
                log.error(DELETE_PERMISSIONS_MISSING_MESSAGE, e);
                recordCredentialsError(DELETE_PERMISSIONS_MISSING_MESSAGE, "aws.access.key.id",
                    "aws.secret.key.id");
            } else if (RECEIPT_HANDLE_INVALID_ERROR_CODE.equals(errorCode)) {
                // we can get away with a dummy receipt handle, there will be no error except
                // invalid receipt handle if we have permissions
                return true;
            } else {
                log.error(COULD_NOT_CONNECT_TO_SQS, e);
                recordError(COULD_NOT_CONNECT_TO_SQS, "sqs.url");
                recordCredentialsError(COULD_NOT_CONNECT_TO_SQS, "aws.access.key.id",
                    "aws.secret.key.id");
            }
        } catch (Throwable e) {
            log.error(COULD_NOT_CONNECT_TO_SQS, e);
            recordError(COULD_NOT_CONNECT_TO_SQS, "sqs.url");
            recordCredentialsError(COULD_NOT_CONNECT_TO_SQS, "aws.access.key.id",
                "aws.secret.key.id");
        }
        return true;
    }

    /**
     * When credentials come from config, the error is recorded on each given key. Otherwise the
     * same message goes once to sqs.credentials.provider.class, because the keys did not supply
     * the credentials.
     */
    private void recordCredentialsError(String errorMessage, String... credentialConfigs) {
        if (usingAwsCredentialsFromConfig) {
            recordErrors(errorMessage, credentialConfigs);
        } else {
            recordError(errorMessage, "sqs.credentials.provider.class");
        }
    }

}
