/*
 * Exposes a connection engine (aK) to Java and Android callers as properties, action methods and
 * listener events. The constructor creates the engine and applies default settings. Getters
 * forward straight to the engine, while setters and actions forward and rethrow engine aB failures
 * as SelbeTixException. Each action method first runs a one-time runtime license check, tracked by
 * the evaluated flag, which may show a blocking dialog when a Context was supplied. The engine
 * calls back into the fire methods, which fill an event object, pass it to the single registered
 * listener, and turn any listener exception into an error event plus an aB handed back to the
 * engine.
 */
package selbetix;

import XcoreXipworkswsX90X5849.aB;
import XcoreXipworkswsX90X5849.aK;
import XcoreXipworkswsX90X5849.ar;
import XcoreXipworkswsX90X5849.bt;
import XcoreXipworkswsX90X5849.cG;
import XcoreXipworkswsX90X5849.cw;
import XcoreXipworkswsX90X5849.da;
import XcoreXipworkswsX90X5849.eH;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Thin wrapper that forwards every property, method and event to one engine instance; engine
 * failures of type aB reach callers as SelbeTixException.
 */
public class Wsclient implements bt, Serializable {
  // The about text.
  public String getAbout() {
    // Static text that does not depend on engine state.
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * The argument is discarded, so getAbout keeps returning AboutPropertyEditor's text.
   */
  public void setAbout(String s) { /* read-only */ }
  private transient String about = null; 

  ///////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;
  public static final int authNegotiate = 5;
  public static final int authOAuth = 6;

  /**
   * Values accepted by setDataFormat; the constructor starts the engine at dfAutomatic.
   */
  public static final int dfAutomatic = 0;
  public static final int dfText = 1;
  public static final int dfBinary = 2;
  public static final int dfPing = 9;

  /**
   * Values accepted by setFollowRedirects; the constructor starts the engine at frNever.
   */
  public static final int frNever = 0;
  public static final int frAlways = 1;
  public static final int frSameScheme = 2;

  ///////////////////////////////////////////////////////////////////
  // Variable Declarations
  ///////////////////////////////////////////////////////////////////
  private aK engine = null;
  /**
   * Only one listener is held. It is transient, so a deserialized instance has none until one is
   * added again.
   */
  private transient WsclientEventListener listener = null;
  private String runtimeLicense = null;
  /**
   * Set once an action method's license check returns, so later actions on this instance skip the
   * check.
   */
  private boolean evaluated = false;
  /**
   * Read only by the license check and its dialog, and cleared by the first check whether it
   * passes or not.
   */
  private Context context;

  ///////////////////////////////////////////////////////////////////
  // Component Interface
  ///////////////////////////////////////////////////////////////////
  /**
   * Creates a component instance, optionally with an Android context and a runtime license.
   */
  public Wsclient() {
    this(null, null);
  }
  public Wsclient(Context context) {
    this(context, null);
  }
  public Wsclient(String key) {
    this(null, key);
  }
  /**
   * Defaults go through the same engine calls the setters use, so the starting state equals
   * setAuthorization(""), setAuthScheme(authBasic), setDataFormat(dfAutomatic),
   * setFollowRedirects(frNever), setPassword(""), setTimeout(60) and setUser(""), applied in that
   * order.
   */
  public Wsclient(Context context, String key) {
    runtimeLicense = key;
    this.context = context;
    // A failing default is swallowed: the remaining defaults are skipped and no exception reaches
    // the caller.
    try {
      engine = new aK(this, this);
      // H is raised only while defaults are applied and is lowered after the try block, so it is
      // reset even when a default throws.
      engine.H = true;
      // When the engine reports N(), it is told whether the constructing thread has an Android
      // Looper.
      if (engine.N())
        engine.i((Looper.myLooper() != null));
      engine.h("");
      engine.c(authBasic);
      engine.i(dfAutomatic);
      engine.d(frNever);
      engine.g("");
      engine.b_(60);
      engine.f("");
    } catch (aB e) {
    }
    engine.H = false;
  }

  /**
   * Indicates whether the component will receive incoming data messages.
   * @throws SelbeTixException
   */
  public boolean isAcceptData() {
    // Getters call the engine with no translation step; only setters and actions turn an aB into
    // SelbeTixException.
    return (engine.aW());
  }
  public void setAcceptData(boolean aAcceptData) throws SelbeTixException {
    try {
      engine.C(aAcceptData);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The contents of an outgoing authorization header.
   * @throws SelbeTixException
   */
  public String getAuthorization() {
    return (engine.o());
  }
  public void setAuthorization(String aAuthorization) throws SelbeTixException {
    try {
      engine.h(aAuthorization);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The authentication scheme used by the component.
   * @throws SelbeTixException
   */
  public int getAuthScheme() {
    // Takes one of the auth constants above, authBasic (0) through authOAuth (6); the constructor
    // sets authBasic.
    return (engine.r());
  }
  public void setAuthScheme(int aAuthScheme) throws SelbeTixException {
    try {
      engine.c(aAuthScheme);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The total number of websocket frame bytes sent.
   */
  public int getBytesSent() {
    return (engine.W());
  }

  /**
   * Contains a connected or disconnected status.
   * @throws SelbeTixException
   */
  public boolean isConnected() {
    return (engine.S());
  }
  public void setConnected(boolean aConnected) throws SelbeTixException {
    try {
      engine.h(aConnected);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  
  /**
   * Returns all cookies currently set in the module and related settings.
   */
  public HTTPCookieList getCookies() {
    
    // A new list object is built on every call, around whatever engine.z() returns at that moment.
    return new HTTPCookieList(engine.z(), false);
    
  }

  /**
   * The format that data will be delivered in via the DataIn event.
   * @throws SelbeTixException
   */
  public int getDataFormat() {
    return (engine.T());
  }
  public void setDataFormat(int aDataFormat) throws SelbeTixException {
    try {
      engine.i(aDataFormat);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * A buffer for holding a single message.
   * @throws SelbeTixException
   */
  public void setDataToSend(byte[] aDataToSend) throws SelbeTixException {
    try {
      // The engine receives a copy, so later changes to the caller's array do not alter the
      // message; null is passed on as null.
      engine.f((aDataToSend != null) ? aDataToSend.clone() : null);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }
  public void setDataToSend(byte[] aDataToSend, int offset, int length) throws SelbeTixException {
    try {
      engine.f(eH.a(aDataToSend, offset, length));
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }
  public void setDataToSend(String aDataToSend) throws SelbeTixException {
    try {
      // Uses the platform default charset; a null string throws NullPointerException here rather
      // than SelbeTixException.
      engine.f(aDataToSend.getBytes());
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * A set of properties related to firewall access.
   * @throws SelbeTixException
   */
  public Firewall getFirewall() {
    cw entry;
    entry = engine.aR();
    // A new Firewall wrapper is made on each call, and an absent engine setting gives null rather
    // than an empty object.
    return entry != null ? new Firewall(entry) : null;
  }
  public void setFirewall(Firewall f) throws SelbeTixException {
    try {
      // null is passed through as null; otherwise the engine object that the wrapper returns from
      // a() is handed over.
      engine.a((f != null) ? f.a() : null);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * Whether the component should follow redirects.
   * @throws SelbeTixException
   */
  public int getFollowRedirects() {
    return (engine.y());
  }
  public void setFollowRedirects(int aFollowRedirects) throws SelbeTixException {
    try {
      engine.d(aFollowRedirects);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The name of the local host or user-assigned interface through which the connection is established.
   * @throws SelbeTixException
   */
  public String getLocalHost() {
    return (engine.h_());
  }
  public void setLocalHost(String aLocalHost) throws SelbeTixException {
    try {
      engine.a_(aLocalHost);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * Sets the Origin header in the opening handshake request.
   * @throws SelbeTixException
   */
  public String getOrigin() {
    return (engine.U());
  }
  public void setOrigin(String aOrigin) throws SelbeTixException {
    try {
      engine.q(aOrigin);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * Can be used to specify other headers in the opening handshake request.
   * @throws SelbeTixException
   */
  public String getOtherHeaders() {
    return (engine.u());
  }
  public void setOtherHeaders(String aOtherHeaders) throws SelbeTixException {
    try {
      engine.k(aOtherHeaders);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * A collection of headers received from the server.
   */
  public HeaderList getParsedHeaders() {
    
    return new HeaderList(engine.A(), true);
    
  }

  /**
   * The password sent to the server during authentication.
   * @throws SelbeTixException
   */
  public String getPassword() {
    return (engine.q());
  }
  public void setPassword(String aPassword) throws SelbeTixException {
    try {
      engine.g(aPassword);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * A set of properties related to proxy access.
   * @throws SelbeTixException
   */
  public Proxy getProxy() {
    cG entry;
    entry = engine.i();
    // Same null-to-null mapping as getFirewall, with a new Proxy wrapper on each call.
    return entry != null ? new Proxy(entry) : null;
  }
  public void setProxy(Proxy p) throws SelbeTixException {
    try {
      engine.a((p != null) ? p.a() : null);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The Certificate to use with server certificate validation.
   * @throws SelbeTixException
   */
  public Certificate getSSLAcceptServerCert() {
    da entry;
    entry = engine.aN();
    // The accepted server certificate, the client certificate and the received server certificate
    // come from three separate engine getters, each with the same null mapping.
    return entry != null ? new Certificate(entry) : null;
  }
  public void setSSLAcceptServerCert(Certificate c) throws SelbeTixException {
    try {
      engine.a((c != null) ? c.a() : null);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The client certificate.
   * @throws SelbeTixException
   */
  public Certificate getSSLCert() {
    da entry;
    entry = engine.aO();
    return entry != null ? new Certificate(entry) : null;
  }
  public void setSSLCert(Certificate c) throws SelbeTixException {
    try {
      engine.b((c != null) ? c.a() : null);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The Certificate received from the server.
   */
  public Certificate getSSLServerCert() {
    da entry;
    entry = engine.aM();
    return entry != null ? new Certificate(entry) : null;
  }

  /**
   * The subprotocols available on the server.
   * @throws SelbeTixException
   */
  public String getSubProtocols() {
    return (engine.V());
  }
  public void setSubProtocols(String aSubProtocols) throws SelbeTixException {
    try {
      engine.r(aSubProtocols);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * A timeout for the component.
   * @throws SelbeTixException
   */
  public int getTimeout() {
    // Starts at 60, the value set in the constructor.
    return (engine.ah());
  }
  public void setTimeout(int aTimeout) throws SelbeTixException {
    try {
      engine.b_(aTimeout);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * Contains all of the headers sent by the client in the current request.
   */
  public String getTransferredHeaders() {
    return (engine.C());
  }

  /**
   * The user sent to the server during authentication.
   * @throws SelbeTixException
   */
  public String getUser() {
    return (engine.p());
  }
  public void setUser(String aUser) throws SelbeTixException {
    try {
      engine.f(aUser);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Component Methods
  ///////////////////////////////////////////////////////////////////

  /**
   * Adds a cookie with the given name and value.
   */
  public void addCookie(String cookieName, String cookieValue) throws SelbeTixException {
    try {
      // Every action method runs checkEvaluation once per instance. The check's RuntimeException
      // is not an aB, so it leaves the method unwrapped, and evaluated stays false so the next
      // call checks again.
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.a(cookieName, cookieValue);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * This method sets or retrieves configuration settings.
   */
  public String config(String configurationString) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    // Reading and setting both go through this one call, which returns whatever the engine
    // produces for the string.
    return(engine.p(configurationString));
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * This method will connect to the remote host as a client and will attempt to upgrade to the WebSocket protocol.
   */
  public void connect(String authority) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    // The authority string goes to the engine unchanged.
    engine.s(authority);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * This method will disconnect from the remote host.
   */
  public void disconnect() throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.X();
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * Processes events from the internal message queue.
   */
  public void doEvents() throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.al();
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * Interrupt the current method.
   */
  public void interrupt() throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.b();
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * This method resets the headers to their default values.
   */
  public void resetHeaders() throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.c();
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * Sends a message to the server.
   */
  public void send(byte[] text) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    // Unlike setDataToSend, the array is handed over without a copy.
    engine.c(text);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * Sends a message to the server from file.
   */
  public void sendFile(String fileName) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.C(fileName);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * Sends a text message to the server.
   */
  public void sendText(String text) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.t(text);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * A Stream for saving incoming data messages.
   */
  public void setReceiveStream(OutputStream stream) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    // The stream is passed to the engine as it is, and nothing here closes it.
    engine.a(stream);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  /**
   * A Stream for getting outgoing data messages.
   */
  public void setSendStream(InputStream stream) throws SelbeTixException {
    try {
      if (!evaluated) {
        checkEvaluation();
        evaluated = true;
      }
    engine.b(stream);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }


  // Cleanup.
  public void dispose() throws SelbeTixException {
    try {
      // engine is null when its construction failed, and then there is nothing to release.
      if (engine != null)
        engine.K();
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  protected void finalize() throws Throwable {
    try {
      // Lets the engine release its resources when the instance is collected; super.finalize still
      // runs if dispose throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Events
  ///////////////////////////////////////////////////////////////////
  public void fireConnected(int statusCode, String description) {
    // Every fire method does nothing when no listener is registered.
    // Each reads the listener once, so one removed meanwhile still gets its error event.
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      // A fresh event object on each call carries the engine's arguments to the listener.
      WsclientConnectedEvent event = new WsclientConnectedEvent(this);
      event.statusCode = statusCode; 
      event.description = description; 
      try {
        listener.connected(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      // Any Throwable from the handler, Errors included, is wrapped in an aB built with -1 and an
      // "External application error" text, and that aB's code and message fill the error event.
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      // If error itself throws here, engine.a is skipped and that exception leaves the fire
      // method.
      listener.error(errorEvent);
      // The wrapped failure is handed back to the engine after the listener has seen it.
      engine.a(e1);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientConnectionStatusEvent event = new WsclientConnectionStatusEvent(this);
      event.connectionEvent = connectionEvent; 
      event.statusCode = statusCode; 
      event.description = description; 
      try {
        listener.connectionStatus(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  /**
   * text reaches the listener as the engine passed it, with no copy.
   */
  public void fireDataIn(int dataFormat, byte[] text, boolean EOM) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientDataInEvent event = new WsclientDataInEvent(this);
      event.dataFormat = dataFormat; 
      event.text = text; 
      event.EOM = EOM; 
      try {
        listener.dataIn(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  public void fireDisconnected(int statusCode, String description) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientDisconnectedEvent event = new WsclientDisconnectedEvent(this);
      event.statusCode = statusCode; 
      event.description = description; 
      try {
        listener.disconnected(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientErrorEvent event = new WsclientErrorEvent(this);
      event.errorCode = errorCode; 
      event.description = description; 
      try {
        listener.error(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      // The failing handler here is error itself, so the wrapped exception goes only to the engine
      // and no second error event is raised.
      engine.a(e1);
      }
    }
  }

  public void fireHeader(String field, String value) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientHeaderEvent event = new WsclientHeaderEvent(this);
      event.field = field; 
      event.value = value; 
      try {
        listener.header(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  public void fireReadyToSend() {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientReadyToSendEvent event = new WsclientReadyToSendEvent(this);
      try {
        listener.readyToSend(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  /**
   * accept is a one-element in/out array. The handler sees accept[0] as event.accept, and whatever
   * it leaves there is written back. For example, if the engine passes {true} and the handler sets
   * false, the engine then reads {false}. With no listener, accept[0] is untouched.
   */
  public void fireRedirect(String location, boolean[] accept) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientRedirectEvent event = new WsclientRedirectEvent(this);
      event.location = location; 
      event.accept = accept[0]; 
      try {
        listener.redirect(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
      // Runs after the catch as well, so a value set before the handler threw is still written
      // back.
      accept[0] = event.accept;
    }
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientSetCookieEvent event = new WsclientSetCookieEvent(this);
      event.name = name; 
      event.value = value; 
      event.expires = expires; 
      event.domain = domain; 
      event.path = path; 
      event.secure = secure; 
      try {
        listener.setCookie(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  /**
   * Same in/out accept handling as fireRedirect, applied to the server certificate decision.
   */
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientSSLServerAuthenticationEvent event = new WsclientSSLServerAuthenticationEvent(this);
      event.certEncoded = certEncoded; 
      event.certSubject = certSubject; 
      event.certIssuer = certIssuer; 
      event.status = status; 
      event.accept = accept[0]; 
      try {
        listener.SSLServerAuthentication(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
      accept[0] = event.accept;
    }
  }

  public void fireSSLStatus(String message) {
    WsclientEventListener listener = this.listener;
    if (listener != null) {
      WsclientSSLStatusEvent event = new WsclientSSLStatusEvent(this);
      event.message = message; 
      try {
        listener.SSLStatus(event);         
      } catch (Throwable e) {
      //Handle exceptions in listener and report.
      aB e1 = new aB(e, -1, "External application error: " + e.getMessage());
      WsclientErrorEvent errorEvent = new WsclientErrorEvent(this);
      errorEvent.errorCode = e1.a();
      errorEvent.description = e1.getMessage();
      listener.error(errorEvent);
      engine.a(e1);
      }
    }
  }

  /**
   * A second add replaces the first listener, and the body shown never throws
   * TooManyListenersException.
   */
  public synchronized void addWsclientEventListener(WsclientEventListener wsclientEventListener) throws TooManyListenersException {
    this.listener = wsclientEventListener;
  }

  /**
   * Clears the slot whatever listener is passed, even one that was never added.
   */
  public synchronized void removeWsclientEventListener(WsclientEventListener wsclientEventListener) {
    this.listener = null;
  }

  /**
   * Returns the stored key when it is non-empty. Otherwise it asks ar.checkMachineKey, ignores any
   * Exception from that call, stores the result and returns "" in place of null.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    } else {
      try {
        runtimeLicense = ar.checkMachineKey(20, Wsclient.class, new int[1]);
      } catch (Exception e) { }
      if (runtimeLicense == null) {
        return "";
      } else {
        return runtimeLicense;
      }
    }
  }
  
  /**
   * null and empty keys leave the stored key unchanged. "-" is first stored by the length test and
   * then cleared, so the next getRuntimeLicense looks up a machine key again.
   */
  public void setRuntimeLicense(String licenseKey) {
    if (licenseKey != null && licenseKey.length() > 0) {
      runtimeLicense = licenseKey;
    }
    
    if ("-".equals(licenseKey)){
      runtimeLicense = null; 
    }
  }
  
  /**
   * On failure the message is logged. With a Context, a modal notice is shown and evaluated is
   * set; without one, the RuntimeException is rethrown to the action method. The finally drops the
   * Context, so the notice shows at most once per instance and a later failed check rethrows.
   */
  private void checkEvaluation()  {
    try {
      ar.checkRuntimeKey(20, Wsclient.class, runtimeLicense);
    }
    catch (RuntimeException e) {
      Log.e("IP*Works! WS V9", e.getMessage());
      if (context != null) {
        String message = "IP*Works! WS V9 (Wsclient component).\r\n";
        message = message + "This application uses an evaluation version of the component. ";
        message = message + "You may test it for a period of 30 days as specified in the Licensing ";
        message = message + "Agreement.  Further use requires a license.  For more information, ";
        message = message + "please visit www.vendor.example.";
        
        showEvaluationDialog(message);
        evaluated = true;
      }
      else {
        throw (e);
      }
    }
    finally {
      context = null;
    }        
  }

  private void showEvaluationDialog(String message) { 
    // Remembers whether this thread lacked a Looper; only in that case does the method prepare
    // one, run it and later quit it.
    final boolean prepareLooper = (Looper.myLooper() == null); 
    
    if (prepareLooper)
      Looper.prepare(); 
    
    final AlertDialog.Builder builder = new AlertDialog.Builder(context); 
    
    // Created after Looper.prepare, because a Handler binds to the current thread's Looper.
    final Handler handler = new Handler(); 
    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() { 
      public void onClick(DialogInterface di, int i) { 
        di.dismiss(); 
        // Posting quit ends the Looper.loop below once the dialog is dismissed, which lets
        // showEvaluationDialog return.
        if (prepareLooper) { 
          handler.post(new Runnable() { 
            public void run() { 
              Looper.myLooper().quit(); 
            } 
          }); 
        } 
      } 
    }; 
    
    // Not cancelable, so only the OK button dismisses the dialog.
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", l); 
    
    // With a freshly prepared Looper, show is posted and Looper.loop blocks the calling thread
    // until the OK click quits it. On a thread that already had a Looper, show is called directly
    // and the method returns at once.
    if (prepareLooper) { 
      handler.post(new Runnable() { 
        public void run() { 
          builder.show(); 
        } 
      }); 
      Looper.loop(); 
      // Reached only after the loop is quit from the OK handler.
      Log.d("SSL", "Out of looper!"); 
    }  
    else { 
      builder.show(); 
    } 
  }
}
