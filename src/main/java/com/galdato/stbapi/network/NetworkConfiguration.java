package com.galdato.stbapi.network;

import com.galdato.stbapi.StbStruct;
import com.galdato.stbapi.enums.dunestbapi_network_connection;
import com.galdato.stbapi.enums.dunestbapi_network_mode;
import com.galdato.stbapi.enums.dunestbapi_wifi_security;

import org.json.JSONObject;

/**
 * Network configuration as the web application sees it. A zero enum value or an empty string turns
 * on the DHCP (automatic) counterpart of that member: mode NETWORK_MODE_AUTO ignores the addresses.
 */
public class NetworkConfiguration extends StbStruct
{
    public dunestbapi_network_connection connection = dunestbapi_network_connection.NETWORK_CONNECTION_ETHERNET;
    public dunestbapi_network_mode mode = dunestbapi_network_mode.NETWORK_MODE_AUTO;
    public String ip = "";
    public String mask = "";
    public String gateway = "";
    public String dns1 = "";
    public String dns2 = "";
    public String wifi_ssid = "";
    public dunestbapi_wifi_security wifi_security = dunestbapi_wifi_security.WIFI_SECURITY_NONE;
    public String wifi_key = "";

    /** Returns null when an enum member holds a code the API does not define. */
    public static NetworkConfiguration fromJson(JSONObject obj)
    {
        NetworkConfiguration c = new NetworkConfiguration();
        c.connection = dunestbapi_network_connection.getByValue(getInt(obj, "connection"));
        c.mode = dunestbapi_network_mode.getByValue(getInt(obj, "mode"));
        c.wifi_security = dunestbapi_wifi_security.getByValue(getInt(obj, "wifi_security"));
        if (c.connection == null || c.mode == null || c.wifi_security == null)
            return null;
        c.ip = getString(obj, "ip");
        c.mask = getString(obj, "mask");
        c.gateway = getString(obj, "gateway");
        c.dns1 = getString(obj, "dns1");
        c.dns2 = getString(obj, "dns2");
        c.wifi_ssid = getString(obj, "wifi_ssid");
        c.wifi_key = getString(obj, "wifi_key");
        return c;
    }

    @Override
    public String toStbApiString()
    {
        return new Serializer()
                .add("connection", connection.getCode())
                .add("mode", mode.getCode())
                .add("ip", ip)
                .add("mask", mask)
                .add("gateway", gateway)
                .add("dns1", dns1)
                .add("dns2", dns2)
                .add("wifi_ssid", wifi_ssid)
                .add("wifi_security", wifi_security.getCode())
                .add("wifi_key", wifi_key)
                .serialize();
    }
}
