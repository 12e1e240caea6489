package elsato;

import java.util.EventListener;

/**
 * Listener for the responses a client receives. A client calls it from its
 * receiver thread once for every datagram that arrives.
 * 
 * @see Client
 * @see PacketRecievedEvent
 *
 */
public interface PacketRecievedListener extends EventListener {
	/**
	 * Called with each received response.
	 * 
	 * @param event The event carrying the received packet.
	 */
	void packetRecieved(PacketRecievedEvent event);
}
