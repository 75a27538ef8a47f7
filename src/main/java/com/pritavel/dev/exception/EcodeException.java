/*
 * A checked exception that carries an ExceptionEnum. The enum's message becomes the exception
 * message, and getExceptionEnum returns the enum for callers to branch on.
 */
package com.pritavel.dev.exception;

import com.pritavel.dev.service.impl.ExceptionEnum;

public class EcodeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ExceptionEnum exceptionEnum;

	public EcodeException(ExceptionEnum exceptionEnum) {
		super(exceptionEnum.getMessage());
		this.exceptionEnum = exceptionEnum;
	}

	public ExceptionEnum getExceptionEnum() {
		return exceptionEnum;
	}
}
