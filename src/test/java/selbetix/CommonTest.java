/*
 * Tests behaviour that Wsclient, Wsserver and Wsproxy share, using the server and client from
 * Peers: config, licence and about text, dispose, the licence check without a Context, a listener
 * exception turned into an error event and a failed call, and event delivery through the main
 * Looper.
 */
package selbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommonTest extends Peers {
  @Test
  public void configLicenceAboutAndDisposeOnAllThree() throws Exception {
    Wsproxy proxy = new Wsproxy(RuntimeEnvironment.getApplication());
    // client() and listen() assign the Peers fields, so the connect and dispose steps below act on
    // these same objects; the three classes share these methods only by name, hence reflection.
    Object[] components = {client(), listen(), proxy};
    for (Object component : components) {
      assertEquals("", call(component, "config", "Greeting"));
      call(component, "config", "Greeting=hi");
      assertEquals("hi", call(component, "config", "Greeting"));
      call(component, "doEvents");
      assertEquals("", component.getClass().getMethod("getRuntimeLicense").invoke(component));
      assertTrue(((String) component.getClass().getMethod("getAbout").invoke(component)).contains("selbetix"));
    }
    proxy.setLocalHost("127.0.0.1");
    proxy.setListening(true);
    // Disposing must end listening, and for the client it must also drop the open connection, as
    // the asserts check.
    proxy.dispose();
    assertFalse(proxy.isListening());
    client.connect(url("/chat"));
    client.dispose();
    assertFalse(client.isConnected());
    server.dispose();
    assertFalse(server.isListening());
  }

  private static Object call(Object component, String method, String... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    java.util.Arrays.fill(types, String.class);
    return component.getClass().getMethod(method, types).invoke(component, (Object[]) args);
  }

  @Test
  public void withoutAContextTheLicenceCheckRefuses() throws Exception {
    // Built without a Context, each component refuses its first call; reflection wraps that
    // RuntimeException in an InvocationTargetException.
    for (Object component : new Object[] {new Wsclient(), new Wsserver(), new Wsproxy()}) {
      try {
        call(component, "doEvents");
        fail();
      } catch (java.lang.reflect.InvocationTargetException e) {
        assertTrue(e.getCause() instanceof RuntimeException);
      }
    }
  }

  @Test
  public void aListenerExceptionFiresErrorAndFailsTheCall() throws Exception {
    listen();
    client().addWsclientEventListener(new Recorder() {
      @Override
      public void connected(WsclientConnectedEvent e) {
        throw new IllegalStateException("boom");
      }

      @Override
      public void error(WsclientErrorEvent e) {
        clientEvents.lines.add("error " + e.errorCode);
      }
    });
    try {
      client.connect(url("/chat"));
      fail();
    } catch (SelbeTixException e) {
      // A listener throwing in connected fails connect with code -1 and the thrown message, fires
      // error with -1, and leaves the client unconnected.
      assertEquals(-1, e.getCode());
      assertTrue(e.getMessage().contains("boom"));
    }
    assertFalse(client.isConnected());
    assertTrue(clientEvents.lines.contains("error -1"));

    serverEvents.onEvent = e -> {
      if (e instanceof WsserverDataInEvent) throw new IllegalStateException("bad data");
    };
    client.addWsclientEventListener(clientEvents);
    client.connect(url("/chat"));
    client.sendText("x");
    try {
      // The condition never holds, so until keeps calling doEvents until the server's throwing
      // dataIn listener makes doEvents fail with code -1, wrapped by reflection.
      Recorder.until(server, () -> false);
      fail();
    } catch (java.lang.reflect.InvocationTargetException e) {
      assertEquals(-1, ((SelbeTixException) e.getCause()).getCode());
    }
    assertTrue(serverEvents.has("error -1 External application error: bad data"));
  }

  @Test
  public void aLooperThreadGetsItsEventsWithoutDoEvents() throws Exception {
    connect();
    server.sendText("1", "posted");
    long end = System.currentTimeMillis() + 10000;
    while (!clientEvents.has("in 1 posted") && System.currentTimeMillis() < end) {
      // There is no doEvents in this loop; the test relies on idling Robolectric's main Looper to
      // run the client's event.
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertTrue(clientEvents.has("in 1 posted"));
  }
}
