/**
 * Marks the package with the title and introduction text that describe the connector.
 */
@Introduction("The Kinesis connector is used to pull data from an Amazon Kinesis Stream.")
@Title("Kinesis")
package io.confluent.connect.kinesis;

import com.github.jcustenborder.kafka.connect.utils.config.Introduction;
import com.github.jcustenborder.kafka.connect.utils.config.Title;
