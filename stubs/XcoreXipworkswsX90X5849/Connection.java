// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** One connection of a server or proxy engine. */
public class Connection {
  public final String id;
  public final String remoteHost;
  public final int remotePort;
  public volatile boolean connected;
  /** Seconds that the engine's calls on this connection wait; 0 is no limit. */
  public volatile int timeout;
  /** Where the proxy forwards this connection. */
  public volatile String forwardHost = "";
  public volatile int forwardPort;
  volatile WsLink link, upstream;
  volatile boolean closing, interrupted;

  Connection(String id, String remoteHost, int remotePort, int timeout) {
    this.id = id;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    this.timeout = timeout;
  }

  /** Closes both sides. */
  void close() {
    link.close();
    if (upstream != null) upstream.close();
  }
}
