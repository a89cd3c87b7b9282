package selbetix;

import XcoreXipworkswsX90X5849.Connection;

/**
 * One connection of a Wsproxy, with where it is forwarded.
 */
public class WSPConnection extends WSConnection {
  WSPConnection(Connection connection) {
    super(connection);
  }

  public String getForwardHost() {
    return connection.forwardHost;
  }

  public int getForwardPort() {
    return connection.forwardPort;
  }
}
