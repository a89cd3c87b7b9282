/*
 * Redirect event; after the handler returns, Wsclient copies its accept value back to the caller.
 */
package selbetix;

import java.util.EventObject;

public class WsclientRedirectEvent extends EventObject {

  WsclientRedirectEvent(Object source) {
    super(source);
  }

  public String location = null;
  public boolean accept = false;
}
