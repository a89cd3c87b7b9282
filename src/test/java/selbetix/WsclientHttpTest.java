/*
 * Drives Wsclient's HTTP features against a loopback Wsserver whose open-request hook captures
 * request headers or answers with a status and headers: authentication schemes, a Digest
 * challenge, cookies both ways, redirects, and connections through the Relay proxy and SOCKS5
 * firewall.
 */
package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Authentication, cookies, redirects, Proxy and Firewall. */
public class WsclientHttpTest extends Peers {
  String lastRequest;

  void record() throws Exception {
    listen();
    // After each connect, lastRequest holds the headers of that handshake.
    serverEvents.onOpen = e -> lastRequest = e.requestHeaders;
    client();
  }

  String authorization() {
    // Appending CRLF lets the pattern match an Authorization header ending the block; null means
    // none was sent.
    Matcher m = Pattern.compile("Authorization: (.*)\r\n").matcher(lastRequest + "\r\n");
    return m.find() ? m.group(1) : null;
  }

  @Test
  public void authSchemesSendTheirHeader() throws Exception {
    record();
    client.setUser("ann");
    client.setPassword("pw");
    client.connect(url("/"));
    // With only user and password set, the client sends the Basic value built from them.
    assertEquals("Basic YW5uOnB3", authorization());
    client.disconnect();
    client.setAuthScheme(Wsclient.authOAuth);
    client.setAuthorization("token");
    client.connect(url("/"));
    assertEquals("Bearer token", authorization());
    client.disconnect();
    client.setAuthScheme(Wsclient.authProprietary);
    client.connect(url("/"));
    assertEquals("token", authorization());
    client.disconnect();
    client.setAuthScheme(Wsclient.authNone);
    client.connect(url("/"));
    assertEquals(null, authorization());
    client.disconnect();
    client.setAuthScheme(Wsclient.authNtlm);
    try {
      client.connect(url("/"));
      fail();
    } catch (SelbeTixException e) {
      assertTrue(e.getMessage().contains("Windows sign-in"));
    }
  }

  @Test
  public void digestAnswersTheChallenge() throws Exception {
    listen();
    serverEvents.onOpen = e -> {
      Map<String, String> p = new HashMap<>();
      Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(e.requestHeaders.replaceAll("(?s).*Authorization: Digest ", ""));
      while (m.find()) p.put(m.group(1), m.group(2));
      // The server recomputes the Digest response with qop auth from the user, realm and password
      // hash, nonce n1, the client's nc and cnonce, and the method and path hash; on mismatch it
      // sends 401 with a challenge, so the first, unauthenticated attempt is challenged and the
      // client's retry must match.
      String expected = md5(md5("ann:ws:secret") + ":n1:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + md5("GET:/d"));
      if (!expected.equals(p.get("response"))) {
        e.statusCode = 401;
        e.responseHeaders = "WWW-Authenticate: Digest realm=\"ws\", nonce=\"n1\", qop=\"auth\"";
      }
    };
    client().setAuthScheme(Wsclient.authDigest);
    client.setUser("ann");
    client.setPassword("secret");
    client.connect(url("/d"));
    client.disconnect();
    client.setPassword("wrong");
    try {
      client.connect(url("/d"));
      fail();
    } catch (SelbeTixException e) {
      // A wrong password keeps drawing the challenge, so connect fails with 401 as the code.
      assertEquals(401, e.getCode());
    }
  }

  static String md5(String text) {
    try {
      // %032x restores the leading zeros BigInteger drops, giving 32 hex digits.
      return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void cookiesGoOutAndComeBack() throws Exception {
    record();
    serverEvents.onOpen = e -> {
      lastRequest = e.requestHeaders;
      e.responseHeaders = "Set-Cookie: s=3; Path=/x";
    };
    client.addCookie("a", "1");
    client.getCookies().add(new HTTPCookie("b", "2"));
    client.connect(url("/"));
    // Cookies from addCookie and from adding to getCookies both go out, in that order.
    assertTrue((lastRequest + "\r\n").contains("Cookie: a=1; b=2\r\n"));
    assertTrue(clientEvents.lines.contains("cookie s=3 /x"));
    // The cookie set by the reply is stored after a and b.
    assertEquals("s", client.getCookies().get(2).getName());
    client.disconnect();
    client.setOrigin("o");
    // resetHeaders clears the cookies and the origin too.
    client.resetHeaders();
    assertTrue(client.getCookies().isEmpty());
    assertEquals("", client.getOrigin());
  }

  @Test
  public void redirectsFollowAsAllowed() throws Exception {
    listen();
    serverEvents.onOpen = e -> {
      if (e.requestURI.equals("/old")) {
        e.statusCode = 302;
        e.responseHeaders = "Location: /new";
      }
    };
    client();
    try {
      client.connect(url("/old"));
      fail();
    } catch (SelbeTixException e) {
      assertEquals(302, e.getCode());
    }
    // By default the redirect isn't followed: connect fails with 302 and the event shows the
    // absolute target with accept false.
    assertTrue(clientEvents.lines.contains("redirect " + url("/new") + " false"));
    client.setFollowRedirects(Wsclient.frAlways);
    client.connect(url("/old"));
    // Id 3, since the refused attempt took 1 and this connect's first hop took 2.
    assertTrue(serverEvents.lines.contains("open 3 /new "));
  }

  @Test
  public void proxyAndFirewallCarryTheConnection() throws Exception {
    listen();
    Relay tunnel = new Relay(false), socks = new Relay(true);
    Proxy proxy = new Proxy();
    proxy.setServer("127.0.0.1");
    proxy.setPort(tunnel.listener.getLocalPort());
    proxy.setUser("ann");
    proxy.setPassword("pw");
    client().setProxy(proxy);
    client.connect(url("/"));
    assertTrue(tunnel.seen.get(0).contains("Proxy-Authorization: Basic YW5uOnB3\r\n"));
    assertTrue(clientEvents.has("status Tunnel"));
    client.disconnect();

    Firewall firewall = new Firewall();
    firewall.setFirewallType(Firewall.fwSOCKS5);
    firewall.setHost("127.0.0.1");
    firewall.setPort(socks.listener.getLocalPort());
    firewall.setUser("bob");
    firewall.setPassword("pw2");
    // Clearing the proxy leaves the firewall alone to carry the next connect.
    client.setProxy(null);
    client.setFirewall(firewall);
    client.connect(url("/"));
    assertEquals("bob:pw2", socks.seen.get(0));
    assertTrue(clientEvents.has("status SOCKS5"));
    assertFalse(server.getConnections().isEmpty());
  }
}
