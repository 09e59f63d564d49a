/*
 * Exercises SmimeMultipartSigned through JavaMail. Helpers build a signed text part with chosen
 * signers, write it as a full message into a US-ASCII string and parse it back, so the checks run
 * on what a receiver would see. The tests cover the MIME layout, verification against a given
 * certificate or a trust policy, sender-address checks, signed attributes, and carried
 * certificates and CRLs. All keys come from TestPki's static fields and are shared across tests,
 * and one Session serves every message.
 */
package oracle.security.crypto.smime;

import static oracle.security.crypto.smime.TestPki.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.util.io.Streams;
import org.junit.Test;

public class SmimeMultipartSignedTest
{
  /**
   * The body as it is set, with bare line feeds.
   */
  static final String TEXT = "line one\nline two\n";
  /**
   * What the enclosed part holds once it is written and read back: each line feed becomes CRLF, as
   * the assertions on the written part and on getEnclosedBodyPart show.
   */
  static final String CANONICAL = "line one\r\nline two\r\n";
  /**
   * A digest with no parameters; contentTypeFollowsDigestAndProtocol shows that it yields no
   * micalg parameter.
   */
  static final AlgorithmIdentifier SHA256 =
    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null);
  /**
   * Empty properties are enough because messages are only built, written and parsed, never sent.
   */
  static final Session SESSION = Session.getInstance(new Properties());
  /** The caller's policy: trusts what the test CA signed. */
  static final CertificateTrustPolicy CA_POLICY = (cert, certs) ->
  {
    try
    {
      cert.verify(ca.getPublicKey());
    }
    catch (Exception ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  };

  static SmimeMultipartSigned newSigned(AlgorithmIdentifier digest)
       throws Exception
  {
    MimeBodyPart body = new MimeBodyPart();
    body.setText(TEXT);
    return new SmimeMultipartSigned(body, digest);
  }

  /**
   * Every signer uses SHA-1 and signs in the given order.
   */
  static SmimeMultipartSigned signedBy(Signer... signers)
       throws Exception
  {
    SmimeMultipartSigned signed = newSigned(Smime.sha_1);
    for (Signer signer : signers)
      signed.addSignature(signer.key, signer.cert);
    return signed;
  }

  /** A message from alice holding <code>signed</code>, as JavaMail writes it. */
  static String write(SmimeMultipartSigned signed)
       throws Exception
  {
    // The From header is always alice's address; the tests that check addresses pass their own
    // lists instead.
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setFrom(new InternetAddress("alice@example.com"));
    msg.setContent(signed);
    // saveChanges must come before writeTo so the headers, including the multipart/signed
    // Content-Type, are set from the content.
    msg.saveChanges();
    UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
    msg.writeTo(out);
    // Returning a string lets tests alter the written text with replace before parsing it back.
    return out.toString("US-ASCII");
  }

  static MimeMessage read(String written)
       throws Exception
  {
    return new MimeMessage(SESSION, new ByteArrayInputStream(written.getBytes("US-ASCII")));
  }

  static SmimeMultipartSigned roundTrip(SmimeMultipartSigned signed)
       throws Exception
  {
    // The cast relies on JavaMail returning an SmimeMultipartSigned as the content of a parsed
    // multipart/signed message.
    return (SmimeMultipartSigned) read(write(signed)).getContent();
  }

  static CMSSignerInfo signerInfo(SmimeMultipartSigned signed, X509Certificate cert)
       throws Exception
  {
    return signed.getSD().getSignerInfo(cert);
  }

  /**
   * An arbitrary attribute value, a DER SEQUENCE holding one UTF8String, later compared through
   * toASN1Primitive.
   */
  static ASN1Primitive value(String s)
  {
    return new DERSequence(new DERUTF8String(s));
  }

  // Signing and writing

  @Test
  public void signsAndWritesThroughJavaMail()
       throws Exception
  {
    // The two signers use different key types, RSA and DSA; bob did not sign, so verifying with
    // his certificate fails.
    SmimeMultipartSigned signed = signedBy(alice, dsa);
    signed.verifySignature(alice.cert);
    signed.verifySignature(dsa.cert);
    assertThrows(AuthenticationException.class, () -> signed.verifySignature(bob.cert));

    MimeMessage msg = read(write(signed));
    ContentType type = new ContentType(msg.getContentType());
    assertTrue(msg.getContentType().startsWith(
      "multipart/signed; protocol=\"application/pkcs7-signature\""));
    assertEquals("sha1", type.getParameter("micalg"));
    assertTrue(type.getParameter("boundary").startsWith("SMS:"));
    // Reparses the raw body as a plain MimeMultipart, so both parts can be inspected without the
    // S/MIME class.
    MimeMultipart parts =
      new MimeMultipart(new ByteArrayDataSource(msg.getRawInputStream(), type.toString()));
    assertEquals(2, parts.getCount());
    UnsyncByteArrayOutputStream first = new UnsyncByteArrayOutputStream();
    parts.getBodyPart(0).writeTo(first);
    String part = first.toString("US-ASCII");
    // The first part is written byte for byte as it was signed: 7bit us-ascii text with CRLF line
    // ends.
    assertEquals("Content-Type: text/plain; charset=us-ascii\r\n" +
      "Content-Transfer-Encoding: 7bit\r\n\r\n" + CANONICAL, part);
    BodyPart sig = parts.getBodyPart(1);
    assertTrue(sig.isMimeType("application/pkcs7-signature"));
    // The second part's decoded bytes parse as a CMS ContentInfo of type signedData.
    ContentInfo ci = ContentInfo.getInstance(Streams.readAll(sig.getInputStream()));
    assertEquals(PKCSObjectIdentifiers.signedData, ci.getContentType());
  }

  @Test
  public void contentTypeFollowsDigestAndProtocol()
       throws Exception
  {
    // MD5 gives micalg=md5, written on a folded header line that starts with a tab and ends in
    // CRLF.
    assertTrue(newSigned(Smime.md5).generateContentType().contains("\tmicalg=md5;\r\n"));
    SmimeMultipartSigned sha256 = newSigned(SHA256);
    assertFalse(sha256.generateContentType().contains("micalg"));
    // Passing false switches the protocol parameter to application/x-pkcs7-signature.
    assertTrue(sha256.generateContentType(false).startsWith(
      "multipart/signed; protocol=\"application/x-pkcs7-signature\";\r\n\tboundary=\"SMS:"));
  }

  // Reading and verifying with a given certificate

  @Test
  public void readsReceivedMessage()
       throws Exception
  {
    SmimeMultipartSigned signed = signedBy(alice, dsa);
    MimeMessage msg = read(write(signed));
    SmimeMultipartSigned got = (SmimeMultipartSigned) msg.getContent();
    assertEquals(CANONICAL, got.getEnclosedBodyPart().getContent());
    assertEquals(2, Collections.list(got.signers()).size());
    got.verifySignature(alice.cert);
    got.verifySignature(dsa.cert);
    // Builds the same object from the raw body and its Content-Type through the DataSource
    // constructor instead of getContent, and verification still succeeds.
    new SmimeMultipartSigned(
      new ByteArrayDataSource(msg.getRawInputStream(), msg.getContentType())).verifySignature(dsa.cert);
  }

  @Test
  public void refusesMalformedMultipartSigned()
  {
    // A signature part shared by the two bodies, which break the layout in different ways: one has
    // three parts, the other has a second part that is not a PKCS#7 signature.
    String sig = "--b\r\nContent-Type: application/pkcs7-signature\r\n\r\nMA==\r\n";
    String three = "--b\r\n\r\none\r\n" + sig + "--b\r\n\r\nthree\r\n--b--\r\n";
    String text = "--b\r\n\r\none\r\n--b\r\nContent-Type: text/plain\r\n\r\nx\r\n--b--\r\n";
    for (String body : new String[] { three, text })
    {
      // Both layouts are already refused in the constructor, before any verification.
      assertThrows(InvalidInputException.class, () -> new SmimeMultipartSigned(
        new ByteArrayDataSource(body, "multipart/signed; boundary=b")));
    }
  }

  @Test
  public void refusesChangedBody()
       throws Exception
  {
    SmimeMultipartSigned signed = signedBy(alice);
    SmimeMultipartSigned got = (SmimeMultipartSigned)
      read(write(signed).replace("line one", "line 0ne")).getContent();
    assertThrows(AuthenticationException.class, () -> got.verifySignature(alice.cert));
  }

  @Test
  public void checksSenderAddresses()
       throws Exception
  {
    SmimeMultipartSigned signed = signedBy(alice, bob);
    SmimeMultipartSigned got = roundTrip(signed);
    // Matching ignores the display name and letter case. Bob's address sits only in his subject's
    // E attribute, with no subjectAltName, and still matches.
    got.verifySignature(alice.cert, InternetAddress.parse("Alice <ALICE@Example.com>"));
    got.verifySignature(bob.cert, InternetAddress.parse("bob@example.com"));
    // A list of two addresses is refused even though one of them matches alice, and null is
    // refused as well.
    assertThrows(AuthenticationException.class,
      () -> got.verifySignature(alice.cert, InternetAddress.parse("alice@example.com, bob@example.com")));
    assertThrows(AuthenticationException.class, () -> got.verifySignature(alice.cert, null));
  }

  // Signed attributes

  @Test
  public void signingTimeIsSigned()
       throws Exception
  {
    // Two whole-second times, one inside the UTCTime range and one after it.
    Date in2020 = new Date(1600000000000L);
    Date in2050 = new Date(2550000000000L);
    SmimeMultipartSigned signed = newSigned(Smime.sha_1);
    signed.addSignature(alice.key, alice.cert, in2020);
    signed.addSignature(bob.key, bob.cert, in2050);
    SmimeMultipartSigned got = roundTrip(signed);
    got.verifySignature(alice.cert);
    got.verifySignature(bob.cert);
    ASN1Encodable utc = signerInfo(got, alice.cert).getSignedAttribute(CMS.id_signingTime);
    ASN1Encodable generalized = signerInfo(got, bob.cert).getSignedAttribute(CMS.id_signingTime);
    // The earlier time is stored as UTCTime and the later one as GeneralizedTime, following the
    // CMS signing-time rule. Because both are whole seconds, they compare equal after the round
    // trip.
    assertTrue(utc instanceof ASN1UTCTime);
    assertTrue(generalized instanceof ASN1GeneralizedTime);
    assertEquals(in2020, Time.getInstance(utc).getDate());
    assertEquals(in2050, Time.getInstance(generalized).getDate());
  }

  @Test
  public void capabilitiesAreSigned()
       throws Exception
  {
    SmimeCapabilities caps = new SmimeCapabilities(new AlgorithmIdentifier[] {
      SHA256, new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, null) });
    SmimeMultipartSigned signed = newSigned(Smime.sha_1);
    signed.addSignature(alice.key, alice.cert, caps);
    // Bob also passes an explicit time, while alice's call passes none.
    signed.addSignature(bob.key, bob.cert, new Date(), caps);
    SmimeMultipartSigned got = roundTrip(signed);
    for (X509Certificate cert : new X509Certificate[] { alice.cert, bob.cert })
    {
      got.verifySignature(cert);
      assertEquals(caps.toASN1Primitive(),
        signerInfo(got, cert).getSignedAttribute(Smime.smimeCapabilities).toASN1Primitive());
    }
    // Supplying a Date adds the signing-time attribute next to the capabilities.
    assertNotNull(signerInfo(got, bob.cert).getSignedAttribute(CMS.id_signingTime));
  }

  @Test
  public void signerUsesOwnDigestAndAttributes()
       throws Exception
  {
    AttributeSet attrs = new AttributeSet();
    // Puts attributes under id-aa arcs 1, 2, 3, 9 and 12, each holding v plus its arc number, so
    // each getter below can be matched to its arc.
    for (String n : new String[] { "1", "2", "3", "9", "12" })
      attrs.addAttribute(PKCSObjectIdentifiers.id_aa.branch(n), value("v" + n));
    SmimeMultipartSigned signed = signedBy(bob);
    // Alice signs with SHA-256 and these attributes, while bob, added earlier, keeps SHA-1 and
    // none of them.
    signed.addSignature(alice.key, alice.cert, SHA256, attrs);
    SmimeMultipartSigned got = roundTrip(signed);
    got.verifySignature(bob.cert);
    assertEquals(NISTObjectIdentifiers.id_sha256, SignerInfo.getInstance(
      signerInfo(got, alice.cert).toASN1Primitive()).getDigestAlgorithm().getAlgorithm());
    assertEquals(Smime.sha_1.getOID(), SignerInfo.getInstance(
      signerInfo(got, bob.cert).toASN1Primitive()).getDigestAlgorithm().getAlgorithm());
    assertEquals(value("v1"), got.getReceiptRequest(alice.cert).toASN1Primitive());
    assertEquals(value("v2"), got.getESSSecurityLabel(alice.cert).toASN1Primitive());
    assertEquals(value("v3"), got.getMLExpansionHistory(alice.cert).toASN1Primitive());
    assertEquals(value("v9"), got.getEquivalentLabels(alice.cert).toASN1Primitive());
    assertEquals(value("v12"), got.getSigningCertificate(alice.cert).toASN1Primitive());
    // Bob carries no signing-certificate attribute, so the getter throws SignatureException rather
    // than returning null.
    assertThrows(SignatureException.class, () -> got.getSigningCertificate(bob.cert));
  }

  @Test
  public void essAttributesMustAgreeAcrossSigners()
       throws Exception
  {
    AttributeSet label = new AttributeSet();
    label.addAttribute(PKCSObjectIdentifiers.id_aa.branch("2"), value("SECRET"));
    AttributeSet other = new AttributeSet();
    other.addAttribute(PKCSObjectIdentifiers.id_aa.branch("2"), value("PUBLIC"));
    SmimeMultipartSigned signed = signedBy(dsa);
    // Alice and bob share one security label, while dsa, added first, carries none.
    signed.addSignature(alice.key, alice.cert, Smime.sha_1, label);
    signed.addSignature(bob.key, bob.cert, Smime.sha_1, label);
    SmimeMultipartSigned got = roundTrip(signed);
    assertEquals(value("SECRET"), got.getESSSecurityLabel(bob.cert).toASN1Primitive());
    // A signer without the label gets SignatureException even though other signers carry one.
    assertThrows(SignatureException.class, () -> got.getESSSecurityLabel(dsa.cert));

    SmimeMultipartSigned differing = newSigned(Smime.sha_1);
    differing.addSignature(alice.key, alice.cert, Smime.sha_1, label);
    differing.addSignature(bob.key, bob.cert, Smime.sha_1, other);
    SmimeMultipartSigned gotDiffering = roundTrip(differing);
    // When signers carry different labels, the lookup fails with AuthenticationException even for
    // a signer whose own label is present.
    assertThrows(AuthenticationException.class, () -> gotDiffering.getESSSecurityLabel(alice.cert));
  }

  // Certificates, CRLs and trust policy

  @Test
  public void carriesCertificatesAndCrls()
       throws Exception
  {
    byte[] crl = TestPki.crl();
    SmimeMultipartSigned signed = signedBy(alice, bob);
    signed.addCertificate(ca);
    // Alice's certificate is already carried from signing, yet only three certificates come back,
    // so the duplicate is not kept twice.
    signed.addCertificate(alice.cert);
    signed.addCRL(new CRL(crl));
    SmimeMultipartSigned got = roundTrip(signed);
    Vector certs = got.getCertificates();
    assertEquals(3, certs.size());
    assertTrue(certs.containsAll(Arrays.asList(alice.cert, bob.cert, ca)));
    assertEquals(1, got.getCRLs().size());
    // The CRL comes back with unchanged encoded bytes.
    assertArrayEquals(crl, ((CRL) got.getCRLs().get(0)).getEncoded());
  }

  @Test
  public void verifiesUnderTrustPolicy()
       throws Exception
  {
    SmimeMultipartSigned signed = signedBy(alice, dsa);
    // The CA issued both signers' certificates, so the policy accepts both.
    roundTrip(signed).verify(CA_POLICY);
    SmimeMultipartSigned fromAlice = signedBy(alice);
    roundTrip(fromAlice).verify(CA_POLICY, InternetAddress.parse("alice@example.com"));
  }

  @Test
  public void trustPolicyRefusals()
       throws Exception
  {
    SmimeMultipartSigned withRogue = signedBy(alice, rogue);
    SmimeMultipartSigned gotRogue = roundTrip(withRogue);
    // One untrusted signer fails the whole message, even though alice is trusted.
    assertThrows(AuthenticationException.class, () -> gotRogue.verify(CA_POLICY));

    SmimeMultipartSigned notCarried = signedBy(alice);
    // The test expects that emptying the returned Vector leaves no certificates in the written
    // message, which leaves the policy nothing to check.
    notCarried.getCertificates().removeAllElements();
    SmimeMultipartSigned gotNotCarried = roundTrip(notCarried);
    assertThrows(AuthenticationException.class, () -> gotNotCarried.verify(CA_POLICY));

    SmimeMultipartSigned timed = newSigned(Smime.sha_1);
    timed.addSignature(alice.key, alice.cert, new Date());
    SmimeMultipartSigned changed = (SmimeMultipartSigned)
      read(write(timed).replace("line two", "line 2wo")).getContent();
    // A changed body also fails under the policy when a signing time is among the signed
    // attributes.
    assertThrows(AuthenticationException.class, () -> changed.verify(CA_POLICY));

    SmimeMultipartSigned gotTimed = roundTrip(timed);
    gotTimed.verify(CA_POLICY);
    // The unchanged message passes, but a sender address that does not match alice's certificate
    // fails.
    assertThrows(AuthenticationException.class,
      () -> gotTimed.verify(CA_POLICY, InternetAddress.parse("bob@example.com")));
  }
}
