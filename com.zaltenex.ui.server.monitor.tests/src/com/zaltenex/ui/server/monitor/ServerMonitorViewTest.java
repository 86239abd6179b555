/*
 * Covers the life of the server list through the view's toolbar: adding, configuring and deleting
 * entries, opening the view from the workbench's New wizard, and the wizard's validation. Each
 * change is checked both in the table and in the plug-in's preference store, where the first entry
 * is saved under server.1 as host:port, a tab and the description.
 */
package com.zaltenex.ui.server.monitor;

import static com.zaltenex.ui.server.monitor.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.jupiter.api.Test;

class ServerMonitorViewTest
{
  private final IPreferenceStore store = Activator.getInstance().getPreferenceStore();

  @Test
  void addConfigureAndDeleteServers() throws Exception
  {
    ServerMonitorView view = cleanView();
    // While the list is empty the view shows exactly one link to the new server wizard instead of
    // the table.
    assertEquals(1, find(page().getWorkbenchWindow().getShell(), Link.class).stream().filter(link -> link.getText().contains("new IIZI Server wizard")).count());

    addServer(view, "alpha", 1234, "First");
    // The port column reads with a leading space, and the state column starts as Disconnected.
    assertArrayEquals(new String[] {"alpha", " 1234", "Disconnected", "First"}, new String[] {table().getItem(0).getText(0), table().getItem(0).getText(1), state(0), table().getItem(0).getText(3)});
    assertEquals("alpha:1234\tFirst", store.getString("server.1"));

    select(0);
    onDialog(wizard -> {
      fill(wizard, "beta", 99, "Second");
      press(wizard, IDialogConstants.FINISH_LABEL);
    });
    run(view, "Co&nfigure IIZI Server...");
    assertEquals("beta", table().getItem(0).getText(0));
    assertEquals("beta:99\tSecond", store.getString("server.1"));

    String[] said = pressOk();
    run(view, "Preferences...");
    // Preferences answers with a dialog whose labels contain Later..., and pressOk captures that
    // text.
    assertTrue(said[0].contains("Later..."));

    // Sorted rows keep their servers.
    addServer(view, "alpha", 5, "Other");
    // Sorting by host puts the newly added alpha entry in row 0; deleting it must leave beta
    // stored as server.1, so each row has to map back to its own entry and not to its position.
    table().getColumn(0).notifyListeners(SWT.Selection, new Event());
    select(0);
    onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
    run(view, "Delete");
    assertEquals("beta", table().getItem(0).getText(0));
    assertEquals("beta:99\tSecond", store.getString("server.1"));

    select(0);
    onDialog(dialog -> press(dialog, IDialogConstants.YES_LABEL));
    run(view, "Delete");
    // Deleting the last entry swaps the table back for the link, and getString returns the store's
    // empty default for the removed key.
    assertNull(table());
    assertEquals("", store.getString("server.1"));
  }

  @Test
  void newWizardFromWorkbenchOpensClosedViewWithServer() throws Exception
  {
    // cleanView empties the list before the view is hidden, so the wizard's entry is the only one
    // when the view reopens.
    page().hideView(cleanView());
    IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(NewServerWizard.WIZARD_ID);
    INewWizard wizard = (INewWizard) descriptor.createWizard();
    onDialog(dialog -> {
      fill(dialog, "gamma", 4321, "Third");
      press(dialog, IDialogConstants.FINISH_LABEL);
    });
    // open blocks until the armed handler presses Finish.
    new WizardDialog(page().getWorkbenchWindow().getShell(), wizard).open();

    assertNotNull(page().findView(ServerMonitorView.ID));
    assertEquals("gamma", table().getItem(0).getText(0));
    assertEquals("gamma:4321\tThird", store.getString("server.1"));
  }

  @Test
  void validationRules() throws Exception
  {
    ServerMonitorView view = cleanView();
    addServer(view, "alpha", 1234, "First");
    addServer(view, "beta", 1234, "Second");

    select(1);
    onDialog(dialog -> {
      IWizardPage page = ((WizardDialog) dialog).getCurrentPage();
      IMessageProvider messages = (IMessageProvider) page;
      Spinner port = find(dialog.getShell(), Spinner.class).get(0);

      fill(dialog, "", 1234, "Second");
      assertFalse(page.isPageComplete());
      assertEquals(IMessageProvider.ERROR, messages.getMessageType());
      assertTrue(messages.getMessage().contains("Host name or address"));

      fill(dialog, "beta", 1234, "Second");
      // The entry being configured is beta itself, so matching its own values must not count as a
      // duplicate.
      assertTrue(page.isPageComplete(), "the edited entry is no duplicate of itself");

      fill(dialog, "alpha", 1234, "First");
      assertFalse(page.isPageComplete());
      // A duplicate of another entry gives a warning, yet it still keeps the page from completing.
      assertEquals(IMessageProvider.WARNING, messages.getMessageType());

      // Lowering the spinner's minimum lets port 0 through to the wizard's own validation.
      port.setMinimum(0);
      fill(dialog, "delta", 0, "Fourth");
      assertFalse(page.isPageComplete());
      assertTrue(messages.getMessage().contains("Port number"));

      fill(dialog, "delta", 65535, "Fourth");
      assertTrue(page.isPageComplete());
      assertEquals(IMessageProvider.NONE, messages.getMessageType());
      press(dialog, IDialogConstants.CANCEL_LABEL);
    });
    run(view, "Co&nfigure IIZI Server...");
    // Cancel leaves the second row unchanged as beta.
    assertEquals("beta", table().getItem(1).getText(0));
  }
}
