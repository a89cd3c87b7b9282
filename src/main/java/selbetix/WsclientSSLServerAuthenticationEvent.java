/*
 * Server certificate event with the encoded bytes, subject, issuer, status text and an accept flag
 * that Wsclient copies back after the handler.
 */
package selbetix;

import java.util.EventObject;

public class WsclientSSLServerAuthenticationEvent extends EventObject {

  WsclientSSLServerAuthenticationEvent(Object source) {
    super(source);
  }

  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;
}
