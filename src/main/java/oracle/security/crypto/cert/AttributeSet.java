/*
 * Collects attributes for a CMS signer and encodes them as one DER SET. The same vector is read
 * each time the set is encoded, so attributes added later appear in later encodings.
 */
package oracle.security.crypto.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

/**
 * A set of attributes, each an OID with one ASN.1 value; encodes as a DER SET OF Attribute.
 */
public class AttributeSet extends ASN1Object
{
  private ASN1EncodableVector attributes = new ASN1EncodableVector();

  /**
   * Adds the attribute <code>oid</code> with the given value.
   */
  public void addAttribute(ASN1ObjectIdentifier oid, ASN1Encodable value)
  {
    // Each call adds a separate Attribute whose value set holds just this value, so adding the
    // same OID twice yields two attributes.
    attributes.add(new Attribute(oid, new DERSet(value)));
  }

  public ASN1Primitive toASN1Primitive()
  {
    // DERSet sorts its elements by encoding, so the order of addAttribute calls is not kept in the
    // output.
    return new DERSet(attributes);
  }
}
