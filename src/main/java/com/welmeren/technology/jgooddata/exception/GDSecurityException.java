package com.welmeren.technology.jgooddata.exception;

/**
 * Exception that may be thrown on security errors
 */
public class GDSecurityException extends GoodDataException {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long	serialVersionUID	= 4552053776712259348L;

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String, Throwable)
	 * @param message
	 * @param cause
	 */
	public GDSecurityException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String)
	 * @param message
	 */
	public GDSecurityException(final String message) {
		super(message);
	}

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(Throwable)
	 * @param cause
	 */
	public GDSecurityException(final Throwable cause) {
		// The message is derived from the cause, as with Exception(Throwable).
		super(cause);
	}
}
