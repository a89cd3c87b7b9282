/*
 * Event for readyToSend, carrying only the connection id.
 */
package selbetix;

import java.util.EventObject;

public class WsserverReadyToSendEvent extends EventObject {
	
	WsserverReadyToSendEvent(Object source) { super(source); }

	public String connectionId = null;
	
}
