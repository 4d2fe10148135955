package com.galdato.stbapi.network;

import android.app.Activity;
import android.util.Log;

import com.galdato.shell.settings.network.AdvancedNetworkConfiguration;
import com.galdato.shell.settings.network.CurrentNetworkInfo;
import com.galdato.shell.settings.network.NetworkManager;
import com.galdato.stbapi.NetworkControl;
import com.galdato.stbapi.enums.dunestbapi_network_connection;
import com.galdato.stbapi.enums.dunestbapi_network_mode;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_wifi_security;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * NetworkControl over the shell's NetworkManager, which MainActivity sets up. Ethernet interfaces
 * are the ones named eth*, wireless ones wlan*.
 */
public class NetworkManagerControlImpl implements NetworkControl
{
    private static final String TAG = "DuneStbNetworkControl";

    public NetworkManagerControlImpl(Activity activity)
    {
    }

    @Override
    public dunestbapi_result setNetworkConfiguration(NetworkConfiguration config)
    {
        if (config == null)
            return dunestbapi_result.INVALID_ARGUMENT;

        AdvancedNetworkConfiguration advanced = null;
        if (config.mode == dunestbapi_network_mode.NETWORK_MODE_MANUAL)
        {
            int prefix = maskToPrefixLength(config.mask);
            if (!isIpv4(config.ip) || prefix < 0 || !isIpv4(config.gateway) || !isIpv4(config.dns1)
                    || !(config.dns2.isEmpty() || isIpv4(config.dns2)))
                return dunestbapi_result.INVALID_ARGUMENT;
            advanced = new AdvancedNetworkConfiguration(config.ip, prefix, config.gateway, config.dns1,
                    config.dns2);
        }
        else if (config.mode != dunestbapi_network_mode.NETWORK_MODE_AUTO)
        {
            // The network settings apply either DHCP or a full static set-up.
            return dunestbapi_result.ERROR;
        }

        try
        {
            switch (config.connection)
            {
                case NETWORK_CONNECTION_ETHERNET:
                case NETWORK_CONNECTION_GIGAETH:
                    NetworkManager.setEthernetNetwork(advanced);
                    return dunestbapi_result.OK;
                case NETWORK_CONNECTION_WIFI:
                    if (config.wifi_ssid.isEmpty())
                        return dunestbapi_result.INVALID_ARGUMENT;
                    NetworkManager.setWifiNetwork(config.wifi_ssid, toShellSecurity(config.wifi_security),
                            config.wifi_key, false, advanced);
                    return dunestbapi_result.OK;
                default:
                    return dunestbapi_result.ERROR;
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "setNetworkConfiguration: " + e);
            return dunestbapi_result.ERROR;
        }
    }

    @Override
    public NetworkConfiguration getNetworkConfiguration()
    {
        CurrentNetworkInfo info;
        try
        {
            info = NetworkManager.getNetworkInfo();
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "getNetworkConfiguration: " + e);
            return null;
        }

        NetworkConfiguration config = new NetworkConfiguration();
        AdvancedNetworkConfiguration advanced = null;
        if (info.ethernetConnected)
        {
            config.connection = dunestbapi_network_connection.NETWORK_CONNECTION_ETHERNET;
            advanced = info.ethernetAdvancedConfig;
        }
        else if (info.wifiConnected)
        {
            config.connection = dunestbapi_network_connection.NETWORK_CONNECTION_WIFI;
            config.wifi_ssid = info.wifiSsid != null ? info.wifiSsid : "";
            config.wifi_security = fromShellSecurity(info.wifiSecurity);
            advanced = info.wifiAdvancedConfig;
        }
        else
        {
            config.connection = dunestbapi_network_connection.NETWORK_CONNECTION_NONE;
        }

