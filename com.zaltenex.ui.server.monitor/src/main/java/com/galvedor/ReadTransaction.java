/*
 * Reads a transaction through a DataInputStream over a window of the byte array. readTransaction
 * reads a length, takes the bytes that follow as a new window on the same array and skips past
 * them, so the parent and the sub-transaction read independently. Any IOException is rethrown as
 * an UncheckedIOException.
 */
package com.galvedor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A received transaction: a run of sub-transactions, each an int length and its bytes. Reading
 * past the end throws an UncheckedIOException.
 */
public class ReadTransaction {

	private final byte[] bytes;
	private final int offset;
	private final int size;
	private final DataInputStream in;

	public ReadTransaction(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	private ReadTransaction(byte[] bytes, int offset, int size) {
		this.bytes = bytes;
		this.offset = offset;
		this.size = size;
		in = new DataInputStream(new ByteArrayInputStream(bytes, offset, size));
	}

	/**
	 * The next sub-transaction, <code>null</code> at the end.
	 */
	public ReadTransaction readTransaction() {
		if (getRemainingReadSize() <= 0) {
			return null;
		}
		int length = readInt();
		// The sub-transaction starts where reading now stands, which is offset plus size minus
		// what remains: with offset 0 and size 12, 8 bytes remain after the 4-byte length, so it
		// starts at 4.
		ReadTransaction sub = new ReadTransaction(bytes, offset + size - getRemainingReadSize(), length);
		read(() -> in.skip(length));
		return sub;
	}

	public int readByte() {
		return read(in::readByte);
	}

	public int readInt() {
		return read(in::readInt);
	}

	public String readUTF() {
		return read(in::readUTF);
	}

	public int getRemainingReadSize() {
		// A ByteArrayInputStream reports the exact number of unread bytes left in its window.
		return read(in::available);
	}

	private interface Reader<T> {
		T read() throws IOException;
	}

	private static <T> T read(Reader<T> reader) {
		try {
			return reader.read();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getTotalReadSize() {
		return size;
	}
}
