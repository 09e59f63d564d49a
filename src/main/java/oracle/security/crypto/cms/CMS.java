package oracle.security.crypto.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * CMS object identifiers.
 */
public class CMS
{
  /** The signing-time attribute, 1.2.840.113549.1.9.5. */
  public static final ASN1ObjectIdentifier id_signingTime =
    PKCSObjectIdentifiers.pkcs_9_at_signingTime;
}
