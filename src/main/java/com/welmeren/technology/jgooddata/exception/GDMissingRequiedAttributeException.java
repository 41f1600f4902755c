package com.welmeren.technology.jgooddata.exception;

/**
 * Exception that may be thrown if a required attribute is missing
 */
public class GDMissingRequiedAttributeException extends GoodDataException {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long	serialVersionUID	= 7492482511874062831L;

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String, Throwable)
	 * @param message
	 * @param cause
	 */
	public GDMissingRequiedAttributeException(final String message, final Throwable cause) {
		// Thrown by uploadData without credentials and by createProject without an authorization
		// token.
		super(message, cause);
	}

	/**
	 * @see com.welmeren.technology.jgooddata.exception.GoodDataException#GoodDataException(String)
	 * @param message
	 */
	public GDMissingRequiedAttributeException(final String message) {
		super(message);
	}
}
