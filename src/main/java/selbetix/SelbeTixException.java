package selbetix;

import XcoreXipworkswsX90X5849.aB;

/**
 * An engine failure as callers see it: the engine's error code and message.
 */
public class SelbeTixException extends Exception {
  private final int code;

  public SelbeTixException(aB e) {
    super(e.getMessage(), e);
    code = e.a();
  }

  public int getCode() {
    return code;
  }
}
