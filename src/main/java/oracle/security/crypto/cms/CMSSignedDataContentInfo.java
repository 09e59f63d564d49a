/*
 * Builds or parses a CMS SignedData and verifies its signers. To build one, construct it over a
 * content, then add signer infos, certificates and CRLs, which fill the vectors that
 * toASN1Primitive encodes. To parse one, the stream constructor fills the same vectors, with an
 * empty data content because the signed bytes travel separately. Verification matches each
 * CMSSignerInfo to a carried certificate by issuer and serial number, checks its signature over a
 * caller-supplied content, and then asks a CertificateTrustPolicy about that certificate.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.core.AuthenticationException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;

/**
 * A CMS SignedData: signer infos over a content, with certificates and CRLs.
 */
public class CMSSignedDataContentInfo extends CMSContentInfo
{
  /**
   * The content written into the encoded SignedData; verification uses the content passed to the
   * verify methods instead.
   */
  private CMSContentInfo content;
  /**
   * Distinct digest AlgorithmIdentifiers, one entry per algorithm even when several signers use
   * it.
   */
  private Vector digestAlgs = new Vector();
  private Vector signerInfos = new Vector();
  /**
   * X509Certificate objects, kept without duplicates by equals.
   */
  private Vector certificates = new Vector();
  private Vector crls = new Vector();

  /**
   * Creates a SignedData over <code>content</code>, with no signers yet.
   */
  public CMSSignedDataContentInfo(CMSContentInfo content)
  {
    this.content = content;
  }

