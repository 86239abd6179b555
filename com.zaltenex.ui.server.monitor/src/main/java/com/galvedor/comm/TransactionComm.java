/*
 * Wraps the JDK WebSocket client as a transaction channel. open builds the socket on the given
 * executor and blocks until the handshake ends. The inner listener turns incoming binary fragments
 * into ReadTransactions, and close and error callbacks into TransactionCommListener calls. send
 * writes each SendTransaction as one message. A fixed-rate ping on the same executor sets
 * pingTime, which onPong clears, and every path that stops the connection cancels that heartbeat
 * and clears connected.
 */
package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.TransactionCommProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Transaction connection over a WebSocket: each binary message is one transaction, deflated as a
 * whole when the server chose the first (deflate) sub-protocol. A ping is sent every heartbeat
 * period; one that is not answered by the next aborts the connection.
 */
public class TransactionComm {

	/** Seconds between pings, and to wait for the server's handshake. */
	public static final int HEARTBEAT_SECONDS = 15;

	private final TransactionCommProps props;
	private final ScheduledExecutorService worker;
	private final TransactionCommListener listener;
	private final SSLContext sslContext;
	/**
	 * Set on the WebSocket's threads in onOpen and read by callers of send and close, hence
	 * volatile.
	 */
	private volatile WebSocket webSocket;
	private volatile boolean connected;
	private boolean unsupportedSubProtocol;
	private ScheduledFuture<?> heartbeat;
	/**
	 * The System.nanoTime of the ping still waiting for its pong, or 0 when none is waiting.
	 */
	private volatile long pingTime;
	/**
	 * Collects the fragments of the current message until the fragment flagged last arrives.
	 */
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();

	/**
	 * @param sslContext SSL context for a secure connection (wss), <code>null</code> for a plain one.
	 */
	public TransactionComm(TransactionCommProps props, ScheduledExecutorService worker, TransactionCommListener listener, SSLContext sslContext) {
		this.props = props;
		this.worker = worker;
		this.listener = listener;
		this.sslContext = sslContext;
	}

