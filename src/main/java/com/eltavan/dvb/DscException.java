package com.eltavan.dvb;

/**
 * This exception indicates that Descrambler has failed
 */
public class DscException extends Exception {

	/**Internal error code*/
	protected int error_no;

	/**
	 * Same layout as DemuxException. Codes are this base plus 1 to 10; for example,
	 * AM_DSC_ERR_BUSY is 0xa000000 + 2 = 0xa000002.
	 */
	public static final int AM_DSC_ERROR_BASE = 0xa000000;
	public static final int AM_DSC_ERR_INVALID_DEV_NO   = (AM_DSC_ERROR_BASE + 1);
	public static final int AM_DSC_ERR_BUSY             = (AM_DSC_ERROR_BASE + 2);
	public static final int AM_DSC_ERR_NOT_ALLOCATED    = (AM_DSC_ERROR_BASE + 3);
	public static final int AM_DSC_ERR_CANNOT_OPEN_DEV  = (AM_DSC_ERROR_BASE + 4);
	public static final int AM_DSC_ERR_NOT_SUPPORTED    = (AM_DSC_ERROR_BASE + 5);
	public static final int AM_DSC_ERR_NO_FREE_CHAN     = (AM_DSC_ERROR_BASE + 6);
	public static final int AM_DSC_ERR_NO_MEM           = (AM_DSC_ERROR_BASE + 7);
	public static final int AM_DSC_ERR_SYS 				= (AM_DSC_ERROR_BASE + 8);
	public static final int AM_DSC_ERR_INVALID_ID       = (AM_DSC_ERROR_BASE + 9);
	public static final int AM_DSC_ERR_END				= (AM_DSC_ERROR_BASE + 10);

    /**
     * Constructor with specified detailed message
     * @param message Detailed message of the exception
     */
    public DscException(String message) {
        super(message);
        // Constructors without an errno leave the code at 0, which matches none of the listed
        // constants.
        error_no = 0;
    }

    /**
     * Constructor with specified detailed message and internal error code
     * @param message Detailed message of the exception
     * @param errno Internal error code
     */
    public DscException(String message, int errno) {
        super(message);
        // The code is stored as given, without any check against the constants above.
        error_no = errno;
    }

    /**
     * Constructor with specified cause.
     * @param cause Cause of this exception
     */
    public DscException(Throwable cause) {
    	super(cause);
    	error_no = 0;
    }
    
    /**
     * Constructor with specified cause and internal error code.
     * @param cause Cause of this exception
     * @param errno Internal error code
     */
    public DscException(Throwable cause, int errno) {
    	super(cause);
    	error_no = errno;
    }

    /**
     * Constructor with specified detailed message and cause
     */
    public DscException(String message, Throwable cause) {
    	super(message, cause);
    	error_no = 0;
    }
    
    /**
     * Constructor with specified detailed message, cause and internal error code.
     */
    public DscException(String message, Throwable cause, int errno) {
    	super(message, cause);
    	error_no = errno;
    }

    /**
     * Get internal error code of this exception.
     * @return Internal error code
     */
	public int getError() {
		return error_no;
	}
	
    /**
     * Set internal error code.
     * @param errno Internal error code
     */
	public void setError(int errno) {
		// Replaces the code after construction. Any int is accepted.
		error_no = errno;
	}
}
