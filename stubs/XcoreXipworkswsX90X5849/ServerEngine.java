// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/** What the server and proxy engines share: listening, accepting, TLS, and closing connections. */
public abstract class ServerEngine extends Engine {
  private final ServerSink sink;
  private int backlog = 5, defaultTimeout, localPort;
  private boolean authenticateClients, useSSL;
  private volatile ServerSocket server;
  private final Map<String, Connection> connections = Collections.synchronizedMap(new LinkedHashMap<>());
  private final AtomicInteger ids = new AtomicInteger();

  ServerEngine(ServerSink sink) {
    this.sink = sink;
  }

  public int i() {
    return backlog;
  }

  public void c(int value) throws aB {
    backlog = value;
  }

  /** The live connections by id. */
  public Map<String, Connection> v() {
    return connections;
  }

  public int s() {
    return defaultTimeout;
  }

  public void d(int seconds) throws aB {
    defaultTimeout = seconds;
  }

  public boolean k() {
    return server != null;
  }

  public void e(boolean listen) throws aB {
    if (listen && server == null) {
      try {
        ServerSocket socket = new ServerSocket();
        socket.bind(localHost.isEmpty() ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort), backlog);
        server = socket;
        Thread accepter = new Thread(() -> accept(socket), "ws-listen");
        accepter.setDaemon(true);
        accepter.start();
      } catch (IOException e) {
        throw new aB(e, IO_ERROR, "Cannot listen: " + e.getMessage());
      }
    } else if (!listen && server != null) {
      close(server);
      server = null;
    }
  }

  /** The bound port while listening. */
  public int i_() {
    ServerSocket socket = server;
    return socket != null ? socket.getLocalPort() : localPort;
  }

  public void a_(int port) throws aB {
    localPort = port;
  }

  public boolean d_() {
    return authenticateClients;
  }

  public void c(boolean value) throws aB {
    authenticateClients = value;
  }

  public boolean a_() {
    return useSSL;
  }

  public void a_(boolean value) throws aB {
    useSSL = value;
  }

  Connection connection(Object id) throws aB {
    Connection c = connections.get(String.valueOf(id));
    if (c == null) throw new aB(NOT_CONNECTED, "No connection " + id + ".");
    return c;
  }

  /** Sends close 1000 and waits for the answer, at most the connection's timeout. */
  public void a(Object id) throws aB {
    Connection c = connection(id);
    c.closing = true;
    for (WsLink l : new WsLink[] {c.link, c.upstream}) {
      try {
        if (l != null) l.sendClose(1000);
      } catch (IOException e) {
        l.close();
      }
    }
    try {
      events.await(() -> !connections.containsKey(c.id), c.timeout * 1000L, () -> null);
    } finally {
      c.close();
    }
  }

  /** Stops listening and closes every connection. */
  public void o() throws aB {
    e(false);
    for (String id : new ArrayList<>(connections.keySet())) {
      if (connections.containsKey(id)) a(id);
    }
  }

  public void K() throws aB {
    e(false);
    synchronized (connections) {
      for (Connection c : connections.values()) c.close();
    }
  }

  private void accept(ServerSocket socket) {
    while (!socket.isClosed()) {
      try {
        Socket client = socket.accept();
        Thread worker = new Thread(() -> handle(client), "ws-connection");
        worker.setDaemon(true);
        worker.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void handle(Socket accepted) {
    String address = accepted.getInetAddress().getHostAddress();
    int port = accepted.getPort();
    boolean[] accept = {true};
    events.call(() -> sink.fireConnectionRequest(address, port, accept), () -> !accepted.isClosed());
    if (!accept[0]) {
      close(accepted);
      return;
    }
    Socket socket = accepted;
    Connection c = new Connection(String.valueOf(ids.incrementAndGet()), address, port, defaultTimeout);
    try {
      if (useSSL) socket = secure(c, socket);
      socket.setSoTimeout(c.timeout * 1000);
      InputStream in = WsLink.input(socket);
      serve(c, socket, in, WsLink.readHead(in));
    } catch (IOException | aB e) {
      close(socket);
      int code = e instanceof aB ? ((aB) e).a() : IO_ERROR;
      events.post(() -> sink.fireError(c.id, code, String.valueOf(e.getMessage())));
    }
  }

  private Socket secure(Connection c, Socket plain) throws IOException, aB {
    if (sslCert == null || sslCert.key == null) throw new aB(BAD_CERTIFICATE, "UseSSL needs an SSLCert with its private key.");
    SSLSocket socket = (SSLSocket) tls(sslCert).getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
    socket.setUseClientMode(false);
    socket.setNeedClientAuth(authenticateClients);
    socket.startHandshake();
    SSLSession session = socket.getSession();
    events.post(() -> sink.fireSSLStatus(c.id, "Handshake complete: " + session.getProtocol() + ", " + session.getCipherSuite() + "."));
    if (authenticateClients) {
      java.security.cert.Certificate[] peer = session.getPeerCertificates();
      da client = new da((X509Certificate) peer[0]);
      String status = trustStatus(peer, false);
      boolean[] accept = {status.equals("OK")};
      events.call(() -> sink.fireSSLClientAuthentication(c.id, client.encoded(), client.subject(), client.issuer(), status, accept),
          () -> !socket.isClosed());
      if (!accept[0]) throw new aB(SSL_REFUSED, "The client certificate was not accepted: " + status);
    }
    return socket;
  }

  /** Answers the WebSocket request whose head was read. */
  abstract void serve(Connection c, Socket socket, InputStream in, String head) throws IOException, aB;

  /** Answers a request with a status other than 101, and closes. */
  static void refuse(Socket socket, int status, String responseHeaders) throws IOException {
    WsLink.write(socket, "HTTP/1.1 " + status + " " + (status / 100 == 3 ? "Redirect" : status / 100 == 2 ? "OK" : "Refused")
        + "\r\n" + lines(responseHeaders) + "Content-Length: 0\r\nConnection: close\r\n\r\n");
    close(socket);
  }

  /** The value of a request header, "" when it is missing. */
  static String headerOf(String head, String name) {
    String value = WsLink.header(head, name);
    return value == null ? "" : value;
  }

  /** Registers an opened connection and fires Connected. */
  void opened(Connection c, WsLink link) {
    c.link = link;
    c.connected = true;
    connections.put(c.id, c);
    events.post(() -> sink.fireConnected(c.id));
  }

  /** Marks a connection closed and fires Disconnected once. */
  void ended(Connection c, int code, String reason) {
    c.connected = false;
    c.close();
    events.post(() -> {
      connections.remove(c.id);
      sink.fireDisconnected(c.id, code, reason);
    });
  }
}
