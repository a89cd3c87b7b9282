/*
 * Event for a completed connection, carrying the engine's status code and description.
 */
package selbetix;

import java.util.EventObject;

public class WsclientConnectedEvent extends EventObject {

  WsclientConnectedEvent(Object source) {
    super(source);
  }

  public int statusCode = 0;
  public String description = null;
}
