package com.zaltenex.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.monitor.IVirtualizedMonitor;
import com.zaltenex.prop.DesignerProp;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The designer's virtualized monitor container: its requests go to the server as events, the
 * server's answers call back the monitor, and its children are the clients the server reports.
 */
public class EditorVirtualizedMonitorPropCnr extends PropCnr implements IVirtualizedMonitorPanelProvider
{
  /** Value holding the server's plug-in ids, comma separated. */
  public static final String PLUGINS = "plugins";

  private final IVirtualizedMonitor monitor;

  private final DesignerProp designer = new DesignerProp(this);

  public EditorVirtualizedMonitorPropCnr(Atom name, IVirtualizedMonitor monitor)
  {
    super(name);
    this.monitor = monitor;
  }

  /** Asks the server for its plug-in ids. */
  public void requestServerPlugins()
  {
    request(PLUGINS);
  }

  /** Asks the server for the clients that can be browsed. */
  public void requestBrowsableClients()
  {
    request("clients");
  }

  /**
   * The event is queued before the monitor is notified, so the send that the monitor schedules
   * finds it.
   */
  private void request(String eventName)
  {
    queueEvent(eventName);
    this.monitor.onRemoteEventQueued();
  }

  @Override
  public void setValue(String key, String value)
  {
    super.setValue(key, value);
    // Only a value set by the server reports plug-ins. A local setValue of this key does not call
    // the monitor.
    if (PLUGINS.equals(key) && isRemoteInduced())
      this.monitor.onServerPlugins(value);
  }

  @Override
  public void setChildren(List<PropCnr> list)
  {
    // The monitor is notified after the children are replaced, so it sees the new list.
    super.setChildren(list);
    this.monitor.onVMPopulated();
  }

  @Override
  public DesignerProp getDesigner()
  {
    return this.designer;
  }

  @Override
  public boolean canEditProperties()
  {
    // Always true, so the server browser hands this container to the property editor.
    return true;
  }

  /** Shows the server's plug-ins and the number of clients. */
  @Override
  public void showPanelPart(Composite parent)
  {
    Label label = new Label(parent, SWT.WRAP);
    String plugins = getValue(PLUGINS);
    // Reads (unknown) until the server's plug-in list arrives. The client count is taken when the
    // panel is built.
    label.setText("Server plug-ins: " + (plugins != null ? plugins : "(unknown)") + "\nClients: " + getChildren().size());
  }
}
