package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A transaction to send: a run of sub-transactions, each an int length and its bytes.
 */
public class SendTransaction {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * Appends a sub-transaction.
	 */
	public void addSubTransaction(byte[] subTransaction) {
		try {
			// A big-endian 4-byte length prefix, as ReadTransaction.readInt expects;
			// DataOutputStream writes straight into bytes, so nothing needs flushing.
			new DataOutputStream(bytes).writeInt(subTransaction.length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		bytes.writeBytes(subTransaction);
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
