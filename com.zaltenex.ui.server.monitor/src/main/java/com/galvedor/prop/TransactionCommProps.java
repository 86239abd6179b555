/*
 * Holds the settings of one named transaction connection as plain mutable fields: host, port,
 * request URI, subprotocols and two flags.
 */
package com.galvedor.prop;

/**
 * Settings of a transaction connection.
 */
public class TransactionCommProps {

	private final Atom name;
	/**
	 * Null until setHost is called.
	 */
	private String host;
	/**
	 * Zero until setPort is called.
	 */
	private int port;
	/**
	 * Defaults to the root path.
	 */
	private String requestURI = "/";
	/**
	 * Starts as an empty array, so getSubProtocols returns null only after null is set.
	 */
	private String[] subProtocols = {};
	private boolean failForUnsupportedSubProtocol;
	private boolean verbose;

	public TransactionCommProps(Atom name) {
		this.name = name;
	}

	public Atom getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public String[] getSubProtocols() {
		return subProtocols;
	}

	/**
	 * The given array is kept as is, so later changes to it show through the getter.
	 */
	public void setSubProtocols(String[] subProtocols) {
		this.subProtocols = subProtocols;
	}

	public boolean isFailForUnsupportedSubProtocol() {
		return failForUnsupportedSubProtocol;
	}

	public void doFailForUnsupportedSubProtocol(boolean fail) {
		this.failForUnsupportedSubProtocol = fail;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}
