/*
 * Holds the tag bytes written to and checked at header byte 16.
 */
package app.update.discovery;

public final class Signature {
    public static final byte[] signatureBytes = new byte[] {'C', 'X', '1', '8', '0'};
}
