/*
 * Error event with a code and description; Wsclient also raises it, with code -1, for listener
 * exceptions.
 */
package selbetix;

import java.util.EventObject;

public class WsclientErrorEvent extends EventObject {

  WsclientErrorEvent(Object source) {
    super(source);
  }

  public int errorCode = 0;
  public String description = null;
}
