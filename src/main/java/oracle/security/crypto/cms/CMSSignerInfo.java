/*
 * Creates and checks one signer's signature in a CMS SignedData. The public constructor digests
 * and signs a data content at once, optionally over signed attributes, and stores the resulting
 * SignerInfo. The package-private constructor wraps a parsed SignerInfo. CMSSignedDataContentInfo
 * uses isSignedBy to pair the signer with a certificate and verify to check it. Algorithm names
 * for the JCA come from CMSUtils, and the signature name is built as the digest name plus "with"
 * plus the key algorithm name.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * A CMS SignerInfo: one signer's signature over a content, with its signer identified by
 * issuer and serial number.
 */
public class CMSSignerInfo extends ASN1Object
{
  /**
   * The complete SignerInfo, either freshly signed or parsed; all accessors read from it.
   */
  private SignerInfo si;

  /**
   * Signs <code>content</code> now. With signed attributes the content-type and message-digest
   * attributes are added and the DER SET OF attributes is signed; with none, the content.
   */
  public CMSSignerInfo(CMSContentInfo content, AttributeSet signedAttrs,
                       PrivateKey signerKey, X509Certificate signerCert,
                       AlgorithmIdentifier digestAlgID, AlgorithmIdentifier sigAlgID,
                       AttributeSet unsignedAttrs)
       throws NoSuchAlgorithmException,
              InvalidKeyException,
              SignatureException,
              IOException,
              CertificateEncodingException
  {
    // The content must be a CMSDataContentInfo, or the cast fails.
    byte[] data = ((CMSDataContentInfo) content).getData();
    // Without signed attributes, the signature covers the raw content bytes.
    byte[] toSign = data;
    ASN1Set signed = null;
    if (signedAttrs != null)
    {
      ASN1EncodableVector v = new ASN1EncodableVector();
      // The content type is always id-data, matching the only content type this signer accepts.
      v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType,
        new DERSet(PKCSObjectIdentifiers.data)));
      // The digest ties the content to the signed attributes, so only the attribute set itself
      // needs to be signed.
      v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
        new DERSet(new DEROctetString(digest(digestAlgID, data)))));
      // The caller's attributes follow the two added ones, and DERSet then sorts all of them.
      v.addAll(((ASN1Set) signedAttrs.toASN1Primitive()).toArray());
      signed = new DERSet(v);
      // The exact DER bytes are signed, and verify re-encodes the received set the same way to
      // recreate them.
      toSign = signed.getEncoded(ASN1Encoding.DER);
    }
    // For example, SHA-1 with rsaEncryption gives "SHA1withRSA".
    Signature s = Signature.getInstance(signatureName(digestAlgID, sigAlgID));
    s.initSign(signerKey);
    s.update(toSign);
    // Version 1 with an issuer-and-serial signer identifier, and the unsigned attributes are
    // omitted when null.
    si = new SignerInfo(new ASN1Integer(1), issuerAndSerial(signerCert),
      algID(digestAlgID), signed, algID(sigAlgID), new DEROctetString(s.sign()),
      unsignedAttrs == null ? null : (ASN1Set) unsignedAttrs.toASN1Primitive());
  }

  CMSSignerInfo(SignerInfo si)
  {
    this.si = si;
  }

  public ASN1Primitive toASN1Primitive()
  {
    return si.toASN1Primitive();
  }

  /**
   * Returns the value of the signed attribute <code>oid</code>, or null when there is none.
   */
  public ASN1Encodable getSignedAttribute(ASN1ObjectIdentifier oid)
  {
    // Signed attributes are the SignerInfo's authenticated attributes, which may be absent.
    ASN1Set attrs = si.getAuthenticatedAttributes();
    for (int i = 0; attrs != null && i < attrs.size(); i++)
    {
      Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
      if (a.getAttrType().equals(oid))
        return a.getAttrValues().getObjectAt(0);
    }
    return null;
  }

  /**
   * Tells whether <code>cert</code> has this signer's issuer and serial number.
   */
  boolean isSignedBy(X509Certificate cert)
       throws CertificateEncodingException
  {
    // Compares the stored identifier with one built from cert's issuer name and serial number.
    return si.getIssuerAndSerialNumber().equals(issuerAndSerial(cert));
  }

  /**
   * Checks the digest and the signature over <code>content</code> with the key of
   * <code>cert</code>.
   */
  void verify(X509Certificate cert, CMSContentInfo content)
       throws NoSuchAlgorithmException,
              IOException,
              AuthenticationException
  {
    // The content must be a CMSDataContentInfo, and its bytes are what the digest and signature
    // are checked against.
    byte[] data = ((CMSDataContentInfo) content).getData();
    // Only the OID is kept, since it alone selects the JCA name.
    AlgorithmIdentifier digestAlgID =
      new AlgorithmIdentifier(si.getDigestAlgorithm().getAlgorithm(), null);
    ASN1Set signed = si.getAuthenticatedAttributes();
    if (signed != null)
    {
      // With signed attributes, the content is checked through the message-digest attribute, and a
      // missing attribute counts as a mismatch.
      ASN1Encodable md = getSignedAttribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
      if (md == null || !MessageDigest.isEqual(ASN1OctetString.getInstance(md).getOctets(),
                                               digest(digestAlgID, data)))
        throw new AuthenticationException("Message digest does not match");
      // The signature itself then covers the DER encoding of the signed attribute set as received.
      data = signed.getEncoded(ASN1Encoding.DER);
    }
    Signature s = Signature.getInstance(signatureName(digestAlgID,
      new AlgorithmIdentifier(si.getDigestEncryptionAlgorithm().getAlgorithm(), null)));
    try
    {
      s.initVerify(cert.getPublicKey());
      s.update(data);
      // A true result returns, and a false result falls through to the failure below.
      if (s.verify(si.getEncryptedDigest().getOctets()))
        return;
    }
    catch (InvalidKeyException | SignatureException ex)
    {
      // Key or signature engine errors are reported as authentication failures.
      throw new AuthenticationException(ex.toString());
    }
    throw new AuthenticationException("Signature does not verify");
  }

  private static byte[] digest(AlgorithmIdentifier digestAlgID, byte[] data)
       throws NoSuchAlgorithmException
  {
    // An OID with no known name yields its dotted form, which MessageDigest.getInstance may reject
    // with NoSuchAlgorithmException.
    return MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)).digest(data);
  }

  private static String signatureName(AlgorithmIdentifier digestAlgID,
                                      AlgorithmIdentifier sigAlgID)
  {
    // The hyphen is dropped from the digest name: "SHA-256" and "RSA" give "SHA256withRSA".
    return CMSUtils.getAlgoName(digestAlgID).replace("-", "") + "with" +
      CMSUtils.getAlgoName(sigAlgID);
  }

  private static org.bouncycastle.asn1.x509.AlgorithmIdentifier algID(AlgorithmIdentifier id)
  {
    // Converts the local AlgorithmIdentifier to Bouncy Castle's through its ASN.1 form.
    return org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(id);
  }

  private static IssuerAndSerialNumber issuerAndSerial(X509Certificate cert)
       throws CertificateEncodingException
  {
    // Parses the DER encoding to take the issuer name and serial number exactly as encoded.
    Certificate c = Certificate.getInstance(cert.getEncoded());
    return new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue());
  }
}
