package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class WsserverTest extends Peers {
  @Test
  public void listensAndOpensConnections() throws Exception {
    listen();
    serverEvents.onOpen = e -> e.subProtocols = "chat";
    assertTrue(server.isListening());
    assertTrue(server.getLocalPort() > 0);
    client().setSubProtocols("chat, superchat");
    client.connect(url("/room?x=1"));
    Recorder.until(server, () -> serverEvents.has("ready 1"));
    assertEquals(Arrays.asList("request 127.0.0.1", "open 1 /room?x=1 chat, superchat", "connected 1", "ready 1"), serverEvents.lines);
    assertEquals("chat", client.getSubProtocols());
    WSConnection c = server.getConnections().get("1");
    assertEquals("127.0.0.1", c.getRemoteHost());
    assertTrue(c.isConnected());
    assertEquals(60, c.getTimeout());
  }
}
