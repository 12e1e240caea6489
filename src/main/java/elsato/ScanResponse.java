package elsato;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Abstract base of the responses to a search or configuration request. Each
 * protocol's subclass turns a response packet into a device with its static
 * getDevice method.
 * 
 * @see HICPScanResponse
 * @see NECIDScanResponse
 *
 */
public abstract class ScanResponse {
	/**
	 * Default constructor.
	 * 
	 * @param packet The response packet.
	 * @throws IllegalArgumentException Thrown if the packet is not in the 
	 *                                  protocol's format.
	 * @throws IOException Thrown if the packet could not be analyzed.
	 */
	public ScanResponse(DatagramPacket packet) 
			throws IllegalArgumentException, IOException {
	}
}
