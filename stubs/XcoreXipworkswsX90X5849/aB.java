// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

/** The engine's checked error: a code and a message. */
public class aB extends Exception {
  private final int code;

  public aB(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public aB(int code, String message) {
    this(null, code, message);
  }

  public int a() {
    return code;
  }
}
