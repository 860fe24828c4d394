/*
 * A shared zero-length byte array, so callers need not allocate one.
 */
package radio.arrays;

public class ByteConstants {

    public static final byte[] EMPTY = new byte[0];
}
