/*
 * Runs the client against a TLS Wsserver using the certificate in the ws.p12 test resource: a
 * trusted server carries messages, an unaccepted one is refused, and a client certificate reaches
 * a server that asks for one.
 */
package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TlsTest extends Peers {
  /**
   * "*" takes the store's first key entry; the constructor declares the checked exception so this
   * initializer may throw it.
   */
  final Certificate cert = new Certificate(getClass().getResource("/ws.p12").getPath(), "password", "*");

  public TlsTest() throws SelbeTixException {
  }

  void listenTls() throws Exception {
    server = new Wsserver(org.robolectric.RuntimeEnvironment.getApplication());
    server.addWsserverEventListener(serverEvents);
    server.setLocalHost("127.0.0.1");
    server.setSSLCert(cert);
    server.setUseSSL(true);
    server.setListening(true);
    client();
  }

  String wss() {
    return "wss://127.0.0.1:" + server.getLocalPort() + "/secure";
  }

  @Test
  public void wssCarriesMessages() throws Exception {
    listenTls();
    // Trusting a copy of the server's own certificate makes the check pass, so the event already
    // reports accept true before the recorder acts.
    client.setSSLAcceptServerCert(new Certificate(cert.getEncoded()));
    client.connect(wss());
    assertTrue(clientEvents.lines.contains("server cert CN=localhost true"));
    assertTrue(clientEvents.has("ssl Handshake complete"));
    assertEquals("CN=localhost", client.getSSLServerCert().getSubject());
    client.sendText("sealed");
    Recorder.until(server, () -> serverEvents.has("in 1 1 sealed"));
    assertTrue(serverEvents.has("ssl 1"));
  }

  @Test
  public void anUntrustedServerIsRefused() throws Exception {
    listenTls();
    // With accept false the recorder leaves the component's verdict, so connect fails yet the
    // server certificate can still be read afterwards.
    clientEvents.accept = false;
    try {
      client.connect(wss());
      fail();
    } catch (SelbeTixException e) {
      assertTrue(e.getMessage().contains("not accepted"));
    }
    assertTrue(clientEvents.lines.contains("server cert CN=localhost false"));
    assertEquals("CN=localhost", client.getSSLServerCert().getSubject());
    assertFalse(client.isConnected());
  }

  @Test
  public void aClientCertificateReachesTheServer() throws Exception {
    listenTls();
    server.setSSLAuthenticateClients(true);
    client.setSSLCert(cert);
    client.connect(wss());
    assertTrue(serverEvents.lines.contains("client cert 1 CN=localhost"));
    assertTrue(client.isConnected());
  }
}
