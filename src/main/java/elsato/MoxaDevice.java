package elsato;

/**
 * A Moxa implementation for the abstract device class. This class will 
 * incorporate the information needed about an NECID-compatible device.
 * 
 * @see AbstractDevice
 * @see NetbiterDevice
 *
 */
public class MoxaDevice extends AbstractDevice {
	/**
         * A default parameterless constructor which calls an overriden
         * super-constructor with all null parameters.
	 * 
	 * @see AbstractDevice
	 */
	public MoxaDevice() {
		// All fields are null and DHCP is off.
		this(null, null, null, null, null, null, null, false);
	}
	
	/**
	 * Default Moxa constructor. Calls the superclass's constructor with the 
         * given information.
	 * @param macAddress The device's MAC address.
         * @param ipAddress The device's IP address.
         * @param subnetMask The device's subnet mask.
         * @param gatewayAddress The device's gateway address.
         * @param hostName The device's host name.
         * @param dns1 The device's first DNS.
         * @param dns2 The device's second DNS.
         * @param dhcp Whether the device uses DHCP or not.
	 * @see NetbiterDevice
	 * @see AbstractDevice
	 */
	public MoxaDevice(String macAddress, String ipAddress, String subnetMask, 
			String gatewayAddress, String hostName, String dns1, String dns2, 
			boolean dhcp) {
		super(macAddress, ipAddress, subnetMask, gatewayAddress, hostName, 
				dns1, dns2, dhcp);
	}
        
        /**
         * Overwrites this device with the given device if the given device 
         * matches this device's MAC address and it too is of type MoxaDevice.
         * @param device The device to overwrite this device with.
         */
        @Override
        public void overwrite(AbstractDevice device) {
            // Both the type and the MAC must match. compareTo is case-sensitive, so "00-1a-..."
            // and "00-1A-..." count as different devices. NECID responses format MACs in lowercase
            // hex.
            if (device instanceof MoxaDevice && 
                    device.getMacAddress().compareTo(getMacAddress()) == 0)
                super.overwrite(device);
        }
}
