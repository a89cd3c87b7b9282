/*
 * One handler per Wsserver fire method. addWsserverEventListener keeps only the latest listener,
 * and an exception from any handler except error is reported back to that listener's error
 * handler.
 */
package selbetix;

import java.util.EventListener;

public interface WsserverEventListener extends EventListener {
	void connected(WsserverConnectedEvent e);
	void connectionRequest(WsserverConnectionRequestEvent e);
	void dataIn(WsserverDataInEvent e);
	void disconnected(WsserverDisconnectedEvent e);
	void error(WsserverErrorEvent e);
	void readyToSend(WsserverReadyToSendEvent e);
	void SSLClientAuthentication(WsserverSSLClientAuthenticationEvent e);
	void SSLStatus(WsserverSSLStatusEvent e);
	void webSocketOpenRequest(WsserverWebSocketOpenRequestEvent e);
}
