/*
 * Source task that reaches HornetQ through a JMS ConnectionFactory built from the parsed config,
 * while message consumption is inherited from BaseJmsSourceTask. The static connectionFactory
 * walks the configured hosts and turns each into a Netty TransportConfiguration that carries that
 * host's connection parameters. It then hands the whole array to HornetQJMSClient, choosing the HA
 * or non-HA factory from the config flag. The connection TTL is applied to the factory afterwards,
 * because it is not part of the per-host parameters.
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.BaseJmsSourceTask;
import io.confluent.connect.utils.HostAndPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HornetQSourceTask extends BaseJmsSourceTask<HornetQSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(HornetQSourceTask.class);

  @Override
  public String version() {
    return Version.getVersion();
  }

  @Override
  protected HornetQSourceConnectorConfig config(Map<String, String> settings) {
    return new HornetQSourceConnectorConfig(settings);
  }

  @Override
  protected ConnectionFactory connectionFactory() {
    // Delegates to the static builder using the inherited config field, which has to be set before
    // this is called.
    return connectionFactory(config);
  }

  protected static ConnectionFactory connectionFactory(HornetQSourceConnectorConfig config) {
    // Sized to the host count. With two hosts, the array passed below holds two transports in host
    // order.
    List<TransportConfiguration> transportConfigurationList = new ArrayList<>(config.hornetQConfig.hosts.size());

    for(HostAndPort hostAndPort : config.hornetQConfig.hosts) {
      log.trace("connectionFactory() - Creating TransportConfiguration for {}", hostAndPort);
      Map<String, Object> connectionParams = config.connectionParams(hostAndPort);
      TransportConfiguration transportConfiguration = new TransportConfiguration(
              NettyConnectorFactory.class.getName(),
              connectionParams
      );
      transportConfigurationList.add(transportConfiguration);
    }
    log.trace(
            "connectionFactory() - Created TransportConfigurations for {} host(s)",
            transportConfigurationList.size()
    );
    TransportConfiguration[] transportConfigurations = transportConfigurationList.toArray(
            new TransportConfiguration[
                    transportConfigurationList.size()
                    ]
    );
    final HornetQConnectionFactory factory;
    // The HA choice comes from hornetq.connection.factory.ha.enabled. Both branches receive the
    // same transports, and JMSFactoryType.CF requests a generic ConnectionFactory.
    if(config.hornetQConfig.haConnectionFactory) {
      log.info("connectionFactory() - Creating HA Connection Factory");
      factory = HornetQJMSClient.createConnectionFactoryWithHA(
              JMSFactoryType.CF,
              transportConfigurations
      );
    } else {
      log.info("connectionFactory() - Creating Non HA Connection Factory");
      factory = HornetQJMSClient.createConnectionFactoryWithoutHA(
              JMSFactoryType.CF,
              transportConfigurations
      );
    }
    // TTL is set on the factory rather than in the transport maps, since connectionParams carries
    // no TTL entry.
    factory.setConnectionTTL(config.hornetQConfig.connectionTtl);
    return factory;
  }

}
