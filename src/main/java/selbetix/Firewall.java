/*
 * Holds the firewall settings in a cw object that every getter and setter reads or writes field by
 * field, so a Firewall built around an existing cw through the package constructor shares and
 * changes that object's state.
 */
package selbetix;

import XcoreXipworkswsX90X5849.cw;

/**
 * Firewall settings: none, an HTTP CONNECT tunnel, or a SOCKS5 firewall.
 */
public class Firewall {
  /**
   * Values for FirewallType; setFirewallType stores any int without checking it against them.
   */
  public static final int fwNone = 0;
  public static final int fwTunnel = 1;
  public static final int fwSOCKS5 = 2;

  private final cw settings;

  public Firewall() {
    this(new cw());
  }

  Firewall(cw settings) {
    this.settings = settings;
  }

  cw a() {
    return settings;
  }

  public int getFirewallType() {
    return settings.type;
  }

  public void setFirewallType(int firewallType) {
    settings.type = firewallType;
  }

  public String getHost() {
    return settings.host;
  }

  public void setHost(String host) {
    settings.host = host;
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
