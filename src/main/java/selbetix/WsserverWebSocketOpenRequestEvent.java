/*
 * Event for the WebSocket open request. subProtocols, statusCode and responseHeaders start from
 * the caller's values, and the listener's changes to them are copied back.
 */
package selbetix;

import java.util.EventObject;

public class WsserverWebSocketOpenRequestEvent extends EventObject {
	
	WsserverWebSocketOpenRequestEvent(Object source) { super(source); }

	public String connectionId = null;

	public String requestURI = null;

	public String hostHeader = null;

	public String originHeader = null;

	public String subProtocols = null;

	public String extensions = null;

	public String requestHeaders = null;

	public int statusCode = 0;

	public String responseHeaders = null;
	
}
