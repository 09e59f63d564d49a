/*
 * Base for ESS attribute values read from a signer's signed attributes. A subclass passes its OID,
 * the constructor fetches the first value through CMSSignerInfo.getSignedAttribute, and encoding
 * returns that value unchanged.
 */
package oracle.security.crypto.smime.ess;

import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.util.InvalidInputException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * An RFC 2634 attribute value read from a signer's signed attributes; equal by value.
 */
abstract class ESSAttribute extends ASN1Object
{
  /**
   * Arc under which subclasses append their attribute numbers.
   */
  static final ASN1ObjectIdentifier id_aa = PKCSObjectIdentifiers.id_aa;

  private ASN1Encodable value;

  ESSAttribute(CMSSignerInfo signerInfo, ASN1ObjectIdentifier oid)
       throws InvalidInputException
  {
    value = signerInfo.getSignedAttribute(oid);
    // A missing attribute fails construction, so every instance holds a value.
    if (value == null)
      throw new InvalidInputException("Signer has no attribute " + oid);
  }

  public ASN1Primitive toASN1Primitive()
  {
    return value.toASN1Primitive();
  }
}
