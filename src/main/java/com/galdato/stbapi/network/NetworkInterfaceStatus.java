package com.galdato.stbapi.network;

import com.galdato.stbapi.StbStruct;
import com.galdato.stbapi.enums.dunestbapi_network_connection;

/** State of one ethernet or wireless interface: name, kind, MAC, link and IPv4 address. */
public class NetworkInterfaceStatus extends StbStruct
{
    public String name;
    public dunestbapi_network_connection connection;
    public String mac;
    public boolean link;
    public String ip;

    public NetworkInterfaceStatus(String name, dunestbapi_network_connection connection, String mac,
                                  boolean link, String ip)
    {
        this.name = name;
        this.connection = connection;
        this.mac = mac;
        this.link = link;
        this.ip = ip;
    }

    @Override
    public String toStbApiString()
    {
        return new Serializer()
                .add("name", name)
                .add("connection", connection.getCode())
                .add("mac", mac)
                .add("link", link ? 1 : 0)
                .add("ip", ip)
                .serialize();
    }
}
