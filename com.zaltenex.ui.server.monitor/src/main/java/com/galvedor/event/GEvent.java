package com.galvedor.event;

/**
 * Event of a property container, passed to the listeners of the container and of its parents.
 */
public class GEvent {

	/** A container was added; the source is the added container. */
	public static final int ADDED = 1;
	/** A value of the source container was set. */
	public static final int CHANGED = 2;
	/** The children of the source container were replaced by the server's. */
	public static final int POPULATED = 4;
	/** The source container was disposed. */
	public static final int DISPOSED = 5;

	/**
	 * One of the constants above; 3 is unused, so compare with the constants, not by range.
	 */
	private final int eventID;
	/**
	 * The container the event is about; for ADDED, the added one.
	 */
	private final Object source;
	private final boolean remoteInduced;

	public GEvent(int eventID, Object source, boolean remoteInduced) {
		this.eventID = eventID;
		this.source = source;
		this.remoteInduced = remoteInduced;
	}

	public int getEventID() {
		return eventID;
	}

	public Object getSource() {
		return source;
	}

	/**
	 * Whether the change was applied from the server rather than made locally.
	 */
	public boolean isRemoteInduced() {
		return remoteInduced;
	}
}
