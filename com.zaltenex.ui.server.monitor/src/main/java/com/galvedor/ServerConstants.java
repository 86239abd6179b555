package com.galvedor;

/**
 * Holds only static constants.
 */
public class ServerConstants {

	/**
	 * WebSocket sub-protocols offered by a client, preferred first: with the first one every
	 * message is deflated.
	 */
	public static final String[] WS_PROTOCOLS = {"props-deflate", "props"};
}
