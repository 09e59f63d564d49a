/*
 * Static helpers that turn bytes into Base64 text, either as one string or broken into lines, and
 * turn ASN.1 objects into DER bytes.
 */
package oracle.security.crypto.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.util.encoders.Base64;

/**
 * Encoding helpers.
 */
public class Utils
{
  /**
   * Returns the Base64 form of the bytes: one line when <code>lineBreaks</code> is false,
   * else lines of 76 characters ended by CRLF.
   */
  public static String toBase64(byte[] bytes, boolean lineBreaks)
  {
    // With line breaks, the CRLF variant below does the wrapping; without them, the whole encoding
    // stays one unbroken string.
    return lineBreaks ? toBase64(bytes, "\r\n") : Base64.toBase64String(bytes);
  }

  /**
   * Returns the Base64 form of the bytes in lines of at most 76 characters, each line, the
   * last one too, ended by <code>eol</code>.
   */
  public static String toBase64(byte[] bytes, String eol)
  {
    String s = Base64.toBase64String(bytes);
    StringBuffer sb = new StringBuffer();
    // Steps 76 characters at a time: 100 input bytes give 136 characters, which become a line of
    // 76 and a line of 60, each followed by eol.
    for (int i = 0; i < s.length(); i += 76)
    {
      sb.append(s, i, Math.min(i + 76, s.length())).append(eol);
    }
    return sb.toString();
  }

  /**
   * Returns the DER encoding of an ASN.1 object.
   */
  public static byte[] toBytes(ASN1Encodable obj)
       throws IOException
  {
    // Asks for DER explicitly rather than the object's default encoding.
    return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
  }
}
