/*
 * Event for dataIn carrying connection id, data format, payload bytes and EOM flag as received.
 */
package selbetix;

import java.util.EventObject;

public class WsserverDataInEvent extends EventObject {
	
	WsserverDataInEvent(Object source) { super(source); }

	public String connectionId = null;

	public int dataFormat = 0;

	public byte[] text = null;

	public boolean EOM = false;
	
}
