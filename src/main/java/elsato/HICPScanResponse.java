package elsato;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * An HICP implementation for the abstract scan response class. This class will 
 * analyze an HICP packet. An HICP packet has data on a unique Netbiter device 
 * upon a successful response to a scan or configuration request. Concrete 
 * events can and are thrown by this class upon a successful receipt of a 
 * response. If the packet is not in the correct format for HICP commands, an
 * error will be thrown.
 * 
 * @see ScanResponse
 *
 */
public class HICPScanResponse extends ScanResponse {
	/**
	 * Overridden constructor. Calls the superclass's constructor.
	 * 
	 * @param packet The packet this instance will analyze. It should be in the 
         *               HICP format.
	 * @throws IllegalArgumentException Thrown if the packet is not of the HICP 
         *                                  type with any of it fields being 
         *                                  inaccurate.
         * @throws IOException Thrown if the packet could not be analyzed.
	 * @see ScanResponse
	 */
	public HICPScanResponse(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
		super(packet);
	}

	/**
	 * Strips a specified ASCII string of HICP field tags and returns the value 
         * after the field tag.
	 * 
	 * @param data The field data to strip.
	 * @return The value after the field tag, or null if there is none.
	 */
	protected static String getValueAfterSplit(String data) {
		String[] fieldData = data.split(" = ");
		if (fieldData.length < 2)
			return null;
		return fieldData[1];
	}

	/**
	 * Analyzes a packet in the HICP format and builds a NetbiterDevice from
         * the values of its field tags.
	 * 
	 * @param packet The packet to analyze.
	 * @return The device in NetbiterDevice format from the information gathered
         *         from the packet.
         * @throws IllegalArgumentException Thrown if the packet is not of the 
         *                                  HICP type with any of its fields
         *                                  being inaccurate.
         * @throws IOException Thrown if the packet could not be analyzed.
	 * @see AbstractDevice
	 * @see NetbiterDevice
	 */
	protected static AbstractDevice stripPacketData(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
		// The whole backing array is decoded, and trim strips the trailing NUL and whitespace
		// padding. split drops trailing empty fields, so a closing ';' does not change the count.
		String[] packetData = new String(packet.getData()).trim().split(";");
		// Exactly 12 fields are required. Index 3 is the MAC, 4 to 6 are the addresses, 7 is DHCP,
		// 8 is authentication, 9 is the host name, and 10 and 11 are DNS.
		if (packetData.length != 12)
			throw new IllegalArgumentException("Illegal packet, not a HICP" +
					" scan response packet.");
		
		double protocolVersion = 0;
		try {
			// A version that is not a number leaves the value at 0.
			protocolVersion = Double.parseDouble(getValueAfterSplit(packetData[0]));
		} catch(NumberFormatException e) {
			/* Empty body, acts as default value instead of exception. */
		}
		String fbType = getValueAfterSplit(packetData[1]);
		String version = getValueAfterSplit(packetData[2]);
		String macAddress = getValueAfterSplit(packetData[3]);
		String ipAddress = getValueAfterSplit(packetData[4]);
		String subnetMask = getValueAfterSplit(packetData[5]);
		String gatewayAddress = getValueAfterSplit(packetData[6]);
		// Only the exact text "ON" counts as enabled; "on" or "OFF" gives false.
		boolean dhcp = 
				getValueAfterSplit(packetData[7]).compareTo("ON") == 0;
		boolean authentication = 
				getValueAfterSplit(packetData[8]).compareTo("ON") == 0;
		String hostName = getValueAfterSplit(packetData[9]);
		// An empty host name field comes back as null and is stored as "".
		if (hostName == null)
                    hostName = "";
                String dns1 = getValueAfterSplit(packetData[10]);
                String dns2 = getValueAfterSplit(packetData[11]);

		NetbiterDevice device = new NetbiterDevice(macAddress, ipAddress, 
				subnetMask, gatewayAddress, hostName, dns1, dns2, dhcp);
		device.setProtocolVersion(protocolVersion);
		device.setFBType(fbType);
		device.setVersion(version);
		device.setAuthenticationRequired(authentication);
		return device;
	}

	/**
	 * Converts and analyzes packet data in the HICP format to a device.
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
