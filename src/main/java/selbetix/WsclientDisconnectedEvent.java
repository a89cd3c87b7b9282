/*
 * Event for a closed connection, with the engine's status code and description.
 */
package selbetix;

import java.util.EventObject;

public class WsclientDisconnectedEvent extends EventObject {

  WsclientDisconnectedEvent(Object source) {
    super(source);
  }

  public int statusCode = 0;
  public String description = null;
}
