/*
 * Connects to a server's monitor endpoint over a WebSocket transaction channel, mirrors the
 * server's monitor property tree locally, and pushes local property changes back. connect builds
 * the comm settings and a PropMgr, then opens a TransactionComm. Its listener, once connected,
 * creates the root container, attaches the "vm" monitor container and asks for the server's
 * plugins. onServerPlugins checks each of those plugins against the local ones before requesting
 * browsable clients. Incoming data is decoded on the SWT display thread, while local changes reach
 * the server through propListener and a coalesced asynchronous sender; the connection field,
 * cleared on close, error or closed events, drives the status methods.
 */
package com.zaltenex.ui.server.monitor;

import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.server.monitor.EditorVirtualizedMonitorPropCnr;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Utilities;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.monitor.IVirtualizedMonitor;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Manages a virtualized monitor connection to an IIZI server.
 */
class MonitorConnection implements IVirtualizedMonitor {


	/**
	 * When true, prints timestamped trace lines to standard error at each comm callback and send
	 * step; being static, it affects every connection at once.
	 */
	public static boolean debug = false;

	/**
	 * Set either by parsing a spec or directly; used in log text, error dialogs, getAddress and
	 * toString.
	 */
	String host;
	int port;
	String name;

	/**
	 * Comm connection to the server.
	 */
	private TransactionComm connection;

	/**
	 * Prop manager.
	 */
	private PropMgr propManager;

	/**
	 * Root property container in server.
	 */
	private ClientProps rootContainer;

	/**
	 * Whether we are attempting to close.
	 */
	private boolean disconnecting;

	/**
	 * Display for UI updates.
	 */
	private final Display display = Display.getDefault();

	/**
	 * Created anew on each successful connect, so it stays null until onCommConnected has run at
	 * least once.
	 */
	private EditorVirtualizedMonitorPropCnr monitorProps;

	/**
	 * Spec format is "host:port<TAB>name" with the name optional; "localhost:8080" gets a tab
	 * appended and parses to host "localhost", port 8080 and name "". A spec without a colon makes
	 * substring throw, and a non-numeric port throws NumberFormatException.
	 */
	MonitorConnection(String spec) {
		if (spec.indexOf('\t') < 0) {
			spec = spec + '\t';
		}
		int colon = spec.indexOf(':');
		int tab = spec.indexOf('\t');
		host = spec.substring(0, colon);
		port = Integer.parseInt(spec.substring(colon + 1, tab));
		name = spec.substring(tab + 1);
	}

	MonitorConnection(String host, int port, String name) {
		this.host = host;
		this.port = port;
		this.name = name;
	}

	boolean isConnected() {
		// Reads the field once so the null check and isConnected see the same object even if a
		// callback clears the field meanwhile.
		TransactionComm conn = connection;
		return conn != null && conn.isConnected();
	}

	/**
	 * True only when no comm object exists; a connection still opening is neither connected nor
	 * disconnected.
	 */
	boolean isDisconnected() {
		return connection == null;
	}

	String getStatus() {
		TransactionComm conn = connection;
		if (conn == null) {
			return "Disconnected";
		} else if (conn.isConnected()) {
			return "Connected";
		} else if (disconnecting) {
			return "Disconnecting";
		} else {
			return "Connecting";
		}
	}

