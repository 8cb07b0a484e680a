/*
 * Reads 32-bit ints and 16-bit shorts from a byte array at an offset, in the byte order set by the
 * static littleEndian flag.
 */
package image.decoder;

public class ByteReader {

	// 0 reads big-endian, any other value reads little-endian
	public static int littleEndian = 1;

	public static int readInt(byte[] buffer, int offset) {
		// Masking each byte with 0xff stops sign extension from filling the high bits; bytes 01 02
		// 03 04 read as 0x04030201 in little-endian order.
		return (littleEndian == 0) ? ((buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff) : ((buffer[offset + 3] & 0xff) << 24 | (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 1] & 0xff) << 8 | buffer[offset] & 0xff);
	}

	public static short readShort(byte[] buffer, int offset) {
		// The result is cast to short, so values above 0x7fff come back negative.
		return (short) ((littleEndian == 0) ? ((buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff) : ((buffer[offset + 1] & 0xff) << 8 | buffer[offset] & 0xff));
	}
}
