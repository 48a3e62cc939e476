/*
 * Lists the two transport modes, plaintext and SSL, each keeping its name string.
 */
package io.confluent.connect.rabbitmq.common;

public enum SecurityProtocol {
    PLAINTEXT("PLAINTEXT"),
    SSL("SSL");

    private final String name;

    SecurityProtocol(String name) {
      this.name = name;
    }
}
