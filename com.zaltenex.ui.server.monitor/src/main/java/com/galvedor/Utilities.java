/*
 * Formats the current local date and time to the millisecond, using one shared formatter, which is
 * immutable.
 */
package com.galvedor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Utilities {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The current date and time, e.g. "2026-12-12 20:40:05.123".
	 */
	public static String formatCurrentDate() {
		return LocalDateTime.now().format(DATE_FORMAT);
	}
}
