/*
 * Reads proxy host, port and credentials and applies them to the whole JVM. setProxy sets the
 * https.proxyHost and https.proxyPort system properties. When a user and password are known, it
 * also installs a default Authenticator that answers every authentication request with them,
 * replacing any earlier one.
 */
package io.confluent.connect.bigtable.client;

import io.confluent.license.util.StringUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyProvider {
    private static final Logger log = LoggerFactory.getLogger(ProxyProvider.class);
    private final String host;
    private final int port;
    private final String user;
    private final Password password;

    public ProxyProvider(URL proxyUrl, String user, String password) {
        this.host = proxyUrl.getHost();
        this.port = proxyUrl.getPort();
        // Both choices hinge on the explicit user. When it is non-empty, the explicit user and
        // password are used; otherwise both come from the URL user info, ignoring any explicit
        // password.
        this.user = !user.isEmpty() ? user : extractUser(proxyUrl.getUserInfo());
        this.password = new Password(!user.isEmpty() ? password : extractPass(proxyUrl.getUserInfo()));
        // toString masks the password, so this log omits it.
        log.info("Created proxy config {}", this);
    }

    public String host() {
        return host;
    }

    public String password() {
        return this.password != null ? this.password.value() : null;
    }

    public int port() {
        return port;
    }

    public String user() {
        return user;
    }

    public void setProxy() {
        log.info("Setting proxy {}:{}", host, port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", Integer.toString(port));
        // The Password wrapper is never null, so its wrapped value has to be checked too
        if (this.user != null && this.password != null && this.password.value() != null) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(ProxyProvider.this.user,
                    ProxyProvider.this.password.value().toCharArray());
                }
            });
        } else {
            log.info("Proxy username and password are null. Proxy configured without authentication.");
        }
    }

    @Override
    public String toString() {
        return "ProxyConfig{"
                + "host='" + host + '\''
                + ", port=" + port
                + ", user='" + user + '\''
                + ", pass='*******" + '\''
                + '}';
    }

    private static String extractPass(final String userInfo) {
        if (StringUtils.isBlank(userInfo)) {
            return null;
        }

        // Split with limit 2 so a password may contain colons: user info "u:p:q" gives password
        // "p:q", while extractUser gives "u"; "u" alone gives no password.
        final String[] parts = userInfo.split(":", 2);
        return parts.length == 2 ? parts[1] : null;
    }

    private static String extractUser(final String userInfo) {
        return StringUtils.isBlank(userInfo) ? null : userInfo.split(":")[0];
    }
}
