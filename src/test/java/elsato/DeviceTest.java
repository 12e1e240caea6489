/*
 * Checks the device model through MoxaDevice and NetbiterDevice. overwrite copies settings only
 * between devices of one class whose MAC text is equal, and it fires one change event for each
 * property that changes. compareTo orders by MAC, and isReachable depends on the device class. The
 * device helper gives every setting the same fixed values, so two devices it builds differ only by
 * class and MAC.
 */
package elsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The device model: overwrite, compareTo, isReachable and the change events bound views follow.
 */
public class DeviceTest {
	@Test
	public void overwriteCopiesSettingsOntoSameTypeAndMac() {
		MoxaDevice listed = new MoxaDevice("00-1a-2b-3c-4d-5e", "127.0.0.9", null, null, null, null, null, false);
		List<String> changes = new ArrayList<>();
		listed.addPropertyChangeListener(evt -> changes.add(evt.getPropertyName()));

		// Neither a Netbiter with the same MAC nor a Moxa whose MAC differs only in letter case
		// may change the listed device, and no event may fire.
		listed.overwrite(device(new NetbiterDevice(), "00-1a-2b-3c-4d-5e"));
		listed.overwrite(device(new MoxaDevice(), "00-1A-2B-3C-4D-5E"));
		assertEquals("127.0.0.9", listed.getIpAddress());
		assertTrue(changes.isEmpty());

		listed.overwrite(device(new MoxaDevice(), "00-1a-2b-3c-4d-5e"));
		assertEquals("00-1a-2b-3c-4d-5e 127.0.0.31 255.255.0.0 127.0.0.1 new 127.0.0.53 127.0.0.54 true",
				String.join(" ", listed.getMacAddress(), listed.getIpAddress(), listed.getSubnetMask(),
						listed.getGatewayAddress(), listed.getHostName(), listed.getDns1(), listed.getDns2(),
						String.valueOf(listed.isDhcp())));
		// The MAC is already equal, so it fires no event; each other setting changed and fires
		// once, in this order.
		assertEquals(Arrays.asList("ipAddress", "subnetMask", "gatewayAddress", "hostName", "dns1", "dns2", "dhcp"),
				changes);

		NetbiterDevice netbiter = device(new NetbiterDevice(), "00-30-11-00-00-01");
		NetbiterDevice scanned = device(new NetbiterDevice(), "00-30-11-00-00-01");
		scanned.setProtocolVersion(1.1);
		scanned.setFBType("NETBITER");
		scanned.setVersion("2.0.1");
		scanned.setAuthenticationRequired(false);
		// The Netbiter-only fields set above must reach the listed Netbiter as well.
		netbiter.overwrite(scanned);
		assertEquals("1.1 NETBITER 2.0.1 false", netbiter.getProtocolVersion() + " " + netbiter.getFBType() + " "
				+ netbiter.getVersion() + " " + netbiter.isAuthenticationRequired());
	}

	@Test
	public void compareToOrdersByMacAndIsReachable() {
		MoxaDevice first = device(new MoxaDevice(), "00-1a-00-00-00-01");
		NetbiterDevice second = device(new NetbiterDevice(), "00-1a-00-00-00-02");
		assertTrue(first.compareTo(second) < 0);
		assertTrue(second.compareTo(first) > 0);
		// Compared with an object that is not a device, compareTo answers 1.
		assertEquals(1, first.compareTo("00-1a-00-00-00-01"));

		// The Moxa device is pinged at its address on this machine, and an address that does not
		// resolve is unreachable; a Netbiter is always reachable. "[bad" fails without a lookup.
		first.setIpAddress("127.0.0.1");
		assertTrue(first.isReachable());
		first.setIpAddress("[bad");
		assertFalse(first.isReachable());
		second.setIpAddress("[bad");
		assertTrue(second.isReachable());
	}

	/**
	 * Returns the same object typed as given, so callers keep the concrete class without a cast.
	 */
	private static <T extends AbstractDevice> T device(T device, String mac) {
		device.setMacAddress(mac);
		device.setIpAddress("127.0.0.31");
		device.setSubnetMask("255.255.0.0");
		device.setGatewayAddress("127.0.0.1");
		device.setHostName("new");
		device.setDns1("127.0.0.53");
		device.setDns2("127.0.0.54");
		device.setDhcp(true);
		return device;
	}
}
