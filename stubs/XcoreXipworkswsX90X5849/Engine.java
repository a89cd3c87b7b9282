// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import selbetix.Firewall;

/** What the client, server and proxy engines have in common. */
public abstract class Engine {
  static final int TIMEOUT = 301, INTERRUPTED = 302, NOT_CONNECTED = 303, BAD_CERTIFICATE = 304,
      SSL_REFUSED = 305, AUTH_UNSUPPORTED = 306, IO_ERROR = 307, PROXY_ERROR = 308, BAD_ARGUMENT = 309;

  /** True while the wrapper sets its defaults. */
  public boolean H;
  final EventQueue events = EventQueue.current();
  private final Map<String, String> config = new HashMap<>();
  String localHost = "";
  da sslCert;

  public boolean N() {
    return true;
  }

  /** Whether the making thread has a Looper: events then also reach it through a Handler. */
  public void i(boolean hasLooper) {
    if (hasLooper) events.useLooper();
  }

  /** "name=value" sets a setting, "name" reads it ("" when unset). */
  public String p(String setting) throws aB {
    int eq = setting.indexOf('=');
    synchronized (config) {
      if (eq < 0) return config.getOrDefault(setting.trim(), "");
      config.put(setting.substring(0, eq).trim(), setting.substring(eq + 1));
      return "";
    }
  }

  public void al() throws aB {
    events.deliverAll();
  }

  /** A listener's exception: the call that delivered the event fails with it. */
  public void a(aB e) {
    events.fail(e);
  }

  public String h_() {
    return localHost;
  }

  public void a_(String host) throws aB {
    localHost = host == null ? "" : host;
  }

  /** Closes everything. */
  public abstract void K() throws aB;

  public da aO() {
    return sslCert;
  }

  public void b(da cert) throws aB {
    sslCert = cert;
  }

