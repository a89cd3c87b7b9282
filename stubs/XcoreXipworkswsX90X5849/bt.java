// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** The client engine's event sink. */
public interface bt {
  void fireConnected(int statusCode, String description);
  void fireConnectionStatus(String connectionEvent, int statusCode, String description);
  void fireDataIn(int dataFormat, byte[] text, boolean EOM);
  void fireDisconnected(int statusCode, String description);
  void fireError(int errorCode, String description);
  void fireHeader(String field, String value);
  void fireReadyToSend();
  void fireRedirect(String location, boolean[] accept);
  void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);
  void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);
  void fireSSLStatus(String message);
}
