/*
 * Wsproxy fills all three fields from fireDisconnected before calling the listener.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyDisconnectedEvent.java
 */

public class WsproxyDisconnectedEvent extends EventObject {

  WsproxyDisconnectedEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public int statusCode = 0;
  public String description = null;

}