  /**
   * Reads a DER ContentInfo(signedData) whose content is detached.
   */
  public CMSSignedDataContentInfo(InputStream in)
       throws IOException
  {
    // Parsed data is always treated as detached, so callers must pass the real content to
    // verifySignature or verify.
    content = new CMSDataContentInfo();
    // Reads one DER object from the stream, which must be a ContentInfo whose content is a
    // SignedData.
    SignedData sd = SignedData.getInstance(
      ContentInfo.getInstance(new ASN1InputStream(in).readObject()).getContent());
    try
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      for (Enumeration e = elements(sd.getCertificates()); e.hasMoreElements(); )
      {
        // Each certificate is re-encoded and parsed by the JCA factory so callers get
        // X509Certificate objects rather than ASN.1 structures.
        byte[] der = ((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded();
        certificates.addElement(cf.generateCertificate(new ByteArrayInputStream(der)));
      }
    }
    catch (CertificateException ex)
    {
      // Certificate parse errors surface as IOException, the only checked exception this
      // constructor declares.
      throw new IOException(ex.toString());
    }
    for (Enumeration e = elements(sd.getCRLs()); e.hasMoreElements(); )
    {
      crls.addElement(new CRL(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
    }
    // Signer infos go through the private addSignerInfo, so digestAlgs is rebuilt from the signers
    // rather than taken from the parsed digest algorithm set.
    for (Enumeration e = elements(sd.getSignerInfos()); e.hasMoreElements(); )
    {
      addSignerInfo(new CMSSignerInfo(SignerInfo.getInstance(e.nextElement())));
    }
  }

  /**
   * Absent optional sets come back as null and yield an empty enumeration here.
   */
  private static Enumeration elements(ASN1Set set)
  {
    return set == null ? new Vector().elements() : set.getObjects();
  }

  /**
   * Records the signer info and its digest algorithm, but no certificate.
   */
  private void addSignerInfo(CMSSignerInfo signerInfo)
  {
    signerInfos.addElement(signerInfo);
    // The digest algorithm is read back from the signer's own encoding. contains compares with
    // equals, so two SHA-1 signers leave one SHA-1 entry.
    ASN1Encodable alg = SignerInfo.getInstance(signerInfo.toASN1Primitive()).getDigestAlgorithm();
    if (!digestAlgs.contains(alg))
      digestAlgs.addElement(alg);
  }

  /**
   * Adds a signer info, its digest algorithm and, once, the signer's certificate.
   */
  public void addSignerInfo(X509Certificate cert, CMSSignerInfo signerInfo)
  {
    addSignerInfo(signerInfo);
    addCertificate(cert);
  }

  /**
   * Adds a certificate to carry, once.
   */
  public void addCertificate(X509Certificate cert)
  {
    // X509Certificate.equals compares encodings, so adding the same certificate twice keeps one
    // copy.
    if (!certificates.contains(cert))
      certificates.addElement(cert);
  }

  /**
   * Adds a CRL to carry.
   */
  public void addCRL(CRL crl)
  {
    // No duplicate check, unlike addCertificate.
    crls.addElement(crl);
  }

  /**
   * Returns the signer infos, as <code>CMSSignerInfo</code> objects.
   */
  public Enumeration signers()
  {
    return signerInfos.elements();
  }

  /**
   * Returns the carried certificates, as <code>X509Certificate</code> objects.
   */
  public Vector getCertificates()
  {
    // Returns the live vector, so changes to it affect verify and later encodings.
    return certificates;
  }

  /**
   * Returns the carried CRLs, as <code>CRL</code> objects.
   */
  public Vector getCRLs()
  {
    return crls;
  }

  /**
   * Returns the first signer info whose signer has <code>cert</code>, or null.
   */
  public CMSSignerInfo getSignerInfo(X509Certificate cert)
       throws CertificateEncodingException
  {
    // Linear search in insertion order, and the first signer whose issuer and serial number match
    // wins.
    for (Enumeration e = signers(); e.hasMoreElements(); )
    {
      CMSSignerInfo si = (CMSSignerInfo) e.nextElement();
      if (si.isSignedBy(cert))
        return si;
    }
    return null;
  }

  /**
   * Verifies the signature of the signer that has <code>cert</code> over <code>content</code>.
   * @exception AuthenticationException if no signer has that certificate or the signature fails.
   */
  public void verifySignature(X509Certificate cert, CMSContentInfo content)
       throws NoSuchAlgorithmException,
              CertificateEncodingException,
              IOException,
              AuthenticationException
  {
    // A certificate that matches no signer fails here, before any signature check.
    CMSSignerInfo si = getSignerInfo(cert);
    if (si == null)
      throw new AuthenticationException("No signer with certificate " +
        cert.getSubjectX500Principal());
    si.verify(cert, content);
  }

  /**
   * Verifies every signer over <code>content</code> with its carried certificate, then asks
   * <code>policy</code> whether it trusts that certificate.
   */
  public void verify(CertificateTrustPolicy policy, CMSContentInfo content)
       throws AuthenticationException
  {
    // Each signer is checked in turn, and the first failure stops the loop with an
    // AuthenticationException.
    for (Enumeration e = signers(); e.hasMoreElements(); )
    {
      CMSSignerInfo si = (CMSSignerInfo) e.nextElement();
      X509Certificate cert = null;
      try
      {
        // Only carried certificates are searched, and the first one matching the signer's issuer
        // and serial number is used.
        for (int i = 0; cert == null && i < certificates.size(); i++)
        {
          X509Certificate c = (X509Certificate) certificates.elementAt(i);
          if (si.isSignedBy(c))
            cert = c;
        }
        if (cert == null)
          throw new AuthenticationException("Signer certificate not carried");
        si.verify(cert, content);
      }
      catch (CertificateEncodingException | NoSuchAlgorithmException | IOException ex)
      {
        // Encoding, algorithm and I/O failures are reported as authentication failures.
        throw new AuthenticationException(ex.toString());
      }
      // Trust is asked only after the signature has verified, and the whole carried list is passed
      // so the policy can use the other certificates.
      policy.checkTrust(cert, certificates);
    }
  }

  public ASN1Primitive toASN1Primitive()
  {
    ASN1EncodableVector certs = new ASN1EncodableVector();
    try
    {
      // Certificates are turned back into ASN.1 from their DER encodings.
      for (int i = 0; i < certificates.size(); i++)
        certs.add(ASN1Primitive.fromByteArray(
          ((X509Certificate) certificates.elementAt(i)).getEncoded()));
    }
    catch (CertificateEncodingException | IOException ex)
    {
      // toASN1Primitive cannot throw checked exceptions, so encoding failures become unchecked
      // here.
      throw new IllegalStateException(ex.toString());
    }
    // Version 1, and the certificate and CRL sets are omitted when empty because they are
    // optional. ContentInfo.getInstance converts the stored content through its ASN.1 form.
    SignedData sd = new SignedData(new ASN1Integer(1), set(digestAlgs),
      ContentInfo.getInstance(content), certs.size() == 0 ? null : new DERSet(certs),
      crls.isEmpty() ? null : set(crls), set(signerInfos));
    return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).toASN1Primitive();
  }

  /**
   * DERSet sorts its members, so the encoded order may differ from insertion order.
   */
  private static DERSet set(Vector v)
  {
    return new DERSet((ASN1Encodable[]) v.toArray(new ASN1Encodable[v.size()]));
  }
}
