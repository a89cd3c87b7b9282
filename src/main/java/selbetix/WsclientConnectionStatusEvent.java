/*
 * Event for connection status changes, carrying the event name, status code and description.
 */
package selbetix;

import java.util.EventObject;

public class WsclientConnectionStatusEvent extends EventObject {

  WsclientConnectionStatusEvent(Object source) {
    super(source);
  }

  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;
}
