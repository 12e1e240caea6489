/*
 * Feeds hand-built reply packets to NECIDScanResponse and HICPScanResponse and checks the devices
 * or exceptions they give. It also captures the configuration datagrams that NECIDClient and
 * HICPClient send, by binding a loopback socket on the protocol's port. necidReply and hicpReply
 * build the replies field by field, and sendConfiguration starts a client, sends one
 * configuration, stops it and returns the bytes received.
 */
package elsato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the NECID and HICP replies the program parses and of the configuration requests it
 * sends.
 */
public class ProtocolTest {
	@Test
	public void necidScanResponseRules() throws Exception {
		// A search reply (129) yields only MAC and IP; a configuration reply (145) yields every
		// setting.
		AbstractDevice search = NECIDScanResponse.getDevice(packet(necidReply(129)));
		assertEquals("00-1a-2b-3c-4d-5e 127.0.0.9 null null null false", describe(search));
		AbstractDevice configured = NECIDScanResponse.getDevice(packet(necidReply(145)));
		assertEquals("00-1a-2b-3c-4d-5e 127.0.0.9 255.255.0.0 host 127.0.0.53 true", describe(configured));
		assertEquals("127.0.0.1 127.0.0.54", configured.getGatewayAddress() + " " + configured.getDns2());

		// Each packet below differs from a valid reply in one place: an opcode of 18, one byte
		// short, byte 8 zeroed or byte 13 zeroed. Each must be rejected with
		// IllegalArgumentException.
		byte[] wrongOpcode = necidReply(129);
		wrongOpcode[0] = 18;
		assertRejected(packet(wrongOpcode));
		byte[] shorter = necidReply(129);
		assertRejected(new DatagramPacket(shorter, shorter.length - 1));
		byte[] wrongAccessPoint = necidReply(129);
		wrongAccessPoint[8] = 0;
		assertRejected(packet(wrongAccessPoint));
		byte[] wrongTarget = necidReply(145);
		wrongTarget[13] = 0;
		assertRejected(packet(wrongTarget));

		// With byte 1 set to 2 and 300 written little-endian at offset 4, parsing must throw an
		// IOException whose message is that number.
		byte[] failed = necidReply(145);
		failed[1] = 2;
		ByteBuffer.wrap(failed).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 300);
		try {
			NECIDScanResponse.getDevice(packet(failed));
			fail("a nonzero result is an error");
		} catch (IOException ex) {
			assertEquals("300", ex.getMessage());
		}
	}

	@Test
	public void hicpScanResponseRules() throws Exception {
		NetbiterDevice device = (NetbiterDevice) HICPScanResponse.getDevice(packet(hicpReply("ON", "OFF", "nb")));
		assertEquals("00-30-11-00-00-01 127.0.0.9 255.0.0.0 nb 127.0.0.53 true", describe(device));
		// The version text 1.10 becomes the double 1.1.
		assertEquals("1.1 NETBITER 2.0.1 false", device.getProtocolVersion() + " " + device.getFBType()
				+ " " + device.getVersion() + " " + device.isAuthenticationRequired());

		// Only the exact text ON sets a flag; an empty host name becomes "".
		device = (NetbiterDevice) HICPScanResponse.getDevice(packet(hicpReply("on", "ON", "")));
		assertFalse(device.isDhcp());
		assertTrue(device.isAuthenticationRequired());
		assertEquals("", device.getHostName());

		try {
			// A reply with two fields instead of twelve is rejected.
			HICPScanResponse.getDevice(packet("Protocol version = 1.10;MAC = 00-30-11-00-00-01;".getBytes()));
			fail("not 12 fields");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void necidConfigurationLayout() throws Exception {
		// The gateway is malformed, DNS 1 is null and DNS 2 has only three parts.
		MoxaDevice moxa = new MoxaDevice("00-1a-2b-3c-4d-5e", "127.0.0.9", "255.255.0.0", "127.0.x.1",
				"host", null, "127.0.0", true);
		byte[] sent = sendConfiguration(new NECIDClient(), NECIDClient.NECID_PORT, moxa, "secret");
		// 89 bytes in big-endian order: opcode 18, a zero byte, the length, a zero int, the two
		// constants in request order, MAC at 14, IP at 20, mask at 24, gateway at 28 and host name
		// from 32; DNS 1 and 2 at 64 and 68 stay zero.
		ByteBuffer expected = ByteBuffer.allocate(89).put((byte) 18).put((byte) 0).putShort((short) 89)
				.putInt(0).putShort((short) 4721).putInt(309395584)
				.put(new byte[] { 0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e }).put(new byte[] { 127, 0, 0, 9 })
				.put(new byte[] { (byte) 255, (byte) 255, 0, 0 })
				// A malformed gateway, a missing DNS 1 and a short DNS 2 are sent as zeros.
				.put(new byte[4]).put("host".getBytes());
		// Offset 72 is the DHCP flag, and 73 begins the 16-byte password, which ends the packet at
		// 89.
		expected.position(72).put((byte) 1).put("secret".getBytes());
		assertArrayEquals(expected.array(), sent);

		// A password longer than its 16-byte field is cut to it.
		sent = sendConfiguration(new NECIDClient(), NECIDClient.NECID_PORT, moxa, "0123456789abcdefXYZ");
		// Only the first 16 characters land at 73, exactly overwriting the shorter password.
		expected.position(73).put("0123456789abcdef".getBytes());
		assertArrayEquals(expected.array(), sent);
	}

	@Test
	public void hicpConfigurationText() throws Exception {
		NetbiterDevice netbiter = new NetbiterDevice("00-30-11-00-00-01", "127.0.0.9", "255.0.0.0",
				"127.0.0.1", "nb", "127.0.0.53", "127.0.0.54", false);
		String settings = "IP = 127.0.0.9;SN = 255.0.0.0;GW = 127.0.0.1;DHCP = OFF;HN = nb;"
				+ "DNS1 = 127.0.0.53;DNS2 = 127.0.0.54;";
		// A new NetbiterDevice requires authentication, so the password field follows the MAC.
		assertEquals("Configure: 00-30-11-00-00-01;Password: pw;" + settings,
				new String(sendConfiguration(new HICPClient(), HICPClient.HICP_PORT, netbiter, "pw")));
		netbiter.setAuthenticationRequired(false);
		// Without authentication the password is left out even though one is passed.
		assertEquals("Configure: 00-30-11-00-00-01;" + settings,
				new String(sendConfiguration(new HICPClient(), HICPClient.HICP_PORT, netbiter, "pw")));
	}

	/** Sends with the client to a socket of this test's on the protocol's port, and returns what came. */
	private static byte[] sendConfiguration(Client client, int port, AbstractDevice device, String password)
			throws Exception {
		InetAddress address = InetAddress.getLoopbackAddress();
		// The socket is bound before the client starts, so the configuration datagram has a
		// receiver; the two-second timeout fails the test if nothing arrives.
		try (DatagramSocket socket = new DatagramSocket(port, address)) {
			client.start(100);
			try {
				client.sendConfiguration(address, device, password);
			} finally {
				client.stop();
			}
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.setSoTimeout(2000);
			socket.receive(packet);
			// Only the received length is kept, not the whole 2048-byte buffer.
			return Arrays.copyOf(packet.getData(), packet.getLength());
		}
	}

	private static byte[] necidReply(int opcode) {
		// The length field is the buffer capacity, 24 for a search reply and 73 for a
		// configuration reply, and the fields follow each other from offset 0.
		ByteBuffer b = ByteBuffer.allocate(opcode == 129 ? 24 : 73);
		b.put((byte) opcode).put((byte) 0).putShort((short) b.capacity()).putInt(0).putInt(309395584)
				.putShort((short) 4721).put(new byte[] { 0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e })
				.put(new byte[] { 127, 0, 0, 9 });
		if (opcode == 145) {
			b.put(new byte[] { (byte) 255, (byte) 255, 0, 0 }).put(new byte[] { 127, 0, 0, 1 }).put("host".getBytes());
			// Jumping to 64 leaves the rest of the 32-byte host field, offsets 36 to 63, as zeros.
			b.position(64);
			b.put(new byte[] { 127, 0, 0, 53 }).put(new byte[] { 127, 0, 0, 54 }).put((byte) 1);
		}
		return b.array();
	}

	private static byte[] hicpReply(String dhcp, String password, String hostName) {
		// Twelve fields; dhcp, password and hostName fill the DHCP, PSWD and HN values.
		return String.format("Protocol version = 1.10;FB type = NETBITER;Module version = 2.0.1;"
				+ "MAC = 00-30-11-00-00-01;IP = 127.0.0.9;SN = 255.0.0.0;GW = 127.0.0.1;DHCP = %s;"
				+ "PSWD = %s;HN = %s;DNS1 = 127.0.0.53;DNS2 = 127.0.0.54;", dhcp, password, hostName).getBytes();
	}

	private static DatagramPacket packet(byte[] data) {
		return new DatagramPacket(data, data.length);
	}

	private static void assertRejected(DatagramPacket packet) throws IOException {
		try {
			NECIDScanResponse.getDevice(packet);
			fail("not an NECID reply");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static String describe(AbstractDevice d) {
		// Order matches the expected strings: MAC, IP, mask, host name, DNS 1, DHCP.
		return String.join(" ", d.getMacAddress(), d.getIpAddress(), d.getSubnetMask(), d.getHostName(),
				d.getDns1(), String.valueOf(d.isDhcp()));
	}
}
