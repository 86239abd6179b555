/*
 * Checked exception for a property operation that failed, keeping its cause.
 */
package com.galvedor.prop;

public class PropException extends Exception {

	private static final long serialVersionUID = 1L;

	public PropException(String message, Throwable cause) {
		super(message, cause);
	}
}
