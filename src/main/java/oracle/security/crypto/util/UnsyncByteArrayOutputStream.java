package oracle.security.crypto.util;

import java.io.ByteArrayOutputStream;

/**
 * An in-memory output stream; <code>toByteArray()</code> gives what was written.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream
{
}
