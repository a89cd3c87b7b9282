/*
 * Callback set that Wsclient's fire methods call, one method per event type. A listener implements
 * all eleven. Exceptions thrown by any handler except error are reported back through error with
 * code -1.
 */
package selbetix;

import java.util.EventListener;

public interface WsclientEventListener extends EventListener {
  public void connected(WsclientConnectedEvent e);
  public void connectionStatus(WsclientConnectionStatusEvent e);
  public void dataIn(WsclientDataInEvent e);
  public void disconnected(WsclientDisconnectedEvent e);
  public void error(WsclientErrorEvent e);
  public void header(WsclientHeaderEvent e);
  public void readyToSend(WsclientReadyToSendEvent e);
  public void redirect(WsclientRedirectEvent e);
  public void setCookie(WsclientSetCookieEvent e);
  public void SSLServerAuthentication(WsclientSSLServerAuthenticationEvent e);
  public void SSLStatus(WsclientSSLStatusEvent e);
}
