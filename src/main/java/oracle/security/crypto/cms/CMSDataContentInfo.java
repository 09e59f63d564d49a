/*
 * Holds the bytes of an id-data content, or null for detached content. Signers digest and sign
 * whatever getData returns, and the same object encodes as a ContentInfo.
 */
package oracle.security.crypto.cms;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A CMS id-data content: plain bytes, or none when the content is detached.
 */
public class CMSDataContentInfo extends CMSContentInfo
{
  private byte[] data;

  /**
   * Creates a content that holds the given bytes.
   */
  public CMSDataContentInfo(byte[] data)
  {
    this.data = data;
  }

  /**
   * Creates a content with no bytes: the detached case.
   */
  public CMSDataContentInfo()
  {
  }

  /**
   * Returns the bytes, or null when there are none.
   */
  public byte[] getData()
  {
    return data;
  }

  public ASN1Primitive toASN1Primitive()
  {
    // With no bytes, the ContentInfo carries only the id-data type and no content field, which is
    // how detached content is written.
    return new ContentInfo(PKCSObjectIdentifiers.data,
      data == null ? null : new DEROctetString(data)).toASN1Primitive();
  }
}
