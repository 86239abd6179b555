package com.galvedor.server.monitor;

import com.galvedor.prop.ui.UIContextMenu;

/**
 * The owner of a virtualized monitor container, called back by the container.
 */
public interface IVirtualizedMonitor {

	/** A request to the server was queued and waits to be sent. */
	void onRemoteEventQueued();

	/** The server sent its plug-in ids, comma separated. */
	void onServerPlugins(String pluginList);

	/** The server sent its browsable clients. */
	void onVMPopulated();

	/**
	 * Called by the container to get the string that stands for a menu.
	 */
	String getClientContextMenuReference(UIContextMenu menu);
}
