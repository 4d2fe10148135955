package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.network.NetworkConfiguration;
import com.galdato.stbapi.network.NetworkInterfaceStatus;

/** Network control interface. **/
public interface NetworkControl
{
    /** ipconfig methods **/

    /** Sets full network configuration. 
    * @param config Network configuration. Zero value or zero length string member for enum or
    * String type turns on it DHCP counterpart. If corresponding DHCP member turned on
    * other members for it will be ignored.
    * @return DUNESTBAPI_OK - if configuration set.
    *         DUNESTBAPI_INVALID_ARGUMENT - if configuration is invalid.
    *         DUNESTBAPI_FAILED - otherwise. **/
    dunestbapi_result setNetworkConfiguration (NetworkConfiguration config);

    /** Gets full current network configuration.
    * If any member of return NetworkConfiguration has zero value or length equal to zero then
    * corresponding member is off.
    * @return NetworkConfiguration instance filled with current configuration.
    *         Turned off members has zero values.
    *         Null if some error occurred. **/
    NetworkConfiguration getNetworkConfiguration();

    /** Gets system IP address.
    * @return IP address string. **/
    String getIpAddress();

    /** Gets DNS 1 address.
    * @return DNS 1 IP address string. **/
    String getDns1Address();

    /** Gets DNS 2 address.
    * @return DNS 2 IP address string. **/
    String getDns2Address();

    /** Gets default gateway address.
    * @return Default gateway address string. **/
    String getGatewayAddress();

    /** Gets system MAC address.
    * @return MAC address string. **/
    String getMacAddress();

    /** Gets system MAC address for primary active network interface.
    * Primary network is the first ethernet or wireless network interface with enabled link
    * and the last wireless in other case.
    * Returns null if there are no up wireless or ethernet interfaces.
    * @return MAC address string for primary active network interface. **/
    String getPrimaryMacAddress();

    /** Gets network interfaces status. **/
    NetworkInterfaceStatus[] getNetworkStatus();
}
