/*
 * Shared integer codes for TV and radio service types, plus one customer identifier string.
 */
package com.eltavan.dvbmw;

public class Constants {
    public static final int SERVICE_TYPE_TV = 1;
    public static final int SERVICE_TYPE_RADIO = 2;

    public static final String CUSTOMER_ME003 = "ME003" ;
}
