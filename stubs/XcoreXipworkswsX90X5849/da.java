// Stand-in for the component maker's WebSocket engine, which cannot be had; written for selbetix.
package XcoreXipworkswsX90X5849;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import javax.security.auth.x500.X500Principal;

/** An X.509 certificate, with its private key and chain where it came from a key store. */
public class da {
  X509Certificate cert;
  PrivateKey key;
  X509Certificate[] chain;

  da(X509Certificate cert) {
    this.cert = cert;
    this.key = null;
    this.chain = new X509Certificate[] {cert};
  }

  /** A certificate from its encoded (DER or PEM) bytes. */
  public da(byte[] encoded) throws aB {
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
      key = null;
      chain = new X509Certificate[] {cert};
    } catch (Exception e) {
      throw new aB(e, Engine.BAD_CERTIFICATE, "Cannot read the certificate: " + e.getMessage());
    }
  }

  /** The key entry of a PKCS#12 file whose subject (or alias) is given; "*" or "" takes the first. */
  public da(String storeFile, String password, String subject) throws aB {
    try (InputStream in = new FileInputStream(storeFile)) {
      char[] secret = password == null ? new char[0] : password.toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, secret);
      for (String alias : Collections.list(store.aliases())) {
        if (!store.isKeyEntry(alias)) continue;
        X509Certificate c = (X509Certificate) store.getCertificate(alias);
        if (subject == null || subject.isEmpty() || subject.equals("*") || subject.equalsIgnoreCase(alias)
            || sameName(subject, c.getSubjectX500Principal())) {
          cert = c;
          key = (PrivateKey) store.getKey(alias, secret);
          java.security.cert.Certificate[] got = store.getCertificateChain(alias);
          chain = new X509Certificate[got.length];
          for (int i = 0; i < got.length; i++) chain[i] = (X509Certificate) got[i];
          return;
        }
      }
    } catch (Exception e) {
      throw new aB(e, Engine.BAD_CERTIFICATE, "Cannot read the certificate store: " + e.getMessage());
    }
    throw new aB(Engine.BAD_CERTIFICATE, "No key entry for the subject " + subject + ".");
  }

  private static boolean sameName(String subject, X500Principal name) {
    try {
      return new X500Principal(subject).equals(name);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public byte[] encoded() {
    try {
      return cert.getEncoded();
    } catch (java.security.cert.CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public String subject() {
    return cert.getSubjectX500Principal().getName();
  }

  public String issuer() {
    return cert.getIssuerX500Principal().getName();
  }
}
