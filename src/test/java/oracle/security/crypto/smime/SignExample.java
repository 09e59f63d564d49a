/*
 * Runs one sign-and-verify cycle end to end. It loads a key and certificate from a PKCS12 file and
 * wraps a text part in an SmimeMultipartSigned with a SHA-1 signature. It then writes the whole
 * message to a file, parses it back and verifies it against the same certificate and the From
 * address. Verification runs on the message read from disk, so it covers what JavaMail actually
 * wrote.
 */
package oracle.security.crypto.smime;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * The README's example: signs a text message with a PKCS12 key, writes it to a file, reads it
 * back and verifies it. Arguments: keystore, password, sender, recipient, output file.
 */
public class SignExample
{
  public static void main(String[] args)
       throws Exception
  {
    // The same password unlocks both the keystore and the private key entry.
    char[] password = args[1].toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0]))
    {
      ks.load(in, password);
    }
    // Takes the first alias only, so the signing key and its certificate must sit under that
    // alias.
    String alias = ks.aliases().nextElement();
    PrivateKey key = (PrivateKey) ks.getKey(alias, password);
    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

    Session session = Session.getInstance(new Properties());
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(args[2]));
    msg.setRecipient(Message.RecipientType.TO, new InternetAddress(args[3]));
    msg.setSubject("Signed message");
    MimeBodyPart body = new MimeBodyPart();
    body.setText("Hello,\nthis text is signed.\n");
    SmimeMultipartSigned signed = new SmimeMultipartSigned(body, Smime.sha_1);
    signed.addSignature(key, cert);
    msg.setContent(signed);
    // saveChanges sets the headers from the content, including the multipart/signed Content-Type,
    // and must come before writeTo.
    msg.saveChanges();
    try (OutputStream out = new FileOutputStream(args[4]))
    {
      msg.writeTo(out);
    }

    MimeMessage received;
    try (InputStream in = new FileInputStream(args[4]))
    {
      received = new MimeMessage(session, in);
    }
    SmimeMultipartSigned content = (SmimeMultipartSigned) received.getContent();
    // Passing the From addresses makes verification also check them against the certificate's
    // e-mail address; the tests show a mismatch is refused.
    content.verifySignature(cert, received.getFrom());
    System.out.println("Verified signature of " + cert.getSubjectX500Principal());
    System.out.print(content.getEnclosedBodyPart().getContent());
  }
}
