/*
 * Holds S/MIME digest identifiers and the capabilities attribute OID. Loading the class registers
 * the Bouncy Castle provider, so referencing any constant, such as md5, makes that provider
 * available.
 */
package oracle.security.crypto.smime;

import java.security.Security;

import oracle.security.crypto.core.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * S/MIME algorithm and attribute identifiers. Loading this class registers the Bouncy Castle
 * provider, which serves the key-named signatures that <code>addSignature</code> asks for.
 */
public class Smime
{
  static
  {
    // Security.addProvider does nothing when a provider of the same name is already installed.
    Security.addProvider(new BouncyCastleProvider());
  }

  /** The MD5 digest. */
  public static final AlgorithmIdentifier md5 =
    new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);

  /** The SHA-1 digest. */
  public static final AlgorithmIdentifier sha_1 =
    new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE);

  /** The smimeCapabilities attribute, 1.2.840.113549.1.9.15. */
  public static final ASN1ObjectIdentifier smimeCapabilities =
    PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities;
}
