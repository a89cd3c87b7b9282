/*
 * Wsproxy fills address and port, then copies accept back to the caller after the listener
 * returns.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyConnectionRequestEvent.java
 */

public class WsproxyConnectionRequestEvent extends EventObject {

  WsproxyConnectionRequestEvent(Object source) {
    super(source);
  }

  //properties
  public String address = null;
  public int port = 0;
  public boolean accept = false;

}
