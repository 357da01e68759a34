/*
 * Checks PacketBitmap, which marks which packets of a transfer have arrived, built either from a
 * total size and packet size or from bits in a byte array.
 */
package alrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketBitmapTest {

	@Test
	public void tracksReceivedAndMissingPackets() {
		// 2500 bytes in 1000-byte packets need three packets, the last one partial.
		PacketBitmap b = new PacketBitmap(2500, 1000);
		assertEquals(3, b.getNumPackets());
		b.setAt(0, true);
		b.setAt(2, true);
		assertTrue(b.getAt(0));
		assertFalse(b.getAt(1));
		assertTrue(b.getAt(2));
		b.setAt(2, false);
		assertFalse(b.getAt(2));
		// Each call continues past the last packet it returned, then keeps giving -1; reset starts
		// the search over.
		assertEquals(1, b.nextMissing());
		assertEquals(2, b.nextMissing());
		assertEquals(-1, b.nextMissing());
		assertEquals(-1, b.nextMissing());
		b.reset();
		assertEquals(1, b.nextMissing());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnIndexPastTheLastPacket() {
		// Valid indices run from 0 to 2.
		new PacketBitmap(2500, 1000).setAt(3, true);
	}

	@Test
	public void readsTheBitsItIsGiven() {
		// 17 packets; the second bitmap byte 0x04 marks packet 10
		PacketBitmap b = new PacketBitmap(new byte[] { 9, 0, 0x04, 0 }, 1, 3, 100, 1700);
		assertEquals(17, b.getNumPackets());
		assertTrue(b.getAt(10));
		assertFalse(b.getAt(2));
		assertEquals(0, b.nextMissing());
	}
}
