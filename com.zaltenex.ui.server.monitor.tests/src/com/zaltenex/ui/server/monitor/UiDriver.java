/*
 * Test helpers that all run on the SWT UI thread and drive the workbench through widget events and
 * reflection. Actions run directly from the view's toolbar manager. A dialog an action opens is
 * handled by a handler armed beforehand with onDialog, whose repeating timer finds the dialog's
 * shell while the modal loop runs. waitUntil keeps pumping events so that asynchronous results can
 * arrive. Stub runs the server as a separate JVM and collects its output lines for the printed
 * checks.
 */
package com.zaltenex.ui.server.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench as a user does: the view's toolbar actions, the dialogs they open, and the
 * stub server started as its own process the way the README starts it.
 */
final class UiDriver
{
  static IWorkbenchPage page()
  {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  /** Runs the event loop until the condition holds, failing after 20 seconds. */
  static void waitUntil(String what, BooleanSupplier condition)
  {
    // getCurrent is null off the UI thread, so every caller must run on it.
    Display display = Display.getCurrent();
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("Timed out waiting for " + what);
      // readAndDispatch returns false when no event is waiting; sleeping 10 ms at that point keeps
      // the loop from spinning.
      if (!display.readAndDispatch())
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
          fail(e);
        }
    }
  }

  /** Opens the view on a list emptied through its own Delete action. */
  static ServerMonitorView cleanView() throws Exception
  {
    ServerMonitorView view = (ServerMonitorView) page().showView(ServerMonitorView.ID);
    // table() is looked up again on each pass because deleting the last row replaces the table
    // with a link, and table() then gives null.
    for (Table table; (table = table()) != null && table.getItemCount() > 0;)
    {
      select(0);
      // The confirmation handler is armed again for each Delete, because one onDialog call serves
      // only one dialog.
      onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
      run(view, "Delete");
    }
    return view;
  }

  /** Runs the action of the view's toolbar that has the text. */
  static void run(ServerMonitorView view, String text)
  {
    for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
      if (item instanceof ActionContributionItem contribution && text.equals(contribution.getAction().getText()))
      {
        // A disabled action fails the test instead of being run anyway.
        assertTrue(contribution.getAction().isEnabled(), text + " enabled");
        contribution.getAction().run();
        return;
      }
    fail("No action " + text);
  }

  /** Hands the next dialog that shows to the driver. */
  static void onDialog(Consumer<Dialog> driver)
  {
    Display display = Display.getCurrent();
    // The timer checks every 50 ms and reschedules itself until a visible shell has a JFace Dialog
    // as its data, which JFace windows set on their own shells. Only the first such shell goes to
    // the driver, and after that the timer stops.
    display.timerExec(50, new Runnable()
    {
      @Override
      public void run()
      {
        for (Shell shell : display.getShells())
          if (shell.isVisible() && shell.getData() instanceof Dialog dialog)
          {
            driver.accept(dialog);
            return;
          }
        display.timerExec(50, this);
      }
    });
  }

  /** Presses OK in the next dialog that shows. */
  static String[] pressOk()
  {
    // A one-element array lets the lambda hand back the message; it stays null until the dialog
    // has been handled.
    String[] message = new String[1];
    onDialog(dialog -> {
      message[0] = message(dialog);
      press(dialog, IDialogConstants.OK_LABEL);
    });
    return message;
  }

  static void press(Dialog dialog, String label)
  {
    for (Button button : find(dialog.getShell(), Button.class))
      if (button.getText().equals(label))
      {
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
    fail("No button " + label);
  }

  /** The texts of the dialog's labels. */
  static String message(Dialog dialog)
  {
    return String.join("\n", find(dialog.getShell(), Label.class).stream().map(Label::getText).toList());
  }

  /** Fills the server wizard's fields, then validates as an edit does. */
  static void fill(Dialog wizard, String host, int port, String description)
  {
    // The spinner and the description are set first and Modify is fired on the host field last, so
    // the wizard validates with all three values in place; text 0 is the host and text 1 the
    // description.
    find(wizard.getShell(), Spinner.class).get(0).setSelection(port);
    List<Text> texts = find(wizard.getShell(), Text.class);
    texts.get(1).setText(description);
    texts.get(0).setText(host);
    texts.get(0).notifyListeners(SWT.Modify, new Event());
  }

  /** Adds a server through the view's New action and its wizard. */
  static void addServer(ServerMonitorView view, String host, int port, String description)
  {
    onDialog(wizard -> {
      fill(wizard, host, port, description);
      press(wizard, IDialogConstants.FINISH_LABEL);
    });
    run(view, "&New IIZI Server...");
  }

  /** The view's table of servers, <code>null</code> while it shows the link. */
  static Table table()
  {
    for (Table table : find(page().getWorkbenchWindow().getShell(), Table.class))
      if (table.getColumnCount() == 4 && table.getColumn(0).getText().equals("Host name or address"))
        return table;
    return null;
  }

  static void select(int row)
  {
    table().select(row);
    // A programmatic select sends no Selection event, so one is sent by hand to make the view
    // react.
    table().notifyListeners(SWT.Selection, new Event());
  }

  static String state(int row)
  {
    return table().getItem(row).getText(2);
  }

  static <T extends Control> List<T> find(Composite parent, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Control child : parent.getChildren())
    {
      // The search is depth-first, so a parent's matches come before those of its later siblings,
      // in widget order.
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Composite composite)
        found.addAll(find(composite, type));
    }
    return found;
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object object, String name) throws ReflectiveOperationException
  {
    // getDeclaredField searches only the object's own class and none of its superclasses.
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(object);
  }

  /** A free loopback port. */
  static int freePort() throws Exception
  {
    // Binding port 0 lets the system choose an unused loopback port, which is released again when
    // the socket closes on return.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  /** The stub server, started with <code>java -jar monitor-stub.jar port ids...</code>. */
  static final class Stub implements AutoCloseable
  {
    final int port;
    private final Process process;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    Stub(String... serverPluginIds) throws Exception
    {
      port = freePort();
      // Runs the test's own JVM with the jar named by the stub.jar system property, then the port
      // and the plug-in ids as arguments.
      List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
          System.getProperty("stub.jar"), Integer.toString(port)));
      command.addAll(List.of(serverPluginIds));
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Draining the merged output keeps the process from blocking on a full pipe, and as a daemon
      // the reader thread never keeps the test JVM alive.
      Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
      reader.setDaemon(true);
      reader.start();
      waitUntil("the stub to listen", () -> printed("Listening"));
    }

    boolean printed(String text)
    {
      // Streaming over a synchronized list needs a lock on the list itself, because the reader
      // thread adds lines in the meantime.
      synchronized (lines)
      {
        return lines.stream().anyMatch(line -> line.contains(text));
      }
    }

    @Override
    public void close() throws Exception
    {
      // waitFor returns only once the destroyed process has exited.
      process.destroy();
      process.waitFor();
    }
  }
}
