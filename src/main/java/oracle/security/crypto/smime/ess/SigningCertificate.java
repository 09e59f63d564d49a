/*
 * Wraps the ESS signing-certificate signed attribute of one CMS signer; ESSAttribute does the
 * lookup, keyed by the signing-certificate OID passed here.
 */
package oracle.security.crypto.smime.ess;

import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.util.InvalidInputException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The ESS signing certificate, id-aa-signingCertificate.
 */
public class SigningCertificate extends ESSAttribute
{
  /**
   * Reads the attribute from the signer's signed attributes.
   * @exception InvalidInputException if the signer has none.
   */
  public SigningCertificate(CMSSignerInfo signerInfo)
       throws InvalidInputException
  {
    // Same pattern as ReceiptRequest, with only the OID changed.
    super(signerInfo, PKCSObjectIdentifiers.id_aa_signingCertificate);
  }
}
