/*
 * Holds two static mutable strings shared by every caller in the process.
 */
package com.eltavan.dvbmw;

public class Global {
    
    public static String currentProductName = "";
    
    public static String currentCustomerName = "";
    
}
