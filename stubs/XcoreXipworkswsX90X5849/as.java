// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** The server engine's event sink. */
public interface as extends ServerSink {
  void fireDataIn(String connectionId, int dataFormat, byte[] text, boolean EOM);
  void fireReadyToSend(String connectionId);
  void fireWebSocketOpenRequest(String connectionId, String requestURI, String host, String origin, String[] subProtocols, String extensions, String requestHeaders, int[] statusCode, String[] responseHeaders);
}
