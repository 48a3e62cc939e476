/*
 * Empty package-private interface, implemented by ConfigUtilsTestClass in this package.
 */
package io.confluent.connect.utils.config;

interface ConfigUtilsTestInterface {

}
