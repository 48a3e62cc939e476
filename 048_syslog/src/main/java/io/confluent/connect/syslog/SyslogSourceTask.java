/*
 * Runs a Kafka Connect source task that receives syslog messages over UDP, TCP or TCP with TLS
 * through Netty and hands them to Kafka through a bounded record deque. start reads the config,
 * builds the deque, creates the event loop groups, picks a listener strategy and binds a socket.
 * One shared channel initializer builds each pipeline in this order: optional trace logging, idle
 * handling, framing and decoding, parsing, then queuing into the deque. poll drains batches from
 * that deque, and stop shuts the loop groups down and waits for the bound channel to close.
 */
package io.confluent.connect.syslog;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordDeque;
import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordDeques;

import io.confluent.connect.syslog.message.SyslogMessageParsingHandler;
import io.confluent.connect.syslog.message.TcpSyslogMessageDecoder;
import io.confluent.connect.syslog.message.UdpSyslogMessageDecoder;
import io.confluent.connect.utils.Version;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollMode;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogSourceTask extends SourceTask {

  private static final Logger log = LoggerFactory.getLogger(SyslogSourceTask.class);

  /**
   * Filled by MessageQueuingHandler instances on Netty threads and drained by poll on the task
   * thread; it must exist before any channel is bound.
   */
  SourceRecordDeque records;
  SyslogSourceConnectorConfig config;
  /**
   * Result of the asynchronous bind; stop waits on its channel's close future.
   */
  ChannelFuture channelFuture;
  /**
   * UDP uses only this group; TCP uses it to accept connections and hands accepted channels to
   * workerGroup.
   */
  EventLoopGroup bossGroup;
  EventLoopGroup workerGroup;
  /**
   * The package name plus ".protocol", so wire-level trace output can be routed apart from the
   * task's own log.
   */
  private final String nettyLoggerName = getClass().getPackage().getName() + ".protocol";

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    log.info("Starting Syslog Source Task");
    this.config = new SyslogSourceConnectorConfig(settings);
    // The deque holds at most maxQueueSize records; the other settings tune the batch size handed
    // to poll and how long readers wait when it is empty and writers when it is full.
    this.records = SourceRecordDeques.of()
        .maximumCapacity(this.config.maxQueueSize)
        .batchSize(this.config.batchSize)
        .emptyWaitMs(this.config.backoffMs)
        .maximumCapacityTimeoutMs(this.config.writeTimeoutMs)
        .maximumCapacityWaitMs(100)
        .build();

    // The strategy reads config, bossGroup and workerGroup only when its methods run, so the
    // groups must be set before newChannelFuture is called below.
    ListenerTypeService listenerTypeSvc = newListenerService();

    // Set the boss and worker group fields
    setBossAndWorkerGroups(this.config);

    // For UDP this runs once for the single datagram channel, so all senders share one pipeline;
    // for TCP it runs once per accepted connection. Handlers see inbound data in the order they
    // are added here.
    ChannelInitializer initializer = new ChannelInitializer<Channel>() {
      @Override
      protected void initChannel(Channel channel) throws Exception {
        ChannelPipeline pipeline = channel.pipeline();

        if (config.nettyTraceEnabled && addLogger(channel, config)) {
          log.debug("Adding tracing for {}", channel.remoteAddress());
          pipeline.addLast(
              new LoggingHandler(nettyLoggerName, LogLevel.TRACE)
          );
        }

        // If the TCP Idle Connection timeout is > 0, add the IdleStateHandler
        // and the SyslogIdleStateHandler
        if (config.tcpIdleConnectionTimeout > 0) {
          // Only the TCP strategies override addIdleHandlers, so a positive timeout has no effect
          // on UDP.
          listenerTypeSvc.addIdleHandlers(pipeline);
        }

        // Add the message framing and decoding handlers
        listenerTypeSvc.addMessageDecoder(pipeline, channel);

        // Add the parsing and the message queueing handlers
        pipeline.addLast(new SyslogMessageParsingHandler(config));
        // Last in the pipeline, so it receives records only after parsing.
        pipeline.addLast(new MessageQueuingHandler(config, records));
      }
    };

    // Build and store the ChannelFuture
    channelFuture = listenerTypeSvc.newChannelFuture(initializer);
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    return this.records.getBatch();
  }

  @Override
  public void stop() {
    // Shutdown gracefully and wait for shutdown
    bossGroup.shutdownGracefully();
    workerGroup.shutdownGracefully();

    try {
      log.info("Stopping Syslog Source task");
      channelFuture.channel().closeFuture().sync();
    } catch (InterruptedException e) {
      log.error("Exception thrown", e);
    }

  }

  // If tracing is enabled and the netty.trace.addresses has one or more
  // addresses, compare the configured addresses to the current channel
  // remote address.
  //
  // If there is a match, then netty tracing is appropriately enabled for the
  // requested address
  private boolean addLogger(Channel channel, SyslogSourceConnectorConfig conf) {
    // An empty address list means every channel is traced.
    if (conf.nettyTraceAddresses.isEmpty()) {
      return true;
    }

    // Parse the remote address socket address
    InetSocketAddress inetSocketAddress = (InetSocketAddress) channel.remoteAddress();
    // An unconnected UDP channel has no remote address, so with an address list set, UDP traffic
    // is never traced.
    if (inetSocketAddress == null) {
      return false;
    }
    if (conf.nettyTraceAddresses.contains(inetSocketAddress.getAddress())) {
      return true;
    }

    log.error(
        "Adding logger to task: {} not specified in {}",
        inetSocketAddress.getAddress().getHostAddress(),
        "netty.trace.addresses"
    );
    return false;
  }

  private void setBossAndWorkerGroups(SyslogSourceConnectorConfig conf) {
    // Epoll selects Netty's native Linux transport; the boss group takes Netty's default thread
    // count, while the worker group uses workerThreads.
    if (SyslogSourceConnectorConfig.EventGroupType.EPOLL == conf.eventGroupType) {
      bossGroup = new EpollEventLoopGroup();
      workerGroup = new EpollEventLoopGroup(conf.workerThreads);

      log.debug("Starting Epoll worker group with {} thread(s)", conf.workerThreads);
    } else {
      bossGroup = new NioEventLoopGroup();
      workerGroup = new NioEventLoopGroup(conf.workerThreads);

      log.debug("Starting Nio worker group with {} thread(s)", conf.workerThreads);
    }
  }

  /**
   * Strategy for one listener type: how each pipeline is framed and decoded, and how the socket is
   * bootstrapped.
   */
  private interface ListenerTypeService {
    void addMessageDecoder(ChannelPipeline pipeline, Channel channel);

    /**
     * No-op by default, so listeners without idle handling need not override it.
     */
    default void addIdleHandlers(ChannelPipeline pipeline) {
      // do nothing
    }

    ChannelFuture newChannelFuture(ChannelInitializer initializer);
  }

  private class UdpService implements ListenerTypeService {
    @Override
    public void addMessageDecoder(ChannelPipeline pipeline, Channel channel) {
      pipeline.addLast(new UdpSyslogMessageDecoder());
    }

    @Override
    public ChannelFuture newChannelFuture(ChannelInitializer initializer) {
      log.info("Configuring UDP Listener on port {}", config.port);

      Bootstrap bootstrap = new Bootstrap();
      bootstrap.group(bossGroup)
          .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
          .option(ChannelOption.SO_RCVBUF, config.socketRcvbuf)
          .handler(initializer);

      if(SyslogSourceConnectorConfig.EventGroupType.EPOLL == config.eventGroupType) {
        // SO_REUSEPORT lets several sockets bind the same address and port; edge-triggered mode is
        // a native epoll setting that NIO lacks.
        bootstrap.channel(EpollDatagramChannel.class)
            .option(EpollChannelOption.SO_REUSEPORT, true)
            .option(EpollChannelOption.EPOLL_MODE, EpollMode.EDGE_TRIGGERED);
      } else {
        bootstrap.channel(NioDatagramChannel.class);
      }

      // Binding is asynchronous; a bind failure shows up on the returned future rather than as an
      // exception from start.
      return bootstrap.bind(config.listenAddress, config.port);
    }
  }

  private class TcpService implements ListenerTypeService {
    @Override
    public void addMessageDecoder(ChannelPipeline pipeline, Channel channel) {
      log.info("Accepted connection from {}", channel.remoteAddress());

      // Frame messages by new line and attach decoder
      pipeline.addLast(new LineBasedFrameDecoder(10000, true, false));
      pipeline.addLast(new TcpSyslogMessageDecoder());
    }

    public void addIdleHandlers(ChannelPipeline pipeline) {
      // Fires a reader-idle event after tcpIdleConnectionTimeout seconds without reads; writer and
      // all-idle checks are off. SyslogIdleStateHandler follows so it can react to that event.
      pipeline.addLast(new IdleStateHandler(config.tcpIdleConnectionTimeout, 0, 0));
      pipeline.addLast(SyslogIdleStateHandler.INSTANCE);
    }


    public ChannelFuture newChannelFuture(ChannelInitializer initializer) {
      log.info("Configuring TCP Listener on port {}", config.port);

      ServerBootstrap bootstrap = new ServerBootstrap();
      // option settings apply to the listening socket, childOption settings to each accepted
      // connection.
      bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
      // With this on, binding succeeds while earlier connections on the address are still closing.
      bootstrap.option(ChannelOption.SO_REUSEADDR, true);

      bootstrap.group(bossGroup, workerGroup)
          .childHandler(initializer)
          .option(ChannelOption.SO_BACKLOG, config.socketBacklog)
          .option(ChannelOption.SO_RCVBUF, config.socketRcvbuf)
          .childOption(ChannelOption.SO_KEEPALIVE, false);

      if(SyslogSourceConnectorConfig.EventGroupType.EPOLL == config.eventGroupType) {
        bootstrap.channel(EpollServerSocketChannel.class)
            .option(EpollChannelOption.SO_REUSEPORT, true)
            .option(EpollChannelOption.EPOLL_MODE, EpollMode.EDGE_TRIGGERED);
      } else {
        bootstrap.channel(NioServerSocketChannel.class);
      }

      return bootstrap.bind(config.listenAddress, config.port);
    }
  }

  // SSL adds on the TcpService
  private class TcpSslService extends TcpService implements ListenerTypeService {
    private TcpSslService() {
      super();
    }

    @Override
    public void addMessageDecoder(ChannelPipeline pipeline,
                                  Channel channel) {
      // Add the SSL handler ahead of the framing and decoding handlers
      pipeline.addLast("ssl", newSslContext().newHandler(channel.alloc()));

      // Let TCP Service do the rest of the message decoding
      super.addMessageDecoder(pipeline, channel);
    }

    private SslContext newSslContext() {
      log.debug("Getting SSL Context");
      final SslContextBuilder sslContextBuilder;
      if (config.sslSelfSignedCertEnabled) {
        log.debug("Building SslContext with self signed certs enabled");
        try {
          // Generates a certificate and key at runtime; certificate failures become a
          // ConnectException thrown while the channel is being initialized.
          SelfSignedCertificate selfSignedCertificate = new SelfSignedCertificate();
          sslContextBuilder = SslContextBuilder.forServer(
              selfSignedCertificate.certificate(),
              selfSignedCertificate.privateKey()
          );
          log.debug("Building SSL Context with selfSignedCertificate");

        } catch (CertificateException e) {
          throw new ConnectException("Error while setting up self signed certificate", e);
        }

      } else {
        log.debug("Building SslContext without self signed certs enabled");
        // Uses the configured certificate chain file, private key file and key password.
        sslContextBuilder = SslContextBuilder.forServer(
            config.sslChainFile,
            config.sslKeyFile,
            config.sslPassword
        );
      }

      try {
        log.debug("SSL context built");
        // startTls(false) makes the handshake begin at once rather than after a plaintext
        // exchange; build errors surface as ConnectException.
        return sslContextBuilder.sslProvider(config.sslProvider)
            .startTls(false)
            .build();
      } catch (SSLException e) {
        throw new ConnectException("Error while building SslContext", e);
      }

    }
  }

  // Given the config settings, return a new instance of the ListenerTypeService
  // to use to start the task
  private ListenerTypeService newListenerService() {
    // A listener type with no case here makes start fail with a ConnectException before any group
    // or socket is created.
    switch (this.config.listenerType) {
      case UDP:
        return new UdpService();
      case TCP:
        return new TcpService();
      case TCPSSL:
        return new TcpSslService();
      default:
        throw new ConnectException(
            "Unknown ListenerType: " + this.config.listenerType.toString()
        );
    }
  }


}
