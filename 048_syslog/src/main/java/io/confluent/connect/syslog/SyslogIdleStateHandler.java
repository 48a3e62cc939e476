/*
 * Closes a connection when an earlier IdleStateHandler in the pipeline signals that it has been
 * idle, and passes every other user event on unchanged.
 */
package io.confluent.connect.syslog;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes a TCP connection once the {@code IdleStateHandler} before it reports it idle
 * ({@code syslog.tcp.idle.timeout.secs}).
 */
@ChannelHandler.Sharable
public class SyslogIdleStateHandler extends ChannelDuplexHandler {
  private static final Logger log = LoggerFactory.getLogger(SyslogIdleStateHandler.class);

  public static final SyslogIdleStateHandler INSTANCE = new SyslogIdleStateHandler();

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
    if (event instanceof IdleStateEvent) {
      log.info("Closing idle connection from {}", ctx.channel().remoteAddress());
      ctx.close();
    } else {
      // Forwarded so that handlers further along still receive events other than idle ones.
      super.userEventTriggered(ctx, event);
    }
  }
}
