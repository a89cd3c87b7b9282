/*
 * Exposes a WebSocket server as properties and actions that forward to core. Getters and setters
 * forward directly. Action methods first run a license check once per instance; a failed check
 * shows a blocking dialog when a Context was given and throws otherwise. This object is handed to
 * core's constructor twice. Each fire method copies its arguments into an event for the one
 * registered listener, copies listener changes back through one-element arrays, and turns a
 * listener exception into an error event plus a call to core.a.
 */
package selbetix;

import XcoreXipworkswsX90X5849.aB;
import XcoreXipworkswsX90X5849.ar;
import XcoreXipworkswsX90X5849.as;
import XcoreXipworkswsX90X5849.b;
import XcoreXipworkswsX90X5849.da;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps core: each operation rethrows aB as SelbeTixException, and each fire method hands its
 * event to the single registered listener.
 */
public class Wsserver implements as, Serializable {
	/**
	 * Always returns the editor's fixed text; setAbout discards its argument.
	 */
	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	public void setAbout(String value) {
	
	}
	private transient String about = null;

	
	/**
	 * Every property and action forwards here; dispose skips it when null.
	 */
	private b core = null;

	/**
	 * Only one listener is held at a time; being transient, it is lost on serialization, so a
	 * deserialized server raises no events until one is added.
	 */
	private transient WsserverEventListener eventListener = null; 
	/**
	 * Key given to the runtime check; when null or empty, getRuntimeLicense fills it from
	 * ar.checkMachineKey.
	 */
	private String runtimeLicense = null;
	/**
	 * Once true, later actions on this instance skip the license check.
	 */
	private boolean evaluationShown = false;
	/**
	 * Used only to build the evaluation dialog; checkLicense clears it on its first run whatever
	 * the outcome.
	 */
	private Context context;
	
	// Constructors
	
	public Wsserver() {
		this(null, null);
	}
	
	public Wsserver(Context ctx) {
		this(ctx, null);
	}
	
	public Wsserver(String rkey) {
		this(null, rkey);
	}
	
	/**
	 * A null context makes a failing license check throw instead of showing a dialog. A null key
	 * reaches the check as is unless getRuntimeLicense or setRuntimeLicense fills it first.
	 */
	public Wsserver(Context ctx, String rkey) {
		runtimeLicense = rkey;
		context = ctx;
		
		// Same calls as setDefaultTimeout(60), setLocalPort(0) and
		// setSSLAuthenticateClients(false), but without the license check. An aB from one of them
		// skips the rest and is swallowed. core.i runs only when core.N() is true, and gets
		// whether this thread has a Looper.
		try {
			this.core = new b(this, this);
			core.H = true;
			if (core.N())
				core.i(Looper.myLooper()!=null);
			core.d(60);
			core.a_(0);
			core.c(false);
		} catch (aB e) { 
			;
		}
		core.H = false;
	}
	

	public int getConnectionBacklog() {
		return core.i();
	}
	
