/*
 * Each test asks the OS for a free port and starts SyslogSourceTask with settings() plus its own
 * extras. It waits on channelFuture until the listener is bound, then sends RFC 3164, RFC 5424,
 * CEF or plain-text messages over UDP, TCP or TLS. It checks the Structs that poll() collects.
 * Every test stops its task in a finally block, so a failed assertion still releases the port. The
 * last test only checks that the connector refuses to start without a licence.
 */
package io.confluent.connect.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Test;

/**
 * Runs the syslog task as Connect drives it: it listens on 127.0.0.1 (a free port), and the test
 * sends it messages over UDP and TCP.
 */
public class SyslogSourceTaskTest {

  private static Map<String, String> settings(String listener, int port) {
    Map<String, String> settings = new HashMap<>();
    settings.put("syslog.listener", listener);
    settings.put("syslog.port", Integer.toString(port));
    settings.put("syslog.listen.address", "127.0.0.1");
    settings.put("topic", "syslog-events");
    settings.put("syslog.backoff.millis", "100");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return settings;
  }

  /**
   * Keeps polling until the expected count arrives or 5 s pass. task.poll() may return null when
   * nothing is queued, and the loop simply tries again. On timeout it returns what it has, so the
   * caller's size assertion reports the shortfall instead of hanging. Every record is also checked
   * for topic syslog-events and for a record timestamp equal to its struct's date field.
   */
  private static List<Struct> poll(SyslogSourceTask task, int expected) throws Exception {
    List<Struct> values = new ArrayList<>();
    long deadline = System.currentTimeMillis() + 5_000;
    while (values.size() < expected && System.currentTimeMillis() < deadline) {
      List<SourceRecord> batch = task.poll();
      if (batch != null) {
        for (SourceRecord record : batch) {
          assertEquals("syslog-events", record.topic());
          assertEquals(((Struct) record.value()).get("date"), new Date(record.timestamp()));
          values.add((Struct) record.value());
        }
      }
    }
    return values;
  }

  @Test
  public void udpMessagesInRfc3164AndCefBecomeRecords() throws Exception {
    int port;
    // Binding port 0 lets the OS choose a free port. The probe socket is closed again before the
    // task binds that same number.
    try (DatagramSocket probe = new DatagramSocket(0)) {
      port = probe.getLocalPort();
    }
    SyslogSourceTask task = new SyslogSourceTask();
    task.start(settings("UDP", port));
    try {
      // Waits until the listener's bind has completed, because a UDP datagram sent to a port with
      // no socket bound is simply lost.
      task.channelFuture.sync();
      try (DatagramSocket socket = new DatagramSocket()) {
        // PRI 34 gives facility 34 / 8 = 4 and level 34 % 8 = 2, and the trailing newline is
        // dropped by the UDP decoder. PRI 134 gives 16 and 6. The Java text \\| and \\= puts an
        // escaped pipe and an escaped equals sign into the CEF message.
        for (String line : List.of(
            "<34>Oct 11 22:14:15 mymachine su[231]: 'su root' failed for lonvick on /dev/pts/8\n",
            "<134>Mar 02 2021 08:26:10 fw01 CEF:0|Acme|Firewall|1.2\\|b|100|Port scan|7|src=10.0.0.1 "
                + "msg=scan of many ports a\\=b dpt=22")) {
          byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
          socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }
      }
      List<Struct> values = poll(task, 2);
      assertEquals(2, values.size());
      // Datagrams may be handled in any order, so the records are sorted by type, and "CEF" sorts
      // before "RFC3164".
      values.sort((a, b) -> a.getString("type").compareTo(b.getString("type")));

      Struct cef = values.get(0);
      assertEquals("CEF", cef.getString("type"));
      assertEquals(16, (int) cef.getInt32("facility"));
      assertEquals(6, (int) cef.getInt32("level"));
      assertEquals("fw01", cef.getString("host"));
      assertEquals(0, (int) cef.getInt32("version"));
      assertEquals("Acme", cef.getString("deviceVendor"));
      assertEquals("1.2|b", cef.getString("deviceVersion"));
      assertEquals("100", cef.getString("deviceEventClassId"));
      assertEquals("Port scan", cef.getString("name"));
      assertEquals("7", cef.getString("severity"));
      // msg runs on past its spaces up to the next key=, and the escaped equals sign inside it
      // comes back as a plain "=".
      assertEquals(Map.of("src", "10.0.0.1", "msg", "scan of many ports a=b", "dpt", "22"),
          cef.getMap("extension"));
      // With no syslog.time.zone set, the header time 08:26:10 is expected to be read as UTC.
      assertEquals(Instant.parse("2021-03-02T08:26:10Z"), ((Date) cef.get("date")).toInstant());

      Struct bsd = values.get(1);
      assertEquals("RFC3164", bsd.getString("type"));
      assertEquals(4, (int) bsd.getInt32("facility"));
      assertEquals(2, (int) bsd.getInt32("level"));
      assertEquals("mymachine", bsd.getString("host"));
      assertEquals("su", bsd.getString("tag"));
      assertEquals("231", bsd.getString("processId"));
      assertEquals("'su root' failed for lonvick on /dev/pts/8", bsd.getString("message"));
      assertEquals("127.0.0.1", bsd.getString("remoteAddress"));
      // RFC 3164 timestamps carry no year, so only the month, day and time of the date are
      // checked.
      assertTrue(((Date) bsd.get("date")).toInstant().toString().endsWith("-10-11T22:14:15Z"));
    } finally {
      task.stop();
    }
  }

