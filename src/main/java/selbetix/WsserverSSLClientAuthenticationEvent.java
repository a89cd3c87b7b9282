/*
 * Event for SSL client authentication with certificate bytes, subject, issuer and status; the
 * listener's accept is copied back.
 */
package selbetix;

import java.util.EventObject;

public class WsserverSSLClientAuthenticationEvent extends EventObject {
	
	WsserverSSLClientAuthenticationEvent(Object source) { super(source); }

	public String connectionId = null;

	public byte[] certEncoded = null;

	public String certSubject = null;

	public String certIssuer = null;

	public String status = null;

	public boolean accept = false;
	
}
