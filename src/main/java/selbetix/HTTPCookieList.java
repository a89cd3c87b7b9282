/*
 * Adapts a list of raw cookie arrays to a List of HTTPCookie: reads wrap the stored array in a new
 * HTTPCookie each time, and writes store the array behind the given cookie, so changes land in the
 * backing list its owner holds.
 */
package selbetix;

import java.util.AbstractList;
import java.util.List;

/**
 * A list over the engine's live cookies; unless read-only, a cookie added is sent on the next
 * connect.
 */
public class HTTPCookieList extends AbstractList<HTTPCookie> {
  private final List<String[]> cookies;
  private final boolean readOnly;

  HTTPCookieList(List<String[]> cookies, boolean readOnly) {
    this.cookies = cookies;
    this.readOnly = readOnly;
  }

  public HTTPCookie get(int index) {
    return new HTTPCookie(cookies.get(index));
  }

  public int size() {
    return cookies.size();
  }

  public HTTPCookie set(int index, HTTPCookie cookie) {
    writable();
    return new HTTPCookie(cookies.set(index, cookie.a()));
  }

  public void add(int index, HTTPCookie cookie) {
    writable();
    cookies.add(index, cookie.a());
  }

  public HTTPCookie remove(int index) {
    writable();
    return new HTTPCookie(cookies.remove(index));
  }

  /**
   * Every mutator calls this first, so a read-only list throws before the backing list is touched.
   */
  private void writable() {
    if (readOnly) throw new UnsupportedOperationException("The cookie list is read-only.");
  }
}
