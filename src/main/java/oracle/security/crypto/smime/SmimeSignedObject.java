package oracle.security.crypto.smime;

/**
 * Marks an S/MIME object that carries signatures.
 */
public interface SmimeSignedObject
{
}
