package io.confluent.salesforce.rest.model;

import java.util.ArrayList;

/**
 * The list of API versions that an instance publishes under /services/data/.
 */
public class ApiVersions extends ArrayList<ApiVersion> {
}
