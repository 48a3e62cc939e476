/*
 * Wraps each inbound ByteBuf as an ImmutableSyslogRequest with the local receive time, the
 * sender's IP and the bytes decoded in the chosen charset, UTF-8 by default, and adds it to the
 * output for the next handler. Its only field is final, so @Sharable can reuse one instance across
 * channels.
 */
package io.confluent.connect.syslog.message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.List;

@ChannelHandler.Sharable
public class TcpSyslogMessageDecoder extends MessageToMessageDecoder<ByteBuf> {
    final Charset charset;

    public TcpSyslogMessageDecoder(Charset charset) {
        this.charset = charset;
    }

    public TcpSyslogMessageDecoder() {
        this(Charset.forName("UTF-8"));
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> output) throws Exception {
        // Only the IP part of the peer address is kept; getAddress below drops the port.
        InetSocketAddress socketAddress = (InetSocketAddress) channelHandlerContext.channel().remoteAddress();

        String rawMessage = byteBuf.toString(charset);

        output.add(ImmutableSyslogRequest.builder()
                .receivedDate(LocalDateTime.now())
                .rawMessage(rawMessage)
                .remoteAddress(socketAddress.getAddress())
                .build());
    }
}
