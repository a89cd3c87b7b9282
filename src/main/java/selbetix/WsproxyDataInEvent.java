/*
 * The text field holds the caller's byte array itself, so the listener sees it exactly as the
 * caller passed it.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyDataInEvent.java
 */

public class WsproxyDataInEvent extends EventObject {

  WsproxyDataInEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public byte[] text = null;
  public int direction = 0;

}
