/*
 * Plain mutable holder for a static IP setup: an address with its prefix length, a gateway and two
 * DNS servers, which the constructor copies into public fields.
 */
package com.galdato.shell.settings.network;

public class AdvancedNetworkConfiguration {
    public String ip;
    public int ipPrefixLength;
    public String gateway;
    public String dns1;
    public String dns2;

    public AdvancedNetworkConfiguration(String ip, int ipPrefixLength, String gateway, String dns1, String dns2) {
        this.ip = ip;
        this.ipPrefixLength = ipPrefixLength;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }
}
