// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import selbetix.Wsclient;

/** The WebSocket client engine. */
public class aK extends Engine {
  private final bt sink;
  private String authorization = "", user = "", password = "", origin = "", otherHeaders = "", subProtocols = "",
      transferred = "", url;
  private int authScheme, dataFormat, followRedirects, timeout;
  private final AtomicInteger bytesSent = new AtomicInteger();
  private boolean acceptData = true;
  private cw firewall;
  private cG proxy;
  private da acceptServerCert, serverCert;
  /** Cookies as {name, value, expires, domain, path, secure}. */
  private final List<String[]> cookies = Collections.synchronizedList(new ArrayList<>());
  /** The handshake answer's headers as {field, value}. */
  private final List<String[]> headers = Collections.synchronizedList(new ArrayList<>());
  private OutputStream receiveStream;
  private volatile WsLink link;
  private volatile Socket pending;
  private volatile boolean connected, closing, interrupted;

  public aK(bt sink, Object component) {
    this.sink = sink;
  }

  public boolean aW() {
    return acceptData;
  }

  public synchronized void C(boolean accept) throws aB {
    acceptData = accept;
    notifyAll();
  }

  public String o() {
    return authorization;
  }

  public void h(String value) throws aB {
    authorization = value == null ? "" : value;
  }

  public int r() {
    return authScheme;
  }

  public void c(int scheme) throws aB {
    authScheme = scheme;
  }

  public int W() {
    return bytesSent.get();
  }

  public boolean S() {
    return connected;
  }

  /** true connects again to the last URL, false disconnects. */
  public void h(boolean connect) throws aB {
    if (!connect) X();
    else if (url == null) throw new aB(BAD_ARGUMENT, "No URL to connect to.");
    else if (!connected) s(url);
  }

  public List<String[]> z() {
    return cookies;
  }

  public int T() {
    return dataFormat;
  }

  public void i(int format) throws aB {
    dataFormat = format;
  }

  /** One message: a ping under dfPing, text under dfText, else binary. */
  public void f(byte[] data) throws aB {
    send(dataFormat == Wsclient.dfPing ? WsLink.PING : dataFormat == Wsclient.dfText ? WsLink.TEXT : WsLink.BINARY, data == null ? new byte[0] : data);
  }

  public cw aR() {
    return firewall;
  }

  public void a(cw value) throws aB {
    firewall = value;
  }

  public int y() {
    return followRedirects;
  }

  public void d(int value) throws aB {
    followRedirects = value;
  }

  public String U() {
    return origin;
  }

  public void q(String value) throws aB {
    origin = value == null ? "" : value;
  }

  public String u() {
    return otherHeaders;
  }

  public void k(String value) throws aB {
    otherHeaders = value == null ? "" : value;
  }

  public List<String[]> A() {
    return headers;
  }

  public String q() {
    return password;
  }

  public void g(String value) throws aB {
    password = value == null ? "" : value;
  }

  public cG i() {
    return proxy;
  }

  public void a(cG value) throws aB {
    proxy = value;
  }

  public da aN() {
    return acceptServerCert;
  }

  public void a(da value) throws aB {
    acceptServerCert = value;
  }

  public da aM() {
    return serverCert;
  }

  public String V() {
    return subProtocols;
  }

  public void r(String value) throws aB {
    subProtocols = value == null ? "" : value;
  }

  public int ah() {
    return timeout;
  }

  public void b_(int seconds) throws aB {
    timeout = seconds;
  }

  public String C() {
    return transferred;
  }

  public String p() {
    return user;
  }

  public void f(String value) throws aB {
    user = value == null ? "" : value;
  }

  public void a(String name, String value) throws aB {
    cookies.add(new String[] {name, value, "", "", "", "false"});
  }

