/*
 * Event for disconnected with connection id, status code and description as received.
 */
package selbetix;

import java.util.EventObject;

public class WsserverDisconnectedEvent extends EventObject {
	
	WsserverDisconnectedEvent(Object source) { super(source); }

	public String connectionId = null;

	public int statusCode = 0;

	public String description = null;
	
}
