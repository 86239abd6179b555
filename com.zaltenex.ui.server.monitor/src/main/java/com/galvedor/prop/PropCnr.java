package com.galvedor.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named container of string values and child containers. A change made here is a local change
 * that the property manager of the root sends to the server; a change applied from the server is
 * remote induced. Events go to the listeners of the container and of its parents.
 */
public class PropCnr {

	public static final PropCnr[] EMPTY_CNRS = {};

	private final Atom name;
	private final String type;
	private PropCnr parent;
	private final List<PropCnr> children = new CopyOnWriteArrayList<>();
	/**
	 * Iterating this map must hold its lock, as getValues does.
	 */
	private final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
	private boolean disposed;

	public PropCnr(Atom name) {
		this(name, null);
	}

	/**
	 * @param type The server's class name of the container, <code>null</code> for its own class.
	 */
	PropCnr(Atom name, String type) {
		this.name = name;
		this.type = type;
	}

	public Atom getName() {
		return name;
	}

	/**
	 * The type name: the server's class name of a container it sent, else the simple class name.
	 */
	public String getTypeName() {
		return type != null ? type : getClass().getSimpleName();
	}

	public PropCnr getParent() {
		return parent;
	}

	public List<PropCnr> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	/**
	 * The values in the order they were first set.
	 */
	public Map<String, String> getValues() {
		synchronized (values) {
			return new LinkedHashMap<>(values);
		}
	}

	public void setValue(String key, String value) {
		values.put(key, value);
		PropMgr mgr = getPropMgr();
		// A change applied from the server is not recorded again, so it is not echoed back.
		if (mgr != null && !mgr.isApplying()) {
			mgr.recordSet(this, key, value);
		}
		fire(GEvent.CHANGED);
	}

	public void addProp2(PropCnr child) {
		// The parent is set first, so the child reaches the manager through it and its events
		// reach this container's listeners.
		child.parent = this;
		children.add(child);
		PropMgr mgr = getPropMgr();
		if (mgr != null && !mgr.isApplying()) {
			mgr.recordAdd(this, child);
		}
		child.fire(GEvent.ADDED);
	}

	/**
	 * Replaces the children by the ones the server sent.
	 */
	public void setChildren(List<PropCnr> list) {
		// The loop runs over a snapshot, so each dispose removing its child from the list does not
		// disturb it.
		for (PropCnr child : children) {
			child.dispose();
		}
		for (PropCnr child : list) {
			addProp2(child);
		}
		// A snapshot fires one POPULATED event after an ADDED event for each new child.
		fire(GEvent.POPULATED);
	}

	/**
	 * Queues an event for the server, sent with the next local changes.
	 */
	protected void queueEvent(String eventName) {
		PropMgr mgr = getPropMgr();
		if (mgr != null) {
			mgr.recordEvent(this, eventName);
		}
	}

	/**
	 * Whether the change being made is applied from the server.
	 */
	protected boolean isRemoteInduced() {
		PropMgr mgr = getPropMgr();
		return mgr != null && mgr.isApplying();
	}

	PropMgr getPropMgr() {
		// Only the root overrides this, so a detached container has no manager and its changes are
		// not recorded.
		return parent != null ? parent.getPropMgr() : null;
	}

	/**
	 * The names from below the root joined by '/', "" for the root.
	 */
	String getPath() {
		if (parent == null) {
			return "";
		}
		String path = parent.getPath();
		// The root's name is left out. For root > env > x, the path of x is "env/x".
		return path.isEmpty() ? name.toString() : path + '/' + name;
	}

	/**
	 * The descendant at a path relative to this container, <code>null</code> if none.
	 */
	PropCnr find(String path) {
		PropCnr cnr = this;
		// Empty parts are skipped, so "" gives this container and extra slashes do no harm. Among
		// children of the same name, the last one matches.
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			PropCnr next = null;
			for (PropCnr child : cnr.children) {
				if (child.name.toString().equals(part)) {
					next = child;
				}
			}
			if (next == null) {
				return null;
			}
			cnr = next;
		}
		return cnr;
	}

	public void addPropListener(EventListener listener) {
		listeners.add(listener);
	}

	public void removePropListener(EventListener listener) {
		listeners.remove(listener);
	}

	private void fire(int eventID) {
		// The remote flag is taken once, then the event goes to this container's listeners and
		// then to each ancestor's.
		GEvent event = new GEvent(eventID, this, isRemoteInduced());
		for (PropCnr cnr = this; cnr != null; cnr = cnr.parent) {
			for (EventListener listener : cnr.listeners) {
				listener.onEvent(event);
			}
		}
	}

	/**
	 * Disposes the children and this container, firing the disposed event on each, then detaches
	 * it from its parent. A second call does nothing.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		// The flag is set before the children are disposed, so a call back into this container
		// returns.
		disposed = true;
		for (PropCnr child : children) {
			child.dispose();
		}
		// The event fires before detaching, so the parent's listeners still receive it.
		fire(GEvent.DISPOSED);
		if (parent != null) {
			parent.children.remove(this);
		}
		listeners.clear();
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Prints the tree of this container, one line for each container with its values.
	 */
	public void list(PrintStream out) {
		list(out, "");
	}

	private void list(PrintStream out, String indent) {
		out.println(indent + name + " (" + getTypeName() + ") " + getValues());
		for (PropCnr child : children) {
			child.list(out, indent + "  ");
		}
	}
}
