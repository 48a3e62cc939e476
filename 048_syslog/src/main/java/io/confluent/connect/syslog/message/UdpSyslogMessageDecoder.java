/*
 * Decodes each UDP datagram into one ImmutableSyslogRequest. The payload is read with the
 * configured charset, UTF-8 by default, and its trailing line endings are cut. The text is then
 * stamped with the local receive time and the sender's IP address.
 */
package io.confluent.connect.syslog.message;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The UDP twin of {@link TcpSyslogMessageDecoder}: each datagram is one message. A trailing line
 * ending is dropped, as the TCP framing drops it.
 */
@ChannelHandler.Sharable
public class UdpSyslogMessageDecoder extends MessageToMessageDecoder<DatagramPacket> {
  final Charset charset;

  public UdpSyslogMessageDecoder(Charset charset) {
    this.charset = charset;
  }

  public UdpSyslogMessageDecoder() {
    this(StandardCharsets.UTF_8);
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> output) {
    String rawMessage = packet.content().toString(charset);
    int end = rawMessage.length();
    // Cuts the whole run of trailing CR and LF characters, not just one: "msg\r\n\n" (length 6)
    // stops at end = 3 and keeps "msg". A payload of nothing but line endings becomes the empty
    // string.
    while (end > 0 && (rawMessage.charAt(end - 1) == '\n' || rawMessage.charAt(end - 1) == '\r')) {
      end--;
    }
    output.add(ImmutableSyslogRequest.builder()
        .receivedDate(LocalDateTime.now())
        .rawMessage(rawMessage.substring(0, end))
        .remoteAddress(packet.sender().getAddress())
        .build());
  }
}
