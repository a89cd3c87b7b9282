// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** The WebSocket proxy engine: each client connection is relayed to its forward host. */
public class ej extends ServerEngine {
  private final r sink;
  private String defaultForwardHost = "";
  private int defaultForwardPort;
  private cw firewall;

  public ej(r sink, Object component) {
    super(sink);
    this.sink = sink;
  }

  public String w() {
    return defaultForwardHost;
  }

  public void e(String host) throws aB {
    defaultForwardHost = host == null ? "" : host;
  }

  public int x() {
    return defaultForwardPort;
  }

  public void g(int port) throws aB {
    defaultForwardPort = port;
  }

  public cw aR() {
    return firewall;
  }

  public void a(cw value) throws aB {
    firewall = value;
  }

  void serve(Connection c, Socket socket, InputStream in, String head) throws IOException, aB {
    String[] request = head.split("\r\n", 2);
    String[] subProtocols = {headerOf(head, "Sec-WebSocket-Protocol")};
    int[] status = {101};
    String[] responseHeaders = {""}, forwardHost = {defaultForwardHost};
    int[] forwardPort = {defaultForwardPort};
    events.call(() -> sink.fireWebSocketOpenRequest(c.id, request[0].split(" ")[1], headerOf(head, "Host"),
        headerOf(head, "Origin"), subProtocols, headerOf(head, "Sec-WebSocket-Extensions"),
        request.length > 1 ? request[1] : "", status, responseHeaders, forwardHost, forwardPort), () -> !socket.isClosed());
    if (status[0] != 101) {
      refuse(socket, status[0], responseHeaders[0]);
      return;
    }
    c.forwardHost = forwardHost[0];
    c.forwardPort = forwardPort[0];
    Socket up = open(c.forwardHost, c.forwardPort, firewall, null, c.timeout * 1000, (stage, description) -> { });
    InputStream upIn = WsLink.input(up);
    StringBuilder forward = new StringBuilder();
    for (String line : head.split("\r\n")) {
      if (line.regionMatches(true, 0, "Sec-WebSocket-Protocol:", 0, 23)) continue;
      forward.append(line.regionMatches(true, 0, "Host:", 0, 5) ? "Host: " + c.forwardHost + ":" + c.forwardPort : line).append("\r\n");
    }
    forward.append(protocolLine(subProtocols[0]));
    WsLink.write(up, forward.append("\r\n").toString());
    String answer = WsLink.readHead(upIn);
    if (statusCode(answer) != 101) {
      WsLink.write(socket, answer + "\r\n\r\n");
      up.close();
      socket.close();
      return;
    }
    socket.setSoTimeout(0);
    up.setSoTimeout(0);
    c.upstream = new WsLink(up, upIn, true);
    opened(c, new WsLink(socket, in, false));
    WsLink.write(socket, answer + "\r\n" + lines(responseHeaders[0]) + "\r\n");
    int[] code = {1006};
    String[] reason = {""};
    AtomicInteger stopped = new AtomicInteger();
    Thread back = new Thread(() -> relay(c, c.upstream, c.link, 1, code, reason, stopped), "ws-relay");
    back.setDaemon(true);
    back.start();
    relay(c, c.link, c.upstream, 0, code, reason, stopped);
  }

  /** Relays frames from one side to the other until a close or an error; the second to stop ends the pair. */
  private void relay(Connection c, WsLink from, WsLink to, int direction, int[] code, String[] reason, AtomicInteger stopped) {
    try {
      while (true) {
        from.read();
        byte[] data = from.payload;
        if (from.opcode < WsLink.CLOSE) events.post(() -> sink.fireDataIn(c.id, data, direction));
        to.send(from.opcode, from.fin, data);
        if (from.opcode == WsLink.CLOSE) {
          synchronized (code) {
            if (code[0] == 1006) {
              code[0] = from.closeCode();
              reason[0] = from.closeReason();
            }
          }
          break;
        }
      }
    } catch (IOException e) {
      synchronized (code) {
        if (code[0] == 1006 && reason[0].isEmpty()) reason[0] = String.valueOf(e.getMessage());
      }
      from.close();
      to.close();
    }
    if (stopped.incrementAndGet() == 2) ended(c, code[0], reason[0]);
  }
}
