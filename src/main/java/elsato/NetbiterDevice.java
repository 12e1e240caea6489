package elsato;

/**
 * An HICP implementation for the abstract device class. This class will 
 * incorporate the information needed about an HICP-compatible device, such as a
 * Netbiter device.
 * 
 * @see AbstractDevice
 *
 */
public class NetbiterDevice extends AbstractDevice {	
	/**
	 * HICP protocol version. Identifies the Netbiter's protocol version.
	 */
	private double protocolVersion = 0;
	/**
	 * HICP fbType field. Function block type.
	 */
	private String fbType = null;
	/**
	 * HICP version. Function block's version.
	 */
	private String version = null;
	/**
	 * HICP Authentication field. Determines if HICP authentication is required.
	 */
	private boolean authentication = true;
	
	/**
         * A default parameterless constructor which calls an overriden
         * super-constructor with all null parameters.
	 * 
	 * @see AbstractDevice
	 */
	public NetbiterDevice() {
		// All fields are null and DHCP is off. The protocol version is 0, the function block
		// fields are null and authentication counts as required until set.
		this(null, null, null, null, null, null, null, false);
	}
	
	/**
	 * Default Netbiter constructor. Calls the superclass's constructor with the 
         * given information.
	 * @param macAddress The device's MAC address.
         * @param ipAddress The device's IP address.
         * @param subnetMask The device's subnet mask.
         * @param gatewayAddress The device's gateway address.
         * @param hostName The device's host name.
         * @param dns1 The device's first DNS.
         * @param dns2 The device's second DNS.
         * @param dhcp Whether the device uses DHCP or not.
	 * @see AbstractDevice
	 */
	public NetbiterDevice(String macAddress, String ipAddress, 
			String subnetMask, String gatewayAddress, String hostName, 
			String dns1, String dns2, boolean dhcp) {
		super(macAddress, ipAddress, subnetMask, gatewayAddress, hostName, dns1, 
				dns2, dhcp);
	}
	
        /**
         * Overrides the AbstractDevice's isReachable method. An HICP device 
         * is always treated as reachable.
         * @return true, constantly.
         */
        @Override
	public boolean isReachable() {
		// Any reachability check on an HICP device succeeds, whatever the network state.
		return true;
	}
	
	/**
	 * Retrieves the device's HICP protocol version.
	 * @return The device's HICP protocol version.
	 */
	public double getProtocolVersion() {
		return this.protocolVersion;
	}

	/**
	 * Sets the device's HICP protocol version.
	 * @param protocolVersion The device's new HICP protocl version
	 */
	public void setProtocolVersion(double protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * Retrieves the device's HICP function block type.
	 * @return The device's HICP function block type.
	 */
	public String getFBType() {
		return this.fbType;
	}

	/**
	 * Sets the device's HICP function block type.
	 * @param fbType The device's new HICP function block type.
	 */
	public void setFBType(String fbType) {
		this.fbType = fbType;
	}

	/**
	 * Retrieves the device's HICP version.
	 * @return The device's HICP version.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Sets the device's HICP version.
	 * @param version The device's new HICP version.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
        
        /**
         * @return The HICP Authentication field. Determines if HICP 
         * authentication is required.
         */
        public boolean isAuthenticationRequired() {
            // True unless set otherwise. HICPClient.sendConfiguration adds a Password field
            // whenever this is true.
            return this.authentication;
        }
        
        /**
         * @param authentication The HICP Authentication field. Determines if 
         * HICP authentication is required.
         */
        public void setAuthenticationRequired(boolean authentication) {
            this.authentication = authentication;
        }
        
        /**
         * Overwrites this device with the given device if the given device 
         * matches this device's MAC address and it too is of type NetbiterDevice.
         * @param device The device to overwrite this device with.
         */
        @Override
        public void overwrite(AbstractDevice device) {
            // Same rule as MoxaDevice: the type and an exact, case-sensitive MAC must match,
            // otherwise nothing changes. The HICP fields are copied too.
            if (device instanceof NetbiterDevice && 
                    device.getMacAddress().compareTo(getMacAddress()) == 0) {
                super.overwrite(device);
                NetbiterDevice netbiterDevice = (NetbiterDevice)device;
                setProtocolVersion(netbiterDevice.getProtocolVersion());
                setFBType(netbiterDevice.getFBType());
                setVersion(netbiterDevice.getVersion());
                setAuthenticationRequired(netbiterDevice.isAuthenticationRequired());
            }
        }
}
