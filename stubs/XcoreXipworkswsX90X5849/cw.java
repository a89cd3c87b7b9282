// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** Firewall settings: type 0 none, 1 HTTP CONNECT tunnel, 2 SOCKS5. */
public class cw {
  public int type;
  public String host = "";
  public int port;
  public String user = "";
  public String password = "";
}
