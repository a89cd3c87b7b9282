/*
 * Wraps a six-slot array ordered name, value, expires, domain, path, secure, which each getter
 * indexes directly; the public constructor leaves expires, domain and path empty and secure
 * "false".
 */
package selbetix;

/**
 * A cookie: name, value, expires, domain, path and secure.
 */
public class HTTPCookie {
  private final String[] cookie;

  public HTTPCookie(String name, String value) {
    this(new String[] {name, value, "", "", "", "false"});
  }

  HTTPCookie(String[] cookie) {
    this.cookie = cookie;
  }

  String[] a() {
    return cookie;
  }

  public String getName() {
    return cookie[0];
  }

  public String getValue() {
    return cookie[1];
  }

  public String getExpires() {
    return cookie[2];
  }

  public String getDomain() {
    return cookie[3];
  }

  public String getPath() {
    return cookie[4];
  }

  public boolean isSecure() {
    return Boolean.parseBoolean(cookie[5]);
  }
}
