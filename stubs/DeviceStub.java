/*
 * Stand-in for the Moxa (NECID) and Netbiter (HICP) devices, which this machine lacks. It is no
 * device's software: it is written from the program's own clients and parsers, and plays the
 * devices given on its command line, on this machine only. It answers UDP 4800 (NECID) and 3250
 * (HICP), replies only to the sender, and ignores senders that are not on this machine.
 *
 *   java stubs/DeviceStub.java KIND,MAC,IP,MASK,GATEWAY,HOST,DNS1,DNS2,DHCP,PASSWORD[,PASSWORD_REQUIRED] ...
 *
 * KIND is moxa or netbiter; DHCP and PASSWORD_REQUIRED (netbiter only, true by default) are true
 * or false. Settings change only through configuration messages; every reply is computed from the
 * current settings.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DeviceStub implements AutoCloseable {
	/** NECID result and error code answered to a wrong password. */
	public static final int WRONG_PASSWORD = 1;

	/** One played device and its current settings. */
	public static class Device {
		public final boolean moxa;
		public final String mac, password;
		public final boolean passwordRequired;
		public String ip, mask, gateway, host, dns1, dns2;
		public boolean dhcp;

		Device(String spec) {
			String[] f = spec.split(",", -1);
			moxa = f[0].equals("moxa");
			mac = f[1]; ip = f[2]; mask = f[3]; gateway = f[4]; host = f[5];
			dns1 = f[6]; dns2 = f[7]; dhcp = Boolean.parseBoolean(f[8]); password = f[9];
			passwordRequired = f.length < 11 || Boolean.parseBoolean(f[10]);
		}

		@Override
		public String toString() {
			return String.format("%s %s ip=%s mask=%s gw=%s host=%s dns=%s,%s dhcp=%s",
					moxa ? "moxa" : "netbiter", mac, ip, mask, gateway, host, dns1, dns2, dhcp);
		}
	}

	public final List<Device> devices = new ArrayList<>();
	private final DatagramSocket necid = new DatagramSocket(4800);
	private final DatagramSocket hicp = new DatagramSocket(3250);

	public DeviceStub(String... specs) throws IOException {
		for (String spec : specs)
			devices.add(new Device(spec));
		serve(necid, this::answerNecid);
		serve(hicp, this::answerHicp);
	}

	public static void main(String[] args) throws Exception {
		DeviceStub stub = new DeviceStub(args);
		stub.devices.forEach(System.out::println);
		System.out.println("Answering on UDP 4800 and 3250; Ctrl+C ends.");
		Thread.currentThread().join();
	}

	@Override
	public void close() {
		necid.close();
		hicp.close();
	}

	private void serve(DatagramSocket socket, Function<byte[], List<byte[]>> answer) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[2048];
			while (!socket.isClosed()) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(request);
					if (!request.getAddress().isLoopbackAddress())
						continue;
					byte[] data = new byte[request.getLength()];
					System.arraycopy(buffer, 0, data, 0, data.length);
					for (byte[] reply : answer.apply(data))
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				} catch (IOException ex) {
					if (!socket.isClosed())
						System.err.println(ex);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Search (opcode 1, 8 bytes) and configuration (opcode 18, 89 bytes). */
	private synchronized List<byte[]> answerNecid(byte[] in) {
		List<byte[]> replies = new ArrayList<>();
		for (Device d : devices) {
			if (!d.moxa)
				continue;
			if (in.length == 8 && in[0] == 1) {
				replies.add(necidReply(129, d));
			} else if (in.length == 89 && in[0] == 18 && d.mac.equalsIgnoreCase(String.format(
					"%02x-%02x-%02x-%02x-%02x-%02x", in[14], in[15], in[16], in[17], in[18], in[19]))) {
				if (!text(in, 73, 16).equals(d.password)) {
					replies.add(ByteBuffer.allocate(8).put((byte) 145).put((byte) WRONG_PASSWORD)
							.putShort((short) 8).order(ByteOrder.LITTLE_ENDIAN).putInt(WRONG_PASSWORD).array());
					continue;
				}
				d.ip = address(in, 20);
				d.mask = address(in, 24);
				d.gateway = address(in, 28);
				d.host = text(in, 32, 32);
				d.dns1 = address(in, 64);
				d.dns2 = address(in, 68);
				d.dhcp = in[72] == 1;
				System.out.println("configured " + d);
				replies.add(necidReply(145, d));
			}
		}
		return replies;
	}

	/** A reply with result 0: 129 up to the IP, 145 with all settings. */
	private static byte[] necidReply(int opcode, Device d) {
		ByteBuffer b = ByteBuffer.allocate(opcode == 129 ? 24 : 73);
		b.put((byte) opcode).put((byte) 0).putShort((short) b.capacity()).putInt(0);
		b.putInt(309395584).putShort((short) 4721);
		for (String part : d.mac.split("-"))
			b.put((byte) Integer.parseInt(part, 16));
		b.put(bytes(d.ip));
		if (opcode == 145) {
			b.put(bytes(d.mask)).put(bytes(d.gateway));
			byte[] host = d.host.getBytes(StandardCharsets.US_ASCII);
			b.put(host, 0, Math.min(host.length, 32)).position(64);
			b.put(bytes(d.dns1)).put(bytes(d.dns2)).put((byte) (d.dhcp ? 1 : 0));
		}
		return b.array();
	}

	/** Search ("Module Scan" and NUL) and "Configure: MAC;..." messages. */
	private synchronized List<byte[]> answerHicp(byte[] in) {
		List<byte[]> replies = new ArrayList<>();
		String message = new String(in, StandardCharsets.US_ASCII);
		Map<String, String> fields = new HashMap<>();
		for (String field : message.split(";")) {
			String[] pair = field.split(": | = ", 2);
			fields.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		for (Device d : devices) {
			if (d.moxa)
				continue;
			if (message.equals("Module Scan\0")) {
				replies.add(hicpReply(d));
			} else if (d.mac.equalsIgnoreCase(fields.get("Configure"))
					&& (!d.passwordRequired || d.password.equals(fields.get("Password")))) {
				d.ip = fields.get("IP");
				d.mask = fields.get("SN");
				d.gateway = fields.get("GW");
				d.dhcp = "ON".equals(fields.get("DHCP"));
				d.host = fields.get("HN");
				d.dns1 = fields.get("DNS1");
				d.dns2 = fields.get("DNS2");
				System.out.println("configured " + d);
				replies.add(hicpReply(d));
			}
		}
		return replies;
	}

	private static byte[] hicpReply(Device d) {
		return String.format("Protocol version = 1.10;FB type = NETBITER;Module version = 2.0.1;"
				+ "MAC = %s;IP = %s;SN = %s;GW = %s;DHCP = %s;PSWD = %s;HN = %s;DNS1 = %s;DNS2 = %s;",
				d.mac, d.ip, d.mask, d.gateway, d.dhcp ? "ON" : "OFF", d.passwordRequired ? "ON" : "OFF",
				d.host, d.dns1, d.dns2).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] bytes(String address) {
		byte[] b = new byte[4];
		String[] parts = address.split("\\.");
		for (int i = 0; i < 4 && parts.length == 4; i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}

	private static String address(byte[] in, int offset) {
		return String.format("%d.%d.%d.%d", in[offset] & 0xff, in[offset + 1] & 0xff,
				in[offset + 2] & 0xff, in[offset + 3] & 0xff);
	}

	private static String text(byte[] in, int offset, int length) {
		return new String(in, offset, length, StandardCharsets.US_ASCII).trim();
	}
}
