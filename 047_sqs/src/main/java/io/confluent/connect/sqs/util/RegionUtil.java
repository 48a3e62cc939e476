/*
 * Resolves the AWS region for an SQS queue, taking the AWS_REGION environment variable when set
 * and otherwise reading it from the queue URL's host name.
 */
package io.confluent.connect.sqs.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.kafka.common.config.ConfigException;

/**
 * Region AWS SDK v2 utilities.
 */
public class RegionUtil {
    private RegionUtil() {
    }

    public static String extractRegion(String sqsQueueUrl) {

        // When this variable is set it wins, even over a URL naming another region, and the URL is
        // never parsed.
        String region = System.getenv("AWS_REGION");
        if (null == region) {
            try {
                URL url = new URL(sqsQueueUrl);

                // Example: host sqs.us-east-1.amazonaws.com splits into four tokens, and the third
                // from last, us-east-1, is taken.
                String[] tokens = url.getHost().toLowerCase().split("\\.");

                // host looks like sqs.<region>.amazonaws.com
                region = tokens[tokens.length - 3];
            } catch (MalformedURLException e) {
                throw new ConfigException("Could not determine AWS region based on SQS url [" + sqsQueueUrl + "]", e);
            }
        }

        return region;
    }
}
