/*
 * Turns the aws.lambda.proxy.url setting into the proxy settings of an AWS ClientConfiguration.
 * The constructor parses the URL once and resolves protocol, host, port, user and password;
 * configureAwsClient then copies them onto a client configuration and can be called for any number
 * of clients. The proxy user and password settings take priority whenever they are non-empty.
 */
package io.confluent.connect.aws.lambda;

import static io.confluent.connect.aws.lambda.AwsLambdaSinkConfig.AWS_LAMBDA_PROXY_PASS_CONFIG;
import static io.confluent.connect.aws.lambda.AwsLambdaSinkConfig.AWS_LAMBDA_PROXY_URL_CONFIG;
import static io.confluent.connect.aws.lambda.AwsLambdaSinkConfig.AWS_LAMBDA_PROXY_USER_CONFIG;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.kafka.common.config.ConfigException;

/**
 * The proxy of aws.lambda.proxy.url for the Lambda client. The user and password settings take
 * precedence over user info embedded in the URL.
 */
public class AwsLambdaProxyConfig {
  /**
   * HTTP only for an http URL in any case; every other scheme, https included, maps to HTTPS.
   */
  private final Protocol protocol;
  private final String host;
  private final int port;
  private final String user;
  private final String pass;

  public AwsLambdaProxyConfig(AwsLambdaSinkConfig config) {
    String proxyUrl = config.getString(AWS_LAMBDA_PROXY_URL_CONFIG);
    URL url;
    try {
      url = new URL(proxyUrl);
    } catch (MalformedURLException e) {
      // An unparsable URL fails as a config error naming the setting and its value.
      throw new ConfigException(AWS_LAMBDA_PROXY_URL_CONFIG, proxyUrl, e.toString());
    }
    protocol = "http".equalsIgnoreCase(url.getProtocol()) ? Protocol.HTTP : Protocol.HTTPS;
    host = url.getHost();
    // -1 when the URL names no port: the client then uses the protocol's default port.
    port = url.getPort();
    // The limit of 2 keeps any further colons in the password, so user info u:p:q gives user u and
    // password p:q. A URL without user info yields an empty array.
    String[] userInfo = url.getUserInfo() == null ? new String[0] : url.getUserInfo().split(":", 2);
    String username = config.getString(AWS_LAMBDA_PROXY_USER_CONFIG);
    user = !username.isEmpty() ? username : userInfo.length > 0 ? userInfo[0] : null;
    String password = config.getPassword(AWS_LAMBDA_PROXY_PASS_CONFIG).value();
    // Same fallback as for the user, so with no password setting and user info of just u, the
    // password is null.
    pass = !password.isEmpty() ? password : userInfo.length > 1 ? userInfo[1] : null;
  }

  public void configureAwsClient(ClientConfiguration clientConfig) {
    // All five values are set even when null or -1, so any earlier proxy settings on clientConfig
    // are overwritten.
    clientConfig.setProxyProtocol(protocol);
    clientConfig.setProxyHost(host);
    clientConfig.setProxyPort(port);
    clientConfig.setProxyUsername(user);
    clientConfig.setProxyPassword(pass);
  }
}
