/*
 * Maps each string to one shared Atom, so equal names give the same instance.
 */
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned name: one instance for each string.
 */
public final class Atom {

	/**
	 * Declared before SYSTEM, whose initializer calls get and needs this map already built.
	 */
	private static final ConcurrentHashMap<String, Atom> atoms = new ConcurrentHashMap<>();

	public static final Atom SYSTEM = get("system");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	public static Atom get(String name) {
		return atoms.computeIfAbsent(name, Atom::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
