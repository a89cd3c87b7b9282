/*
 * Event carrying a single SSL status message string from fireSSLStatus.
 */
package selbetix;

import java.util.EventObject;

public class WsclientSSLStatusEvent extends EventObject {

  WsclientSSLStatusEvent(Object source) {
    super(source);
  }

  public String message = null;
}
