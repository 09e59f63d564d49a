/*
 * Reads the id-aa-mlExpandHistory value from a signer's signed attributes.
 */
package oracle.security.crypto.smime.ess;

import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.util.InvalidInputException;

/**
 * The ESS mailing list expansion history, id-aa-mlExpandHistory.
 */
public class MLExpansionHistory extends ESSAttribute
{
  /**
   * Reads the attribute from the signer's signed attributes.
   * @exception InvalidInputException if the signer has none.
   */
  public MLExpansionHistory(CMSSignerInfo signerInfo)
       throws InvalidInputException
  {
    // The OID is id_aa with arc "3" appended.
    super(signerInfo, id_aa.branch("3"));
  }
}
