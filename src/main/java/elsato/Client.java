/*
 * Base for UDP discovery clients. start opens a datagram socket that allows broadcast and has a
 * receive timeout, and prepares a receiver thread. Subclasses send the search and configuration
 * requests. Each datagram the thread receives is passed to every registered
 * PacketRecievedListener. The thread reads until it is interrupted, the socket closes or a receive
 * fails, which includes the timeout running out with no datagram; stop ends the thread and closes
 * the socket, so start must come first.
 */
package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.swing.event.EventListenerList;

public abstract class Client
{

    /**
     * Search address, from the system property elsato.address; by default the limited broadcast
     * address. Sending to that needs setBroadcast(true), which start sets.
     */
    public static final String ADDRESS = System.getProperty("elsato.address", "255.255.255.255");
    /**
     * Milliseconds; the search task passes it to start as the socket receive timeout, so a silence
     * this long ends the receiver thread.
     */
    public static final int TIMEOUT = 3000;

    /**
     * Runs on its own thread, so listeners are called there and not on the Swing event dispatch
     * thread.
     */
    public class PacketRecieverThread extends Thread
    {
        public PacketRecieverThread(DatagramSocket socket)
        {
            this.socket = socket;
        }


        @Override
        public void run()
        {
            while (!isInterrupted())
            {
                try
                {
                    if (!socket.isClosed())
                    {
                        DatagramPacket packet = recieveResponse();
                        firePacketRecievedEvent(new PacketRecievedEvent(this, packet));
                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception ex)
                {
                    // Any failure ends the loop. This includes SocketTimeoutException when TIMEOUT
                    // ms pass without a datagram, and SocketException when stop closes the socket
                    // during a receive.
                    break;
                }
            }
        }

        private synchronized DatagramPacket recieveResponse() throws IOException
        {
            // A fresh 2048-byte buffer for each datagram, so earlier packets passed to listeners
            // are never overwritten; a longer datagram is cut to 2048 bytes.
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            if (!isInterrupted())
            {
                if (!socket.isClosed())
                {
                    socket.receive(packet);
                }
            }
            return packet;
        }

        private DatagramSocket socket;
    }

    public void start(int timeout) throws SocketException
    {
        // Binds to a port chosen by the system; replies come back to that port.
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
        socket.setBroadcast(true);
        // The receiver thread is created here but not started.
        thread = new PacketRecieverThread(socket);
    }

    public abstract void sendSearch(InetAddress endpoint) throws InterruptedException, IOException;
   
    public abstract void sendConfiguration(InetAddress endpoint, AbstractDevice device, String password) throws InterruptedException, IOException;
   
    public void stop()
    {
        // Interrupting alone does not wake a blocked receive; the close below makes receive throw,
        // and that ends run.
        if(thread.isAlive())
        {
            thread.interrupt();
        }
        if (socket.isConnected())
        {
            socket.disconnect();
        }
        if (!socket.isClosed())
        {
            socket.close();
        }
    }
    
    private void firePacketRecievedEvent(PacketRecievedEvent event)
    {
        // Listeners run one after another on the receiver thread, so a slow listener delays the
        // next receive.
        for(PacketRecievedListener listener : this.listeners.getListeners(PacketRecievedListener.class))
        {
            listener.packetRecieved(event);
        }
    }
    
    public void addPacketRecievedListener(PacketRecievedListener listener)
    {
        this.listeners.add(PacketRecievedListener.class, listener);
    }

    public void removePacketRecievedListener(PacketRecievedListener listener)
    {
        this.listeners.remove(PacketRecievedListener.class, listener);
    }

    protected DatagramSocket socket = null;
    protected PacketRecieverThread thread;
    protected EventListenerList listeners = new EventListenerList();
    
}
