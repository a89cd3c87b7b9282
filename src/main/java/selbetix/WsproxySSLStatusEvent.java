/*
 * Carries a connection id and message text to the SSLStatus callback.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxySSLStatusEvent.java
 */

public class WsproxySSLStatusEvent extends EventObject {

  WsproxySSLStatusEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public String message = null;

}
