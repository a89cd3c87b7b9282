/*
 * After the listener returns, Wsproxy copies subProtocols, statusCode, responseHeaders,
 * forwardHost and forwardPort back to the caller. The remaining fields are input only.
 */
package selbetix;

import java.util.EventObject;

/*
 * WsproxyWebSocketOpenRequestEvent.java
 */

public class WsproxyWebSocketOpenRequestEvent extends EventObject {

  WsproxyWebSocketOpenRequestEvent(Object source) {
    super(source);
  }

  //properties
  public String connectionId = null;
  public String requestURI = null;
  public String hostHeader = null;
  public String originHeader = null;
  public String subProtocols = null;
  public String extensions = null;
  public String requestHeaders = null;
  public int statusCode = 0;
  public String responseHeaders = null;
  public String forwardHost = null;
  public int forwardPort = 0;

}
