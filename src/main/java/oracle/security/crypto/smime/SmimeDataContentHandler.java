/*
 * Lets JavaMail turn signed S/MIME data into objects and back. getContent picks the type from the
 * data source's content type: multipart/signed becomes a SmimeMultipartSigned, and anything else
 * is parsed as a SignedData. writeTo reverses this by object type. MessagingException is turned
 * into IOException because the interface allows only that.
 */
package oracle.security.crypto.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

import oracle.security.crypto.util.Utils;

/**
 * The JavaMail content handler of <code>multipart/signed</code> (a
 * <code>SmimeMultipartSigned</code>) and of <code>application/pkcs7-signature</code> and
 * <code>application/x-pkcs7-signature</code> (a <code>SmimeSigned</code>); see
 * META-INF/mailcap.
 */
public class SmimeDataContentHandler implements DataContentHandler
{
  public DataFlavor[] getTransferDataFlavors()
  {
    // No flavors are offered, and getTransferData ignores the flavor it is given.
    return new DataFlavor[0];
  }

  public Object getTransferData(DataFlavor flavor, DataSource ds)
       throws IOException
  {
    return getContent(ds);
  }

  public Object getContent(DataSource ds)
       throws IOException
  {
    try
    {
      // Parameters such as protocol or boundary do not affect the match.
      if (new ContentType(ds.getContentType()).match("multipart/signed"))
        return new SmimeMultipartSigned(ds);
      // Any other type handled here is read as a DER SignedData.
      return new SmimeSigned(ds.getInputStream());
    }
    catch (MessagingException ex)
    {
      throw new IOException(ex.toString());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os)
       throws IOException
  {
    try
    {
      if (obj instanceof SmimeMultipartSigned)
        ((SmimeMultipartSigned) obj).writeTo(os, mimeType);
      else
        os.write(Utils.toBytes(((SmimeSigned) obj).getSD()));
    }
    catch (MessagingException ex)
    {
      throw new IOException(ex.toString());
    }
  }
}
