/*
 * Checks an AWS Lambda sink connector's settings against the live service and records errors on
 * the config keys a user would need to change. performValidation builds the sink config, then runs
 * three checks in a fixed order: the credentials resolve, GetFunction finds the function, and a
 * DryRun invoke confirms invoke permission. Each check runs only if the one before it passed. The
 * connector config, function name and client are instance fields set during that pass and shared
 * by the check methods.
 */
package io.confluent.connect.aws.lambda;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.AWSLambdaException;
import com.amazonaws.services.lambda.model.GetFunctionRequest;
import com.amazonaws.services.lambda.model.GetFunctionResult;
import com.amazonaws.services.lambda.model.InvalidParameterValueException;
import com.amazonaws.services.lambda.model.InvocationType;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.ResourceNotFoundException;

import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsLambdaConfigValidation extends ConfigValidation {
  public static final String INVALID_AWS_CONFIGS = "Invalid AWS Lambda function name or region!"
      + "The function doesn't exist in the region.";
  public static final String INVALID_CREDENTIALS = "Invalid Credentials! "
      + "Please check the credentials provided.";
  public static final String INSUFFICIENT_GET_PERMISSIONS = "Insufficient Permissions! Permission "
      + "to the action lambda:GetFunction is required to get the lambda.";
  public static final String INSUFFICIENT_INVOKE_PERMISSIONS = "Insufficient Permissions! "
      + "Permission to the action lambda:InvokeFunction is required to execute the lambda.";
  private static final Logger log = LoggerFactory.getLogger(AwsLambdaConfigValidation.class);
  /**
   * Fixed empty JSON object payload sent with the dry-run request.
   */
  private static final ByteBuffer DRY_RUN_PAYLOAD = ByteBuffer.wrap("{}".getBytes(
      StandardCharsets.UTF_8));
  /**
   * Compared with AWSLambdaException.getErrorCode to tell a missing GetFunction permission apart
   * from other service failures.
   */
  private static final String ACCESS_DENIED_EXCEPTION = "AccessDeniedException";
  private AwsLambdaSinkConfig connectorConfig;
  private String functionName;
  private AWSLambda client;

  public AwsLambdaConfigValidation(ConfigDef configDef, Map<String, String> connectorConfigs) {
    super(configDef, connectorConfigs);
  }

  /**
   * Takes a prebuilt sink config, but performValidation still replaces it through
   * setUpConnectorConfig unless that method is overridden.
   */
  AwsLambdaConfigValidation(ConfigDef configDef, Map<String, String> connectorConfigs,
      AwsLambdaSinkConfig config) {
    super(configDef, connectorConfigs);
    this.connectorConfig = config;
  }

  @Override
  protected void performValidation() {
    try {
      setUpConnectorConfig();
    } catch (ConfigException e) {
      log.warn("Individual configs validation failed", e);
      return;
    }

    functionName = connectorConfig.awsLambdaFunctionName();
    // Credentials are checked before a client is built, so an unusable provider never reaches the
    // service calls.
    if (!validateCredentials()) {
      return;
    }

    client = connectorConfig.awsLambdaClient(connectorConfig);
    try {
      if (!validateFunctionExists()) {
        return;
      }
      validateAwsLambdaPermissions();
    } finally {
      client.shutdown();
    }

  }

  private boolean validateCredentials() {
    try {
      connectorConfig.credentialsProvider().getCredentials();
      return true;
    } catch (Exception e) {
      recordCredentialsErrors(INVALID_CREDENTIALS);
    }

    return false;
  }

  private boolean validateFunctionExists() {
    try {
      GetFunctionResult result = client.getFunction(new GetFunctionRequest()
          .withFunctionName(functionName));
      log.debug("GetFunction Result: {}", result);
      return true;
    } catch (ResourceNotFoundException | InvalidParameterValueException e) {
      log.warn("Error while getting information about the function " + functionName, e);
      recordErrors(INVALID_AWS_CONFIGS, "aws.lambda.function.name", "aws.lambda.region");
    } catch (AWSLambdaException e) {
      log.warn("Error while getting information about the function " + functionName, e);
      // AccessDeniedException means the credentials work but lack lambda:GetFunction; any other
      // service error code is reported as invalid credentials.
      if (e.getErrorCode().equals(ACCESS_DENIED_EXCEPTION)) {
        recordCredentialsErrors(INSUFFICIENT_GET_PERMISSIONS);
      } else {
        recordCredentialsErrors(INVALID_CREDENTIALS);
      }
    }

    return false;
  }

  private void validateAwsLambdaPermissions() {
    // A dry run checks invoke permission without executing the function
    InvokeRequest request = new InvokeRequest()
        .withInvocationType(InvocationType.DryRun)
        .withFunctionName(functionName)
        .withPayload(DRY_RUN_PAYLOAD);
    try {
      client.invoke(request);
    } catch (AmazonServiceException e) {
      log.warn("Error while trying to dry run with function " + functionName, e);
      recordCredentialsErrors(INSUFFICIENT_INVOKE_PERMISSIONS);
    }
  }

  /**
   * Attaches the error to the access-key pair only when both key values are set; with only the
   * access key set, for example, it goes to the provider class key.
   */
  private void recordCredentialsErrors(String errorMessage) {
    if (connectorConfig.accessKey().value() != null
        && connectorConfig.secretKey().value() != null) {
      recordErrors(errorMessage, "aws.access.key.id", "aws.secret.access.key");
    } else {
      recordErrors(errorMessage, "aws.credentials.provider.class");
    }
  }

  /**
   * Rebuilds the sink config from the original user-supplied values; a ConfigException here ends
   * performValidation early.
   */
  void setUpConnectorConfig() {
    connectorConfig = new AwsLambdaSinkConfig(originals());
  }
}
