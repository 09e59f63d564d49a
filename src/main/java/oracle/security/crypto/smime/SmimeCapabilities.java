/*
 * Encodes a list of algorithm identifiers as an SMIMECapabilities value.
 */
package oracle.security.crypto.smime;

import oracle.security.crypto.core.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * An SMIMECapabilities value: a SEQUENCE OF SMIMECapability, most preferred first.
 */
public class SmimeCapabilities extends ASN1Object
{
  private AlgorithmIdentifier[] capabilities;

  /**
   * Creates the value from the capabilities' algorithm identifiers.
   */
  public SmimeCapabilities(AlgorithmIdentifier[] capabilities)
  {
    this.capabilities = capabilities;
  }

  public ASN1Primitive toASN1Primitive()
  {
    // A SEQUENCE is not sorted, so the array order, most preferred first, is kept. Each
    // AlgorithmIdentifier encodes as its OID and optional parameters.
    return new DERSequence(capabilities);
  }
}
