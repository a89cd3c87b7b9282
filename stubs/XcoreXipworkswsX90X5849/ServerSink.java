// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** The events that the server and proxy engines share. */
public interface ServerSink {
  void fireConnected(String connectionId);
  void fireConnectionRequest(String address, int port, boolean[] accept);
  void fireDisconnected(String connectionId, int statusCode, String description);
  void fireError(String connectionId, int errorCode, String description);
  void fireSSLClientAuthentication(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);
  void fireSSLStatus(String connectionId, String message);
}
