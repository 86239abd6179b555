/*
 * Each level method routes to one private helper that logs through java.util.logging, under a
 * Logger named after the given class, so records can be filtered class by class.
 */
package com.galvedor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the runtime and the designer, by the class that logs.
 */
public class ILog {

	public static void INFO(Class<?> cls, String message) {
		log(cls, Level.INFO, message, null);
	}

	public static void WARNING(Class<?> cls, String message) {
		log(cls, Level.WARNING, message, null);
	}

	public static void WARNING(Class<?> cls, String message, Throwable error) {
		log(cls, Level.WARNING, message, error);
	}

	public static void SEVERE(Class<?> cls, String message) {
		log(cls, Level.SEVERE, message, null);
	}

	public static void SEVERE(Class<?> cls, String message, Throwable error) {
		log(cls, Level.SEVERE, message, error);
	}

	private static void log(Class<?> cls, Level level, String message, Throwable error) {
		// A null error logs the message alone, without a stack trace.
		Logger.getLogger(cls.getName()).log(level, message, error);
	}
}
