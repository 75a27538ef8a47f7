/*
 * A contract for error values that expose a code string and a message.
 */
package com.pritavel.dev.service;

public interface MExceptionEnum {

	String getCode();

	String getMessage();
}