	/**
	 * Like every setter here, forwards without the license check that the action methods run.
	 */
	public void setConnectionBacklog(int connectionBacklog) throws SelbeTixException {
		try {
			core.c(connectionBacklog);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	/**
	 * Builds a new WSConnectionMap around core.v() on each call.
	 */
	public WSConnectionMap getConnections() {
		return new WSConnectionMap(core.v(), true);
	}
	
	
	public int getDefaultTimeout() {
		return core.s();
	}
	
	public void setDefaultTimeout(int defaultTimeout) throws SelbeTixException {
		try {
			core.d(defaultTimeout);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	public boolean isListening() {
		return core.k();
	}
	
	public void setListening(boolean listening) throws SelbeTixException {
		try {
			core.e(listening);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	public String getLocalHost() {
		return core.h_();
	}
	
	public void setLocalHost(String localHost) throws SelbeTixException {
		try {
			core.a_(localHost);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	public int getLocalPort() {
		return core.i_();
	}
	
	public void setLocalPort(int localPort) throws SelbeTixException {
		try {
			core.a_(localPort);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	public boolean isSSLAuthenticateClients() {
		return core.d_();
	}
	
	public void setSSLAuthenticateClients(boolean SSLAuthenticateClients) throws SelbeTixException {
		try {
			core.c(SSLAuthenticateClients);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	/**
	 * A null from core.aO() maps to null, and setSSLCert passes null through the same way.
	 */
	public Certificate getSSLCert() {
		da sSLCert = core.aO();
		return (sSLCert != null) ? new Certificate(sSLCert) : null;
	}
	
	public void setSSLCert(Certificate sSLCert) throws SelbeTixException {
		try {
			core.b((sSLCert != null) ? sSLCert.a() : null);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	public boolean isUseSSL() {
		return core.a_();
	}
	
	public void setUseSSL(boolean useSSL) throws SelbeTixException {
		try {
			core.a_(useSSL);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
  

	
	
	/**
	 * A stored non-empty key is returned as is. Otherwise checkMachineKey's result is stored and
	 * returned, with exceptions swallowed and null returned as "", so after a failed lookup the
	 * next call tries again.
	 */
	public String getRuntimeLicense() {
		if (runtimeLicense != null && runtimeLicense.length()>0) {
			return runtimeLicense;
		} else {
			try {
				runtimeLicense = ar.checkMachineKey(10,Wsserver.class,new int[1]);
			} catch (Exception e) { }
			return (runtimeLicense==null) ? "" : runtimeLicense;
		}
	}
	
	/**
	 * Null and empty keys are ignored; "-" is stored and then cleared to null, so the next
	 * getRuntimeLicense asks checkMachineKey again.
	 */
	public void setRuntimeLicense(String rkey) {
		if (rkey != null && rkey.length()>0) runtimeLicense = rkey;
		if ("-".equals(rkey)) runtimeLicense = null;
	}
	
	/**
	 * Only a RuntimeException from the key check is handled: logged, then shown as a dialog with a
	 * context or rethrown without one. Callers set evaluationShown only after this returns, so a
	 * rethrown failure repeats on each later action.
	 */
	private void checkLicense() {
		try {
			ar.checkRuntimeKey(10,Wsserver.class,runtimeLicense);
		} catch (RuntimeException e) {
			Log.e("IP*Works! WS V9", e.getMessage());
			if (context!=null) {
				String message = "IP*Works! WS V9 (Wsserver component).\r\n"
					 + "This application uses an evaluation version of the component. "
					 + "You may test it for a period of 30 days as specified in the Licensing "
					 + "Agreement.  Further use requires a license.  For more information, "
					 + "please visit www.vendor.example.";
				showEvaluationDialog(message);
				evaluationShown = true;
			} else
				throw e;
		}
		finally {
			// Cleared on every path, so any later check on this instance rethrows instead of
			// showing a dialog.
			context = null;
		}
	}
	
	/**
	 * The dialog can't be cancelled, so only OK dismisses it. With a Looper on this thread it is
	 * shown and the method returns at once. Without one a Looper is prepared and the method blocks
	 * in Looper.loop() until OK quits it.
	 */
	private void showEvaluationDialog(String message) {
		boolean needsLooper = Looper.myLooper()==null;
		
		// Make new looper if there isn't one
		if (needsLooper) Looper.prepare();
		
		// Create the dialog
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Bound to this thread's Looper, which is the one just prepared when there was none.
    	final Handler handler = new Handler();
    	final boolean loopier = needsLooper; 
    	final DialogInterface.OnClickListener oclDialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	// Quits only a Looper this method created, so a thread's own Looper keeps running.
            	if (loopier) {
	            	handler.post(new Runnable() {
						public void run() {
				        	Looper.myLooper().quit();
						}	              	
	            	});
            	}
            }
        };
    	builder.setMessage(message)
    			.setCancelable(false)
    			.setPositiveButton("OK", oclDialog);
    	
    	// Show the dialog, directly if we have a looper and by posting if not.
    	if (needsLooper) {
    		// The show is queued and runs once Looper.loop() starts; loop() returns only after OK
    		// posts the quit.
    		handler.post(new Runnable() {
				public void run() {
					builder.show();
				}	    		
    		});
        	Looper.loop();
        	Log.d("SSL","Out of looper!");
    	} else builder.show();
	}
	
	public String config(String configurationString) throws SelbeTixException {
		try {
			// Like every action below, checks the license before the first action only. A
			// RuntimeException from the check is not an aB, so it reaches the caller unwrapped.
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			return core.p(configurationString);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void disconnect(String connectionId) throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.a((Object) connectionId);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void doEvents() throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.al();
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void interrupt(String connectionId) throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.d(connectionId);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void send(String connectionId, byte[] data) throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.a(connectionId, data);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void sendFile(String connectionId, String fileName) throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.b(connectionId, fileName);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void sendText(String connectionId, String text) throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.a(connectionId, text);
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	public void shutdown() throws SelbeTixException {
		try {
			if (!evaluationShown) {this.checkLicense(); evaluationShown=true;}
			core.o();
		} catch (aB e) { throw new SelbeTixException(e); }
	}
	
	
	/**
	 * Runs without the license check.
	 */
	public void dispose() throws SelbeTixException {
		try {
			if (core != null) core.K();
		} catch (aB ex) {
			throw new SelbeTixException(ex);
		}
	}
	
	/**
	 * super.finalize runs even when dispose throws.
	 */
	protected void finalize() throws Throwable {
		try {
			this.dispose();
		}
		finally {
			super.finalize();
		}
	}
	
	/**
	 * A listener exception becomes an aB with code -1. An error event built from it, with
	 * connectionId left null, goes to the same listener, then the aB goes to core.a. If that error
	 * handler throws, the exception leaves this method before core.a.
	 */
	public void fireConnected(String connectionId) {
		// Each fire method reads the listener once, so one removed meanwhile still gets its error event.
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverConnectedEvent e = new WsserverConnectedEvent(this);
			e.connectionId = connectionId;

			try {
				eventListener.connected(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
		}
	}
	
	/**
	 * The listener sees accept[0] as e.accept. Whatever it leaves there is written back, even
	 * after it threw, so the array needs at least one element.
	 */
	public void fireConnectionRequest(String Address, int port, boolean[] accept) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverConnectionRequestEvent e = new WsserverConnectionRequestEvent(this);
			e.address = Address;
			e.port = port;
			e.accept = accept[0];

			try {
				eventListener.connectionRequest(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
			accept[0] = e.accept;
		}
	}
	
	/**
	 * Hands over the payload array itself, not a copy.
	 */
	public void fireDataIn(String connectionId, int DataFormat, byte[] text, boolean EOM) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverDataInEvent e = new WsserverDataInEvent(this);
			e.connectionId = connectionId;
			e.dataFormat = DataFormat;
			e.text = text;
			e.EOM = EOM;

			try {
				eventListener.dataIn(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
		}
	}
	
	public void fireDisconnected(String connectionId, int statusCode, String description) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverDisconnectedEvent e = new WsserverDisconnectedEvent(this);
			e.connectionId = connectionId;
			e.statusCode = statusCode;
			e.description = description;

			try {
				eventListener.disconnected(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
		}
	}
	
	/**
	 * A failure in the error handler goes straight to core.a with no second error event. Unlike
	 * the wrapped errors in the other fire methods, this event carries the connection id.
	 */
	public void fireError(String connectionId, int errorCode, String description) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverErrorEvent e = new WsserverErrorEvent(this);
			e.connectionId = connectionId;
			e.errorCode = errorCode;
			e.description = description;

			try {
				eventListener.error(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
				core.a(ex2);
			}
			
		}
	}
	
	public void fireReadyToSend(String connectionId) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverReadyToSendEvent e = new WsserverReadyToSendEvent(this);
			e.connectionId = connectionId;

			try {
				eventListener.readyToSend(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
		}
	}
	
	/**
	 * accept works as in fireConnectionRequest; the certificate fields pass through unchanged.
	 */
	public void fireSSLClientAuthentication(String connectionId, byte[] CertEncoded, String CertSubject, String CertIssuer, String Status, boolean[] accept) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverSSLClientAuthenticationEvent e = new WsserverSSLClientAuthenticationEvent(this);
			e.connectionId = connectionId;
			e.certEncoded = CertEncoded;
			e.certSubject = CertSubject;
			e.certIssuer = CertIssuer;
			e.status = Status;
			e.accept = accept[0];

			try {
				eventListener.SSLClientAuthentication(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
			accept[0] = e.accept;
		}
	}
	
	public void fireSSLStatus(String connectionId, String Message) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverSSLStatusEvent e = new WsserverSSLStatusEvent(this);
			e.connectionId = connectionId;
			e.message = Message;

			try {
				eventListener.SSLStatus(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
		}
	}
	
	/**
	 * Only element 0 of each array is used: it seeds the event and receives the listener's value
	 * afterwards, even after a throw. For example, a listener setting e.statusCode to 403 leaves
	 * 403 in statusCode[0].
	 */
	public void fireWebSocketOpenRequest(String connectionId, String requestURI, String Host, String Origin, String[] SubProtocols, String Extensions, String requestHeaders, int[] statusCode, String[] responseHeaders) {
		WsserverEventListener eventListener = this.eventListener;
		if (eventListener!=null) {
			WsserverWebSocketOpenRequestEvent e = new WsserverWebSocketOpenRequestEvent(this);
			e.connectionId = connectionId;
			e.requestURI = requestURI;
			e.hostHeader = Host;
			e.originHeader = Origin;
			e.subProtocols = SubProtocols[0];
			e.extensions = Extensions;
			e.requestHeaders = requestHeaders;
			e.statusCode = statusCode[0];
			e.responseHeaders = responseHeaders[0];

			try {
				eventListener.webSocketOpenRequest(e);
			}
			catch (Throwable ex) {
				aB ex2 = new aB(ex, -1, "External application error: " + ex.getMessage());
				
					WsserverErrorEvent e2 = new WsserverErrorEvent(this);
					e2.errorCode = ex2.a();
					e2.description = ex2.getMessage();
					eventListener.error(e2);
				core.a(ex2);
			}
			
			SubProtocols[0] = e.subProtocols;
			statusCode[0] = e.statusCode;
			responseHeaders[0] = e.responseHeaders;
		}
	}
	
	/**
	 * Replaces any listener already set; the body never throws TooManyListenersException.
	 */
	public synchronized void addWsserverEventListener(WsserverEventListener eventListener) throws TooManyListenersException {
		this.eventListener = eventListener;
	}

	/**
	 * Ignores its argument and clears whichever listener is set.
	 */
	public synchronized void removeWsserverEventListener(WsserverEventListener eventListener) {
		this.eventListener = null;
	}
	
}
