package oracle.security.crypto.cms;

import org.bouncycastle.asn1.ASN1Object;

/**
 * A CMS content, which encodes as a ContentInfo.
 */
public abstract class CMSContentInfo extends ASN1Object
{
}
