// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The WebSocket server engine. */
public class b extends ServerEngine {
  private final as sink;

  public b(as sink, Object component) {
    super(sink);
    this.sink = sink;
  }

  void serve(Connection c, Socket socket, InputStream in, String head) throws IOException, aB {
    String[] request = head.split("\r\n", 2);
    String key = WsLink.header(head, "Sec-WebSocket-Key");
    String[] subProtocols = {headerOf(head, "Sec-WebSocket-Protocol")};
    int[] status = {key == null ? 400 : 101};
    String[] responseHeaders = {""};
    events.call(() -> sink.fireWebSocketOpenRequest(c.id, request[0].split(" ")[1], headerOf(head, "Host"),
        headerOf(head, "Origin"), subProtocols, headerOf(head, "Sec-WebSocket-Extensions"),
        request.length > 1 ? request[1] : "", status, responseHeaders), () -> !socket.isClosed());
    if (status[0] != 101) {
      refuse(socket, status[0], responseHeaders[0]);
      return;
    }
    socket.setSoTimeout(0);
    WsLink link = new WsLink(socket, in, false);
    opened(c, link);
    WsLink.write(socket, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
        + WsLink.acceptKey(key) + "\r\n" + protocolLine(subProtocols[0])
        + lines(responseHeaders[0]) + "\r\n");
    events.post(() -> sink.fireReadyToSend(c.id));
    int code = 1006;
    String reason = "";
    try {
      while (true) {
        link.read();
        byte[] data = link.payload;
        if (link.opcode == WsLink.PING) {
          link.send(WsLink.PONG, true, data);
        } else if (link.opcode == WsLink.CLOSE) {
          code = link.closeCode();
          reason = link.closeReason();
          if (!c.closing) {
            c.closing = true;
            link.sendClose(code);
          }
          break;
        } else if (link.opcode != WsLink.PONG) {
          int format = link.messageOpcode;
          boolean eom = link.fin;
          events.post(() -> sink.fireDataIn(c.id, format, data, eom));
        }
      }
    } catch (IOException e) {
      reason = c.interrupted ? "Interrupted." : String.valueOf(e.getMessage());
    }
    ended(c, code, reason);
  }

  /** Drops the connection; a send in progress on it fails. */
  public void d(String id) throws aB {
    Connection c = connection(id);
    c.interrupted = true;
    c.link.close();
  }

  private void send(String id, int opcode, byte[] data) throws aB {
    Connection c = connection(id);
    try {
      c.link.send(opcode, true, data);
    } catch (IOException e) {
      throw new aB(e, c.interrupted ? INTERRUPTED : IO_ERROR, String.valueOf(e.getMessage()));
    }
  }

  public void a(String id, byte[] data) throws aB {
    send(id, WsLink.BINARY, data);
  }

  public void b(String id, String fileName) throws aB {
    try {
      send(id, WsLink.BINARY, Files.readAllBytes(Paths.get(fileName)));
    } catch (IOException e) {
      throw new aB(e, IO_ERROR, "Cannot read " + fileName + ": " + e.getMessage());
    }
  }

  public void a(String id, String text) throws aB {
    send(id, WsLink.TEXT, text.getBytes(StandardCharsets.UTF_8));
  }
}
