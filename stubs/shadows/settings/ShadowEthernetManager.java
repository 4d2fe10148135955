// Stand-in for the system's Ethernet service behind android.net.EthernetManager (no such service
// runs under Robolectric): keeps the IP configuration set for each interface and hands it back;
// an interface never configured reads as DHCP.
package shadows.settings;

import android.net.EthernetManager;
import android.net.IpConfiguration;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EthernetManager.class)
public class ShadowEthernetManager {
    private final HashMap<String, IpConfiguration> configurations = new HashMap<>();

    @Implementation
    protected IpConfiguration getConfiguration(String iface) {
        IpConfiguration conf = configurations.get(iface);
        if (conf == null) {
            conf = new IpConfiguration();
            conf.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
        }
        return new IpConfiguration(conf);
    }

    @Implementation
    protected void setConfiguration(String iface, IpConfiguration config) {
        configurations.put(iface, new IpConfiguration(config));
    }
}
