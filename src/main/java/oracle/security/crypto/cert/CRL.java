/*
 * Holds a parsed X.509 revocation list so a SignedData can carry it. Malformed bytes fail in the
 * constructor, and encoding returns the parsed structure.
 */
package oracle.security.crypto.cert;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * An X.509 certificate revocation list.
 */
public class CRL extends ASN1Object
{
  private CertificateList crl;

  /**
   * Creates a CRL from its DER encoding.
   */
  public CRL(byte[] encoded)
  {
    crl = CertificateList.getInstance(encoded);
  }

  public ASN1Primitive toASN1Primitive()
  {
    return crl.toASN1Primitive();
  }
}
