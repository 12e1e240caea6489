package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * An NECID implementation for the abstract client. This class will manually 
 * send an NECID search and NECID configuration packet and fire a concrete event 
 * upon successfully receiving the respective response.
 * 
 * @see Client
 *
 */
public class NECIDClient extends Client {
	/**
	 * The default NECID broadcast address.
	 */
	public static final String NECID_ADDRESS = "255.255.255.255";
	/**
	 * The default NECID port.
	 */
	public static final int NECID_PORT = 4800;
	/**
	 * The default NECID timeout.
	 */
	public static final int NECID_TIMEOUT = 3000;

	/**
	 * This method constructs and sends an NECID search packet. After the 
         * packet has been sent, this method will take steps to manage and clean 
         * up the receiving thread, as needed.
         * 
         * @param address The address to send the packet to.
         * @throws InterruptedException Thrown if the thread cannot be joined.
         * @throws IOException Thrown if the packet could not be sent.
	 * @see Client
	 */
	@Override
	public void sendSearch(InetAddress address) 
			throws InterruptedException, IOException {
		// 8-byte header, big-endian by ByteBuffer default: 01 00 00 08 00 00 00 00. The size field
		// equals the whole packet length, the same rule responses are checked against.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// opCode byte.
		buffer.put((byte)1);
		// padding byte.
		buffer.put((byte)0);
		// size short.
		buffer.putShort((short)8);
		// source int.
		buffer.putInt(0);
		DatagramPacket packet = 
			new DatagramPacket(buffer.array(), buffer.array().length, 
					address, NECIDClient.NECID_PORT);

		thread.start();
                if (!socket.isClosed())
                    socket.send(packet);
		thread.join();
	}
	
	/**
	 * A helper function which will grab each part of a String separated by a 
         * regular expression and store the substring value in a byte container 
         * based on a radix.
         * 
         * @param splitee The String source data.
         * @param regex A regular expression separating the string data into 
         *              differentiable parts, which can be extracted.
         * @param length The length of the expected size of bytes from the 
         *               String after the split. This is needed to guarantee the
         *               integrity of the data source.
         * @param radix The radix to convert the String substring into a byte.
         * @return A byte array of size 'length' containing the String data 
         *         converted into a byte array based on 'radix'. If the String
         * is null or the length of the split String is not equivalent to
         * 'length', a byte[] of size 'length' of all 0s is returned. If there
         * is an error converting the substring data to its discrete byte, the
         * first four bytes are set to 0.
	 */
	private byte[] getBytesAfterSplit(String splitee, String regex, int length, 
			int radix) {
		// The buffer starts zero-filled, so the early returns still give `length` bytes and the
		// caller's layout advances by a full field.
		ByteBuffer buffer = ByteBuffer.allocate(length);
		if (splitee == null)
			return buffer.array();
		
		String[] digits = splitee.split(regex);
		if (digits.length != length)
			return buffer.array();
		
		try {
			for (String digit : digits)
				buffer.put((byte) Integer.parseInt(digit, radix));
		} catch(NumberFormatException e) {
			// For a six-byte MAC, bytes 4 and 5 keep any value parsed before the failure.
			buffer.putInt(0, 0);
		}
		return buffer.array();
	}
	
	/**
	 * This method constructs an NECID unicast packet for sending desired 
	 * configuration settings. After the packet has been sent, this method will 
	 * take steps to manage and clean up the receiving thread, as needed.
	 * 
         * @param address The unicast address to send the packet across.
         * @param moxa The device to send the configuration to.
         * @param password The password to use for authentication.
         * @throws InterruptedException Thrown if the thread cannot be joined.
         * @throws IOException Thrown if the packet could not be sent.
	 * @see Client
	 */
	@Override
	public void sendConfiguration(InetAddress address, AbstractDevice moxa, 
			String password) throws InterruptedException, IOException {
		// 89 bytes in total, matching the size field. Offsets: 0 opCode, 2 size, 4 source, 8
		// target, 10 accessPoint, 14 MAC, 20 IP, 24 mask, 28 gateway, 32 host name, 64 DNS1, 68
		// DNS2, 72 DHCP, 73 password (16 bytes).
		ByteBuffer buffer = ByteBuffer.allocate(89);
		// opCode byte.
		buffer.put((byte)18);
		// padding byte.
		buffer.put((byte)0);
		// size short.
		buffer.putShort((short)89);
		// source int.
		buffer.putInt(0);
		// target short.
		buffer.putShort((short)4721);
		// accessPoint int.
		buffer.putInt(309395584);
		// addrs[0-3]
		buffer.put(getBytesAfterSplit(moxa.getMacAddress(), "-", 6, 16));
		// Each address always fills its 4 bytes, even when unset or malformed, so later offsets do
		// not shift.
		buffer.put(getBytesAfterSplit(moxa.getIpAddress(), "\\.", 4, 10));
		buffer.put(getBytesAfterSplit(moxa.getSubnetMask(), "\\.", 4, 10));
		buffer.put(getBytesAfterSplit(moxa.getGatewayAddress(), "\\.", 4, 10));
		// hostname char[32].
		if (moxa.getHostName() != null)
                    buffer.put(moxa.getHostName().getBytes());
		// Jumps past the rest of the 32-byte host name slot (32 + 32 = 64). The skipped bytes stay
		// zero, and a null host name leaves the whole slot zero.
		buffer.position(64);
		// dns[1-2]
                buffer.put(getBytesAfterSplit(moxa.getDns1(), "\\.", 4, 10));
                buffer.put(getBytesAfterSplit(moxa.getDns2(), "\\.", 4, 10));
		// ipassignment (DHCP enabled) byte.
                buffer.put(moxa.isDhcp() ? (byte)1 : (byte)0);
		// password in the remaining bytes; a longer one is cut to the 16-byte field.
		byte[] passwordBytes = password.getBytes();
                buffer.put(passwordBytes, 0, Math.min(passwordBytes.length, buffer.remaining()));

		// The full 89-byte array is sent, including any zero bytes after a shorter password.
		DatagramPacket packet = new DatagramPacket(buffer.array(), 
					buffer.array().length, address, NECIDClient.NECID_PORT);

		// Same order as sendSearch: receiver first, then send, then join.
		thread.start();
                if (!socket.isClosed())
                    socket.send(packet);
		thread.join();
	}
}
