// Stand-in for the monitored application server: a small working replacement serving the server-monitor plug-in's monitor connections.
package com.zaltenex.stub;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

public class MonitorStubServer extends WebSocketServer {
	/** What the stub keeps about one connection. */
	static class Client {
		int id;
		WebSocket conn;
		String address, start = now();
		Map<String, String> env = new HashMap<>(), edits = new LinkedHashMap<>();
		boolean monitor, subscribed;

		public String toString() {
			return "c" + id + " (" + address + ")";
		}
	}

	record Node(String name, String cls, Map<String, String> values) {}

	interface Body {
		void write(DataOutputStream o) throws IOException;
	}

	final List<Client> clients = new ArrayList<>();
	final String plugins, start = now();
	int lastId;

	MonitorStubServer(int port, String plugins) {
		super(new InetSocketAddress(port), List.of(new Draft_6455(List.of(),
				List.of(new Protocol("props-deflate"), new Protocol("props"), new Protocol("")))));
		this.plugins = plugins;
		setReuseAddr(true);
	}

	public static void main(String[] args) {
		if (args.length == 0)
			throw new IllegalArgumentException("usage: java -jar monitor-stub.jar <port> <server plug-in ids...>");
		var s = new MonitorStubServer(Integer.parseInt(args[0]), String.join(",", List.of(args).subList(1, args.length)));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				s.stop(1000);
			} catch (InterruptedException e) {
			}
		}));
		s.start();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String hostPort(InetSocketAddress a) {
		String h = a.getHostString();
		return (h.contains(":") ? "[" + h + "]" : h) + ":" + a.getPort();
	}

	static boolean deflated(WebSocket conn) {
		return conn.getProtocol().getProvidedProtocol().equals("props-deflate");
	}

	public void onStart() {
		System.out.println("Listening on port " + getPort());
	}

	public synchronized void onOpen(WebSocket conn, ClientHandshake hs) {
		Client c = new Client();
		c.id = ++lastId;
		c.conn = conn;
		c.address = hostPort(conn.getRemoteSocketAddress());
		conn.setAttachment(c);
		clients.add(c);
		System.out.println("Connected " + c + ", protocol '" + conn.getProtocol() + "', path " + hs.getResourceDescriptor());
	}

	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Client c = conn.getAttachment();
		if (c == null || !clients.remove(c))
			return;
		System.out.println("Closed " + c.address + ": code " + code + ", reason " + reason);
		for (Client m : clients)
			if (c.monitor && m.subscribed)
				send(m, 6, o -> o.writeUTF("vm/c" + c.id));
	}

	public void onMessage(WebSocket conn, String text) {
	}

	public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
		Client c = conn.getAttachment();
		try {
			byte[] b = new byte[message.remaining()];
			message.get(b);
			if (deflated(conn))
				b = new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes();
			var in = new DataInputStream(new ByteArrayInputStream(b));
			while (in.available() > 0) {
				byte[] sub = new byte[in.readInt()];
				in.readFully(sub);
				var s = new DataInputStream(new ByteArrayInputStream(sub));
				if (s.read() == 3)
					while (s.available() > 0)
						op(c, s);
			}
		} catch (IOException e) {
			System.out.println("Bad message from " + c + ": " + e);
		}
	}

	public void onError(WebSocket conn, Exception e) {
		System.err.println("Error on " + (conn == null ? "server" : conn.getAttachment()) + ": " + e);
		if (conn == null)
			System.exit(1);
	}

	void op(Client c, DataInputStream s) throws IOException {
		int op = s.read();
		String path = s.readUTF();
		if (op == 1) {
			Node n = readCnr(s);
			if (path.isEmpty() && n.name.equals("env"))
				c.env.putAll(n.values);
			if (path.isEmpty() && n.name.equals("vm") && n.cls.equals("VirtualizedMonitor")) {
				c.monitor = true;
				System.out.println("Monitor " + c);
				send(c, 3, o -> {
					set(o, "vm", "address", hostPort(c.conn.getLocalSocketAddress()));
					set(o, "vm", "startTime", start);
				});
				for (Client m : clients)
					if (m != c && m.subscribed)
						send(m, 3, o -> {
							o.write(1);
							o.writeUTF("vm");
							writeCnr(o, c);
						});
			}
		} else if (op == 2) {
			String key = s.readUTF(), value = s.readUTF();
			if (path.equals("env"))
				c.env.put(key, value);
			if (!path.equals("vm"))
				return;
			System.out.println("SET vm by " + c + ": " + key + " = " + value);
			c.edits.put(key, value);
			for (Client m : clients)
				if (c.monitor && m.subscribed)
					send(m, 3, o -> set(o, "vm/c" + c.id, key, value));
		} else if (op == 3) {
			String event = s.readUTF();
			System.out.println("EVENT " + event + " on '" + path + "' from " + c);
			if (path.equals("vm") && event.equals("plugins"))
				send(c, 3, o -> set(o, "vm", "plugins", plugins));
			if (path.equals("vm") && event.equals("clients")) {
				List<Client> ms = clients.stream().filter(m -> m.monitor).toList();
				send(c, 0, o -> {
					o.writeUTF("vm");
					o.writeInt(ms.size());
					for (Client m : ms)
						writeCnr(o, m);
				});
				c.subscribed = true;
			}
		} else
			throw new IOException("unknown op " + op);
	}

	static Node readCnr(DataInputStream s) throws IOException {
		Node n = new Node(s.readUTF(), s.readUTF(), new LinkedHashMap<>());
		for (int i = s.readInt(); i > 0; i--)
			n.values.put(s.readUTF(), s.readUTF());
		for (int i = s.readInt(); i > 0; i--)
			readCnr(s);
		return n;
	}

	static void writeCnr(DataOutputStream o, Client c) throws IOException {
		Map<String, String> v = new LinkedHashMap<>();
		v.put("address", c.address);
		v.put("startTime", c.start);
		for (String k : List.of("user.name", "os.name", "java.version"))
			v.put(k, c.env.getOrDefault(k, ""));
		v.putAll(c.edits);
		o.writeUTF("c" + c.id);
		o.writeUTF("Client");
		o.writeInt(v.size());
		for (var e : v.entrySet()) {
			o.writeUTF(e.getKey());
			o.writeUTF(e.getValue());
		}
		o.writeInt(0);
	}

	static void set(DataOutputStream o, String path, String key, String value) throws IOException {
		o.write(2);
		o.writeUTF(path);
		o.writeUTF(key);
		o.writeUTF(value);
	}

	/** Sends one message holding one sub-transaction. */
	static void send(Client to, int code, Body body) {
		try {
			var sub = new ByteArrayOutputStream();
			var msg = new ByteArrayOutputStream();
			var o = new DataOutputStream(sub);
			o.write(code);
			body.write(o);
			o = new DataOutputStream(deflated(to.conn) ? new DeflaterOutputStream(msg) : msg);
			o.writeInt(sub.size());
			sub.writeTo(o);
			o.close();
			if (to.conn.isOpen())
				to.conn.send(msg.toByteArray());
		} catch (Exception e) {
			System.err.println("Cannot send to " + to + ": " + e);
		}
	}
}
