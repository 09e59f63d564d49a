/*
 * Translates between CMS algorithm OIDs and JCA algorithm names. getAlgoName supplies the digest
 * and key names from which signature names are built, and getAlgoID gives the signature algorithm
 * identifier for a key type.
 */
package oracle.security.crypto.cms;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import oracle.security.crypto.core.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Maps between CMS algorithm identifiers and JCA algorithm names.
 */
public class CMSUtils
{
  /**
   * Keyed by algorithm OID and filled once when the class loads.
   */
  private static final Hashtable names = new Hashtable();

  static
  {
    names.put(PKCSObjectIdentifiers.md5, "MD5");
    names.put(X509ObjectIdentifiers.id_SHA1, "SHA-1");
    names.put(NISTObjectIdentifiers.id_sha224, "SHA-224");
    names.put(NISTObjectIdentifiers.id_sha256, "SHA-256");
    names.put(NISTObjectIdentifiers.id_sha384, "SHA-384");
    names.put(NISTObjectIdentifiers.id_sha512, "SHA-512");
    names.put(PKCSObjectIdentifiers.rsaEncryption, "RSA");
    names.put(X9ObjectIdentifiers.id_dsa, "DSA");
    // Both DSA OIDs map to "DSA", so a DSA signer with SHA-1 gets "SHA1withDSA".
    names.put(X9ObjectIdentifiers.id_dsa_with_sha1, "DSA");
  }

  /**
   * Returns the CMS signature algorithm identifier for a key algorithm name
   * ("RSA" or "DSA").
   */
  public static AlgorithmIdentifier getAlgoID(String name)
       throws NoSuchAlgorithmException
  {
    // Matching ignores case. RSA gets NULL parameters, DSA gets none, and any other name throws.
    if (name.equalsIgnoreCase("RSA"))
      return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
    if (name.equalsIgnoreCase("DSA"))
      return new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa_with_sha1, null);
    throw new NoSuchAlgorithmException("No CMS signature algorithm for " + name);
  }

  /**
   * Returns the JCA name of an algorithm, or its dotted OID when it has no known name.
   */
  public static String getAlgoName(AlgorithmIdentifier algID)
  {
    ASN1ObjectIdentifier oid = algID.getOID();
    String name = (String) names.get(oid);
    // For example, an OID missing from the table comes back as its dotted string.
    return name == null ? oid.getId() : name;
  }
}
