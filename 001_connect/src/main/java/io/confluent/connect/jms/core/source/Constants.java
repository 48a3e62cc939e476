/*
 * Declares an empty package-private class that has no fields or methods.
 */
package io.confluent.connect.jms.core.source;

class Constants {
}
