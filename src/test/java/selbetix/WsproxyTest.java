package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WsproxyTest extends Peers {
  final Recorder proxyEvents = new Recorder();
  Wsproxy proxy;

  void proxy() throws Exception {
    listen();
    proxy = new Wsproxy(RuntimeEnvironment.getApplication());
    proxy.addWsproxyEventListener(proxyEvents);
    proxy.setLocalHost("127.0.0.1");
    proxy.setDefaultForwardHost("127.0.0.1");
    proxy.setDefaultForwardPort(server.getLocalPort() + 1);
    proxy.setListening(true);
    client();
  }

  @Test
  public void relaysBothWaysAndTheClose() throws Exception {
    proxy();
    String[] host = new String[1];
    serverEvents.onOpen = e -> host[0] = e.hostHeader;
    proxyEvents.onProxyOpen = e -> {
      e.forwardPort = server.getLocalPort();
      e.subProtocols = "chat";
      e.responseHeaders = "X-One: 1\r\nX-Two: 2";
    };
    client.setSubProtocols("chat, echo");
    client.connect("ws://127.0.0.1:" + proxy.getLocalPort() + "/chat");
    assertEquals("127.0.0.1:" + server.getLocalPort(), host[0]);
    assertTrue(serverEvents.lines.contains("open 1 /chat chat"));
    assertTrue(clientEvents.lines.contains("header X-One: 1") && clientEvents.lines.contains("header X-Two: 2"));
    assertTrue(proxyEvents.lines.contains("connected 1"));
    WSPConnection c = proxy.getConnections().get("1");
    assertEquals(server.getLocalPort(), c.getForwardPort());

    client.sendText("up");
    Recorder.until(server, () -> serverEvents.has("in 1 1 up"));
    server.sendText("1", "down");
    Recorder.until(client, () -> clientEvents.has("in 1 down true"));
    assertTrue(proxyEvents.lines.contains("in 0 up") && proxyEvents.lines.contains("in 1 down"));

    client.disconnect();
    assertTrue(clientEvents.lines.contains("disconnected 1000 "));
    Recorder.until(proxy, () -> proxyEvents.has("disconnected 1 1000") && serverEvents.has("disconnected 1 1000"));
    assertTrue(proxy.getConnections().isEmpty());

    client.connect("ws://127.0.0.1:" + proxy.getLocalPort() + "/again");
    proxy.disconnect("2");
    Recorder.until(proxy, () -> !client.isConnected() && serverEvents.has("disconnected 2 1000"));
    proxy.shutdown();
  }

  @Test
  public void aRefusedOpenRequestFailsTheClientsConnect() throws Exception {
    proxy();
    proxyEvents.onProxyOpen = e -> e.statusCode = 404;
    try {
      client.connect("ws://127.0.0.1:" + proxy.getLocalPort() + "/nowhere");
      fail();
    } catch (SelbeTixException e) {
      assertEquals(404, e.getCode());
    }
    assertTrue(serverEvents.lines.isEmpty());
    proxy.dispose();
  }
}
