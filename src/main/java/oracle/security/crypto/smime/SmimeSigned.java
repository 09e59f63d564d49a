/*
 * Holds the SignedData parsed from a signature part for the content handler and package code.
 */
package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.cms.CMSSignedDataContentInfo;

/**
 * The content of an <code>application/pkcs7-signature</code> part: a CMS SignedData.
 */
public class SmimeSigned
{
  private CMSSignedDataContentInfo sd;

  SmimeSigned(InputStream in)
       throws IOException
  {
    // Parsing treats the content as detached, so the signed bytes must be supplied separately to
    // verify.
    sd = new CMSSignedDataContentInfo(in);
  }

  CMSSignedDataContentInfo getSD()
  {
    return sd;
  }
}
