package alrinex;

/**
 * This class keeps track of the received packets during the transfer
 * of a file using UDP. The state of the transfer is kept
 * in the form of a bitmap.
 */
public class PacketBitmap {

	private byte[] confirmed;
	private int packetSize;
	private int numPackets = 0;
	private long dataSize;
	private int current = 0;
	
	/**
	 * Creates a PacketBitmap from the dimensions of the usual
	 * data and the size of the packets that will be transferred.
	 */
	public PacketBitmap(long dataSize, int pac) {
		init(dataSize, pac);
	}
	
	/**
	 * Create a PacketBitmap from scratch, with provided data.
	 * The bitmap bytes are copied from the given range of the array.
	 */
	public PacketBitmap(byte[] data, int offset, int length, int pac, int dSize) {
		this.packetSize = pac;
		this.dataSize = dSize;
		// Rounds up so a partial final packet is counted, e.g. dataSize 2500 with pac 1000 gives 3
		// packets. A pac of zero throws ArithmeticException.
		this.numPackets = (int)(dataSize / pac);
		if(dataSize % pac > 0) {
			this.numPackets++;
		}
		this.confirmed = new byte[length];
		System.arraycopy(data, offset, confirmed, 0, length);
	}
	
	/**
	 * Leaves the bitmap unallocated, so a subclass must call init before any other method.
	 */
	protected PacketBitmap() {
		
	}
	
	/**
	 * Initializes the bitmap
	 */
	protected void init(long dSize, int pac) {
		this.packetSize = pac;
		this.dataSize = dSize;
		this.numPackets = (int)(dataSize / pac);
		if(dataSize % pac > 0) {
			this.numPackets++;
		}
		// One bit per packet, rounded up to whole bytes, e.g. 17 packets need 3 bytes.
		int nbytes = (numPackets / 8)+((numPackets % 8 > 0) ? 1 : 0);
		this.confirmed = new byte[nbytes];
	}
	
	/**
	 * Prints the indexes of the missing packets.
	 */
	public void printMissing() {
		for(int i = 0; i < numPackets; i++) {
			if(!getAt(i)) {
				System.out.println("M "+i);
			}
		}
	}
	
	/**
	 * Returns index of the next missing packet.
	 */
	public int nextMissing() {
		// The cursor moves past each returned index, so repeated calls yield every missing packet
		// once and then -1 until reset.
		while(current < numPackets) {
			if(!getAt(current)) {
				current++;
				return current-1;
			}
			current++;
		}
		return -1;
	}
	
	/**
	 * Resets the counter count of nextMissing.
	 */
	public void reset() {
		current = 0;
	}
	
	/**
	 * Sets the received status of the packet with the given index.
	 */
	public void setAt(int index, boolean val) {
		if(index >= numPackets) throw new IllegalArgumentException("Index out of range");
		// Packet index maps to bit index % 8 of byte index / 8, low bit first, e.g. index 10 is
		// mask 0x04 in byte 1.
		int i = confirmed[index / 8] & 0xFF;
		if(val) {
			i =  i | (0x01 << (index % 8));
		}
		else {
			i =  i & (~(0x01 << (index % 8)));
		}
		confirmed[index / 8] = (byte)i;
	}
	
	/**
	 * Retrieves the received status of the packet with the given index.
	 */
	public boolean getAt(int index) {
		int i = confirmed[index / 8] & 0xFF;
		i = i & (0x01 << (index % 8));
		if(i != 0) return true;
		return false;
	}
	
	/**
	 * Gets the size of packets used in this bitmap.
	 */
	public int getPacketSize() {
		return packetSize;
	}
	
	/**
	 * Get the size of the data represented by this bitmap.
	 */
	public long getDataSize() {
		return dataSize;
	}
	
	/**
	 * Get the number of packets represented by this bitmap.
	 */
	public int getNumPackets() {
		return numPackets;
	}

}
