/*
 * When it reports a listener's own exception, errorCode is -1 and connectionId stays null.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyErrorEvent.java
 */

public class WsproxyErrorEvent extends EventObject {

  WsproxyErrorEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public int errorCode = 0;
  public String description = null;

}
