/*
 * Wraps one component object created in the constructor. Each property getter and setter forwards
 * to one of its methods, turns its aB exceptions into SelbeTixException, and wraps returned
 * entries in Certificate, Firewall or WSPConnectionMap objects. The fire methods copy their
 * arguments into an event, pass it to the single registered listener, and copy any values the
 * listener changed back into the caller's one-element arrays. The four action methods (config,
 * disconnect, doEvents, shutdown) first run a one-time runtime license check. If that check fails
 * while a Context is held, it shows a dialog instead of throwing.
 */
package selbetix;

import XcoreXipworkswsX90X5849.aB;
import XcoreXipworkswsX90X5849.ar;
import XcoreXipworkswsX90X5849.cw;
import XcoreXipworkswsX90X5849.da;
import XcoreXipworkswsX90X5849.ej;
import XcoreXipworkswsX90X5849.r;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class Wsproxy implements r,  Serializable {

  /**
   * Returns text from AboutPropertyEditor. setAbout ignores its argument, so this value never
   * changes.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  public void setAbout(String about) {
  }

  private transient String about = null;
  /**
   * Created once in the constructor and used by every accessor, action and fire method. Nothing
   * here sets it back to null.
   */
  private ej component = null;
  /**
   * Single listener slot: adding replaces the current listener and removing clears it.
   */
  private transient WsproxyEventListener listener = null;

  /**
* Creates a new instance of Wsproxy.
*/
public Wsproxy() {
  // Every constructor chains to the two-argument one. A null Context means a failed license check
  // throws rather than showing a dialog.
  this(null, null);
}

public Wsproxy(Context context) {
  this(context, null);
}

public Wsproxy(String licenseKey) {
  this(null, licenseKey);
}

/**
 * licenseKey is stored as given, even null, empty or "-". The "-" rule of setRuntimeLicense is not
 * applied, so new Wsproxy("-") keeps "-" as the key.
 */
public Wsproxy(Context context, String licenseKey) {
  runtimeLicense = licenseKey;
  this.context = context;
  try {
    component = new ej(this, this);
    component.H = true;
    // i is called only when N() returns true, and it receives whether the constructing thread has
    // a Looper.
    if (component.N()) component.i((Looper.myLooper() != null));

    // These are the same calls the setters make: default forward host "", forward port 0, timeout
    // 60, local port 0, client authentication off. An aB from any of them is dropped and the
    // remaining calls are skipped.
    component.e("");
    component.g(0);
    component.d(60);
    component.a_(0);
    component.c(false);
  }
  catch (aB e) {  }
  // Placed after the try, so H is reset even when a setup call throws aB.
  component.H = false;
}

  // properties
public int getConnectionBacklog() {
  return component.i();
}
public void setConnectionBacklog(int val) throws SelbeTixException {
  try {
    component.c(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public WSPConnectionMap getConnections() {
  // Builds a new map around component.v() on every call.
  return new WSPConnectionMap (component.v(), true);
}
public String getDefaultForwardHost() {
  return component.w();
}
public void setDefaultForwardHost(String val) throws SelbeTixException {
  try {
    component.e(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public int getDefaultForwardPort() {
  return component.x();
}
public void setDefaultForwardPort(int val) throws SelbeTixException {
  try {
    component.g(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public int getDefaultTimeout() {
  return component.s();
}
public void setDefaultTimeout(int val) throws SelbeTixException {
  try {
    component.d(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public Firewall getFirewall() {
  // Returns null when the component has no entry; otherwise it wraps the entry in a new Firewall,
  // so two calls give distinct wrapper objects.
  cw entry = component.aR();
  if (entry == null) return null;

  return new Firewall (entry);
}
public void setFirewall(Firewall val) throws SelbeTixException {
  try {
    // null is passed through as null; otherwise the component receives val.a().
    component.a((val == null ? null : val.a()));
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public boolean isListening() {
  return component.k();
}
public void setListening(boolean val) throws SelbeTixException {
  try {
    component.e(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public String getLocalHost() {
  return component.h_();
}
public void setLocalHost(String val) throws SelbeTixException {
  try {
    component.a_(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public int getLocalPort() {
  return component.i_();
}
public void setLocalPort(int val) throws SelbeTixException {
  try {
    // The overload is chosen by argument type: a_(int) here, a_(String) for the local host and
    // a_(boolean) for SSL.
    component.a_(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public boolean isSSLAuthenticateClients() {
  return component.d_();
}
public void setSSLAuthenticateClients(boolean val) throws SelbeTixException {
  try {
    component.c(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public Certificate getSSLCert() {
  // Same pattern as getFirewall: null when the component has no entry, a new Certificate wrapper
  // otherwise.
  da entry = component.aO();
  if (entry == null) return null;

  return new Certificate (entry);
}
public void setSSLCert(Certificate val) throws SelbeTixException {
  try {
    component.b((val == null ? null : val.a()));
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}
public boolean isUseSSL() {
  return component.a_();
}
public void setUseSSL(boolean val) throws SelbeTixException {
  try {
    component.a_(val);
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}

    // runtime
    private String runtimeLicense = null;
    /**
     * Set true once checkLicense returns or shows its notice. Until then, every action method runs
     * the check again.
     */
    private boolean licenseChecked = false;

  public String getRuntimeLicense() {
    // A null or empty key counts as unset. The key found by checkMachineKey is cached in the
    // field, so later calls and checkLicense use it.
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
      // Any exception is swallowed and leaves the field null. The method then returns "" and tries
      // again on the next call.
      try { runtimeLicense = ar.checkMachineKey(30, Wsproxy.class, new int[1]); }
      catch (Exception e) {  };
       if (runtimeLicense == null) return "";
    }
    return runtimeLicense; }

  public void setRuntimeLicense(String runtimeLicense) {
    // Null or empty input is ignored. "-" is first stored and then replaced by null, so
    // setRuntimeLicense("-") clears the key and setRuntimeLicense("") leaves it unchanged.
    if ((runtimeLicense != null) && (runtimeLicense.length() > 0)) this.runtimeLicense = runtimeLicense;
    if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
  }

  /**
   * Held from construction until the first checkLicense call, which clears it whether the check
   * passes or not. Its only use is to build the dialog.
   */
  private Context context;
  /**
   * On failure with a Context, shows a blocking notice and marks the license checked. Without one,
   * the RuntimeException propagates, and it is not turned into SelbeTixException. Clearing the
   * Context in finally means the notice appears at most once and later failures throw.
   */
  private void checkLicense() {
    try {
      // Passes the stored field directly, which may be null. A key from checkMachineKey counts
      // only if getRuntimeLicense ran first and cached it.
      ar.checkRuntimeKey(30, Wsproxy.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("IP*Works! WS V9", e.getMessage());
      if (context != null) {
        String unlicensedErrorMessage = "IP*Works! WS V9 (Wsproxy component).\r\n";
        unlicensedErrorMessage += "This application uses an evaluation version of the component. ";
        unlicensedErrorMessage += "You may test it for a period of 30 days as specified in the Licensing ";
        unlicensedErrorMessage += "Agreement.  Further use requires a license.  For more information, ";
        unlicensedErrorMessage += "please visit www.component-vendor.example.";
        showEvaluationMessage(unlicensedErrorMessage);
        licenseChecked = true;
      }
      else throw e;
    }
    finally {
      context = null;
    }
  }

  private void showEvaluationMessage(String message) {
    // Off a looper thread, run a temporary message loop until the dialog is dismissed.
    final boolean needsLooper = (Looper.myLooper() == null);
    if (needsLooper) Looper.prepare();

    // context is non-null here, because checkLicense calls this only after testing it.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Bound to the current thread's Looper, which Looper.prepare supplied if the thread had none.
    final Handler handler = new Handler();
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Quitting is posted rather than done inline, so it runs from the loop after onClick
        // returns. It ends the Looper.loop call below.
        if (needsLooper) handler.post(new Runnable() { public void run() { Looper.myLooper().quit(); } });
      }
    };
    builder.setMessage(message)
           .setCancelable(false)
           .setPositiveButton("OK", listener);

    if (needsLooper) {
      // show is posted so it runs inside the loop started next. This thread stays in loop() until
      // OK is pressed.
      handler.post(new Runnable() { public void run() { builder.show(); } });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    }
    else {
      // On a thread that already has a Looper, the dialog is shown and this returns at once
      // without waiting.
      builder.show();
    }
  }



  /**
   * A RuntimeException from checkLicense escapes unwrapped and leaves licenseChecked false, so the
   * next action checks again. Only aB is turned into SelbeTixException.
   */
  public String config(String configurationString) throws SelbeTixException {
    try {
      if(!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }

      return component.p(configurationString);
    }
    catch (aB ex) { throw new SelbeTixException(ex); }
  }


  public void disconnect(String connectionId) throws SelbeTixException {
    try {
      if(!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }

      // The cast to Object selects the a(Object) overload, not another single-argument a.
      component.a((Object)connectionId);
    }
    catch (aB ex) { throw new SelbeTixException(ex); }
  }


  public void doEvents() throws SelbeTixException {
    try {
      if(!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }

      component.al();
    }
    catch (aB ex) { throw new SelbeTixException(ex); }
  }


  public void shutdown() throws SelbeTixException {
    try {
      if(!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }

      component.o();
    }
    catch (aB ex) { throw new SelbeTixException(ex); }
  }


/**
 * Skips the license check and only calls K() when component exists. Each call reaches K() again,
 * since component is never cleared.
 */
public void dispose() throws SelbeTixException {
  try {
    if (component != null) {
      component.K();
    }
  }
  catch (aB ex) { throw new SelbeTixException(ex); }
}

@Override
protected void finalize() throws Throwable {
  try {
    dispose();    
  } finally {
    super.finalize();   
  }
}


public void fireConnected(String connectionId) {
  // Each fire method reads the listener once, so one removed meanwhile still gets its error event.
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyConnectedEvent e = new WsproxyConnectedEvent(this);
    e.connectionId = connectionId;
    try {
      listener.connected(e);
    }
    catch (Throwable t) {
      // The listener's Throwable is wrapped with code -1. The same listener then gets an error
      // event whose connectionId stays null, and the component receives ex. The other fire methods
      // repeat this handling, except fireError.
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
  }
}

/**
 * accept is a one-element in/out array. If accept[0] is true and the listener sets e.accept to
 * false, the caller reads false after this returns.
 */
public void fireConnectionRequest(String address, int port, boolean[] accept) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyConnectionRequestEvent e = new WsproxyConnectionRequestEvent(this);
    e.address = address;
    e.port = port;
    e.accept = accept[0];
    try {
      listener.connectionRequest(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
    // Copied back even when the listener threw, so any value it set before throwing stands.
    accept[0] = e.accept;
  }
}

public void fireDataIn(String connectionId, byte[] text, int direction) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyDataInEvent e = new WsproxyDataInEvent(this);
    e.connectionId = connectionId;
    // The caller's array is handed over as is, not copied, so the listener's writes into it are
    // visible to the caller.
    e.text = text;
    e.direction = direction;
    try {
      listener.dataIn(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
  }
}

public void fireDisconnected(String connectionId, int statusCode, String description) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyDisconnectedEvent e = new WsproxyDisconnectedEvent(this);
    e.connectionId = connectionId;
    e.statusCode = statusCode;
    e.description = description;
    try {
      listener.disconnected(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
  }
}

/**
 * A listener that throws here gets no second error event; only the component receives ex.
 */
public void fireError(String connectionId, int errorCode, String description) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyErrorEvent e = new WsproxyErrorEvent(this);
    e.connectionId = connectionId;
    e.errorCode = errorCode;
    e.description = description;
    try {
      listener.error(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      component.a(ex);
    }
  }
}

/**
 * accept works as in fireConnectionRequest: element 0 goes in and the listener's final e.accept
 * comes back.
 */
public void fireSSLClientAuthentication(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxySSLClientAuthenticationEvent e = new WsproxySSLClientAuthenticationEvent(this);
    e.connectionId = connectionId;
    e.certEncoded = certEncoded;
    e.certSubject = certSubject;
    e.certIssuer = certIssuer;
    e.status = status;
    e.accept = accept[0];
    try {
      listener.SSLClientAuthentication(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
    accept[0] = e.accept;
  }
}

public void fireSSLStatus(String connectionId, String message) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxySSLStatusEvent e = new WsproxySSLStatusEvent(this);
    e.connectionId = connectionId;
    e.message = message;
    try {
      listener.SSLStatus(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
  }
}

/**
 * subProtocols, statusCode, responseHeaders, forwardHost and forwardPort are one-element in/out
 * arrays. Element 0 of each is read before the listener runs and overwritten afterward. The other
 * arguments are input only.
 */
public void fireWebSocketOpenRequest(String connectionId, String requestURI, String hostHeader, String originHeader, String[] subProtocols, String extensions, String requestHeaders, int[] statusCode, String[] responseHeaders, String[] forwardHost, int[] forwardPort) {
  WsproxyEventListener listener = this.listener;
  if (listener != null) {
    WsproxyWebSocketOpenRequestEvent e = new WsproxyWebSocketOpenRequestEvent(this);
    e.connectionId = connectionId;
    e.requestURI = requestURI;
    e.hostHeader = hostHeader;
    e.originHeader = originHeader;
    e.subProtocols = subProtocols[0];
    e.extensions = extensions;
    e.requestHeaders = requestHeaders;
    e.statusCode = statusCode[0];
    e.responseHeaders = responseHeaders[0];
    e.forwardHost = forwardHost[0];
    e.forwardPort = forwardPort[0];
    try {
      listener.webSocketOpenRequest(e);
    }
    catch (Throwable t) {
      aB ex = new aB(t, -1, "External application error: " + t.getMessage());
      WsproxyErrorEvent err = new WsproxyErrorEvent(this);
      err.errorCode = ex.a();
      err.description = ex.getMessage();
      listener.error(err);

      component.a(ex);
    }
    subProtocols[0] = e.subProtocols;
    statusCode[0] = e.statusCode;
    responseHeaders[0] = e.responseHeaders;
    forwardHost[0] = e.forwardHost;
    forwardPort[0] = e.forwardPort;
  }
}



/**
 * Replaces any earlier listener. It never throws TooManyListenersException, despite declaring it.
 */
public synchronized void addWsproxyEventListener(WsproxyEventListener listener) throws TooManyListenersException {
  this.listener = listener;
}

/**
 * Clears the slot whatever argument is given, even a listener that was never added.
 */
public synchronized void removeWsproxyEventListener(WsproxyEventListener listener) {
  this.listener = null;
}

}
