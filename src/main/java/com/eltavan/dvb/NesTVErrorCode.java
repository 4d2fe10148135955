/*
 * Shared int result codes: zero for success, the -1000 series named as errors and the -2000 series
 * named as warnings.
 */
package com.eltavan.dvb;

public class NesTVErrorCode {
	public static final int NESTV_SUCCESS = 0;
	public static final int NESTV_ERROR_CODE_NEG1000 = -1000;
	public static final int NESTV_ERROR_CODE_NEG1001 = -1001;
	public static final int NESTV_ERROR_CODE_NEG1002 = -1002;
	public static final int NESTV_ERROR_CODE_NEG1003 = -1003;
	public static final int NESTV_ERROR_CODE_NEG1004 = -1004;
	public static final int NESTV_WARNING_CODE_NEG2000 = -2000;
	public static final int NESTV_WARNING_CODE_NEG2001 = -2001;
}
