/*
 * Empty package-private class that implements ConfigUtilsTestInterface and adds nothing.
 */
package io.confluent.connect.utils.config;

class ConfigUtilsTestClass implements ConfigUtilsTestInterface {

}