	/**
	 * Opens the connection, waiting for the handshake; the listener is told it is connected first.
	 *
	 * @throws IOException When no connection is made.
	 */
	public void open() throws IOException {
		HttpClient.Builder client = HttpClient.newBuilder().executor(worker);
		if (sslContext != null) {
			client.sslContext(sslContext);
		}
		String[] protocols = props.getSubProtocols();
		WebSocket.Builder builder = client.build().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(HEARTBEAT_SECONDS));
		if (protocols.length > 0) {
			// The JDK builder takes the most preferred sub-protocol apart from the rest.
			builder.subprotocols(protocols[0], Arrays.copyOfRange(protocols, 1, protocols.length));
		}
		URI uri = URI.create((sslContext != null ? "wss://" : "ws://") + props.getHost() + ':' + props.getPort() + props.getRequestURI());
		try {
			// get blocks until the handshake succeeds or fails, at most for the connect timeout of
			// one heartbeat period.
			builder.buildAsync(uri, wsListener).get();
		} catch (ExecutionException e) {
			throw new IOException("No connection to " + uri + " (" + e.getCause() + ")", e.getCause());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// onOpen sets this flag when it aborts over a sub-protocol mismatch, which turns the abort
		// into this exception.
		if (unsupportedSubProtocol) {
			throw new IOException("The server supports none of the sub-protocols " + Arrays.toString(protocols));
		}
		heartbeat = worker.scheduleAtFixedRate(this::ping, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
	}

	private final WebSocket.Listener wsListener = new WebSocket.Listener() {

		@Override
		public void onOpen(WebSocket ws) {
			// When no sub-protocol was agreed, getSubprotocol gives an empty string, which is not
			// in the list, so that case is rejected too.
			if (props.isFailForUnsupportedSubProtocol() && !Arrays.asList(props.getSubProtocols()).contains(ws.getSubprotocol())) {
				unsupportedSubProtocol = true;
				ws.abort();
				return;
			}
			webSocket = ws;
			connected = true;
			listener.onCommConnected(TransactionComm.this);
			// The JDK WebSocket delivers nothing until asked, so each handler requests exactly one
			// more invocation.
			ws.request(1);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			message.writeBytes(bytes);
			if (last) {
				byte[] received = message.toByteArray();
				message.reset();
				try {
					// The whole reassembled message is inflated at once, because compression
					// applies per message and not per fragment.
					byte[] transaction = isCompressionSupported() ? inflate(received) : received;
					if (props.isVerbose()) {
						ILog.INFO(TransactionComm.class, props.getName() + ": received " + transaction.length + " bytes");
					}
					// The last argument is the size as received, before inflating.
					listener.onCommData(TransactionComm.this, new ReadTransaction(transaction), received.length);
				} catch (IOException e) {
					ILog.SEVERE(TransactionComm.class, "Bad message", e);
				}
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			long duration = System.nanoTime() - pingTime;
			pingTime = 0;
			listener.onCommHeartBeat(TransactionComm.this, duration);
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			listener.onCommClosing(TransactionComm.this);
			stop();
			// An empty close reason reaches the listener as null.
			listener.onCommClosed(TransactionComm.this, code, reason.isEmpty() ? null : reason);
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			stop();
			listener.onCommError(TransactionComm.this, error);
		}
	};

	private void ping() {
		// A ping still unanswered when the next one is due ends the connection: a ping sent at 15
		// s with no pong by 30 s leads to an abort, reported with 1006, the WebSocket code for an
		// abnormal closure.
		if (pingTime != 0) {
			listener.onCommTimeout(this, true);
			webSocket.abort();
			stop();
			listener.onCommClosed(this, 1006, "Heartbeat timeout");
		} else {
			pingTime = System.nanoTime();
			webSocket.sendPing(ByteBuffer.allocate(0));
		}
	}

	private void stop() {
		connected = false;
		if (heartbeat != null) {
			// false lets a ping that is already running finish instead of interrupting it.
			heartbeat.cancel(false);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Whether the server chose the deflate sub-protocol.
	 */
	public boolean isCompressionSupported() {
		WebSocket ws = webSocket;
		return ws != null && ws.getSubprotocol().equals(props.getSubProtocols()[0]);
	}

	/**
	 * Drops the connection without a closing handshake.
	 */
	public void close() {
		stop();
		WebSocket ws = webSocket;
		if (ws != null) {
			ws.abort();
		}
	}

	/**
	 * Closes the connection with a WebSocket close code, waiting a moment for the close to be sent.
	 */
	public void close(int code, String reason) {
		stop();
		WebSocket ws = webSocket;
		// A close frame is sent only while output is still open.
		if (ws != null && !ws.isOutputClosed()) {
			try {
				// Waits at most 2 seconds for the close frame to go out, and aborts on a timeout
				// or a failure.
				ws.sendClose(code, reason).get(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				ws.abort();
			}
		}
	}

	/**
	 * Sends a transaction as one binary message.
	 *
	 * @return The number of bytes sent.
	 */
	public int send(SendTransaction transaction, boolean compress) throws IOException {
		WebSocket ws = webSocket;
		if (ws == null) {
			throw new IOException("Not connected");
		}
		byte[] bytes = transaction.toByteArray();
		if (compress) {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// Closing the deflater stream writes its final block, so the bytes are complete only
			// after the try block.
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
				out.write(bytes);
			}
			bytes = deflated.toByteArray();
		}
		try {
			// Sent as a single final fragment and awaited, so a failure comes out here as an
			// IOException.
			ws.sendBinary(ByteBuffer.wrap(bytes), true).get();
		} catch (ExecutionException | InterruptedException e) {
			throw new IOException("Send failed", e);
		}
		if (props.isVerbose()) {
			ILog.INFO(TransactionComm.class, props.getName() + ": sent " + bytes.length + " bytes");
		}
		return bytes.length;
	}

	private static byte[] inflate(byte[] bytes) throws IOException {
		ByteArrayOutputStream inflated = new ByteArrayOutputStream();
		// Closing the inflater stream finishes decompression; corrupt input throws a ZipException,
		// which is an IOException.
		try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
			out.write(bytes);
		}
		return inflated.toByteArray();
	}
}
