/*
 * Event for error; connectionId stays null when Wsserver wraps a listener exception.
 */
package selbetix;

import java.util.EventObject;

public class WsserverErrorEvent extends EventObject {
	
	WsserverErrorEvent(Object source) { super(source); }

	public String connectionId = null;

	public int errorCode = 0;

	public String description = null;
	
}
