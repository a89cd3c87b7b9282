/*
 * Serves as the listener for all three components: each event adds one formatted line to lines and
 * then goes to onEvent, while the open-request and accept-style events are answered through
 * onOpen, onProxyOpen and accept. Tests assert on exact lines or on prefixes through has, and
 * until drives delivery by calling doEvents.
 */
package selbetix;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Records every event of the three components as a line; hooks answer the events that ask. */
class Recorder implements WsclientEventListener, WsserverEventListener, WsproxyEventListener {
  final List<String> lines = new ArrayList<>();
  /**
   * These run after the open line is recorded, letting a test set the event's status code or
   * response headers.
   */
  Consumer<WsserverWebSocketOpenRequestEvent> onOpen = e -> { };
  Consumer<WsproxyWebSocketOpenRequestEvent> onProxyOpen = e -> { };
  /**
   * Called after every line; a test can throw here to show the component a listener failure.
   */
  Consumer<Object> onEvent = e -> { };
  /**
   * The redirect and server-certificate handlers combine this with the event's own value, while
   * the server handlers overwrite it.
   */
  boolean accept = true;

  private void add(Object event, String line) {
    lines.add(line);
    onEvent.accept(event);
  }

  /**
   * Prefix match, so "in 1 1 typed" also matches any longer line beginning with it.
   */
  boolean has(String prefix) {
    return lines.stream().anyMatch(l -> l.startsWith(prefix));
  }

  /** Delivers events until the condition holds (ten seconds at most). */
  static void until(Object component, BooleanSupplier condition) throws Exception {
    // Reflection lets one helper drive all three component types; a throwing doEvents surfaces as
    // InvocationTargetException, which tests check.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      component.getClass().getMethod("doEvents").invoke(component);
      Thread.sleep(5);
    }
  }

  public void connected(WsclientConnectedEvent e) { add(e, "connected " + e.statusCode); }
  public void connectionStatus(WsclientConnectionStatusEvent e) { add(e, "status " + e.connectionEvent); }
  public void dataIn(WsclientDataInEvent e) { add(e, "in " + e.dataFormat + " " + new String(e.text) + " " + e.EOM); }
  public void disconnected(WsclientDisconnectedEvent e) { add(e, "disconnected " + e.statusCode + " " + e.description); }
  public void error(WsclientErrorEvent e) { add(e, "error " + e.errorCode + " " + e.description); }
  public void header(WsclientHeaderEvent e) { add(e, "header " + e.field + ": " + e.value); }
  public void readyToSend(WsclientReadyToSendEvent e) { add(e, "ready"); }
  /**
   * The line shows accept before the hook; &= can only clear it, so accept false blocks a redirect
   * and true leaves the component's choice.
   */
  public void redirect(WsclientRedirectEvent e) { add(e, "redirect " + e.location + " " + e.accept); e.accept &= accept; }
  public void setCookie(WsclientSetCookieEvent e) { add(e, "cookie " + e.name + "=" + e.value + " " + e.path); }
  public void SSLServerAuthentication(WsclientSSLServerAuthenticationEvent e) {
    add(e, "server cert " + e.certSubject + " " + e.accept);
    // |= can only set it: with accept true any server certificate passes, with false the
    // component's verdict stands, which the line records beforehand.
    e.accept |= accept;
  }
  public void SSLStatus(WsclientSSLStatusEvent e) { add(e, "ssl " + e.message); }

  public void connected(WsserverConnectedEvent e) { add(e, "connected " + e.connectionId); }
  public void connectionRequest(WsserverConnectionRequestEvent e) { add(e, "request " + e.address); e.accept = accept; }
  public void dataIn(WsserverDataInEvent e) { add(e, "in " + e.connectionId + " " + e.dataFormat + " " + new String(e.text)); }
  public void disconnected(WsserverDisconnectedEvent e) { add(e, "disconnected " + e.connectionId + " " + e.statusCode); }
  public void error(WsserverErrorEvent e) { add(e, "error " + e.errorCode + " " + e.description); }
  public void readyToSend(WsserverReadyToSendEvent e) { add(e, "ready " + e.connectionId); }
  public void SSLClientAuthentication(WsserverSSLClientAuthenticationEvent e) {
    add(e, "client cert " + e.connectionId + " " + e.certSubject);
    e.accept = accept;
  }
  public void SSLStatus(WsserverSSLStatusEvent e) { add(e, "ssl " + e.connectionId); }
  public void webSocketOpenRequest(WsserverWebSocketOpenRequestEvent e) {
    add(e, "open " + e.connectionId + " " + e.requestURI + " " + e.subProtocols);
    onOpen.accept(e);
  }

  public void connected(WsproxyConnectedEvent e) { add(e, "connected " + e.connectionId); }
  public void connectionRequest(WsproxyConnectionRequestEvent e) { add(e, "request " + e.address); }
  public void dataIn(WsproxyDataInEvent e) { add(e, "in " + e.direction + " " + new String(e.text)); }
  public void disconnected(WsproxyDisconnectedEvent e) { add(e, "disconnected " + e.connectionId + " " + e.statusCode); }
  public void error(WsproxyErrorEvent e) { add(e, "error " + e.errorCode + " " + e.description); }
  public void SSLClientAuthentication(WsproxySSLClientAuthenticationEvent e) { add(e, "client cert " + e.certSubject); }
  public void SSLStatus(WsproxySSLStatusEvent e) { add(e, "ssl " + e.connectionId); }
  public void webSocketOpenRequest(WsproxyWebSocketOpenRequestEvent e) {
    add(e, "open " + e.connectionId + " " + e.forwardHost + ":" + e.forwardPort);
    onProxyOpen.accept(e);
  }
}
