package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * Listener of a transaction connection; called on the connection's threads.
 */
public interface TransactionCommListener {

	/**
	 * Called from onOpen, once the server's sub-protocol has been accepted.
	 */
	void onCommConnected(TransactionComm comm);

	/**
	 * compressedMessageBytes is the size received, before inflating.
	 */
	void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedMessageBytes);

	/** A ping was answered after durationInNanos. */
	void onCommHeartBeat(TransactionComm comm, long durationInNanos);

	/** A ping was not answered in time; the connection is aborted when aborted is set. */
	void onCommTimeout(TransactionComm comm, boolean aborted);

	/**
	 * The heartbeat is already stopped when this is called.
	 */
	void onCommError(TransactionComm comm, Throwable error);

	/**
	 * Called before the heartbeat is stopped; onCommClosed follows.
	 */
	void onCommClosing(TransactionComm comm);

	/**
	 * After a heartbeat timeout the code is 1006; a reason that is empty arrives as null.
	 */
	void onCommClosed(TransactionComm comm, int code, String reason);
}
