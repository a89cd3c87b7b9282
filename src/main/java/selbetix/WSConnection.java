package selbetix;

import XcoreXipworkswsX90X5849.Connection;

/**
 * One connection of a Wsserver.
 */
public class WSConnection {
  final Connection connection;

  WSConnection(Connection connection) {
    this.connection = connection;
  }

  public String getConnectionId() {
    return connection.id;
  }

  public String getRemoteHost() {
    return connection.remoteHost;
  }

  public int getRemotePort() {
    return connection.remotePort;
  }

  public boolean isConnected() {
    return connection.connected;
  }

  /**
   * Seconds that calls on this connection wait; it starts at DefaultTimeout.
   */
  public int getTimeout() {
    return connection.timeout;
  }

  public void setTimeout(int timeout) {
    connection.timeout = timeout;
  }
}
