/*
 * Exercises the monitor connection through the view's toolbar against a Stub process whose printed
 * lines are the record of what the server received, plus one test that parses a hand-built
 * message. Each dialog handler is armed with onDialog before the run call that opens its dialog,
 * because the handler's timer has to fire while that dialog is showing. Each Stub is closed by
 * try-with-resources, so its process ends even when an assertion fails.
 */
package com.zaltenex.ui.server.monitor;

import static com.zaltenex.ui.server.monitor.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.Test;

class MonitorConnectionTest
{
  @Test
  void connectAndDisconnect() throws Exception
  {
    try (Stub stub = new Stub("monitor"))
    {
      ServerMonitorView view = cleanView();
      addServer(view, "localhost", stub.port, "Stub");
      select(0);
      run(view, "&Connect");
      waitUntil("connected and clients asked", () -> "Connected".equals(state(0)) && stub.printed("clients"));

      onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
      run(view, "&Disconnect");
      // 1000 is the WebSocket code for a normal closure, expected once Yes is pressed in the
      // confirmation.
      waitUntil("a normal close", () -> stub.printed("code 1000"));
      waitUntil("disconnected", () -> "Disconnected".equals(state(0)));

      // A send queued as the connection drops leaves the next connection's sends free.
      select(0);
      run(view, "&Connect");
      waitUntil("connected again", () -> "Connected".equals(state(0)) && stub.printed("clients on 'vm' from c2"));
      List<MonitorConnection> servers = field(view, "servers");
      // Calls onRemoteEventQueued and then closeNormally straight after it, so the close follows
      // the queued event; the third connect below must still get as far as the plug-ins request.
      servers.get(0).onRemoteEventQueued();
      servers.get(0).closeNormally();
      waitUntil("disconnected", () -> "Disconnected".equals(state(0)));
      select(0);
      run(view, "&Connect");
      waitUntil("the plug-ins asked", () -> stub.printed("plugins on 'vm' from c3"));
    }
  }

  @Test
  void serverPluginNotLoadedHereClosesWithWarning() throws Exception
  {
    try (Stub stub = new Stub("monitor", "reports"))
    {
      ServerMonitorView view = cleanView();
      addServer(view, "localhost", stub.port, "Stub");
      select(0);
      String[] said = pressOk();
      run(view, "&Connect");
      waitUntil("the warning", () -> said[0] != null);
      assertTrue(said[0].contains("'reports'"), said[0]);
      waitUntil("disconnected", () -> "Disconnected".equals(state(0)) && stub.printed("code 1000"));
      // After the warning the client closed without ever asking for clients.
      assertFalse(stub.printed("clients"));
    }
  }

  @Test
  void nothingListeningShowsErrorAndAllowsRetry() throws Exception
  {
    ServerMonitorView view = cleanView();
    addServer(view, "localhost", freePort(), "Nothing");
    select(0);
    String[] said = pressOk();
    run(view, "&Connect");
    // Checked straight after run, so the error dialog was shown and answered while the action ran.
    assertTrue(said[0].contains("could not be established"), said[0]);
    assertEquals("Disconnected", state(0));
    // A fresh OK handler is armed for the retry, and run fails unless Connect is still enabled.
    pressOk();
    run(view, "&Connect");
  }

  @Test
  void subTransactionsOfOneMessageAreReadInTurnAndAnUnknownCodeIsSkipped() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Two sub-transactions with lengths 3 and 1, 12 bytes in all; the first begins with code 9,
    // and the second is the single byte 42.
    out.writeInt(3);
    out.write(new byte[] {9, 1, 2});
    out.writeInt(1);
    out.write(42);
    ReadTransaction transaction = new ReadTransaction(bytes.toByteArray());
    MonitorConnection connection = new MonitorConnection("localhost:1");

    ReadTransaction first = transaction.readTransaction();
    // Code 9 comes back with its two payload bytes still unread.
    assertEquals(9, connection.processTransaction(first));
    assertEquals(2, first.getRemainingReadSize());
    ReadTransaction second = transaction.readTransaction();
    assertEquals(42, connection.processTransaction(second));
    assertEquals(0, second.getRemainingReadSize());
    // Once both sub-transactions are read the parent has no bytes left, so it returns null.
    assertNull(transaction.readTransaction());
  }
}
