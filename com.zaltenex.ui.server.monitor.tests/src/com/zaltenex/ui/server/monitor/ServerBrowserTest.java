/*
 * Opens the server browser from a connected monitor and checks its tree, property editor and
 * dynamic panel against a Stub process, reaching the browser's private widgets by reflection
 * through field. A second server entry on the same port appears and then disappears as a second
 * client. An edit made in the property table must show up in the Stub's output, and disconnecting
 * the first server must close the browser.
 */
package com.zaltenex.ui.server.monitor;

import static com.zaltenex.ui.server.monitor.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

class ServerBrowserTest
{
  private static boolean browserOpen()
  {
    // Checks view references rather than visible parts, so a browser hidden behind other views
    // still counts as open.
    return Arrays.stream(page().getViewReferences()).map(IViewReference::getId).anyMatch(ServerBrowser.ID::equals);
  }

  @Test
  void browseSelectEditAndCloseOnDisconnect() throws Exception
  {
    try (Stub stub = new Stub("monitor"))
    {
      ServerMonitorView view = cleanView();
      addServer(view, "localhost", stub.port, "One");
      addServer(view, "localhost", stub.port, "Two");
      select(0);
      run(view, "&Connect");
      waitUntil("connected", () -> "Connected".equals(state(0)) && stub.printed("clients"));

      run(view, "&Open server browser");
      // The action leaves the new browser as the active part, which this cast relies on.
      ServerBrowser browser = (ServerBrowser) page().getActivePart();
      Tree tree = field(browser, "tree");
      TreeViewer viewer = field(browser, "viewer");
      waitUntil("the client", () -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() == 1);
      // Expanding two levels makes sure the client row exists as an item before its texts are
      // read.
      viewer.expandToLevel(2);
      TreeItem monitor = tree.getItem(0);
      assertEquals("Server monitor", monitor.getText(0));
      assertEquals("Client", monitor.getItem(0).getText(0));
      assertFalse(monitor.getItem(0).getText(2).isEmpty());

      // A second monitor comes and goes.
      select(1);
      run(view, "&Connect");
      // Both server entries point at the same Stub, so the second connection shows up as another
      // client under the same monitor node.
      waitUntil("the second client", () -> monitor.getItemCount() == 2);
      onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
      run(view, "&Disconnect");
      waitUntil("the second client gone", () -> monitor.getItemCount() == 1);

      // The selected provider fills the editor and the panel; nothing selected empties them.
      viewer.setSelection(new StructuredSelection(monitor.getData()));
      // The first Table inside the property editor's composite holds the name and value columns
      // that are read below.
      Table properties = find(field(browser, "propertyEditor"), Table.class).get(0);
      waitUntil("the properties", () -> Arrays.stream(properties.getItems()).anyMatch(item -> item.getText(0).equals("plugins") && item.getText(1).equals("monitor")));
      assertEquals("Server monitor", ((CLabel) field(browser, "dynamicLabel")).getText());
      assertTrue(find((Composite) field(browser, "dynamicPanel"), Label.class).get(0).getText().contains("monitor"));

      // An edit reaches the server.
      TableViewer editor = field(field(browser, "propertyEditor"), "viewer");
      // Starts editing column 1 of the first row, which puts a Text cell editor into the table.
      editor.editElement(editor.getElementAt(0), 1);
      Text cell = find(properties, Text.class).get(0);
      cell.setText("edited value");
      // DefaultSelection, as sent by the Enter key, commits the cell editor's value.
      cell.notifyListeners(SWT.DefaultSelection, new Event());
      waitUntil("the edit at the stub", () -> stub.printed("edited value"));

      viewer.setSelection(StructuredSelection.EMPTY);
      assertEquals("(Nothing selected to display)", find((Composite) field(browser, "dynamicPanel"), Label.class).get(0).getText());

      select(0);
      onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
      run(view, "&Disconnect");
      // Disconnecting the monitor that the browser shows must close the browser.
      waitUntil("the browser closed", () -> !browserOpen());
    }
  }
}