        if (advanced != null)
        {
            config.mode = dunestbapi_network_mode.NETWORK_MODE_MANUAL;
            config.ip = nonNull(advanced.ip);
            config.mask = prefixLengthToMask(advanced.ipPrefixLength);
            config.gateway = nonNull(advanced.gateway);
            config.dns1 = nonNull(advanced.dns1);
            config.dns2 = nonNull(advanced.dns2);
        }
        return config;
    }

    @Override
    public String getIpAddress()
    {
        AdvancedNetworkConfiguration p = getActiveNetworkProperties();
        return p != null ? p.ip : null;
    }

    @Override
    public String getDns1Address()
    {
        AdvancedNetworkConfiguration p = getActiveNetworkProperties();
        return p != null ? p.dns1 : null;
    }

    @Override
    public String getDns2Address()
    {
        AdvancedNetworkConfiguration p = getActiveNetworkProperties();
        return p != null ? p.dns2 : null;
    }

    @Override
    public String getGatewayAddress()
    {
        AdvancedNetworkConfiguration p = getActiveNetworkProperties();
        return p != null ? p.gateway : null;
    }

    @Override
    public String getMacAddress()
    {
        return NetworkManager.getNetworkInterfaceHWAddr("eth");
    }

    @Override
    public String getPrimaryMacAddress()
    {
        String lastWireless = null;
        for (NetworkInterface ni : listInterfaces())
        {
            String name = ni.getName();
            if (isWireless(name))
                lastWireless = name;
            if (isUp(ni))
                return NetworkManager.getNetworkInterfaceHWAddr(name);
        }
        return lastWireless != null ? NetworkManager.getNetworkInterfaceHWAddr(lastWireless) : null;
    }

    @Override
    public NetworkInterfaceStatus[] getNetworkStatus()
    {
        List<NetworkInterfaceStatus> result = new ArrayList<>();
        for (NetworkInterface ni : listInterfaces())
        {
            String name = ni.getName();
            String ip = "";
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
            {
                if (a instanceof Inet4Address)
                {
                    ip = a.getHostAddress();
                    break;
                }
            }
            result.add(new NetworkInterfaceStatus(name,
                    isWireless(name) ? dunestbapi_network_connection.NETWORK_CONNECTION_WIFI
                            : dunestbapi_network_connection.NETWORK_CONNECTION_ETHERNET,
                    NetworkManager.getNetworkInterfaceHWAddr(name), isUp(ni), ip));
        }
        return result.toArray(new NetworkInterfaceStatus[0]);
    }

    private static AdvancedNetworkConfiguration getActiveNetworkProperties()
    {
        try
        {
            return NetworkManager.getActiveNetworkProperties();
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "getActiveNetworkProperties: " + e);
            return null;
        }
    }

    /** The ethernet and wireless interfaces, in the system's order. */
    private static List<NetworkInterface> listInterfaces()
    {
        List<NetworkInterface> result = new ArrayList<>();
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (ni.getName().startsWith("eth") || isWireless(ni.getName()))
                    result.add(ni);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot list network interfaces: " + e);
        }
        return result;
    }

    private static boolean isWireless(String name)
    {
        return name.startsWith("wlan");
    }

    private static boolean isUp(NetworkInterface ni)
    {
        try
        {
            return ni.isUp();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static String nonNull(String s)
    {
        return s != null ? s : "";
    }

    private static boolean isIpv4(String s)
    {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts)
        {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /** 255.255.255.0 gives 24; a mask that is not a run of ones followed by zeros gives -1. */
    static int maskToPrefixLength(String mask)
    {
        if (!isIpv4(mask))
            return -1;
        long bits = 0;
        for (String part : mask.split("\\."))
            bits = (bits << 8) | Integer.parseInt(part);
        int prefix = Long.bitCount(bits);
        long expected = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return bits == expected ? prefix : -1;
    }

    static String prefixLengthToMask(int prefix)
    {
        if (prefix <= 0 || prefix > 32)
            return "";
        long bits = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return ((bits >> 24) & 0xff) + "." + ((bits >> 16) & 0xff) + "." + ((bits >> 8) & 0xff) + "." + (bits & 0xff);
    }

    private static int toShellSecurity(dunestbapi_wifi_security security)
    {
        switch (security)
        {
            case WIFI_SECURITY_NONE:
                return CurrentNetworkInfo.SECURITY_NONE;
            case WIFI_SECURITY_WEP_64_BIT_ASCII:
            case WIFI_SECURITY_WEP_64_BIT_HEX:
            case WIFI_SECURITY_WEP_128_BIT_ASCII:
            case WIFI_SECURITY_WEP_128_BIT_HEX:
                return CurrentNetworkInfo.SECURITY_WEP;
            default:
                return CurrentNetworkInfo.SECURITY_PSK;
        }
    }

    private static dunestbapi_wifi_security fromShellSecurity(int security)
    {
        switch (security)
        {
            case CurrentNetworkInfo.SECURITY_WEP:
                return dunestbapi_wifi_security.WIFI_SECURITY_WEP_128_BIT_ASCII;
            case CurrentNetworkInfo.SECURITY_PSK:
            case CurrentNetworkInfo.SECURITY_EAP:
                return dunestbapi_wifi_security.WIFI_SECURITY_WPA2_AES;
            default:
                return dunestbapi_wifi_security.WIFI_SECURITY_NONE;
        }
    }
}
