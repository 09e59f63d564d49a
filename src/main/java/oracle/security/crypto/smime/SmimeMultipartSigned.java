package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

/**
 * A SmimeMultipartSigned is a MimeMultipart object that is the
 * MIME encoding an S/MIME signed message.
 * For example:
 * <pre>
 * MimeMessage msg = new MimeMessage();
 * // Set the headers...
 * SmimeMultipartSigned signedMessage = new SmimeMultipartSigned(message, Smime.sha_1);
 * signedMessage.addSignature(signerKey, signerCert);
 * msg.removeAllContent();
 * msg.setContent(signedMessage);
 * msg.saveChanges();
 * </pre>
 *
 *
 * @see oracle.security.crypto.cms.CMSSignedDataContentInfo
 */
public class SmimeMultipartSigned extends MimeMultipart
implements SmimeSignedObject
{

  /**
   * Canonical encoded bytes of the enclosed body part, which is the content every signature
   * covers.
   */
  private CMSDataContentInfo data;
  /**
   * Holds the signer infos, certificates and CRLs. Its own content is empty when built from a body
   * part, since the signed bytes are kept in data.
   */
  private CMSSignedDataContentInfo sig;

  private AlgorithmIdentifier digestAlgID;

  // Figuring out the micalg parameter really is a nuisance.
  private String micalg;

  /**
   * Creates a new SmimeMultipartSigned object with the entire
   * supplied MIME BodyPart as its contents.
   * @param bodyPart the MimeBodyPart to sign.  The contents of
   * bodyPart will be canonical'd so that any signatures will be
   * consistent over the MIME encoding.
   * @param digestAlgID the message digest algorithm that will be
   * performed over the <code>MimeBodyPart</code>.
   * @exception MessagingException if the supplied body part
   * cannot be written.
   */
  public SmimeMultipartSigned(MimeBodyPart bodyPart,
			      AlgorithmIdentifier digestAlgID)
       throws MessagingException
  {
    // Force any MimeMessageContainer to be updated.
    new BodyPartUpdater(bodyPart);

    // Canonicalize the content.
    SmimeUtils.canonicalize(bodyPart);

    // The body part is written only after canonicalization, so the stored bytes are the canonical
    // form that signers sign.
    UnsyncByteArrayOutputStream bp_store = new UnsyncByteArrayOutputStream();
    try
    {
      bodyPart.writeTo(bp_store);
    }
    catch (IOException ex)
    {
      // The target is an in-memory stream, so an IOException is not expected here. It is rethrown
      // as a MessagingException with the cause kept.
      throw new MessagingException("Unexpected I/O exception", ex);
    }

    // These exact bytes are what every signer signs, what verification digests, what writeTo emits
    // as the first part and what the boundary is hashed from. Any change to them after this point
    // invalidates signatures already added.
    data = new CMSDataContentInfo(bp_store.toByteArray());

    // The SignedData wraps an empty data content, so the signature is detached. The signed bytes
    // live only in data, and every verify call below passes data in alongside sig.
    sig = new CMSSignedDataContentInfo(new CMSDataContentInfo());

    this.digestAlgID = digestAlgID;

    // Only MD5 and SHA-1 get a micalg name. Any other digest leaves micalg null, and
    // makeContentType then leaves the parameter out. The DataSource constructor never assigns
    // micalg or digestAlgID, so both keep their null defaults there.
    if (digestAlgID.getOID().equals(Smime.md5.getOID()))
    {
      micalg = "md5";
    }
    else if (digestAlgID.getOID().equals(Smime.sha_1.getOID()))
    {
      micalg = "sha1";
    }
    else
    {
      micalg = null;
    }
  }

  /**
   * Creates an object from the supplied <code>DataSource</code>.
   * The only difference between this and the default <code>MimeMultipart</code>
   * constructor is that the number of <code>BodyPart</code>s in this
   * <code>SmimeMultipartSigned</code> must be two and the second body part must
   * contain a ContentType of <code>application/pkcs7-signature</code> or
   * <code>application/x-pkcs7-signature</code>.
   *
   * @exception InvalidInputException if the number of <code>BodyPart</code>s is
   * not two or the Content-Type of the second body part is wrong.
   */
  public SmimeMultipartSigned(DataSource ds)
       throws MessagingException,
	      IOException
  {
    super(ds);

    // A multipart/signed must hold exactly two parts: the content part and the signature part.
    if (getCount() != 2)
    {
      throw new InvalidInputException("Wrong number of body parts for "+
	"multipart/signed.");
    }

    // Initialize the signature object from the 2nd body part.  The body
    // part is just Base64'd data of the DER'd signature.
    ContentType sigPartType =
      new ContentType(getBodyPart(1).getContentType());

    // match compares only the primary type and subtype, so parameters on the signature part are
    // ignored. Both the standard name and the older x- name are accepted.
    if (!sigPartType.match("application/pkcs7-signature") &&
	!sigPartType.match("application/x-pkcs7-signature"))
    {
      throw new InvalidInputException("Signature has unrecognized content "+
	"type ("+sigPartType+").");
    }


    UnsyncByteArrayOutputStream bp_store = new UnsyncByteArrayOutputStream();
    // For a parsed message, JavaMail serializes the first part again and verification runs over
    // this output. It must therefore reproduce the sender's bytes exactly for a signature to
    // check.
    getBodyPart(0).writeTo(bp_store);
    data = new CMSDataContentInfo(bp_store.toByteArray());

    try
    {
      // This relies on the installed data handler decoding the signature part into SmimeSigned.
      // Any other object is reported as a MessagingException.
      sig = ((SmimeSigned) getBodyPart(1).getContent()).getSD();
    }
    catch (ClassCastException ex)
    {
      throw new MessagingException("Installed data handler generates "+
	"invalid content.");
    }
  }

  CMSSignedDataContentInfo getSD()
  {
    return sig;
  }

  CMSContentInfo getCMSContentObject()
  {
    return data;
  }

  /**
   * Adds a signature to the list of signatures on this message.
   * This signature is over the entire encoded MimeBodyPart.
   * @param signerKey the private key of the signer.  This key is assumed to
   *        be accociated with the public key in the <code>signerCert</code>
   * @param signerCert the certificate corresponding to the key that
   *        signed the <code>MimeBodyPart</code> object.  See the
   *        Javadocs for <code>CMSSignerInfo</code> to determine how
   *        to generate this certificate.
   * @exception NoSuchAlgorithmException if an exception occurs while reading the
   *        <code>CMSSignerInfo</code>.  This probably means that the <code>SecurityService</code>
   *        cannot perform the cryptographic operations specified.
   * @exception InvalidKeyException if the specified private key is of the wrong type.
   * @exception IOException if an I/O error occurs in the underlying <code>OutputStream</code>s.
   * @exception CertificateEncodingException if the specified <code>X509Certificate</code> cannot be DER encoded.
   * @exception SignatureException if the message could not be correctly signed.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert)
       throws NoSuchAlgorithmException,
	      InvalidKeyException,
	      IOException,
	      CertificateEncodingException,
	      SignatureException
  {
    // This Signature never signs anything. initSign rejects a key of the wrong type before any
    // CMSSignerInfo is built, and getAlgorithm hands back the key's algorithm name, which CMSUtils
    // maps to the signature algorithm identifier.
    Signature signature = Signature.getInstance(signerKey.getAlgorithm());
    signature.initSign(signerKey);

    // A null attribute set means this signer info carries no authenticated attributes. The digest
    // is the one fixed at construction, which every signer added through the first four overloads
    // shares.
    sig.addSignerInfo(signerCert,
      new CMSSignerInfo(data, null,
	signerKey, signerCert,
	digestAlgID, CMSUtils.getAlgoID(signature.getAlgorithm()), null));
  }

  /**
   * Adds a signature to the list of signatures on this message.
   * This signature is over the entire encoded MimeBodyPart.  Also,
   * A signing time authenticated attribute is added.
   * @param signerKey the private key of the signer.  This key is assumed to
   *        be accociated with the public key in the <code>signerCert</code>
   * @param signerCert the certificate corresponding to the key that
   *        signed the <code>MimeBodyPart</code> object.  See the
   *        Javadocs for <code>CMSSignerInfo</code> to determine how
   *        to generate this certificate.
   * @param timeStamp the signing time to be recorded as an authenticated attribute.
   * @exception NoSuchAlgorithmException if an exception occurs while reading the
   *        <code>CMSSignerInfo</code>.  This probably means that the <code>SecurityService</code>
   *        cannot perform the cryptographic operations specified.
   * @exception InvalidKeyException if the specified private key is of the wrong type.
   * @exception IOException if an I/O error occurs in the underlying <code>OutputStream</code>s.
   * @exception CertificateEncodingException if the specified <code>X509Certificate</code> cannot be DER encoded.
   * @exception SignatureException if the message could not be correctly signed.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           Date timeStamp)
       throws NoSuchAlgorithmException,
              InvalidKeyException,
              SignatureException,
              IOException,
              CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    // The signing time goes in as an authenticated attribute, so the signature covers it.
    authAttribs.addAttribute(CMS.id_signingTime, new ASN1Date(timeStamp));

    Signature signature = Signature.getInstance(signerKey.getAlgorithm());
    signature.initSign(signerKey);

    sig.addSignerInfo(signerCert,
      new CMSSignerInfo(data, authAttribs,
        signerKey, signerCert,
        digestAlgID, CMSUtils.getAlgoID(signature.getAlgorithm()), null));
  }

  /**
   * Adds a signature to the list of signatures on this message.
   * This signature is over the entire encoded MimeBodyPart.  Also,
   * A smimeCapabilites authenticated attribute is added.
   * @param signerKey the private key of the signer.  This key is assumed to
   *        be accociated with the public key in the <code>signerCert</code>
   * @param signerCert the certificate corresponding to the key that
   *        signed the <code>MimeBodyPart</code> object.  See the
   *        Javadocs for <code>CMSSignerInfo</code> to determine how
   *        to generate this certificate.
   * @param smimeCaps a sequence of SMIMECapability such as would be in
   *  a SMIMECapabilities structure
   * @exception NoSuchAlgorithmException if an exception occurs while reading the
   *        <code>CMSSignerInfo</code>.  This probably means that the <code>SecurityService</code>
   *        cannot perform the cryptographic operations specified.
   * @exception InvalidKeyException if the specified private key is of the wrong type.
   * @exception IOException if an I/O error occurs in the underlying <code>OutputStream</code>s.
   * @exception CertificateEncodingException if the specified <code>X509Certificate</code> cannot be DER encoded.
   * @exception SignatureException if the message could not be correctly signed.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           SmimeCapabilities smimeCaps)
       throws NoSuchAlgorithmException,
              InvalidKeyException,
              SignatureException,
              IOException,
              CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    // The capabilities go in as an authenticated attribute, so the signature covers them.
    authAttribs.addAttribute(Smime.smimeCapabilities, smimeCaps);

    Signature signature = Signature.getInstance(signerKey.getAlgorithm());
    signature.initSign(signerKey);

    sig.addSignerInfo(signerCert,
      new CMSSignerInfo(data, authAttribs,
        signerKey, signerCert,
        digestAlgID, CMSUtils.getAlgoID(signature.getAlgorithm()), null));
  }

  /**
   * Adds a signature to the list of signatures on this message.
   * This signature is over the entire encoded MimeBodyPart.  Also,
   * signing time and smimeCapabilites authenticated attributes are added.
   * @param signerKey the private key of the signer.  This key is assumed to
   *        be accociated with the public key in the <code>signerCert</code>
   * @param signerCert the certificate corresponding to the key that
   *        signed the <code>MimeBodyPart</code> object.  See the
   *        Javadocs for <code>CMSSignerInfo</code> to determine how
   *        to generate this certificate.
   * @param timeStamp the signing time to be recorded as an authenticated attribute.
   * @param smimeCaps a sequence of SMIMECapability such as would be in
   *  a SMIMECapabilities structure
   * @exception NoSuchAlgorithmException if an exception occurs while reading the
   *        <code>CMSSignerInfo</code>.  This probably means that the <code>SecurityService</code>
   *        cannot perform the cryptographic operations specified.
   * @exception InvalidKeyException if the specified private key is of the wrong type.
   * @exception IOException if an I/O error occurs in the underlying <code>OutputStream</code>s.
   * @exception CertificateEncodingException if the specified <code>X509Certificate</code> cannot be DER encoded.
   * @exception SignatureException if the message could not be correctly signed.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           Date timeStamp, SmimeCapabilities smimeCaps)
       throws NoSuchAlgorithmException,
              InvalidKeyException,
              SignatureException,
              IOException,
              CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    authAttribs.addAttribute(CMS.id_signingTime, new ASN1Date(timeStamp));
    authAttribs.addAttribute(Smime.smimeCapabilities, smimeCaps);

    Signature signature = Signature.getInstance(signerKey.getAlgorithm());
    signature.initSign(signerKey);

    sig.addSignerInfo(signerCert,
      new CMSSignerInfo(data, authAttribs,
        signerKey, signerCert,
        digestAlgID, CMSUtils.getAlgoID(signature.getAlgorithm()), null));
  }

  /**
   * Adds a signature to the list of signatures on this message.
   * This signature is over the entire encoded MimeBodyPart.
   * @param signerKey the private key of the signer
   * @param signerCert the certificate corresponding to the key that
   *        signed the <code>MimeBodyPart</code> object.  See the
   *        Javadocs for <code>CMSSignerInfo</code> to determine how
   *        to generate this certificate.
   * @param digestAlgID the digest algorithm to use for this signature only
   * @param signedAttributes signed attributes to include for this signature only
   * @exception NoSuchAlgorithmException if an exception occurs while reading the
   *        <code>CMSSignerInfo</code>.  This probably means that the <code>SecurityService</code>
   *        cannot perform the cryptographic operations specified.
   * @exception InvalidKeyException if the specified private key is of the wrong type.
   * @exception IOException if an I/O error occurs in the underlying <code>OutputStream</code>s.
   * @exception CertificateEncodingException if the specified <code>X509Certificate</code> cannot be DER encoded.
   * @exception SignatureException if the message could not be correctly signed.
   */
   public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                        AlgorithmIdentifier digestAlgID, AttributeSet signedAttributes)
   throws NoSuchAlgorithmException,
            InvalidKeyException,
            SignatureException,
            IOException,
            CertificateEncodingException
   {
    // This digestAlgID parameter hides the field, so only this signer uses it. The micalg written
    // into the Content-Type still follows the constructor's digest.
    Signature signature = Signature.getInstance(signerKey.getAlgorithm());
    signature.initSign(signerKey);

    sig.addSignerInfo(signerCert,
      new CMSSignerInfo(data, signedAttributes,
        signerKey, signerCert,
	digestAlgID, CMSUtils.getAlgoID(signature.getAlgorithm()), null));
   }

  /**
   * Adds a certificate to the list of certificates on this message.
   * @param cert the certificate to add.
   * see CMSSignedDataContentInfo.addCertificate()
   */
  public void addCertificate(X509Certificate cert)
  {
    sig.addCertificate(cert);
  }

  /**
   * Adds a CRL to the list of CRLs on this message.
   * @param crl the CRL to add.
   * see CMSSignedDataContentInfo.addCRL()
   */
  public void addCRL(CRL crl)
  {
    sig.addCRL(crl);
  }

  /**
   * Returns the content inside the signature.  This is equivalent
   * to calling <code>getBodyPart(0)</code>.
   */
  public MimeBodyPart getEnclosedBodyPart()
       throws InvalidInputException,
	      MessagingException
  {
    return (MimeBodyPart) getBodyPart(0);
  }

  /**
   * Gets a list of signer information objects embedded in this message
   * @return an enumeration of <code>CMSSignerInfo</code> objects
   * @see oracle.security.crypto.cms.CMSContentInfo
   */
  public Enumeration signers()
  {
    return sig.signers();
  }

  /**
   * Returns the certificates that were sent with the signature.
   * Certificates are stored in the standard way as a CMS
   * SignedDataContentInfo.
   * see CMSSignedDataContentInfo.getCertificates()
   */
  public Vector getCertificates()
  {
    return sig.getCertificates();
  }

  /**
   * Returns the CRLs that were sent with the signature.
   * CRLs are stored in the standard way as a CMS
   * SignedDataContentInfo.
   * see CMSSignedDataContentInfo.getCRLs()
   */
  public Vector getCRLs()
  {
    return sig.getCRLs();
  }

  /**
   * Verifies a signature on this message.  Note that this method
   * does <b>not</b> verify the certificate chain.  This means that the X509 certificate
   * is <b>not</b> checked for validity.
   * @param signerCert the certificate to be used to verify the signature.
   * @throw AuthenticationException if no signer with the given certificate is found in
   *        this message, if the certificate is invalid, or if the signature is invalid.
   * @throw SignatureException if the signature on the message cannot be verified.  This
   *        can occur if the <code>SecurityService</code> doesn't support decryption with
   *        the algorithm used to generate the signature.
   */
  public void verifySignature(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    try
    {
      // Only the signature over data is checked here; the certificate chain is not.
      sig.verifySignature(signerCert, data);
    }
    catch (NoSuchAlgorithmException ex)
    {
      // All three checked failures become AuthenticationException carrying only the message text,
      // with the original exception not attached as a cause.
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
	 * This method verify that the signature method of this object
	 * produces a valid signature for the given certificate and its
	 * associated sender addresses.
   * Note that this method will <b>NOT</b> verify the certificate
   * itself.  This means that the X509 certificate
	 * is <b>not</b> checked for validity.
	 * @param signerCert The certificate used to generate the signature that is
	 *	to be verified by this call.
   * @param senderAddresses The addresses to check.  This may NOT be null
	 * @exception AuthenticationException The signature cannot be verified,
	 * the digest algorithm cannot be performed or the sender addresses do not
	 * match the certificate.
	 *
	 * @see #verifySignature(java.security.cert.X509Certificate)
   */
  public void
  verifySignature(X509Certificate signerCert, Address[] senderAddresses)
       throws AuthenticationException,
	      SignatureException
  {
    // Null is refused outright. An empty array still goes on to checkEmailAddress. The addresses
    // are checked before the signature is.
    if (senderAddresses == null)
    {
      throw new AuthenticationException("No 'sender' or 'from' addresses found.");
    }

    SmimeUtils.checkEmailAddress(signerCert, senderAddresses);

    try
    {
      sig.verifySignature(signerCert, data);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Verifies all signatures on this message.
   * The trust policy is applied only to the signatures on the message.
   * @param trustPolicy a <code>CertificateTrustPolicy</code> that is used
   *        to validate certificates in the certificate path.
   * @exception AuthenticationException
   *        if the signature verification procedure fails.
   */
  public void verify(CertificateTrustPolicy trustPolicy)
       throws AuthenticationException
  {
    // Every signer is checked against the trust policy, with data supplied as the detached
    // content.
    sig.verify(trustPolicy, data);
  }

  /**
   * Verifies all signatures on this message.
   * The trust policy is applied only to the signatures on the message.
   * The sender addresses are mechanically checked against the signing
   * certificates.
   * @param trustPolicy a <code>CertificateTrustPolicy</code> that is used
   *        to validate certificates in the certificate path.
   * @exception AuthenticationException
   *        if the signature verification procedure fails.
   */
  public void verify(CertificateTrustPolicy trustPolicy,
                     Address[] senderAddresses)
       throws AuthenticationException
  {
    // The addresses reach the check only through MailTrustPolicy wrapping the caller's policy; sig
    // sees a single policy.
    sig.verify(new MailTrustPolicy(trustPolicy, senderAddresses), data);
  }

  /**
   * Return the first ESSSecurityLabel that is found here that MUST be the same
   * for all Signers so we just pick the first one.  We verify the signature,
   * check that all ESSSecurityLabels are consistent, and if not
   * throw an AuthenticationException.
   */
  public ESSSecurityLabel getESSSecurityLabel(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    ESSSecurityLabel vsl = null;
    try
    {
      sig.verifySignature(signerCert, data);
      CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
      vsl = new ESSSecurityLabel(sigInfo);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidInputException ex)
    {
      // A verified signer that lacks the attribute is reported as a SignatureException rather than
      // an AuthenticationException.
      throw new SignatureException("Could not find ESSSecurityLabel with Verifiable Signature");
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }

    // now make sure that all ESSSecurityLabels are identical.
    Enumeration e = sig.signers();
    // Every signer's label is compared, including the one just verified. Signers without a label
    // are skipped, and a single mismatch throws. Only the named signer's signature has been
    // verified; the others are compared unverified.
    while (e.hasMoreElements())
    {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try
      {
        ESSSecurityLabel sl = new ESSSecurityLabel(sigInfo);
        if (!vsl.equals(sl))
          throw new AuthenticationException("ESSSecurityLabels MUST be identical");
      }
      catch (InvalidInputException ex)
      {
        continue;
      }
    }
    return vsl;
  }

  /**
   * Return the first EquivalentLabels that is found here that MUST be the same
   * for all Signers so we just pick the first one.  We verify the signature,
   * check that all EquivalentLabels are consistent, and if not
   * throw an AuthenticationException.
   */
  public EquivalentLabels getEquivalentLabels(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    EquivalentLabels vsl = null;
    try
    {
      sig.verifySignature(signerCert, data);
      CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
      vsl = new EquivalentLabels(sigInfo);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidInputException ex)
    {
      throw new SignatureException("Could not find EquivalentLabels with Verifiable Signature");
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }

    // now make sure that all EquivalentLabels are identical.
    Enumeration e = sig.signers();
    // Same rule as for ESSSecurityLabel. Signers without EquivalentLabels are skipped, and any
    // differing value throws.
    while (e.hasMoreElements())
    {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try
      {
        EquivalentLabels sl = new EquivalentLabels(sigInfo);
        if (!vsl.equals(sl))
          throw new AuthenticationException("EquivalentLabels MUST be identical");
      }
      catch (InvalidInputException ex)
      {
        continue;
      }
    }
    return vsl;
  }

  /**
   * Return the SigningCertificate of the signer with the given
   * certificate, after verifying its signature.
   */
  public SigningCertificate getSigningCertificate(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    // Unlike the other attribute getters, this reads only the named signer and compares nothing
    // across signers.
    SigningCertificate vsl = null;
    try
    {
      sig.verifySignature(signerCert, data);
      CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
      vsl = new SigningCertificate(sigInfo);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidInputException ex)
    {
      throw new SignatureException("Could not find SigningCertificate with Verifiable Signature");
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    return vsl;
  }

  /**
   * Return the first MLExpansionHistory that is found here, which MUST be the
   * same for all Signers, so we just pick the first one.  We verify the signature,
   * check that all MLExpansionHistory's are consistent, and if not
   * throw an AuthenticationException.
   */
  public MLExpansionHistory getMLExpansionHistory(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    MLExpansionHistory vsl = null;
    try
    {
      sig.verifySignature(signerCert, data);
      CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
      vsl = new MLExpansionHistory(sigInfo);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidInputException ex)
    {
      throw new SignatureException("Could not find MLExpansionHistory with Verifiable Signature");
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }

    // now make sure that all MLExpansionHistory's are identical.
    Enumeration e = sig.signers();
    // Same rule as for ESSSecurityLabel. Signers without the history are skipped, and any
    // differing value throws.
    while (e.hasMoreElements())
    {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try
      {
        MLExpansionHistory sl = new MLExpansionHistory(sigInfo);
        if (!vsl.equals(sl))
          throw new AuthenticationException("MLExpansionHistory's MUST be identical");
      }
      catch (InvalidInputException ex)
      {
        continue;
      }
    }
    return vsl;
  }

  /**
   * Return the first ReceiptRequest that is found here.  We verify the signature,
   * check that all ReceiptRequest's are consistent, and if not
   * throw an AuthenticationException.
   */
  public ReceiptRequest getReceiptRequest(X509Certificate signerCert)
       throws AuthenticationException,
	      SignatureException
  {
    ReceiptRequest vsl = null;
    try
    {
      sig.verifySignature(signerCert, data);
      CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
      vsl = new ReceiptRequest(sigInfo);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidInputException ex)
    {
      // The exception text is appended directly to the message, with no separator.
      throw new SignatureException(
	"Could not find ReceiptRequest with Verifiable Signature" +
	ex.toString());
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }

    // now make sure that all ReceiptRequest's are identical.
    Enumeration e = sig.signers();
    // Same rule as for ESSSecurityLabel. Signers without a ReceiptRequest are skipped, and any
    // differing value throws.
    while (e.hasMoreElements())
    {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try
      {
        ReceiptRequest sl = new ReceiptRequest(sigInfo);
        if (!vsl.equals(sl))
          throw new AuthenticationException("ReceiptRequest's MUST be identical");
      }
      catch (InvalidInputException ex)
      {
        continue;
      }
    }
    return vsl;

  }

  /**
   * Returns the contentType of this object, with the signature protocol
   * given as application/pkcs7-signature or application/x-pkcs7-signature.
   * @param useStandardContentTypes specifies whether to use the standard content
   * type (application/pkcs7-signature) or the older
   * application/x-pkcs7-signature.
   */
  public String generateContentType(boolean useStandardContentTypes)
  {
    if (useStandardContentTypes)
      return makeContentType("application/pkcs7-signature");
    else
      return makeContentType("application/x-pkcs7-signature");
  }

  /**
   * Returns the contentType of this object using the standard
   * content types; this is <code>generateContentType(true)</code>.
   */
  public String generateContentType()
  {
    return generateContentType(true);
  }

  /**
   * The Content-Type is always regenerated with the standard protocol name, even for a parsed
   * message; the received header value is not returned.
   */
  public String getContentType()
  {
    return generateContentType();
  }

  // protocol here is usually one of two strings, "application/pkcs7-
  // signature" or "application/x-pkcs7-signature".  The boundary is derived
  // from a SHA-1 digest of the signed data.
  private String makeContentType(String protocol)
  {
    byte[] digest = null;
    try
    {
      // The boundary is a hash of the signed content, so the same content always gives the same
      // boundary. If the providers do not know the name from CMSUtils, the plain "SHA1" name is
      // tried next.
      MessageDigest sha =
	MessageDigest.getInstance(CMSUtils.getAlgoName(Smime.sha_1));
      digest = sha.digest(data.getData());
    }
    catch (NoSuchAlgorithmException ex)
    {
      try
      {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        digest = md.digest(data.getData());
      }
      catch (NoSuchAlgorithmException e)
      {
        // digest stays null
      }
    }

    StringBuffer sb = new StringBuffer("multipart/signed; protocol=\"");
    sb.append(protocol);
    // Every parameter after the first goes on a folded continuation line, a CRLF followed by a
    // tab. With SHA-1 the lines read: multipart/signed; protocol="application/pkcs7-signature";
    // then micalg=sha1; then boundary="SMS:...".
    sb.append("\";\r\n");
    if (micalg != null)
    {
      sb.append("\tmicalg=");
      sb.append(micalg);
      sb.append(";\r\n");
    }
    // A SHA-1 digest is 20 bytes, which Base64 turns into at most 28 characters. The boundary is
    // then "SMS:" plus those characters, at most 32 in all, well under the 70-character limit MIME
    // puts on boundaries.
    sb.append("\tboundary=\"SMS:");
    sb.append(Utils.toBase64(digest, false));
    sb.append('"');
    return sb.toString();
  }

  /**
   * We must override this and do nothing, else the underlying MimeMultipart
   * overwrites our newly constructed Content-Type: headers. Yuk.
   */
  protected void updateHeaders()
  {

  }

  /**
   * Outputs the entire multipart/signed contents IN MAIL FORMAT.  This
   * includes the enclosed body part and the signature, separated by the
   * boundary taken from the supplied <code>contentType</code>.
   * @param os the OutputStream to write to
   * @param contentType the background content type to use.  This will be used
   * to determine if the protocol is application/pkcs7-signature or application/x-pkcs7-signature and
   * to to determine the multipart boundary.
   */
  public void
  writeTo(OutputStream os, String contentType)
       throws IOException,
	      MessagingException
  {
    // The protocol and boundary come only from the contentType argument, not from this object's
    // fields. The argument is normally a value produced by generateContentType, and the boundary
    // must not occur inside data.
    ContentType ct = new ContentType(contentType);

    String protocol = ct.getParameter("protocol");

    byte[] boundary = ("--" + ct.getParameter("boundary")).getBytes();
    byte[] eol = "\r\n".getBytes();


    // No preamble is written; output starts with the first delimiter.
    os.write(boundary);
    os.write(eol);

    // The stored bytes go out unchanged, with no transfer encoding applied, because any change
    // would break the signatures over them.
    os.write(data.getData());

    os.write(eol); // this CRLF belongs to the boundary, not to the
                  // first body part.

    os.write(boundary);
    os.write(eol);

    // The signature part's Content-Type is copied from the protocol parameter of the outer type.
    os.write(("Content-Type: "+protocol).getBytes());
    os.write(eol);

    os.write("Content-Transfer-Encoding: base64".getBytes());
    os.write(eol);
    // The second CRLF ends the header block of the signature part.
    os.write(eol);

    // The SignedData is DER encoded, then Base64'd with CRLF line breaks.
    os.write(Utils.toBase64(Utils.toBytes(sig), "\r\n").getBytes());

    // The closing delimiter is the boundary followed by "--", and nothing is written after it.
    os.write(boundary);
    os.write("--".getBytes());
    os.write(eol);
  }
}
