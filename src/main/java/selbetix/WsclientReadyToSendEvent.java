/*
 * Event with no data beyond its source, raised by fireReadyToSend.
 */
package selbetix;

import java.util.EventObject;

public class WsclientReadyToSendEvent extends EventObject {

  WsclientReadyToSendEvent(Object source) {
    super(source);
  }

}
