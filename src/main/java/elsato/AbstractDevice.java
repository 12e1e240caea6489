/*
 * Holds the network settings of one device, identified by its MAC address, and reports changes to
 * those settings as bean property events so that bound views can refresh. Every setting except the
 * MAC address has a setter that fires a PropertyChangeEvent named after its field. overwrite
 * copies another instance's settings in through those setters, so listeners see each field that
 * changed. Sorting and the string form both use the MAC address, and isReachable probes the stored
 * IP address.
 */
package elsato;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractDevice implements Comparable
{
    /**
     * Shared by all setters below; listeners added through addPropertyChangeListener receive every
     * event fired on it.
     */
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Assigns fields directly without firing events, since no listener can be registered before
     * construction ends.
     */
    public AbstractDevice(String macAddress, String ipAddress, String subnetMask, String gatewayAddress,
            String hostName, String dns1, String dns2, boolean dhcp) 
    {
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gatewayAddress = gatewayAddress;
        this.hostName = hostName;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dhcp = dhcp;
    }        

    public void addPropertyChangeListener(PropertyChangeListener listener) 
    {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) 
    {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public String toString()
    {
        // A table or list that shows the device as text shows its MAC address, or "null" when none
        // is set.
        return macAddress;
    }

    @Override
    public int compareTo(Object other)
    {
        AbstractDevice device = null;
        if (other instanceof AbstractDevice)
        {
            device = (AbstractDevice) other;
        }
        
        if (device == null)
        {
            return 1;
        }
        // Plain String comparison, so it is case-sensitive: "00:1A" and "00:1a" are different
        // keys. Both MAC addresses must be non-null here.
        return macAddress.compareTo(device.getMacAddress());
    }

    public String getMacAddress() 
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public String getIpAddress() 
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        // The old value is read before assignment so the event carries both values;
        // PropertyChangeSupport sends nothing when old and new are equal and non-null, so setting
        // the same address again notifies no one.
        String old = getIpAddress();
        this.ipAddress = ipAddress;
        pcs.firePropertyChange("ipAddress", old, getIpAddress());
    }

    public String getSubnetMask()
    {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) 
    {
        String old = getSubnetMask();
        this.subnetMask = subnetMask;
        pcs.firePropertyChange("subnetMask", old, getSubnetMask());
    }

    public String getGatewayAddress()
    {
        return gatewayAddress;
    }

    public void setGatewayAddress(String gatewayAddress) 
    {
        String old = getGatewayAddress();
        this.gatewayAddress = gatewayAddress;
        pcs.firePropertyChange("gatewayAddress", old, getGatewayAddress());
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName) 
    {
        String old = getHostName();
        this.hostName = hostName;
        pcs.firePropertyChange("hostName", old, getHostName());
    }

    public String getDns1()
    {
        return dns1;
    }

    public void setDns1(String dns1)
    {
        String old = getDns1();
        this.dns1 = dns1;
        pcs.firePropertyChange("dns1", old, getDns1());
    }

    public String getDns2() 
    {
        return dns2;
    }

    public void setDns2(String dns2) 
    {
        String old = getDns2();
        this.dns2 = dns2;
        pcs.firePropertyChange("dns2", old, getDns2());
    }

    public boolean isDhcp() 
    {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) 
    {
        boolean old = isDhcp();
        this.dhcp = dhcp;
        // The booleans are boxed for the event, so a repeated value fires nothing, just as with
        // the strings.
        pcs.firePropertyChange("dhcp", old, isDhcp());
    }
        
    public boolean isReachable()
    {
        boolean result = false;

        try
        {
            // Name resolution may take a DNS lookup when the stored value is a host name rather
            // than a literal address.
            InetAddress address = InetAddress.getByName(ipAddress);
            if (address != null)
            {
                // Waits up to 3000 ms, and the calling thread blocks for that whole time when no
                // answer comes.
                result = address.isReachable(3000);
            }
        }
        catch(UnknownHostException ex)
        {
            System.err.println(ex);
        }
        catch (IOException ex)
        {
            System.err.println(ex);
        }
        
        // False covers an unreachable host, an unresolvable address and any I/O error; each error
        // is only printed.
        return result;
    }

    public void overwrite(AbstractDevice device)
    {
        // Copies only when both MAC addresses match exactly; otherwise nothing changes. The MAC
        // address itself is never copied, because it is already equal.
        if (device.getMacAddress().compareTo(getMacAddress()) == 0)
        {
            setIpAddress(device.getIpAddress());
            setSubnetMask(device.getSubnetMask());
            setGatewayAddress(device.getGatewayAddress());
            setHostName(device.getHostName());
            setDns1(device.getDns1());
            setDns2(device.getDns2());
            setDhcp(device.isDhcp());
        }
    }
    
    /**
     * Every field stays null or false until the constructor assigns it.
     */
    protected String macAddress = null;
    protected String ipAddress = null;
    protected String subnetMask = null;
    protected String gatewayAddress = null;
    protected String hostName = null;
    protected String dns1 = null;
    protected String dns2 = null;
    protected boolean dhcp = false;
    
}
