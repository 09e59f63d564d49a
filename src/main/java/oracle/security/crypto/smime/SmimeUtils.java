/*
 * Prepares MIME parts for signing and checks signer certificates against mail addresses.
 * canonicalize rewrites text parts, recursing into multiparts, and then refreshes headers through
 * BodyPartUpdater. checkEmailAddress gathers the certificate's e-mail addresses in lower case and
 * requires every given address among them. MailTrustPolicy uses it during verification.
 */
package oracle.security.crypto.smime;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import oracle.security.crypto.core.AuthenticationException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * S/MIME helpers for body parts and signer certificates.
 */
public class SmimeUtils
{
  /**
   * Gives text content CRLF line ends only, in each part of multipart content, and brings the
   * headers up to date.
   */
  public static void canonicalize(MimeBodyPart part)
       throws MessagingException
  {
    Object content;
    try
    {
      content = part.getContent();
    }
    catch (IOException ex)
    {
      throw new MessagingException("Cannot read content", ex);
    }
    if (content instanceof String && part.isMimeType("text/*"))
    {
      // CRLF is matched first so existing pairs are not doubled: "a\r\nb\nc\r" becomes
      // "a\r\nb\r\nc\r\n". The original content type is kept.
      part.setContent(((String) content).replaceAll("\r\n|\r|\n", "\r\n"),
        part.getContentType());
    }
    else if (content instanceof MimeMultipart)
    {
      MimeMultipart mp = (MimeMultipart) content;
      for (int i = 0; i < mp.getCount(); i++)
        canonicalize((MimeBodyPart) mp.getBodyPart(i));
    }
    // Runs for every part, inner ones before outer ones, so each part's headers match its changed
    // content.
    new BodyPartUpdater(part);
  }

  /**
   * Checks that each address is one of the certificate's e-mail addresses (rfc822Name
   * subjectAltName, or the subject's emailAddress), case-insensitively.
   * @exception AuthenticationException naming the first address that is not.
   */
  public static void checkEmailAddress(X509Certificate cert, Address[] addresses)
       throws AuthenticationException
  {
    // Lower-cased so the comparison below ignores case.
    Vector emails = new Vector();
    try
    {
      Collection altNames = cert.getSubjectAlternativeNames();
      // A certificate without subjectAltName returns null, so the empty vector is iterated
      // instead.
      for (Iterator i = altNames == null ? emails.iterator() : altNames.iterator(); i.hasNext(); )
      {
        List name = (List) i.next();
        // In getSubjectAlternativeNames, the first entry is the GeneralName tag, and 1 is
        // rfc822Name with a String value.
        if (((Integer) name.get(0)).intValue() == 1)
          emails.addElement(((String) name.get(1)).toLowerCase());
      }
    }
    catch (CertificateParsingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    // Subject emailAddress attributes count as well, and there may be several.
    RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())
      .getRDNs(BCStyle.EmailAddress);
    for (int i = 0; i < rdns.length; i++)
      emails.addElement(IETFUtils.valueToString(rdns[i].getFirst().getValue()).toLowerCase());
    for (int i = 0; i < addresses.length; i++)
    {
      // Every address must be an InternetAddress, or the cast fails.
      String address = ((InternetAddress) addresses[i]).getAddress();
      if (!emails.contains(address.toLowerCase()))
        throw new AuthenticationException("Certificate does not name " + address);
    }
  }
}
