/*
 * Carries the connection id to WsproxyEventListener.connected. Wsproxy sets it before dispatch.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyConnectedEvent.java
 */

public class WsproxyConnectedEvent extends EventObject {

  WsproxyConnectedEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;

}
