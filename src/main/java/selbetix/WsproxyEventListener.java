/*
 * Callbacks that Wsproxy's fire methods invoke, one per event type. Wsproxy holds at most one
 * listener, and error also receives exceptions thrown by the other callbacks.
 */
package selbetix;

import java.util.EventListener;

/*
 * WsproxyEventListener.java
 */

public interface WsproxyEventListener extends EventListener {

  public void connected(WsproxyConnectedEvent e);
  public void connectionRequest(WsproxyConnectionRequestEvent e);
  public void dataIn(WsproxyDataInEvent e);
  public void disconnected(WsproxyDisconnectedEvent e);
  public void error(WsproxyErrorEvent e);
  public void SSLClientAuthentication(WsproxySSLClientAuthenticationEvent e);
  public void SSLStatus(WsproxySSLStatusEvent e);
  public void webSocketOpenRequest(WsproxyWebSocketOpenRequestEvent e);

}