	/**
	 * Comm listener.
	 */
	private final TransactionCommListener commListener = new TransactionCommListener() {

		/**
		 * The transport was connected.
		 *
		 * @param comm The connection.
		 * @see TransactionComm#open
		 */
		public void onCommConnected(TransactionComm comm) {
			if (debug) {
				System.err.println("onCommConnected @" + Utilities.formatCurrentDate());
			}
			// Compression is enabled only when the transport supports it; rootUpdater reads this
			// setting on every send.
			if (comm.isCompressionSupported()) {
				propManager.enableWebSocketBinaryFrameCompression();
			}
			ILog.INFO(ServerMonitorView.class, "Connection established to '" + host + ":" + port);

			// Create root container and listen to changes.
			rootContainer = propManager.createClientRootContainer(null);
			try {
				// Add system properties to the environment
				rootContainer.getClientEnv().addSystemProperties();
			} catch (PropException pe) {
				ILog.SEVERE(this.getClass(), "Failed to update environment", pe);
			}
			// Passes this connection, which implements the IVirtualizedMonitor callbacks such as
			// onServerPlugins, so the container's replies come back here.
			monitorProps = new EditorVirtualizedMonitorPropCnr(Atom.get("vm"), MonitorConnection.this);
			rootContainer.addProp2(monitorProps);
			rootContainer.addPropListener(propListener);
			if (debug) {
				System.err.println("requestServerPlugins @" + Utilities.formatCurrentDate());
			}
			// Starts the handshake, which continues in onServerPlugins.
			monitorProps.requestServerPlugins();

			ServerMonitorView.refreshView();
		}

		/**
		 * Received data from the server.
		 *
		 * @param comm                   The connection.
		 * @param transaction            The transaction input stream.
		 * @param compressedMessageBytes Bytes read from message.
		 */
		public void onCommData(TransactionComm comm, ReadTransaction transaction, int compressedMessageBytes) {
			if (debug) {
				System.err.println("onCommData @" + Utilities.formatCurrentDate() + ", size = " + transaction
						.getTotalReadSize() + ", compressedSize = " + compressedMessageBytes);

			}
			// syncExec blocks the comm thread until the display thread has applied the whole
			// batch, so property updates run on the UI thread and batches are applied in arrival
			// order.
			display.syncExec(() -> processTransactions(transaction));
		}

		@Override
		public void onCommHeartBeat(TransactionComm comm, long durationInNanos) {
			if (debug) {
				System.err.println("onCommHeartBeat @" + Utilities.formatCurrentDate() + " - duration = " + durationInNanos + " nanoseconds");
			}
		}

		@Override
		public void onCommTimeout(TransactionComm comm, boolean aborted) {
			if (debug) {
				System.err.println("onCommTimeout @" + Utilities.formatCurrentDate());
			}
		}

		/**
		 * Comm error. Connection is considered closed.
		 *
		 * @param comm  The connection.
		 * @param error Error.
		 */
		public void onCommError(TransactionComm comm, Throwable error) {
			if(debug ) {
				System.err.println("onCommError @" + Utilities.formatCurrentDate());
			}

			ILog.WARNING(ServerMonitorView.class, "Connection error: " + error.getMessage());

			// Cleared before closing so that onCommClosed, if it follows, skips its close logging;
			// the dialog is queued with asyncExec so the comm thread is not held by it.
			connection = null;
			comm.close();
			releaseRootContainer();

			ServerMonitorView.refreshView();

			display.asyncExec(() -> com.zaltenex.Activator.openError("IIZI Server connection", "Connection error to IIZI Server '" + host + ":" + port + ".", error));
		}

		/**
		 * The connection is about to close.
		 *
		 * @param comm The connection.
		 */
		public void onCommClosing(TransactionComm comm) {
			if (debug) {
				System.err.println("onCommClosing @" + Utilities.formatCurrentDate());
			}
			// Makes getStatus report Disconnecting while the field is still set but the link is no
			// longer connected.
			disconnecting = true;
			releaseRootContainer();
			ServerMonitorView.refreshView();
		}

		/**
		 * The connection closed.
		 *
		 * @param comm   The connection.
		 * @param code   The WebSocket close code.
		 * @param reason Close reason, null if none was given.
		 */
		public void onCommClosed(TransactionComm comm, int code, String reason) {
			if(debug ) {
				System.err.println("onCommClosed @" + Utilities.formatCurrentDate());
			}
			if (connection != null) {
				// 1000 is the WebSocket normal closure code and zero or less is treated as no
				// code; anything else is a warning, e.g. code 1001 with a null reason logs "close
				// code = 1001". Closes started by close() have already cleared the field, so they
				// log nothing here.
				if (code == 1000 || code <= 0) {
					ILog.INFO(ServerMonitorView.class, "Connection to server closed");
				} else {
					if (reason == null) {
						reason = "close code = " + code;
					}
					ILog.WARNING(ServerMonitorView.class, "Connection to server closed: " + reason);
				}
				connection = null;
			}
			releaseRootContainer();
			ServerMonitorView.refreshView();
		}

	};

