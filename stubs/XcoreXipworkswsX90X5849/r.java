// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** The proxy engine's event sink. */
public interface r extends ServerSink {
  void fireDataIn(String connectionId, byte[] text, int direction);
  void fireWebSocketOpenRequest(String connectionId, String requestURI, String hostHeader, String originHeader, String[] subProtocols, String extensions, String requestHeaders, int[] statusCode, String[] responseHeaders, String[] forwardHost, int[] forwardPort);
}