  @Test
  public void tracedUdpCefWithExtensionTimestampKeepsHostAndEscapedBackslashes() throws Exception {
    int port;
    try (DatagramSocket probe = new DatagramSocket(0)) {
      port = probe.getLocalPort();
    }
    Map<String, String> settings = settings("UDP", port);
    settings.put("netty.trace.enabled", "true");
    settings.put("netty.trace.addresses", "127.0.0.1");
    settings.put("cef.timestamp.mode", "extension_field");
    settings.put("cef.timestamp.mode.extension_field.key", "rt");
    SyslogSourceTask task = new SyslogSourceTask();
    task.start(settings);
    try {
      task.channelFuture.sync();
      try (DatagramSocket socket = new DatagramSocket()) {
        // Each \\\\ in the Java text is two backslashes on the wire, which is a CEF-escaped
        // backslash. The parser reduces it to one, giving C:\new\report.txt.
        byte[] bytes = ("<134>Mar 02 2021 08:26:10 fw01 CEF:0|Acme|Firewall|1.2|100|File read|7|"
            + "rt=2021-03-02T08:26:11Z filePath=C:\\\\new\\\\report.txt").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
      }
      List<Struct> values = poll(task, 1);
      assertEquals(1, values.size());
      Struct cef = values.get(0);
      assertEquals("fw01", cef.getString("host"));
      assertEquals(Instant.parse("2021-03-02T08:26:11Z"), ((Date) cef.get("date")).toInstant());
      assertEquals("C:\\new\\report.txt", cef.getMap("extension").get("filePath"));
    } finally {
      task.stop();
    }
  }

