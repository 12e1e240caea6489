package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An NECID implementation for the abstract scan response class. This class will 
 * analyze an NECID packet. An NECID packet has data on a unique NECID-compatible 
 * device upon a successful response to a scan or configuration request. Concrete 
 * events can and are thrown by this class upon a successful receipt of a 
 * response. If the packet is not in the NECID format, an error will be thrown.
 * 
 * @see ScanResponse
 *
 */
public class NECIDScanResponse extends ScanResponse {
	/**
	 * Overridden constructor. Calls the superclass's constructor.
	 * 
	 * @param packet The packet this instance will analyze. It should be in the 
         *               NECID format.
	 * @throws IllegalArgumentException Thrown if the packet is not of the NECID 
         *                                  type with any of it fields being 
         *                                  inaccurate.
         * @throws IOException Thrown if the packet's data could not be converted
         *                     using a byte buffer.
	 * @see ScanResponse
	 */
	public NECIDScanResponse(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
		super(packet);
	}
	
	/**
	 * Strips the packet of all its NECID fields and stores the values of the 
         * fields in a MoxaDevice. The method will check the access point and 
         * target fields. If one or both of these fields do not match the 
         * expected value, an exception is thrown. The configuration settings 
         * are only retrieved when the response includes them.
	 * 
	 * @param packet The packet to analyze.
	 * @return An object representing the packet data.
	 * @throws IllegalArgumentException Thrown if the packet is not of the NECID 
         *                                  type with any of it fields being 
         *                                  inaccurate.
         * @throws IOException Thrown if the response reports a failed result.
	 */
	protected static AbstractDevice stripPacketData(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
		// Reads from this buffer are big-endian; only the source field is read little-endian.
		ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
		// 129 is a reply without configuration fields. 145 also carries mask, gateway, host name,
		// DNS and DHCP, which are read in the branch below.
		short opCode = (short) (buffer.get() & 0xff);
		if (opCode != 129 && opCode != 145)	
			throw new IllegalArgumentException("Illegal packet, not a " +
					"NECID scan response packet.");
		short result = (short) (buffer.get() & 0xff);
		// The header's size must equal the datagram's received length, so truncated or padded
		// replies are rejected.
		int size = buffer.getShort() & 0xffff;
		if (size != packet.getLength())
			throw new IllegalArgumentException("Illegal packet, not a " +
					"NECID scan response packet.");
                /* Read the source field as little-endian, then skip it in the
                 * main buffer. */
		long source = ByteBuffer.wrap(buffer.array(), buffer.position(), 4).
				   order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                // The little-endian view above does not move this buffer, so the four source bytes
                // are skipped here to keep later offsets right.
                buffer.getInt();
		// A nonzero result becomes an IOException whose message is the source value in decimal.
		if (result != 0)
			throw new IOException(Long.toString(source));

		// Replies carry accessPoint at offset 8 and target at 12. Both must equal the values the
		// configuration request writes, 309395584 and 4721.
		long accessPoint = buffer.getInt() & 0xffffffffL;
		if (accessPoint != 309395584L)
			throw new IllegalArgumentException("Illegal packet, not a " +
					"NECID response packet.");
		int target = buffer.getShort() & 0xffff;
		if (target != 4721)
			throw new IllegalArgumentException("Illegal packet, not a " +
					"NECID response packet.");
		// MAC at offsets 14 to 19, printed as two-digit lowercase hex; bytes 00 1A 2B ... become
		// "00-1a-2b-...". Java evaluates arguments left to right, so the bytes keep wire order.
		String macAddress = String.format("%1$02x-%2$02x-%3$02x-%4$02x-%5$02x-%6$02x", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff, buffer.get() & 0xff, 
                        buffer.get() & 0xff);
		String ipAddress = String.format("%1$d.%2$d.%3$d.%4$d", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff);
                // For opcode 129, these stay null and DHCP stays false.
                String subnetMask = null;
                String gatewayAddress = null;
                String hostName = null;
                String dns1 = null;
                String dns2 = null;
                boolean dhcp = false;
                if (opCode == 145) {
                    subnetMask = String.format("%1$d.%2$d.%3$d.%4$d", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff);
                    gatewayAddress = String.format("%1$d.%2$d.%3$d.%4$d", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff);
                    // 32-byte host name field.
                    byte[] hostNameContainer = new byte[32];                                      
                    buffer.get(hostNameContainer);
                    // trim removes the NUL padding after a name shorter than 32 bytes.
                    hostName = (new String(hostNameContainer)).trim();
                    dns1 = String.format("%1$d.%2$d.%3$d.%4$d", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff);
                    dns2 = String.format("%1$d.%2$d.%3$d.%4$d", 
			buffer.get() & 0xff, buffer.get() & 0xff, buffer.get() & 0xff, 
			buffer.get() & 0xff);
                    // Only the byte value 1 means DHCP is on; any other value gives false.
                    dhcp = buffer.get() == 1;
                }
		return new MoxaDevice(macAddress, ipAddress, subnetMask, 
                        gatewayAddress, hostName, dns1, dns2, dhcp);
	}
	
	/**
	 * Converts and analyzes packet data in the NECID format to a device.
	 * 
	 * @param packet The packet to analyze.
	 * @return The device represented by the converted packet data.
	 * @throws IOException Thrown if the packet could not be analyzed.
	 * @see #stripPacketData
	 */
	public static AbstractDevice getDevice(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
		return stripPacketData(packet);
	}
}
