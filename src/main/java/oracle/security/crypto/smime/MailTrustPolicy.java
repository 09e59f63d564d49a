/*
 * Adds a sender-address check in front of another CertificateTrustPolicy.
 * CMSSignedDataContentInfo.verify calls checkTrust with each signer's certificate, and both checks
 * must pass.
 */
package oracle.security.crypto.smime;

import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.mail.Address;

import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.core.AuthenticationException;

/**
 * A trust policy that requires a certificate to name the sender addresses, then asks the
 * wrapped policy.
 */
public class MailTrustPolicy implements CertificateTrustPolicy
{
  private CertificateTrustPolicy policy;
  private Address[] senderAddresses;

  /**
   * Wraps <code>policy</code> with a check of <code>senderAddresses</code>.
   */
  public MailTrustPolicy(CertificateTrustPolicy policy, Address[] senderAddresses)
  {
    this.policy = policy;
    this.senderAddresses = senderAddresses;
  }

  public void checkTrust(X509Certificate cert, Vector certs)
       throws AuthenticationException
  {
    // The address check runs first, so the wrapped policy is consulted only for certificates that
    // name every sender.
    SmimeUtils.checkEmailAddress(cert, senderAddresses);
    policy.checkTrust(cert, certs);
  }
}
