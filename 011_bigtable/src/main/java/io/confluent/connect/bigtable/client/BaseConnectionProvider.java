/*
 * Base for connector-specific providers that build an HBase Connection from a config; setProxy
 * hands proxy settings to ProxyProvider, which applies them to the whole JVM.
 */
package io.confluent.connect.bigtable.client;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;

import java.net.URL;

import org.apache.hadoop.hbase.client.Connection;

public abstract class BaseConnectionProvider<T extends BaseBigtableSinkConnectorConfig> {
    public abstract Connection newConnection(T config);

    public void setProxy(URL proxyUrl, String proxyUser, String proxyPassword) {
        ProxyProvider proxyConfig = new ProxyProvider(proxyUrl, proxyUser, proxyPassword);
        proxyConfig.setProxy();
    }
}
