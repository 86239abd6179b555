package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.TransactionComm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Property manager of a client: records the local changes of its root container for the server,
 * and applies the server's transactions to the tree.
 * <p>
 * An update sub-transaction (code 3) is a run of operations: {@link #ADD} (parent path and
 * container), {@link #SET} (path, key, value) and {@link #EVENT} (path, event name). A snapshot
 * (code 0) holds a path and the new children of that container, a remove (code 6) a path. A
 * container is written as its name, class name, values and children; paths are names from below
 * the root joined by '/'.
 */
public class PropMgr {

	public static final int ADD = 1;
	public static final int SET = 2;
	public static final int EVENT = 3;

	private final Map<String, String> serverClassNames;
	/**
	 * Operations pile up here until getSendTransaction takes them.
	 */
	private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
	private final DataOutputStream pending = new DataOutputStream(pendingBytes);
	private ClientProps root;
	private Object owner;
	private boolean compression;
	/**
	 * While set, changes to the tree are applied from the server and are not recorded.
	 */
	private boolean applying;

	/**
	 * @param serverClassNames Class names of local containers to the names of their server classes.
	 */
	PropMgr(Map<String, String> serverClassNames) {
		this.serverClassNames = serverClassNames;
	}

	public void enableWebSocketBinaryFrameCompression() {
		compression = true;
	}

	public boolean useWebSocketBinaryFrameCompression() {
		return compression;
	}

	/**
	 * Creates the root container of the client, holding its environment.
	 *
	 * @param name Name of the root, <code>null</code> for "client".
	 */
	public ClientProps createClientRootContainer(Atom name) {
		// Each call replaces the root the manager applies server transactions to.
		root = new ClientProps(this, name != null ? name : Atom.get("client"));
		return root;
	}

	/**
	 * @param owner The object that owns the tree, such as a monitor.
	 */
	public void setOwner(Object owner) {
		this.owner = owner;
	}

	boolean isApplying() {
		return applying;
	}

	/**
	 * Takes the local changes and queued events recorded since the last call.
	 *
	 * @param comm The connection the transaction is sent on.
	 * @return The transaction, <code>null</code> when nothing is recorded.
	 */
	public synchronized SendTransaction getSendTransaction(TransactionComm comm) {
		if (pendingBytes.size() == 0) {
			return null;
		}
		byte[] ops = pendingBytes.toByteArray();
		// The buffer is reset after copying, so each operation is sent once.
		pendingBytes.reset();
		byte[] sub = new byte[ops.length + 1];
		// The leading 3 marks an update. For 10 bytes of operations, the sub-transaction is 11
		// bytes long.
		sub[0] = 3;
		System.arraycopy(ops, 0, sub, 1, ops.length);
		SendTransaction st = new SendTransaction();
		st.addSubTransaction(sub);
		return st;
	}

	synchronized void recordAdd(PropCnr parent, PropCnr child) {
		try {
			pending.writeByte(ADD);
			pending.writeUTF(parent.getPath());
			writeCnr(child);
		} catch (IOException e) {
			// writeUTF throws for a string over 65535 encoded bytes. That failure surfaces here as
			// an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}

	synchronized void recordSet(PropCnr cnr, String key, String value) {
		try {
			pending.writeByte(SET);
			pending.writeUTF(cnr.getPath());
			pending.writeUTF(key);
			pending.writeUTF(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	synchronized void recordEvent(PropCnr cnr, String eventName) {
		try {
			pending.writeByte(EVENT);
			pending.writeUTF(cnr.getPath());
			pending.writeUTF(eventName);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeCnr(PropCnr cnr) throws IOException {
		pending.writeUTF(cnr.getName().toString());
		// The mapped server class name of the local class is used, else the type name.
		pending.writeUTF(serverClassNames.getOrDefault(cnr.getClass().getName(), cnr.getTypeName()));
		Map<String, String> values = cnr.getValues();
		// Each count precedes its entries, in the order readCnr reads them.
		pending.writeInt(values.size());
		for (Map.Entry<String, String> entry : values.entrySet()) {
			pending.writeUTF(entry.getKey());
			pending.writeUTF(entry.getValue());
		}
		List<PropCnr> children = cnr.getChildren();
		pending.writeInt(children.size());
		for (PropCnr child : children) {
			writeCnr(child);
		}
	}

	private static PropCnr readCnr(ReadTransaction in) {
		// Java evaluates the arguments left to right, so the name is read before the class name.
		PropCnr cnr = new PropCnr(Atom.get(in.readUTF()), in.readUTF());
		for (int n = in.readInt(); n > 0; n--) {
			// The new container is still detached, so these values and children are not recorded.
			cnr.setValue(in.readUTF(), in.readUTF());
		}
		for (int n = in.readInt(); n > 0; n--) {
			cnr.addProp2(readCnr(in));
		}
		return cnr;
	}

	private static PropCnr find(PropCnr from, String path) {
		PropCnr cnr = from.find(path);
		if (cnr == null) {
			ILog.WARNING(PropMgr.class, "No container at '" + path + "'");
		}
		return cnr;
	}

	/**
	 * Applies a snapshot: the children of a container, replacing the ones it had.
	 */
	public void readPropMgrData(ReadTransaction in) {
		applying = true;
		try {
			// The whole snapshot is read even when no container is found, keeping the stream in
			// step.
			PropCnr cnr = find(root, in.readUTF());
			List<PropCnr> children = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				children.add(readCnr(in));
			}
			if (cnr != null) {
				cnr.setChildren(children);
			}
		} finally {
			// The flag is cleared even when a read throws.
			applying = false;
		}
	}

	/**
	 * Applies the operations of an update; an unknown operation ends it, leaving the rest unread.
	 */
	public void processUpdateTrans(PropCnr root, ReadTransaction in) {
		applying = true;
		try {
			while (in.getRemainingReadSize() > 0) {
				int op = in.readByte();
				if (op == ADD) {
					PropCnr parent = find(root, in.readUTF());
					// The child is read before the parent is checked, so a missing parent skips
					// exactly this operation's bytes.
					PropCnr child = readCnr(in);
					if (parent != null) {
						parent.addProp2(child);
					}
				} else if (op == SET) {
					PropCnr cnr = find(root, in.readUTF());
					String key = in.readUTF();
					String value = in.readUTF();
					if (cnr != null) {
						cnr.setValue(key, value);
					}
				} else {
					// Any other code has no known length, so the rest cannot be read.
					ILog.WARNING(PropMgr.class, "Unknown update operation " + op);
					return;
				}
			}
		} finally {
			applying = false;
		}
	}

	/**
	 * Disposes the container at the path read.
	 */
	public void processRemoveEvent(ReadTransaction in) {
		applying = true;
		try {
			PropCnr cnr = find(root, in.readUTF());
			if (cnr != null) {
				// Disposing under the flag marks its events as remote induced.
				cnr.dispose();
			}
		} finally {
			applying = false;
		}
	}
}
