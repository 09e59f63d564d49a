/*
 * Extends IOException, so callers that catch IOException also catch malformed-input failures.
 */
package oracle.security.crypto.util;

import java.io.IOException;

/**
 * Thrown when input data is malformed or lacks what is asked for.
 */
public class InvalidInputException extends IOException
{
  /**
   * Creates an exception with the given message.
   */
  public InvalidInputException(String message)
  {
    super(message);
  }
}
