/*
 * Event passed to connected, carrying only the connection id.
 */
package selbetix;

import java.util.EventObject;

public class WsserverConnectedEvent extends EventObject {
	
	WsserverConnectedEvent(Object source) { super(source); }

	public String connectionId = null;
	
}
