/*
 * Builds a small PKI once, when the class loads: a self-signed CA, three signers it certifies and
 * a self-signed rogue, plus a CRL made on demand. Field order matters because static fields are
 * set in textual order, and the signers read caKeys and NOW while being built.
 */
package oracle.security.crypto.smime;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys and certificates: a CA, signers it issues (with an rfc822Name, or an e-mail address
 * in the subject), a self-signed rogue signer, and a CRL.
 */
class TestPki
{
  static final Date NOW = new Date();
  /**
   * Must come before ca and the signers, since the Signer constructor reads caKeys.
   */
  static final KeyPair caKeys = keys("RSA", 2048);
  static final X509Certificate ca = cert("CN=Test CA", caKeys, null, "CN=Test CA", caKeys);
  static final Signer alice = new Signer("CN=Alice", "RSA", 2048, "alice@example.com", true);
  /**
   * Bob's certificate has no subjectAltName; his address is only in the subject's E attribute.
   */
  static final Signer bob = new Signer("E=bob@example.com, CN=Bob", "RSA", 2048, null, true);
  /**
   * A DSA key certified by the RSA CA.
   */
  static final Signer dsa = new Signer("CN=Dave", "DSA", 1024, "dave@example.com", true);
  /**
   * Self-signed but claims alice's address, so only a trust policy tells it apart from alice.
   */
  static final Signer rogue = new Signer("CN=Rogue", "RSA", 2048, "alice@example.com", false);

  /** A signer's key and its certificate, issued by the CA or self-signed. */
  static class Signer
  {
    final PrivateKey key;
    final X509Certificate cert;

    Signer(String subject, String algorithm, int bits, String email, boolean byCa)
    {
      KeyPair keys = keys(algorithm, bits);
      key = keys.getPrivate();
      // A self-signed certificate uses the subject as issuer and signs with its own key.
      cert = byCa ? cert(subject, keys, email, "CN=Test CA", caKeys)
                  : cert(subject, keys, email, subject, keys);
    }
  }

  /**
   * Wraps checked exceptions in IllegalStateException so the method can run in static
   * initialisers.
   */
  static KeyPair keys(String algorithm, int bits)
  {
    try
    {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
      kpg.initialize(bits);
      return kpg.generateKeyPair();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  static X509Certificate cert(String subject, KeyPair subjectKeys, String email,
                              String issuer, KeyPair issuerKeys)
  {
    try
    {
      // Takes the serial from nanoTime, and the validity runs from one minute before NOW to one
      // hour after it.
      JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(System.nanoTime()), new Date(NOW.getTime() - 60000),
        new Date(NOW.getTime() + 3600000), new X500Name(subject), subjectKeys.getPublic());
      if (email != null)
        b.addExtension(Extension.subjectAlternativeName, false,
          new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
      // Always signs with SHA256withRSA, so the issuer key must be RSA; the DSA signer works only
      // because the CA signs its certificate.
      return new JcaX509CertificateConverter().getCertificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  static byte[] crl()
       throws Exception
  {
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), NOW);
    // Lists bob's serial as revoked at NOW, with reason code 1.
    b.addCRLEntry(bob.cert.getSerialNumber(), NOW, 1);
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()))
      .getEncoded();
  }
}
