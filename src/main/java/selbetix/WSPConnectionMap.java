/*
 * Gives a proxy's connections as a map from id to WSPConnection; every entrySet call builds a new
 * ordered copy under the backing map's lock and returns it unmodifiable, so later connection
 * changes don't reach an iteration in progress.
 */
package selbetix;

import XcoreXipworkswsX90X5849.Connection;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map, connection id to WSPConnection, over a Wsproxy's live connections.
 */
public class WSPConnectionMap extends AbstractMap<String, WSPConnection> {
  private final Map<String, Connection> connections;

  WSPConnectionMap(Map<String, Connection> connections, boolean readOnly) {
    this.connections = connections;
  }

  public Set<Map.Entry<String, WSPConnection>> entrySet() {
    Map<String, WSPConnection> now = new LinkedHashMap<>();
    synchronized (connections) {
      for (Connection c : connections.values()) now.put(c.id, new WSPConnection(c));
    }
    return java.util.Collections.unmodifiableMap(now).entrySet();
  }
}
