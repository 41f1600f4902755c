package com.welmeren.technology.jgooddata.exception;

/**
 * Exception within communication with GoodData API.
 * 
 */
public class GoodDataException extends Exception {

	/**
	 * Extends Exception, so this and every subclass are checked and must be declared or caught.
	 */
	private static final long	serialVersionUID	= 2455334783050319571L;

	/**
	 * @see Exception#Exception()
	 */
	public GoodDataException() {
    	super();
    }

	/**
	 * @see Exception#Exception(String, Throwable)
	 * @param message
	 * @param cause
	 */
	public GoodDataException(final String message, final Throwable cause) {
	    super(message, cause);
    }

	/**
	 * @see Exception#Exception(String)
	 * @param message
	 */
	public GoodDataException(final String message) {
	    super(message);
    }

	/**
	 * @see Exception#Exception(Throwable)
	 * @param cause
	 */
	public GoodDataException(final Throwable cause) {
	    super(cause);
    }
}