  /** Closes quietly; null is nothing to close. */
  static void close(java.io.Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException e) {
      // Closed already.
    }
  }

  /** A TLS context offering own (when set) and taking any peer certificate; the caller judges it. */
  static SSLContext tls(da own) throws aB {
    try {
      KeyManager[] keys = null;
      if (own != null && own.key != null) {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("own", own.key, new char[0], own.chain);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        keys = factory.getKeyManagers();
      }
      TrustManager any = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String auth) { }
        public void checkServerTrusted(X509Certificate[] chain, String auth) { }
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys, new TrustManager[] {any}, null);
      return context;
    } catch (Exception e) {
      throw new aB(e, BAD_CERTIFICATE, "Cannot set up TLS: " + e.getMessage());
    }
  }

  /** "OK" when the JDK's trust store trusts the chain, else why not. */
  static String trustStatus(java.security.cert.Certificate[] peer, boolean server) {
    try {
      X509Certificate[] chain = new X509Certificate[peer.length];
      for (int k = 0; k < peer.length; k++) chain[k] = (X509Certificate) peer[k];
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      X509TrustManager jdk = (X509TrustManager) factory.getTrustManagers()[0];
      if (server) jdk.checkServerTrusted(chain, "UNKNOWN");
      else jdk.checkClientTrusted(chain, "UNKNOWN");
      return "OK";
    } catch (Exception e) {
      return "Not trusted: " + e.getMessage();
    }
  }

  interface Status {
    void tell(String stage, String description);
  }

  /**
   * A socket to host:port, through an HTTP CONNECT proxy (proxy, or a fwTunnel firewall) or a
   * fwSOCKS5 firewall where one is set.
   */
  Socket open(String host, int port, cw firewall, cG proxy, int timeoutMs, Status status) throws IOException, aB {
    String viaHost = host, user = "", password = "";
    int viaPort = port, type = Firewall.fwNone;
    if (proxy != null && proxy.server != null && !proxy.server.isEmpty()) {
      type = Firewall.fwTunnel;
      viaHost = proxy.server;
      viaPort = proxy.port;
      user = proxy.user;
      password = proxy.password;
    } else if (firewall != null && firewall.type != Firewall.fwNone) {
      type = firewall.type;
      viaHost = firewall.host;
      viaPort = firewall.port;
      user = firewall.user;
      password = firewall.password;
    }
    Socket socket = new Socket();
    if (!localHost.isEmpty()) socket.bind(new InetSocketAddress(localHost, 0));
    socket.connect(new InetSocketAddress(viaHost, viaPort), timeoutMs);
    status.tell("Connected", "Connected to " + viaHost + ":" + viaPort + ".");
    socket.setSoTimeout(timeoutMs);
    if (type == Firewall.fwTunnel) {
      String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
      if (user != null && !user.isEmpty()) request += "Proxy-Authorization: " + basic(user, password) + "\r\n";
      WsLink.write(socket, request + "\r\n");
      String answer = WsLink.readHead(socket.getInputStream());
      int code = statusCode(answer);
      if (code / 100 != 2) {
        socket.close();
        throw new aB(code, "The proxy refused the tunnel: " + answer.split("\r\n")[0]);
      }
      status.tell("Tunnel", "Tunnel to " + host + ":" + port + " established.");
    } else if (type == Firewall.fwSOCKS5) {
      try {
        socks5(socket, host, port, user, password);
      } catch (aB e) {
        socket.close();
        throw e;
      }
      status.tell("SOCKS5", "SOCKS5 connection to " + host + ":" + port + " established.");
    }
    return socket;
  }

  private static void socks5(Socket socket, String host, int port, String user, String password) throws IOException, aB {
    OutputStream out = socket.getOutputStream();
    InputStream in = socket.getInputStream();
    boolean login = user != null && !user.isEmpty();
    out.write(login ? new byte[] {5, 2, 0, 2} : new byte[] {5, 1, 0});
    out.flush();
    byte[] reply = readFully(in, 2);
    if (reply[1] == 2) {
      byte[] u = user.getBytes(StandardCharsets.UTF_8), pw = password.getBytes(StandardCharsets.UTF_8);
      out.write(1);
      out.write(u.length);
      out.write(u);
      out.write(pw.length);
      out.write(pw);
      out.flush();
      if (readFully(in, 2)[1] != 0) throw new aB(PROXY_ERROR, "The SOCKS5 firewall refused the user.");
    } else if (reply[1] != 0) {
      throw new aB(PROXY_ERROR, "The SOCKS5 firewall offers no usable sign-in method.");
    }
    byte[] name = host.getBytes(StandardCharsets.ISO_8859_1);
    out.write(new byte[] {5, 1, 0, 3, (byte) name.length});
    out.write(name);
    out.write(new byte[] {(byte) (port >> 8), (byte) port});
    out.flush();
    byte[] head = readFully(in, 4);
    if (head[1] != 0) throw new aB(PROXY_ERROR, "The SOCKS5 firewall refused the connection: " + head[1] + ".");
    int rest = head[3] == 1 ? 4 : head[3] == 4 ? 16 : readFully(in, 1)[0] & 0xff;
    readFully(in, rest + 2);
  }

  private static byte[] readFully(InputStream in, int length) throws IOException {
    byte[] data = in.readNBytes(length);
    if (data.length < length) throw new IOException("Connection closed by the firewall.");
    return data;
  }

  static String basic(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /** Header lines, each ended by CRLF. */
  static String lines(String headers) {
    StringBuilder text = new StringBuilder();
    if (headers != null) for (String line : headers.split("\r?\n")) if (!line.trim().isEmpty()) text.append(line.trim()).append("\r\n");
    return text.toString();
  }

  /** The Sec-WebSocket-Protocol header line, "" when there are no subprotocols. */
  static String protocolLine(String subProtocols) {
    return subProtocols == null || subProtocols.isEmpty() ? "" : "Sec-WebSocket-Protocol: " + subProtocols + "\r\n";
  }

  /** The status code of an HTTP answer's head. */
  static int statusCode(String head) {
    String[] parts = head.split(" ", 3);
    try {
      return Integer.parseInt(parts[1].trim());
    } catch (RuntimeException e) {
      return IO_ERROR;
    }
  }
}
