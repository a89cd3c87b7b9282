package selbetix;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Wsserver listening on a free port of this machine and a Wsclient, both made with the application as Context. */
@RunWith(RobolectricTestRunner.class)
abstract class Peers {
  final Recorder serverEvents = new Recorder();
  final Recorder clientEvents = new Recorder();
  Wsserver server;
  Wsclient client;

  Wsserver listen() throws Exception {
    server = new Wsserver(RuntimeEnvironment.getApplication());
    server.addWsserverEventListener(serverEvents);
    server.setLocalHost("127.0.0.1");
    server.setListening(true);
    return server;
  }

  Wsclient client() throws Exception {
    client = new Wsclient(RuntimeEnvironment.getApplication());
    client.addWsclientEventListener(clientEvents);
    client.setTimeout(10);
    return client;
  }

  String url(String path) {
    return "ws://127.0.0.1:" + server.getLocalPort() + path;
  }

  /** A server and a client connected to it. */
  void connect() throws Exception {
    listen();
    client().connect(url("/chat"));
  }

  @After
  public void close() throws Exception {
    if (client != null) client.dispose();
    if (server != null) server.dispose();
  }
}
