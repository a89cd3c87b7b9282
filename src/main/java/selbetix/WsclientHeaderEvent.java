/*
 * Event for one header, holding its field and value as passed to fireHeader.
 */
package selbetix;

import java.util.EventObject;

public class WsclientHeaderEvent extends EventObject {

  WsclientHeaderEvent(Object source) {
    super(source);
  }

  public String field = null;
  public String value = null;
}
