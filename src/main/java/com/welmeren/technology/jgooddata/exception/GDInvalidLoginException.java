package com.welmeren.technology.jgooddata.exception;

/**
 * Exception that may be thrown if login pair is invalid
 */
public class GDInvalidLoginException extends GoodDataException {

	/**
	 * Fixed so serialized instances stay readable after recompiling; change it only when the
	 * serialized form becomes incompatible.
	 */
	private static final long	serialVersionUID	= 4577805670111366504L;

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String, Throwable)
	 * @param message
	 * @param cause
	 */
	public GDInvalidLoginException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String)
	 * @param message
	 */
	public GDInvalidLoginException(final String message) {
		super(message);
	}

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(Throwable)
	 * @param cause
	 */
	public GDInvalidLoginException(final Throwable cause) {
		// The message is derived from the cause, as with Exception(Throwable).
		super(cause);
	}
}