  /** Connects and upgrades to WebSocket; events are delivered while it waits. */
  public void s(String target) throws aB {
    if (connected) throw new aB(BAD_ARGUMENT, "Already connected.");
    url = target;
    interrupted = false;
    AtomicReference<Object> result = new AtomicReference<>();
    Thread worker = new Thread(() -> {
      WsLink opened;
      try {
        opened = handshake(target, result);
      } catch (aB e) {
        result.compareAndSet(null, e);
        return;
      } catch (IOException | RuntimeException e) {
        result.compareAndSet(null, new aB(e, interrupted ? INTERRUPTED : IO_ERROR, String.valueOf(e.getMessage())));
        return;
      }
      synchronized (result) {
        if (result.get() != null) {
          opened.close();
          return;
        }
        link = opened;
        connected = true;
        closing = false;
        events.post(() -> sink.fireConnected(0, "OK"));
        events.post(sink::fireReadyToSend);
        result.set(opened);
      }
      readLoop(opened);
    }, "ws-client");
    worker.setDaemon(true);
    worker.start();
    try {
      events.await(() -> result.get() != null, timeout * 1000L,
          () -> interrupted ? new aB(INTERRUPTED, "Interrupted.") : null);
    } catch (aB e) {
      synchronized (result) {
        if (!result.compareAndSet(null, e)) {
          WsLink l = link;
          connected = false;
          if (l != null) l.close();
        }
      }
      close(pending);
      throw e;
    }
    if (result.get() instanceof aB) throw (aB) result.get();
  }

  private void status(String stage, String description) {
    events.post(() -> sink.fireConnectionStatus(stage, 0, description));
  }

