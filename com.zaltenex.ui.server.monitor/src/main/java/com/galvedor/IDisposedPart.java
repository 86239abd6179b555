package com.galvedor;

/**
 * A part that knows whether it is disposed.
 */
public interface IDisposedPart {

	/**
	 * Whether the part has been disposed.
	 */
	boolean isDisposed();
}