  @Test
  public void tcpConnectionSendingSteadilyOutlivesTheIdleTimeoutAndRestartRebinds() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Map<String, String> settings = settings("TCP", port);
    // The idle timeout is 1 s and a line is written every 300 ms. The 8 lines span about 2.4 s,
    // longer than the timeout, yet no single gap reaches it, so the connection must stay open for
    // all 8 records.
    settings.put("syslog.tcp.idle.timeout.secs", "1");
    settings.put("netty.event.group.type", "NIO");
    SyslogSourceTask task = new SyslogSourceTask();
    task.start(settings);
    try {
      task.channelFuture.sync();
      try (Socket socket = new Socket("127.0.0.1", port)) {
        OutputStream out = socket.getOutputStream();
        for (int i = 0; i < 8; i++) {
          out.write(("<13>Oct 11 22:14:15 host app: line " + i + "\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
          Thread.sleep(300);
        }
        assertEquals(8, poll(task, 8).size());
        // Stopped while the client is still connected, the task closes the connection first, so
        // it lingers in TIME_WAIT on the port.
        task.stop();
        // read() returning -1 means end of stream: the task has closed the connection from its
        // side.
        assertEquals(-1, socket.getInputStream().read());
      }
    } finally {
      // This is a second stop() after the one inside the try, so stopping an already stopped task
      // must not fail.
      task.stop();
    }

    // A fresh task must bind the same port again, and sync() rethrows the bind failure if it
    // cannot.
    SyslogSourceTask restarted = new SyslogSourceTask();
    restarted.start(settings);
    try {
      restarted.channelFuture.sync();
    } finally {
      restarted.stop();
    }
  }

  @Test
  public void tcpLinesInRfc5424AndUnparseableTextBecomeRecords() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Map<String, String> settings = settings("TCP", port);
    settings.put("syslog.time.zone", "Europe/Berlin");
    SyslogSourceTask task = new SyslogSourceTask();
    task.start(settings);
    try {
      task.channelFuture.sync();
      try (Socket socket = new Socket("127.0.0.1", port)) {
        OutputStream out = socket.getOutputStream();
        // One write carries all three lines, and the TCP listener splits them at each newline. The
        // test relies on records keeping the order sent, so no sort is needed. PRI 165 gives
        // facility 165 / 8 = 20 and level 165 % 8 = 5.
        out.write(("<165>1 2003-10-11T22:14:15.003Z mymachine.example.com evntslog - ID47 "
            + "[exampleSDID@32473 iut=\"3\" eventSource=\"Appli] cation\"] An application event\n"
            + "<13>1 2003-10-11T22:14:15 host app 42 - - local time\n"
            + "this is no syslog message\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        List<Struct> values = poll(task, 3);
        assertEquals(3, values.size());

        Struct rfc5424 = values.get(0);
        assertEquals("RFC5424", rfc5424.getString("type"));
        assertEquals(20, (int) rfc5424.getInt32("facility"));
        assertEquals(5, (int) rfc5424.getInt32("level"));
        assertEquals(1, (int) rfc5424.getInt32("version"));
        assertEquals("mymachine.example.com", rfc5424.getString("host"));
        assertEquals("evntslog", rfc5424.getString("appName"));
        // The RFC 5424 nil value "-" in the PROCID position becomes null.
        assertNull(rfc5424.getString("processId"));
        assertEquals("ID47", rfc5424.getString("messageId"));
        // The "]" inside a quoted parameter value must not end the structured-data element.
        assertEquals("[exampleSDID@32473 iut=\"3\" eventSource=\"Appli] cation\"]",
            rfc5424.getString("structuredData"));
        assertEquals("An application event", rfc5424.getString("message"));
        assertEquals(Instant.parse("2003-10-11T22:14:15.003Z"), ((Date) rfc5424.get("date")).toInstant());

        // A time without an offset is in syslog.time.zone.
        Struct local = values.get(1);
        assertEquals("42", local.getString("processId"));
        // The timestamp has no offset, so 22:14:15 is Berlin time. On 2003-10-11 Berlin is on
        // summer time, UTC+2, which gives 20:14:15Z.
        assertEquals(Instant.parse("2003-10-11T20:14:15Z"), ((Date) local.get("date")).toInstant());

        Struct unknown = values.get(2);
        // A line no parser accepts still becomes a record, typed UNKNOWN, with its raw text kept
        // and no message.
        assertEquals("UNKNOWN", unknown.getString("type"));
        assertEquals("this is no syslog message", unknown.getString("rawMessage"));
        assertNull(unknown.getString("message"));
      }
    } finally {
      task.stop();
    }
  }

  @Test
  public void tlsListenerWithASelfSignedCertificateTakesMessages() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Map<String, String> settings = settings("TCPSSL", port);
    settings.put("syslog.ssl.self.signed.certificate.enable", "true");
    SyslogSourceTask task = new SyslogSourceTask();
    task.start(settings);
    try {
      task.channelFuture.sync();
      SSLContext context = SSLContext.getInstance("TLS");
      // Accepts every server certificate, since the listener's self-signed one would fail the
      // default trust checks.
      context.init(null, new TrustManager[] {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, null);
      try (Socket socket = context.getSocketFactory().createSocket("127.0.0.1", port)) {
        socket.getOutputStream().write("<13>Oct 11 22:14:15 host app: over tls\n".getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
        List<Struct> values = poll(task, 1);
        assertEquals(1, values.size());
        assertEquals("over tls", values.get(0).getString("message"));
      }
    } finally {
      task.stop();
    }
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    // settings() carries no licence key, so start must throw a ConnectException whose message
    // mentions the license.
    ConnectException e = assertThrows(ConnectException.class,
        () -> new SyslogSourceConnector().start(settings("UDP", 5514)));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }
}