  private WsLink handshake(String target, AtomicReference<Object> result) throws aB, IOException {
    String digest = null;
    while (true) {
      URI uri = URI.create(target);
      String scheme = String.valueOf(uri.getScheme()).toLowerCase();
      boolean secure = scheme.equals("wss") || scheme.equals("https");
      if (!secure && !scheme.equals("ws") && !scheme.equals("http")) throw new aB(BAD_ARGUMENT, "Not a WebSocket URL: " + target);
      String host = uri.getHost();
      int port = uri.getPort() < 0 ? (secure ? 443 : 80) : uri.getPort();
      String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
          + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
      String auth = digest != null ? digest : authHeader();
      Socket socket = open(host, port, firewall, proxy, timeout * 1000, this::status);
      pending = socket;
      boolean upgraded = false;
      String head;
      int code;
      try {
        if (result.get() != null) throw new aB(INTERRUPTED, "Interrupted.");
        if (secure) pending = socket = secure(socket, host, port, result);
        InputStream in = WsLink.input(socket);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: " + host
            + (uri.getPort() < 0 ? "" : ":" + port) + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
            + key + "\r\nSec-WebSocket-Version: 13\r\n");
        if (!origin.isEmpty()) request.append("Origin: ").append(origin).append("\r\n");
        request.append(protocolLine(subProtocols));
        if (auth != null) request.append("Authorization: ").append(auth).append("\r\n");
        List<String> pairs = new ArrayList<>();
        synchronized (cookies) {
          for (String[] cookie : cookies) pairs.add(cookie[0] + "=" + cookie[1]);
        }
        if (!pairs.isEmpty()) request.append("Cookie: ").append(String.join("; ", pairs)).append("\r\n");
        request.append(lines(otherHeaders));
        transferred = request.toString();
        WsLink.write(socket, request.append("\r\n").toString());
        status("Request", "WebSocket request sent.");
        head = WsLink.readHead(in);
        code = statusCode(head);
        headers.clear();
        for (String line : head.split("\r\n")) {
          int colon = line.indexOf(':');
          if (colon <= 0) continue;
          String field = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
          headers.add(new String[] {field, value});
          events.post(() -> sink.fireHeader(field, value));
          if (field.equalsIgnoreCase("Set-Cookie")) setCookie(value);
        }
        if (code == 101) {
          String expected = WsLink.acceptKey(key);
          if (!expected.equals(WsLink.header(head, "Sec-WebSocket-Accept"))) {
            throw new aB(IO_ERROR, "The server's Sec-WebSocket-Accept does not match.");
          }
          String chosen = WsLink.header(head, "Sec-WebSocket-Protocol");
          subProtocols = chosen == null ? "" : chosen;
          socket.setSoTimeout(0);
          bytesSent.set(0);
          status("Upgraded", "WebSocket connection established.");
          upgraded = true;
          return new WsLink(socket, in, true);
        }
      } finally {
        if (!upgraded) socket.close();
      }
      String line = head.split("\r\n")[0];
      String location = WsLink.header(head, "Location");
      String challenge = WsLink.header(head, "WWW-Authenticate");
      if (code / 100 == 3 && location != null) {
        URI next = uri.resolve(location);
        boolean[] accept = {followRedirects == Wsclient.frAlways || (followRedirects == Wsclient.frSameScheme && scheme.equalsIgnoreCase(next.getScheme()))};
        events.call(() -> sink.fireRedirect(next.toString(), accept), () -> result.get() == null);
        if (!accept[0]) throw new aB(code, "Redirect not followed: " + line);
        target = next.toString();
        url = target;
      } else if (code == 401 && authScheme == Wsclient.authDigest && digest == null && challenge != null && challenge.regionMatches(true, 0, "Digest", 0, 6)) {
        digest = digest(challenge, path);
      } else {
        throw new aB(code, line);
      }
    }
  }

  private String authHeader() throws aB {
    if (authScheme == Wsclient.authNtlm || authScheme == Wsclient.authNegotiate) {
      throw new aB(AUTH_UNSUPPORTED, "NTLM and Negotiate need a Windows sign-in service, which this engine does not have.");
    }
    if (authScheme == Wsclient.authNone) return null;
    if (authScheme == Wsclient.authOAuth) return authorization.isEmpty() ? null : "Bearer " + authorization;
    if (!authorization.isEmpty()) return authorization;
    if (authScheme == Wsclient.authBasic && !user.isEmpty()) return basic(user, password);
    return null;
  }

  /** The answer to a Digest challenge (MD5; qop auth where offered). */
  private String digest(String challenge, String path) {
    String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), qop = param(challenge, "qop"),
        opaque = param(challenge, "opaque");
    String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5("GET:" + path);
    String answer = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + path + "\"";
    if (qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth")) {
      String cnonce = md5(String.valueOf(System.nanoTime())).substring(0, 16);
      answer += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
          + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
    } else {
      answer += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
    }
    return opaque == null ? answer : answer + ", opaque=\"" + opaque + "\"";
  }

  private static String param(String challenge, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(challenge);
    return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
  }

  private static String md5(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private void setCookie(String header) {
    String[] parts = header.split(";");
    int eq = parts[0].indexOf('=');
    if (eq <= 0) return;
    String[] cookie = {parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), "", "", "", "false"};
    for (int k = 1; k < parts.length; k++) {
      String[] attribute = parts[k].split("=", 2);
      String name = attribute[0].trim().toLowerCase(), value = attribute.length > 1 ? attribute[1].trim() : "";
      if (name.equals("expires")) cookie[2] = value;
      else if (name.equals("domain")) cookie[3] = value;
      else if (name.equals("path")) cookie[4] = value;
      else if (name.equals("secure")) cookie[5] = "true";
    }
    synchronized (cookies) {
      cookies.removeIf(c -> c[0].equals(cookie[0]));
      cookies.add(cookie);
    }
    events.post(() -> sink.fireSetCookie(cookie[0], cookie[1], cookie[2], cookie[3], cookie[4], cookie[5].equals("true")));
  }

  private Socket secure(Socket plain, String host, int port, AtomicReference<Object> result) throws aB, IOException {
    SSLSocket socket = (SSLSocket) tls(sslCert).getSocketFactory().createSocket(plain, host, port, true);
    socket.startHandshake();
    SSLSession session = socket.getSession();
    java.security.cert.Certificate[] peer = session.getPeerCertificates();
    da server = new da((X509Certificate) peer[0]);
    serverCert = server;
    String status = trustStatus(peer, true);
    boolean[] accept = {status.equals("OK") || (acceptServerCert != null && Arrays.equals(acceptServerCert.encoded(), server.encoded()))};
    events.call(() -> sink.fireSSLServerAuthentication(server.encoded(), server.subject(), server.issuer(), status, accept),
        () -> result.get() == null);
    if (!accept[0]) {
      socket.close();
      throw new aB(SSL_REFUSED, "The server certificate was not accepted: " + status);
    }
    events.post(() -> sink.fireSSLStatus("Handshake complete: " + session.getProtocol() + ", " + session.getCipherSuite() + "."));
    return socket;
  }

  private void readLoop(WsLink l) {
    int code = 1006;
    String reason = "";
    try {
      while (true) {
        l.read();
        synchronized (this) {
          while (!acceptData && connected && !closing) wait(100);
        }
        byte[] data = l.payload;
        if (l.opcode == WsLink.PING) {
          bytesSent.addAndGet(l.send(WsLink.PONG, true, data));
          if (dataFormat == Wsclient.dfPing) events.post(() -> dataIn(Wsclient.dfPing, data, true));
        } else if (l.opcode == WsLink.CLOSE) {
          code = l.closeCode();
          reason = l.closeReason();
          if (!closing) {
            closing = true;
            bytesSent.addAndGet(l.sendClose(code));
          }
          break;
        } else if (l.opcode != WsLink.PONG) {
          int format = dataFormat == Wsclient.dfAutomatic ? l.messageOpcode : dataFormat;
          boolean eom = l.fin;
          events.post(() -> dataIn(format, data, eom));
        }
      }
    } catch (IOException e) {
      reason = interrupted ? "Interrupted." : String.valueOf(e.getMessage());
    } catch (InterruptedException e) {
      reason = "Interrupted.";
    }
    l.close();
    connected = false;
    int c = code;
    String r = reason;
    events.post(() -> {
      if (link == l) link = null;
      sink.fireDisconnected(c, r);
    });
  }

  private void dataIn(int format, byte[] data, boolean eom) {
    OutputStream out = receiveStream;
    if (out != null) {
      try {
        out.write(data);
      } catch (IOException e) {
        sink.fireError(IO_ERROR, "Cannot write to the ReceiveStream: " + e.getMessage());
      }
    }
    sink.fireDataIn(format, data, eom);
  }

  /** Closes with code 1000 and waits for the server's answer. */
  public void X() throws aB {
    WsLink l = link;
    if (l == null) return;
    interrupted = false;
    if (connected && !closing) {
      closing = true;
      try {
        bytesSent.addAndGet(l.sendClose(1000));
      } catch (IOException e) {
        l.close();
      }
    }
    try {
      events.await(() -> link != l, timeout * 1000L, () -> interrupted ? new aB(INTERRUPTED, "Interrupted.") : null);
    } finally {
      l.close();
    }
  }

  public void b() throws aB {
    interrupted = true;
    if (link == null) close(pending);
  }

  /** Clears Authorization, cookies, OtherHeaders, Origin, SubProtocols, User and Password. */
  public void c() throws aB {
    authorization = otherHeaders = origin = subProtocols = user = password = "";
    cookies.clear();
  }

  private void send(int opcode, byte[] data) throws aB {
    WsLink l = link;
    if (l == null || !connected) throw new aB(NOT_CONNECTED, "Not connected.");
    try {
      bytesSent.addAndGet(l.send(opcode, true, data));
    } catch (IOException e) {
      throw new aB(e, IO_ERROR, String.valueOf(e.getMessage()));
    }
  }

  public void c(byte[] data) throws aB {
    send(WsLink.BINARY, data);
  }

  public void C(String fileName) throws aB {
    try {
      send(WsLink.BINARY, Files.readAllBytes(Paths.get(fileName)));
    } catch (IOException e) {
      throw new aB(e, IO_ERROR, "Cannot read " + fileName + ": " + e.getMessage());
    }
  }

  public void t(String text) throws aB {
    send(WsLink.TEXT, text.getBytes(StandardCharsets.UTF_8));
  }

  public void a(OutputStream stream) throws aB {
    receiveStream = stream;
  }

  /** Sends the stream's content as one binary message. */
  public void b(InputStream stream) throws aB {
    try {
      send(WsLink.BINARY, stream.readAllBytes());
    } catch (IOException e) {
      throw new aB(e, IO_ERROR, "Cannot read the SendStream: " + e.getMessage());
    }
  }

  public void K() throws aB {
    interrupted = true;
    connected = false;
    close(pending);
    WsLink l = link;
    if (l != null) l.close();
  }
}
