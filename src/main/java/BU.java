/**
 * Converts between primitives and big-endian bytes in a caller's array at offset p, most
 * significant byte first, so each writer and its matching reader round-trip. Each byte is masked
 * with 0xff before shifting so that its sign does not spread into the higher bits.
 */
public class BU {

	public static long bytes2Long(byte[] src, int p) {
		long result = 0;
		for (int shift = 0; shift <= 7; shift++) {
			result += (((long) src[p + shift]) & 0xff) << (8 * (7 - shift));
		}
		return result;
	}

	public static void long2Bytes(long num, byte[] dest, int p) {
		for (int shift = 0; shift <= 7; shift++) {
			dest[p + shift] = (byte) ((num >> (8 * (7 - shift))) & 0xff);
		}
	}

	public static int bytes2Int(byte[] src, int p) {
		int result = 0;
		for (int shift = 0; shift <= 3; shift++) {
			result += ((src[p + shift]) & 0xff) << (8 * (3 - shift));
		}
		return result;
	}

	public static void int2Bytes(int num, byte[] dest, int p) {
		for (int shift = 0; shift <= 3; shift++) {
			dest[p + shift] = (byte) ((num >> (8 * (3 - shift))) & 0xff);
		}
	}

	public static short bytes2Short(byte[] src, int p) {
		short result = 0;
		for (int shift = 0; shift <= 1; shift++) {
			// The compound += narrows to short on each pass, so bytes FF FF give -256 and then -1.
			result += ((src[p + shift]) & 0xff) << (8 * (1 - shift));
		}
		return result;
	}

	public static void short2Bytes(short num, byte[] dest, int p) {
		for (int shift = 0; shift <= 1; shift++) {
			dest[p + shift] = (byte) ((num >> (8 * (1 - shift))) & 0xff);
		}
	}
}
