/*
 * Holds the flags and sets written under features in the manifest. They are boxed Boolean and
 * collection fields left null until set, so an unset feature stays distinct from false or an empty
 * set.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Set;

/**
 * What the component supports.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PluginFeatures {
  /**
   * The mojo test expects "any" here when no encodings are configured.
   */
  private Set<String> supportedEncodings;
  private Boolean singleMessageTransforms;
  private Boolean confluentControlCenterIntegration;
  private Boolean kafkaConnectApi;
  private Set<DeliveryGuarantee> deliveryGuarantee;

  public PluginFeatures setSupportedEncodings(Set<String> supportedEncodings) {
    this.supportedEncodings = supportedEncodings;
    return this;
  }

  public PluginFeatures setSingleMessageTransforms(Boolean singleMessageTransforms) {
    this.singleMessageTransforms = singleMessageTransforms;
    return this;
  }

  public PluginFeatures setConfluentControlCenterIntegration(Boolean confluentControlCenterIntegration) {
    this.confluentControlCenterIntegration = confluentControlCenterIntegration;
    return this;
  }

  public PluginFeatures setKafkaConnectApi(Boolean kafkaConnectApi) {
    this.kafkaConnectApi = kafkaConnectApi;
    return this;
  }

  public PluginFeatures setDeliveryGuarantee(Set<DeliveryGuarantee> deliveryGuarantee) {
    this.deliveryGuarantee = deliveryGuarantee;
    return this;
  }
}
