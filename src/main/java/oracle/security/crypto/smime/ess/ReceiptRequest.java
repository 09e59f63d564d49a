/*
 * Wraps the ESS receipt-request signed attribute of one CMS signer; ESSAttribute does all the
 * reading, keyed by the receipt-request OID passed here.
 */
package oracle.security.crypto.smime.ess;

import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.util.InvalidInputException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The ESS receipt request, id-aa-receiptRequest.
 */
public class ReceiptRequest extends ESSAttribute
{
  /**
   * Reads the attribute from the signer's signed attributes.
   * @exception InvalidInputException if the signer has none.
   */
  public ReceiptRequest(CMSSignerInfo signerInfo)
       throws InvalidInputException
  {
    // The OID picks which signed attribute ESSAttribute looks up.
    super(signerInfo, PKCSObjectIdentifiers.id_aa_receiptRequest);
  }
}