	/**
	 * The property manager must exist before the TransactionComm opens, because the listener uses
	 * it on connect; on factory failure or IOException, connection stays null and getStatus
	 * reports Disconnected.
	 */
	void connect(Shell shell) {
		TransactionCommProps commProps = new TransactionCommProps(Atom.SYSTEM);
		commProps.setHost(host);
		commProps.setPort(port);
		commProps.setRequestURI("/iizi/sm.ws");
		commProps.setSubProtocols(ServerConstants.WS_PROTOCOLS);
		commProps.doFailForUnsupportedSubProtocol(true);
		commProps.setVerbose(false);

		PropFactory factory = com.zaltenex.Activator.designerFactory;
		propManager = factory
				.createPropertyManager(PropFactory.VERSION, factory.createEditorServerClassNameMap());
		if (propManager == null) {
			com.zaltenex.Activator.openError(shell, "Connection error", "Connection to server '" + host + ":" + port + "' could not be established, server property factory failed to initialize.");
			return;
		}

		propManager.setOwner(this);

		// Reset so a reconnect after an earlier close does not keep reporting Disconnecting.
		disconnecting = false;
		try {
			connection = new TransactionComm(commProps, com.zaltenex.Activator.getWorker(), commListener, null);
			connection.open();
		} catch (IOException ioe) {
			connection = null;
			com.zaltenex.Activator.openError(shell, "Connection error", "Connection to server '" + host + ":" + port + "' could not be established.", ioe);
		}

		if(debug ) {
			System.err.println("Opened @" + Utilities.formatCurrentDate());
		}

	}

	/**
	 * Close the remote connection.
	 */
	void closeGoingAway() {
		// 1001 is the WebSocket "going away" close code; closeNormally uses 1000.
		close(1001, "Going Away");
	}

	void closeNormally() {
		close(1000, "Normal Close");
	}

	/**
	 * Clears the field before closing so that onCommClosed treats the close as already handled;
	 * the root container is released even when no connection exists.
	 */
	void close(int code, String reason) {
		TransactionComm conn = connection;
		if (conn != null) {
			connection = null;
			conn.close(code, reason);
		}
		releaseRootContainer();
	}

	/**
	 * The field is not cleared, so rootUpdater relies on isDisposed to skip sending through a
	 * released container.
	 */
	private void releaseRootContainer() {
		PropCnr rc = rootContainer;
		if (rc != null) {
			rc.removePropListener(propListener);
			rc.dispose();
		}
	}

	/**
	 * Whether a send is already scheduled.
	 */
	private boolean postPending;

	/**
	 * Listener for property events in the root.
	 */
	private final EventListener propListener = event -> {
		// Only local changes are sent to the server.
		if (!event.isRemoteInduced()) {
			// Skips remote-induced events so updates applied from the server are not echoed back.
			schedulePostEvent();
		}
	};

	/**
	 * Synchronized with rootUpdater on this object and callable from any thread; at most one
	 * sender is queued, so three changes made before the display thread runs lead to one asyncExec
	 * and one send.
	 */
	private void schedulePostEvent() {
		// Schedule the sender on the display thread unless already pending
		synchronized (this) {
			if (!postPending) {
				if (debug) {
					System.err.println("triggerPostEventProcessing @" + Utilities.formatCurrentDate());
				}
				postPending = true;
				display.asyncExec(rootUpdater);
			}
		}
	}

	/**
	 * Async sender runnable.
	 */
	private final Runnable rootUpdater = () -> {
		// The flag is cleared first, so changes made while sending schedule a fresh run instead of
		// being lost, and a run that finds no live connection leaves later sends free to schedule.
		synchronized (MonitorConnection.this) {
			postPending = false;
		}
		TransactionComm conn = connection;
		PropCnr rc = rootContainer;
		// Returns without sending when the link is down or the container is missing or disposed.
		if (conn == null || !conn.isConnected() || rc == null || rc.isDisposed()) {
			return;
		}
		try {

			if (debug) {
				System.err.println("sender @" + Utilities.formatCurrentDate());
			}

			SendTransaction st = propManager.getSendTransaction(conn);
			if (st != null) {
				// Stays -1 in the trace output when send throws.
				int byteSize = -1;
				try {
					byteSize = conn.send(st, propManager.useWebSocketBinaryFrameCompression());
				} catch (IOException e) {
					ILog.SEVERE(MonitorConnection.this.getClass(), "Failed sending transaction: " + e.getMessage());
				}
				if (debug) {
					System.err.println("sent @" + Utilities.formatCurrentDate() + ", byte size = " + byteSize);
				}
			}

		} catch (Throwable t) {
			ILog.SEVERE(MonitorConnection.this.getClass(), "rootUpdater error", t);
		}
	};

