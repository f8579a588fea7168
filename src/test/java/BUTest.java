/*
 * Expects values written into a byte array by BU's methods to read back equal at offsets 0 to 4,
 * negatives included, with the highest-order byte first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BUTest {

	@Test
	public void convertsBothWaysWithNegativeValues() {
		byte[] b = new byte[8];
		BU.long2Bytes(-2L, b, 0);
		assertEquals((byte) 0xff, b[0]);
		assertEquals((byte) 0xfe, b[7]);
		assertEquals(-2L, BU.bytes2Long(b, 0));
		BU.long2Bytes(0x0102030405060708L, b, 0);
		assertEquals(0x0102030405060708L, BU.bytes2Long(b, 0));
		BU.int2Bytes(-123456789, b, 1);
		assertEquals(-123456789, BU.bytes2Int(b, 1));
		BU.int2Bytes(0x01020304, b, 4);
		assertEquals(4, b[7]);
		assertEquals(0x01020304, BU.bytes2Int(b, 4));
		BU.short2Bytes((short) -300, b, 3);
		assertEquals((short) -300, BU.bytes2Short(b, 3));
		// Bytes {1, 2} read as 1 * 256 + 2 = 258, so the first byte is the high one.
		assertEquals(258, BU.bytes2Short(new byte[] {1, 2}, 0));
	}
}
