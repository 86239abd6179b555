package com.galvedor.event;

/**
 * Listener of property container events.
 */
@FunctionalInterface
public interface EventListener {

	/**
	 * Called for events of the container and of its descendants.
	 */
	void onEvent(GEvent event);
}
