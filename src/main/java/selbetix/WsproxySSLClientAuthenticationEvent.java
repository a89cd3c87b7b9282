/*
 * Wsproxy fills the certificate fields and status. Only accept is read back after the listener
 * returns.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxySSLClientAuthenticationEvent.java
 */

public class WsproxySSLClientAuthenticationEvent extends EventObject {

  WsproxySSLClientAuthenticationEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;

}
