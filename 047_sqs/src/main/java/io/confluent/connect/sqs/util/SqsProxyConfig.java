/*
 * Turns sqs.proxy.url, plus the optional sqs.proxy.user and sqs.proxy.password, into a Netty
 * ProxyConfiguration for the AWS SDK. The constructor parses the URL once and keeps scheme, host,
 * port and credentials in final fields. getProxyConfiguration then just copies those fields into a
 * builder. Explicit user and password settings override user info embedded in the URL, and a
 * malformed URL becomes a ConfigException that names the setting.
 */
package io.confluent.connect.sqs.util;

import io.confluent.connect.sqs.source.SqsSourceConnectorConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

import software.amazon.awssdk.core.Protocol;
import software.amazon.awssdk.http.nio.netty.ProxyConfiguration;

/**
 * SQS proxy configuration for AWS SDK v2.
 */
public class SqsProxyConfig {
    private final String protocol;
    private final String host;
    private final int port;
    private final String user;
    private final String pass;

    public SqsProxyConfig(SqsSourceConnectorConfig config) {
        try {
            URL url = new URL(config.getString("sqs.proxy.url"));
            protocol = extractProtocol(url.getProtocol());
            host = url.getHost();
            // getPort() gives -1 when the URL names no port; the scheme's default port is used then.
            port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            // explicit settings take precedence over credentials embedded in the URL
            String username = config.getString("sqs.proxy.user");
            // A blank setting falls back to the URL's user info, which yields null when the URL
            // has none.
            user = isNotBlank(username) ? username : extractUser(url.getUserInfo());
            Password password = config.getPassword("sqs.proxy.password");
            pass = isNotBlank(password.value()) ? password.value() : extractPass(url.getUserInfo());
        } catch (MalformedURLException e) {
            // The message is the MalformedURLException text, reported against the sqs.proxy.url
            // key and its value.
            throw new ConfigException("sqs.proxy.url", config.getString("sqs.proxy.url"), e.toString());
        }
    }

    /**
     * Only http, after trimming and lower-casing, maps to HTTP; blank or any other scheme maps to
     * HTTPS, so " HTTP " gives HTTP and "socks" gives HTTPS.
     */
    public static String extractProtocol(String protocol) {
        if (isBlank(protocol)) {
            return Protocol.HTTPS.toString();
        }

        return "http".equals(protocol.trim().toLowerCase(Locale.ROOT))
                ? Protocol.HTTP.toString() : Protocol.HTTPS.toString();
    }

    /**
     * For "u:p" this returns "u"; with no colon the whole user info is the user name.
     */
    public static String extractUser(String userInfo) {
        return isBlank(userInfo) ? null : userInfo.split(":")[0];
    }

    public static String extractPass(String userInfo) {
        if (isBlank(userInfo)) {
            return null;
        }
        // The limit of 2 keeps later colons inside the password: "u:a:b" gives "a:b", while "u"
        // alone gives null.
        String[] parts = userInfo.split(":", 2);
        return parts.length == 2 ? parts[1] : null;
    }

    private static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Only null and the empty string count as blank; a whitespace-only value is not blank here.
     */
    private static boolean isBlank(String str) {
        return null == str || str.isEmpty();
    }

    /**
     * A null user or password from the steps above is passed to the builder unchanged.
     */
    public ProxyConfiguration getProxyConfiguration() {
        return ProxyConfiguration.builder()
                .host(host)
                .port(port)
                .scheme(protocol)
                .password(pass)
                .username(user)
                .build();
    }
}