	/**
	 * Schedules sending of queued events to the server.
	 */
	public void onRemoteEventQueued() {
		if (debug) {
			System.err.println("onRemoteEventQueued @" + Utilities.formatCurrentDate());
		}
		// Routes server-side queued events through the same coalesced sender as local changes.
		schedulePostEvent();
	}

	/**
	 * Process incoming transactions, warning about any remaining data.
	 */
	private void processTransactions(ReadTransaction transaction) {
		if (debug) {
			System.err.println("onTransaction @" + Utilities.formatCurrentDate());
		}
		// Reads sub-transactions until readTransaction returns null; bytes left unread after one
		// is processed only produce a warning, and the loop goes on to the next.
		for (; ; ) {
			ReadTransaction stream = transaction.readTransaction();
			if (stream == null) {
				break;
			}
			int code = processTransaction(stream);
			int remaining = stream.getRemainingReadSize();
			if (remaining > 0) {
				ILog.WARNING(this.getClass(), "Remaining data after sub-transaction processing: code = " + code + ", size = " + remaining);
			}
		}
	}

	/**
	 * Process incoming transaction.
	 *
	 * @param stream Transaction input.
	 * @return Transaction code.
	 */
	int processTransaction(ReadTransaction stream) {
		// The first byte selects the handler: 0 reads manager data, 3 applies updates under
		// rootContainer, 6 processes a remove event, and any other code is logged; the code is
		// returned for the leftover-data warning.
		int type = stream.readByte();
		if (debug) {
			System.err.println("processTransaction: transaction code = " + type);
		}
		switch (type) {
		case 0:
			propManager.readPropMgrData(stream);
			break;

		case 3:
			propManager.processUpdateTrans(rootContainer, stream);
			break;

		case 6:
			propManager.processRemoveEvent(stream);
			break;

		default:
			ILog.SEVERE(this.getClass(), "Unknown transaction code " + type);
			break;
		}

		return type;
	}

	@Override
	public void onServerPlugins(String pluginList) {
		if (debug) {
			System.err.println("> plugins in server: " + pluginList);
		}
		// Maps each loaded plugin's server-side ID to its local symbolic name.
		HashMap<String, String> idSymbolMap = new HashMap<>();
		for (PluginDescriptor pd : PluginManager.getPlugins()) {
			idSymbolMap.put(pd.serverPluginDescriptor.getID(), pd.symbolicName);
		}

		// The list is comma-separated, and an empty list still yields one empty ID that is looked
		// up like any other. The first ID with no local plugin closes the connection, shows a
		// warning and ends the handshake.
		for (String ID : pluginList.split(",")) {
			String symbolicName = idSymbolMap.get(ID);
			if (symbolicName == null) {
				closeNormally();
				com.zaltenex.Activator.messageBox("Server connection", "The plug-in '" + ID + "' required by the server is not loaded.\n\nThe connection is closed.", SWT.ICON_WARNING | SWT.OK);
				return;
			}
		}

		// Reached only when every listed plugin is loaded locally.
		monitorProps.requestBrowsableClients();

		ServerMonitorView.refreshView();
	}

	@Override
	public void onVMPopulated() {
		if (debug) {
			System.err.println("onVMPopulated");
			// Dumps the populated monitor tree, only in debug mode.
			monitorProps.list(System.err);
		}
	}

	// Host and port of the server
	public String getAddress() {
		return host + ":" + port;
	}

	@Override
	public String toString() {
		// Gives, for example, "localhost:8080 - " when the name is empty.
		return host + ":" + port + " - " + name;
	}

	public EditorVirtualizedMonitorPropCnr getMonitorProps() {
		return monitorProps;
	}

	@Override
	public String getClientContextMenuReference(UIContextMenu menu) {
		// Returns an empty string for every menu.
		return "";
	}

}
