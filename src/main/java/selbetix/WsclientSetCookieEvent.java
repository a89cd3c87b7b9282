/*
 * Cookie event with name, value, expires, domain, path and secure flag, filled from
 * fireSetCookie's arguments.
 */
package selbetix;

import java.util.EventObject;

public class WsclientSetCookieEvent extends EventObject {

  WsclientSetCookieEvent(Object source) {
    super(source);
  }

  public String name = null;
  public String value = null;
  public String expires = null;
  public String domain = null;
  public String path = null;
  public boolean secure = false;
}
