// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** HTTP proxy settings. */
public class cG {
  public String server = "";
  public int port = 80;
  public String user = "";
  public String password = "";
}
