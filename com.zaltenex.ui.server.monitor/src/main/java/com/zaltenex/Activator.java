package com.zaltenex;

import com.galvedor.prop.PropFactory;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.server.monitor.EditorVirtualizedMonitorPropCnr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Shared services of the designer: dialogs, the property factory and the worker threads.
 */
public class Activator
{
  /** Property factory of the designer, naming its containers by their server classes. */
  public static final PropFactory designerFactory = new PropFactory(Map.of(EditorVirtualizedMonitorPropCnr.class.getName(), "VirtualizedMonitor"));

  /** Column titles of a property editor of monitored information. */
  public static final String[] setupServerMonitor = {"Property", "Value"};

  /**
   * Created on first use, under the class lock.
   */
  private static ScheduledExecutorService worker;

  private static final int[] BUTTONS = {SWT.YES, SWT.NO, SWT.OK, SWT.CANCEL};
  private static final String[] LABELS = {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};


  /** Worker threads of the designer, daemon threads. */
  public static synchronized ScheduledExecutorService getWorker()
  {
    if (worker == null)
      worker = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Designer worker");
        thread.setDaemon(true);
        return thread;
      });
    return worker;
  }

  public static void openError(String title, String message, Throwable error)
  {
    openError(Display.getDefault().getActiveShell(), title, message, error);
  }

  public static void openError(Shell shell, String title, String message)
  {
    MessageDialog.openError(shell, title, message);
  }

  public static void openError(Shell shell, String title, String message, Throwable error)
  {
    openError(shell, title, message + "\n\n" + error.getMessage());
  }

  public static int messageBox(String title, String message, int style)
  {
    return messageBox(Display.getDefault().getActiveShell(), title, message, style);
  }

  /**
   * Opens a message dialog with the buttons and icon of an SWT style.
   * @return The SWT id of the pressed button, the last button's when the dialog is closed.
   */
  public static int messageBox(Shell shell, String title, String message, int style)
  {
    List<Integer> ids = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // The buttons always come in the order yes, no, OK, cancel. SWT.NO | SWT.YES gives YES then
    // NO.
    for (int i = 0; i < BUTTONS.length; i++)
      if ((style & BUTTONS[i]) != 0)
      {
        ids.add(BUTTONS[i]);
        labels.add(LABELS[i]);
      }
    // A style without button bits gets a single OK.
    if (ids.isEmpty())
    {
      ids.add(SWT.OK);
      labels.add(IDialogConstants.OK_LABEL);
    }
    // The icon bits rank error, then warning, then question, with information when none is set.
    int kind = (style & SWT.ICON_ERROR) != 0 ? MessageDialog.ERROR : (style & SWT.ICON_WARNING) != 0 ? MessageDialog.WARNING
        : (style & SWT.ICON_QUESTION) != 0 ? MessageDialog.QUESTION : MessageDialog.INFORMATION;
    // The first button is the default.
    int index = new MessageDialog(shell, title, null, message, kind, 0, labels.toArray(new String[0])).open();
    // A negative index means the dialog was closed without a button, which counts as the last one.
    // Closing a YES | NO dialog returns SWT.NO.
    return ids.get(index < 0 ? ids.size() - 1 : index);
  }

  /**
   * The designer is usable while the bundle holding it is active or starting; otherwise an error
   * tells so and the wizard's pages stay incomplete.
   */
  public static boolean checkEnabledOrStarting(Shell shell, IWizard wizard)
  {
    Bundle bundle = FrameworkUtil.getBundle(Activator.class);
    // Bundle states are bit flags, so one mask tests both.
    if ((bundle.getState() & (Bundle.ACTIVE | Bundle.STARTING)) != 0)
      return true;
    openError(shell, "Designer", "The designer is not started.");
    // Each WizardPage is marked incomplete.
    for (IWizardPage page : wizard.getPages())
      if (page instanceof WizardPage wizardPage)
        wizardPage.setPageComplete(false);
    return false;
  }

  /** The first selected designer property, <code>null</code> if none. */
  public static DesignerProp getFirstSelectedProperty(ISelection selection)
  {
    Object first = selection instanceof IStructuredSelection structured ? structured.getFirstElement() : null;
    return first instanceof DesignerProp prop ? prop : null;
  }
}
