/*
 * Event for connectionRequest; the listener's accept value is copied back to the caller.
 */
package selbetix;

import java.util.EventObject;

public class WsserverConnectionRequestEvent extends EventObject {
	
	WsserverConnectionRequestEvent(Object source) { super(source); }

	public String address = null;

	public int port = 0;

	public boolean accept = false;
	
}
