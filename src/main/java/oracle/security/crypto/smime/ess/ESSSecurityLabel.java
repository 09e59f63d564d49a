/*
 * Reads the id-aa-securityLabel value from a signer's signed attributes.
 */
package oracle.security.crypto.smime.ess;

import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.util.InvalidInputException;

/**
 * The ESS security label, id-aa-securityLabel.
 */
public class ESSSecurityLabel extends ESSAttribute
{
  /**
   * Reads the attribute from the signer's signed attributes.
   * @exception InvalidInputException if the signer has none.
   */
  public ESSSecurityLabel(CMSSignerInfo signerInfo)
       throws InvalidInputException
  {
    // The OID is id_aa with arc "2" appended.
    super(signerInfo, id_aa.branch("2"));
  }
}
