/*
 * Event for SSLStatus carrying the connection id and a message.
 */
package selbetix;

import java.util.EventObject;

public class WsserverSSLStatusEvent extends EventObject {
	
	WsserverSSLStatusEvent(Object source) { super(source); }

	public String connectionId = null;

	public String message = null;
	
}
