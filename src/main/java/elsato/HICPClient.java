package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * An HICP implementation for the abstract client. This class will manually 
 * send an HICP search and HICP configuration packet and fire a concrete event 
 * upon successfully receiving the respective response.
 * 
 * @see Client
 *
 */
public class HICPClient extends Client {
	/**
	 * The default HICP broadcast address.
	 */
	public static final String HICP_ADDRESS = "255.255.255.255";
	/**
	 * The default HICP port.
	 */
	public static final int HICP_PORT = 3250;
	/**
	 * The default HICP search command.
	 */
	private static final String MODULE_SCAN = "Module Scan\0";
	/**
	 * The default HICP timeout.
	 */
	public static final int HICP_TIMEOUT = 3000;
	
	/**
	 * This method constructs and sends an HICP search packet. After the packet
	 * has been sent, this method will take steps to manage and clean up the 
	 * receiving thread, as needed.
         * 
         * @param address The address to send the packet to.
         * @throws InterruptedException Thrown if the thread cannot be joined.
         * @throws IOException Thrown if the packet could not be sent.
	 * @see Client
	 */
	@Override
	public void sendSearch(InetAddress address) throws InterruptedException, IOException {
		// The command is 12 characters including its trailing NUL, so 12 bytes go on the wire and
		// the NUL is part of the payload.
		DatagramPacket packet = new DatagramPacket(HICPClient.MODULE_SCAN.getBytes(),
				HICPClient.MODULE_SCAN.length(), address, HICPClient.HICP_PORT);

		// The receiver starts before the send so a reply that arrives right after the broadcast is
		// not missed. The join then blocks this caller until the receiving thread ends.
		thread.start();
                // When the socket is already closed, nothing is sent, but the thread is still
                // started and joined.
                if (!socket.isClosed())
                    socket.send(packet);
		thread.join();
	}

	/**
	 * This method constructs an HICP unicast packet for sending desired 
	 * configuration settings. After the packet has been sent, this method will 
	 * take steps to manage and clean up the receiving thread, as needed.
	 * 
         * @param address The unicast address to send the packet across.
         * @param device The device to send the configuration to.
         * @param password The password to use for authentication, if needed.
         * @throws InterruptedException Thrown if the thread cannot be joined.
         * @throws IOException Thrown if the packet could not be sent.
	 * @see Client
	 */
	@Override
	public void sendConfiguration(InetAddress address, AbstractDevice device, String password) 
			throws InterruptedException, IOException {
                // The cast throws ClassCastException for any device that is not a NetbiterDevice.
                NetbiterDevice netbiterDevice = (NetbiterDevice)device;
		StringBuffer buffer = new StringBuffer();
		buffer.append(String.format("Configure: %s;", 
				netbiterDevice.getMacAddress()));
                // The Password field is added only when the device's flag is set, and it always
                // follows Configure.
                if (netbiterDevice.isAuthenticationRequired())
                    buffer.append(String.format("Password: %s;", password));
		buffer.append(String.format("IP = %s;", 
				netbiterDevice.getIpAddress()));
		buffer.append(String.format("SN = %s;", 
				netbiterDevice.getSubnetMask()));
		buffer.append(String.format("GW = %s;", 
				netbiterDevice.getGatewayAddress()));
		// DHCP is written as "ON" or "OFF".
		buffer.append(String.format("DHCP = %s;", 
				netbiterDevice.isDhcp() ? "ON" : "OFF"));
                buffer.append(String.format("HN = %s;", 
				netbiterDevice.getHostName()));
                buffer.append(String.format("DNS1 = %s;", 
				netbiterDevice.getDns1()));
                buffer.append(String.format("DNS2 = %s;", 
				netbiterDevice.getDns2()));
		byte[] data = buffer.toString().getBytes();
		DatagramPacket packet = new DatagramPacket(data, data.length, address, 
				HICPClient.HICP_PORT);
		
		// Same order as sendSearch: receiver first, then send, then join.
		thread.start();
                if (!socket.isClosed())
                    socket.send(packet);
		thread.join();
	}
}
