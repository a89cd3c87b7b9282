/*
 * Presents the fields of a cG object as server, port, user and password; each accessor goes
 * straight to that object, so a Proxy wrapping an existing cG shares its state.
 */
package selbetix;

import XcoreXipworkswsX90X5849.cG;

/**
 * HTTP proxy settings; a user is sent with Basic Proxy-Authorization.
 */
public class Proxy {
  private final cG settings;

  public Proxy() {
    this(new cG());
  }

  Proxy(cG settings) {
    this.settings = settings;
  }

  cG a() {
    return settings;
  }

  public String getServer() {
    return settings.server;
  }

  public void setServer(String server) {
    settings.server = server;
  }

  public int getPort() {
    return settings.port;
  }

  public void setPort(int port) {
    settings.port = port;
  }

  public String getUser() {
    return settings.user;
  }

  public void setUser(String user) {
    settings.user = user;
  }

  public String getPassword() {
    return settings.password;
  }

  public void setPassword(String password) {
    settings.password = password;
  }
}
