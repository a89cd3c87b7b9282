/*
 * Exercises Wsclient end to end against the loopback Wsserver from Peers: the handshake with its
 * headers and events, a refused handshake, text, binary, stream and file messages both ways, the
 * data format and AcceptData rules, closing from either side, and interrupt. Recorder.until calls
 * doEvents so each assertion about the other side waits for delivery.
 */
package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class WsclientTest extends Peers {
  @Test
  public void connectsAndReportsTheHandshake() throws Exception {
    listen();
    String[] request = new String[1];
    serverEvents.onOpen = e -> {
      request[0] = e.originHeader + "|" + e.requestHeaders;
      e.responseHeaders = "X-Answer: yes";
    };
    client().setOrigin("http://app.example");
    client.setOtherHeaders("X-Trace: 7");
    client.connect(url("/chat"));
    assertTrue(client.isConnected());
    assertTrue(request[0].startsWith("http://app.example|") && request[0].contains("X-Trace: 7"));
    assertTrue(client.getTransferredHeaders().startsWith("GET /chat HTTP/1.1\r\n"));
    assertTrue(client.getTransferredHeaders().contains("Origin: http://app.example\r\n"));
    assertTrue(clientEvents.lines.contains("header X-Answer: yes"));
    assertEquals("yes", client.getParsedHeaders().stream().filter(h -> h.getField().equals("X-Answer")).findFirst().get().getValue());
    assertTrue(clientEvents.has("status Connected"));
    // The connected event reports status 0 here, and ready must come right after it.
    int connected = clientEvents.lines.indexOf("connected 0");
    assertEquals("ready", clientEvents.lines.get(connected + 1));
  }

  @Test
  public void refusedHandshakeFailsWithTheStatus() throws Exception {
    listen();
    serverEvents.onOpen = e -> e.statusCode = 403;
    try {
      client().connect(url("/closed"));
      fail();
    } catch (SelbeTixException e) {
      assertEquals(403, e.getCode());
    }
    assertFalse(client.isConnected());
  }

  @Test
  public void messagesGoBothWays() throws Exception {
    connect();
    Path file = Files.createTempFile("ws", ".bin");
    Files.write(file, "file".getBytes());
    client.sendText("text");
    client.send("binary".getBytes());
    client.setSendStream(new ByteArrayInputStream("stream".getBytes()));
    client.sendFile(file.toString());
    client.setDataFormat(Wsclient.dfText);
    client.setDataToSend("typed");
    // Each of the five messages counts six framing bytes besides its payload of 4, 6, 6, 4 and 5
    // bytes.
    assertEquals(5 * 6 + 4 + 6 + 6 + 4 + 5, client.getBytesSent());
    Recorder.until(server, () -> serverEvents.has("in 1 1 typed"));
    // Exactly five messages arrive; lines read connection id, format (1 for text, 2 for binary)
    // and the text.
    assertEquals(5, serverEvents.lines.stream().filter(l -> l.startsWith("in ")).count());
    assertTrue(serverEvents.lines.containsAll(java.util.Arrays.asList("in 1 1 text", "in 1 2 binary", "in 1 2 stream", "in 1 2 file")));

    ByteArrayOutputStream received = new ByteArrayOutputStream();
    client.setReceiveStream(received);
    client.setDataFormat(Wsclient.dfAutomatic);
    server.sendText("1", "hi");
    server.send("1", "raw".getBytes());
    server.sendFile("1", file.toString());
    Recorder.until(client, () -> clientEvents.has("in 2 file true"));
    assertTrue(clientEvents.lines.containsAll(java.util.Arrays.asList("in 1 hi true", "in 2 raw true")));
    // With a ReceiveStream set, payloads also reach it in arrival order while dataIn still fires.
    assertEquals("hirawfile", received.toString());
  }

  @Test
  public void dataFormatAndAcceptDataRuleDataIn() throws Exception {
    connect();
    client.setDataFormat(Wsclient.dfBinary);
    client.setAcceptData(false);
    server.sendText("1", "held");
    // While AcceptData is false the text is held, so the pause and doEvents give no dataIn; once
    // enabled it arrives as format 2 because dfBinary is set.
    Thread.sleep(300);
    client.doEvents();
    assertFalse(clientEvents.has("in "));
    client.setAcceptData(true);
    Recorder.until(client, () -> clientEvents.has("in 2 held true"));

    client.setDataFormat(Wsclient.dfPing);
    int before = client.getBytesSent();
    client.setDataToSend("ping?");
    // In dfPing, DataToSend counts its five bytes plus six framing bytes, and the server reports
    // no data line with format 9.
    assertEquals(before + 6 + 5, client.getBytesSent());
    client.sendText("after");
    Recorder.until(server, () -> serverEvents.has("in 1 1 after"));
    assertFalse(serverEvents.has("in 1 9"));
  }

  @Test
  public void closingFromEitherSide() throws Exception {
    connect();
    client.setAcceptData(false);
    client.disconnect();
    assertFalse(client.isConnected());
    // A client disconnect reports 1000 with an empty description, and the server then sees
    // connection 1 close with 1000.
    assertTrue(clientEvents.lines.contains("disconnected 1000 "));
    Recorder.until(server, () -> serverEvents.has("disconnected 1 1000"));

    client.setAcceptData(true);
    client.setConnected(true);
    // setConnected(true) connects again with no URL given, and the server numbers this connection
    // 2.
    Recorder.until(server, () -> server.getConnections().containsKey("2"));
    server.disconnect("2");
    assertTrue(serverEvents.has("disconnected 2 1000"));
    // The server's close reaches the client as its second disconnected 1000 line.
    Recorder.until(client, () -> !client.isConnected() && clientEvents.lines.stream().filter(l -> l.startsWith("disconnected 1000")).count() == 2);

    client.connect(url("/again"));
    // shutdown ends listening and drops every connection, which the client then sees as a
    // disconnect.
    server.shutdown();
    assertFalse(server.isListening());
    assertTrue(server.getConnections().isEmpty());
    Recorder.until(client, () -> !client.isConnected());
  }

  @Test
  public void interruptStopsTheCallInProgress() throws Exception {
    listen();
    client().addWsclientEventListener(new Recorder() {
      @Override
      public void connectionStatus(WsclientConnectionStatusEvent e) {
        try {
          // Interrupting from the first status event makes connect fail and leaves the client
          // unconnected.
          client.interrupt();
        } catch (SelbeTixException x) {
          throw new RuntimeException(x);
        }
      }
    });
    try {
      client.connect(url("/slow"));
      fail();
    } catch (SelbeTixException e) {
      assertFalse(client.isConnected());
    }

    client.addWsclientEventListener(clientEvents);
    client.connect(url("/chat"));
    Recorder.until(server, () -> serverEvents.has("ready 1") || serverEvents.has("ready 2"));
    // The interrupted attempt may or may not have reached the server, so the live id is 1 or 2;
    // the first key is taken.
    String id = server.getConnections().keySet().iterator().next();
    server.interrupt(id);
    Recorder.until(client, () -> !client.isConnected() && serverEvents.has("disconnected " + id));
    try {
      server.sendText(id, "gone");
      fail();
    } catch (SelbeTixException e) {
      // Sending to an interrupted connection fails with its id in the message.
      assertTrue(e.getMessage().contains(id));
    }
  }
}
