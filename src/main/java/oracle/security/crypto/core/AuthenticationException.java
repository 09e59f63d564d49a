/*
 * Signals that a signature, digest, signer match or trust check has failed.
 */
package oracle.security.crypto.core;

/**
 * Thrown when a signature, a digest or a certificate cannot be verified or trusted.
 */
public class AuthenticationException extends Exception
{
  /**
   * Creates an exception with the given message.
   */
  public AuthenticationException(String message)
  {
    super(message);
  }
}
