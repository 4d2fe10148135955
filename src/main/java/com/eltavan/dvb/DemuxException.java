package com.eltavan.dvb;

/**
 * This exception indicates that Demux has failed
 */
public class DemuxException extends Exception {

	/**Internal error code*/
	protected int error_no;
	/**
	 * Every code is this base plus an offset from 1 to 12. For example, AM_DMX_ERR_BUSY is
	 * 0x1000000 + 3 = 0x1000003. Subtracting the base gives the offset.
	 */
	public static final int AM_DMX_ERROR_BASE = 0x1000000;
	public static final int AM_DMX_ERR_INVALID_DEV_NO   = (AM_DMX_ERROR_BASE + 1);
	public static final int AM_DMX_ERR_INVALID_ID       = (AM_DMX_ERROR_BASE + 2);
	public static final int AM_DMX_ERR_BUSY             = (AM_DMX_ERROR_BASE + 3);
	public static final int AM_DMX_ERR_NOT_ALLOCATED    = (AM_DMX_ERROR_BASE + 4);
	public static final int AM_DMX_ERR_CANNOT_CREATE_THREAD = (AM_DMX_ERROR_BASE + 5);
	public static final int AM_DMX_ERR_CANNOT_OPEN_DEV = (AM_DMX_ERROR_BASE + 6);
	public static final int AM_DMX_ERR_NOT_SUPPORTED   = (AM_DMX_ERROR_BASE + 7);
	public static final int AM_DMX_ERR_NO_FREE_FILTER  = (AM_DMX_ERROR_BASE + 8);
	public static final int AM_DMX_ERR_NO_MEM          = (AM_DMX_ERROR_BASE + 9);
	public static final int AM_DMX_ERR_TIMEOUT          = (AM_DMX_ERROR_BASE + 10);
	public static final int AM_DMX_ERR_SYS 	= (AM_DMX_ERROR_BASE + 11);
	public static final int AM_DMX_ERR_NO_DATA 	= (AM_DMX_ERROR_BASE + 12);

    /**
     * Constructor with specified detailed message
     * @param message Detailed message of the exception
     */
    public DemuxException(String message) {
        super(message);
        // Constructors without an errno leave the code at 0, which is none of the listed codes. A
        // 0 therefore means that no code was supplied.
        error_no = 0;
    }

    /**
     * Constructor with specified detailed message and internal error code
     * @param message Detailed message of the exception
     * @param errno Internal error code
     */
    public DemuxException(String message, int errno) {
        super(message);
        // The code is stored as given. It is not checked against the listed constants.
        error_no = errno;
    }

    /**
     * Constructor with specified cause.
     * @param cause Cause of this exception
     */
    public DemuxException(Throwable cause) {
    	super(cause);
    	error_no = 0;
    }
    
    /**
     * Constructor with specified cause and internal error code.
     * @param cause Cause of this exception
     * @param errno Internal error code
     */
    public DemuxException(Throwable cause, int errno) {
    	super(cause);
    	error_no = errno;
    }

    /**
     * Constructor with specified detailed message and cause
     */
    public DemuxException(String message, Throwable cause) {
    	super(message, cause);
    	error_no = 0;
    }
    
    /**
     * Constructor with specified detailed message, cause and internal error code.
     */
    public DemuxException(String message, Throwable cause, int errno) {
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
		// Replaces the code after construction. Any int is accepted, including values outside the
		// listed range.
		error_no = errno;
	}
}
