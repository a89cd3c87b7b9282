/*
 * Event for incoming data, holding the format value, the received bytes and the EOM flag.
 */
package selbetix;

import java.util.EventObject;

public class WsclientDataInEvent extends EventObject {

  WsclientDataInEvent(Object source) {
    super(source);
  }

  public int dataFormat = 0;
  public byte[] text = null;
  public boolean EOM = false;
}
