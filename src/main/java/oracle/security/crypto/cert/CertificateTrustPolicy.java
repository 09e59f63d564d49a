package oracle.security.crypto.cert;

import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.core.AuthenticationException;

/**
 * Decides whether a signer's certificate is trusted.
 */
public interface CertificateTrustPolicy
{
  /**
   * Throws <code>AuthenticationException</code> unless <code>cert</code> is trusted;
   * <code>certs</code> holds the certificates that came with it.
   */
  void checkTrust(X509Certificate cert, Vector certs)
       throws AuthenticationException;
}
