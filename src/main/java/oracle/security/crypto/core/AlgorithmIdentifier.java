/*
 * Pairs an algorithm OID with optional parameters and encodes them as an X.509 AlgorithmIdentifier
 * through Bouncy Castle. CMSUtils looks up algorithm names by getOID.
 */
package oracle.security.crypto.core;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An X.509 AlgorithmIdentifier: an algorithm's OID and its optional parameters.
 */
public class AlgorithmIdentifier extends ASN1Object
{
  private ASN1ObjectIdentifier oid;
  /**
   * May be null, in which case the encoding has no parameters field.
   */
  private ASN1Encodable params;

  /**
   * Creates an identifier for the algorithm <code>oid</code>; <code>params</code> may be null.
   */
  public AlgorithmIdentifier(ASN1ObjectIdentifier oid, ASN1Encodable params)
  {
    this.oid = oid;
    this.params = params;
  }

  /**
   * Returns the algorithm's OID.
   */
  public ASN1ObjectIdentifier getOID()
  {
    return oid;
  }

  public ASN1Primitive toASN1Primitive()
  {
    return new org.bouncycastle.asn1.x509.AlgorithmIdentifier(oid, params).toASN1Primitive();
  }
}
