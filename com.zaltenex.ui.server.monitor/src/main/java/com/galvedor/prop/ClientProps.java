package com.galvedor.prop;

import java.util.TreeSet;

/**
 * Root container of a client: its changes are sent to the server by its property manager.
 */
public class ClientProps extends PropCnr {

	private final PropMgr propMgr;
	private final ClientEnv clientEnv = new ClientEnv();

	ClientProps(PropMgr propMgr, Atom name) {
		super(name);
		this.propMgr = propMgr;
		// This runs after propMgr is set, so when the manager is not applying, the environment is
		// recorded as a local add.
		addProp2(clientEnv);
	}

	@Override
	PropMgr getPropMgr() {
		return propMgr;
	}

	public ClientEnv getClientEnv() {
		return clientEnv;
	}

	/**
	 * Environment of the client, seen by the server.
	 */
	public static class ClientEnv extends PropCnr {

		ClientEnv() {
			super(Atom.get("env"));
		}

		/**
		 * Adds the Java system properties as values.
		 */
		public void addSystemProperties() throws PropException {
			try {
				// The names are copied into a sorted set, so the values are set, and recorded, in
				// key order.
				for (String key : new TreeSet<>(System.getProperties().stringPropertyNames())) {
					// The default covers a property removed after the names were read.
					setValue(key, System.getProperty(key, ""));
				}
			} catch (SecurityException e) {
				throw new PropException("System properties cannot be read", e);
			}
		}
	}
}
