package com.welmeren.technology.jgooddata.exception;

/**
 * Exception that may be thrown if a request is unauthorized because the token may be expired
 */
public class GDTokenExpiredException extends GoodDataException {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long	serialVersionUID	= 3114384362737129319L;

	/**
	 * @see RuntimeException#RuntimeException(String, Throwable)
	 * @param message
	 * @param cause
	 */
	public GDTokenExpiredException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see RuntimeException#RuntimeException(String)
	 * @param message
	 */
	public GDTokenExpiredException(final String message) {
		// Thrown by performRequest on HTTP 401. Being a GoodDataException subclass, it must be
		// caught before GoodDataException to be handled apart.
		super(message);
	}

	/**
	 * @see RuntimeException#RuntimeException(Throwable)
	 * @param cause
	 */
	public GDTokenExpiredException(final Throwable cause) {
		super(cause);
	}
}
