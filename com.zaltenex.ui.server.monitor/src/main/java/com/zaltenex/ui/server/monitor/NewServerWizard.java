package com.zaltenex.ui.server.monitor;

import com.zaltenex.swt.WizardDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Common new IIZI Server wizard.
 */
public class NewServerWizard extends Wizard implements INewWizard
{
  /** The UI ID for this wizard. */
  public static final String WIZARD_ID = NewServerWizard.class.getName();

  /**
   * Open a wizard for a new server.
   * @param shell UI shell.
   * @param server Server to configure instead of a new server, <code>null</code> to create a new server.
   * @param configIndex Connection index to configure, <code>-1</code> to wizard a new server.
   * @return New server configuration, or <code>null</code> if cancelled.
   */
  public static MonitorConnection open(Shell shell, MonitorConnection server, int configIndex)
  {
    NewServerWizard wizard = new NewServerWizard(server, configIndex);
    WizardDialog dialog = new WizardDialog(shell, wizard);
    dialog.open();
    return wizard.result;
  }


  /** Server to configure instead of a new server, <code>null</code> to create a new server. */
  private final MonitorConnection server;

  /** Connection index to configure, <code>-1</code> to wizard a new server. */
  private final int configIndex;

  /** Server configuration page. */
  private ServerConfigPage page;

  /** Set on a finished wizard indicating the new server configuration, or <code>null</code> if cancelled. */
  private MonitorConnection result;

  /** Whether the new server is added to the {@link ServerMonitorView} on finish. */
  private boolean showView;


  /**
   * Constructor used by the workbench new-wizard menu: always wizards a new server, loads the
   * known servers first and adds the result to the monitor view on finish.
   */
  public NewServerWizard()
  {
    this(null, -1);
    this.showView = true;
    ServerMonitorView.loadServers();
  }

  public NewServerWizard(MonitorConnection server, int configIndex)
  {
    super();
    this.server = server;
    this.configIndex = configIndex;
    // A negative index selects the new-server title; any other value configures an existing
    // connection.
    setWindowTitle(configIndex < 0 ? "New iiziServer" : "Configure iiziServer");
    setDefaultPageImageDescriptor(Activator.getIcon("large/new_iizi_server_wizard.png"));
    setNeedsProgressMonitor(false);
  }

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection)
  {
  }

  @Override
  public void addPages()
  {
    this.page = new ServerConfigPage(this.server, this.configIndex);
    addPage(this.page);
    // Runs after the page is added, so the check can act on a wizard that already has its page.
    com.zaltenex.Activator.checkEnabledOrStarting(getShell(), this);
  }

  @Override
  public boolean performFinish()
  {
    // Only a finished wizard sets the result; a cancelled dialog leaves it null, which open
    // returns.
    this.result = this.page.getConfig();
    // Only the workbench constructor sets showView; calls through open leave adding the server to
    // the caller.
    if (this.showView)
      ServerMonitorView.addServer(this.result);
    return true;
  }
}
