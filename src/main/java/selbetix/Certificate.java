package selbetix;

import XcoreXipworkswsX90X5849.aB;
import XcoreXipworkswsX90X5849.da;

/**
 * An X.509 certificate, with its private key where it came from a key store.
 */
public class Certificate {
  private final da cert;

  Certificate(da cert) {
    this.cert = cert;
  }

  /**
   * A certificate from its encoded (DER or PEM) bytes.
   */
  public Certificate(byte[] encoded) throws SelbeTixException {
    try {
      cert = new da(encoded);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  /**
   * The key entry of a PKCS#12 file whose subject is given; "*" or "" takes the first.
   */
  public Certificate(String storeFile, String storePassword, String subject) throws SelbeTixException {
    try {
      cert = new da(storeFile, storePassword, subject);
    } catch (aB e) {
      throw new SelbeTixException(e);
    }
  }

  da a() {
    return cert;
  }

  public byte[] getEncoded() {
    return cert.encoded();
  }

  public String getSubject() {
    return cert.subject();
  }

  public String getIssuer() {
    return cert.issuer();
  }
}
