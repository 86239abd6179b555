package com.galvedor.prop;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates property managers for a side that names its containers' classes in its own way.
 */
public class PropFactory {

	/** The version of the property protocol. */
	public static final int VERSION = 2;

	private final Map<String, String> editorServerClassNames;

	/**
	 * @param editorServerClassNames Class names of the editor's containers to the names of their
	 *                               server classes.
	 */
	public PropFactory(Map<String, String> editorServerClassNames) {
		this.editorServerClassNames = editorServerClassNames;
	}

	public Map<String, String> createEditorServerClassNameMap() {
		// A copy, so a caller may change it without touching the factory's map.
		return new HashMap<>(editorServerClassNames);
	}

	/**
	 * @return The manager, <code>null</code> for a protocol version that is not this one.
	 */
	public PropMgr createPropertyManager(int version, Map<String, String> serverClassNames) {
		// Only the exact version gets a manager. Callers get null for any other version.
		return version == VERSION ? new PropMgr(serverClassNames) : null;
	}
}
