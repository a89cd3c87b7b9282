/*
 * Shows a server's connections as a map keyed by connection id; each entrySet call copies the
 * current connections into a fresh ordered map while holding the backing map's lock, so iteration
 * sees an unmodifiable snapshot.
 */
package selbetix;

import XcoreXipworkswsX90X5849.Connection;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map, connection id to WSConnection, over a Wsserver's live connections.
 */
public class WSConnectionMap extends AbstractMap<String, WSConnection> {
  private final Map<String, Connection> connections;

  WSConnectionMap(Map<String, Connection> connections, boolean readOnly) {
    this.connections = connections;
  }

  public Set<Map.Entry<String, WSConnection>> entrySet() {
    Map<String, WSConnection> now = new LinkedHashMap<>();
    synchronized (connections) {
      for (Connection c : connections.values()) now.put(c.id, new WSConnection(c));
    }
    return java.util.Collections.unmodifiableMap(now).entrySet();
  }
}
