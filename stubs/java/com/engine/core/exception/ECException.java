/* Stand-in for the host platform's unchecked engine exception. */
package com.engine.core.exception;

public class ECException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ECException(String message, Throwable cause) {
		super(message, cause);
	}
}
