package elsato;

import java.net.DatagramPacket;
import java.util.EventObject;

/**
 * Concrete event to be fired after a successful receipt of a response to a send
 * command. This event will pass along the packet data received. This event 
 * should be cast to a ScanRecievedEvent in order to retrieve a device to avoid 
 * more unnecessaery try/catches.
 * 
 * @see ScanResponse
 * @see ScanRecievedEvent
 *
 */
public class PacketRecievedEvent extends EventObject {
	/**
	 * General packet to offer the receiver of the event.
	 */
	private DatagramPacket packet;
	
	/**
	 * Default Constructor. Calls the superclass's constructor.
	 * 
	 * @param source The source of the event.
	 * @param packet The packet from the response.
	 * @see EventObject
	 */
	public PacketRecievedEvent(Object source, DatagramPacket packet) {
		super(source);
		// The packet is kept by reference, not copied, so later changes to the same DatagramPacket
		// show through getPacket.
		this.packet = packet;
	}
	
	/**
	 * Retrieves the packet of a respone.
	 * 
	 * @return The general packet.
	 */
	public DatagramPacket getPacket() {
		return this.packet;
	}
}
