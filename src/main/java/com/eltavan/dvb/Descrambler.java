/*
 * Declares a public class with no fields or methods.
 */
package com.eltavan.dvb;

public class Descrambler {

}
