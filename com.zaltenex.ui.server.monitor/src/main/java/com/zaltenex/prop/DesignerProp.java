package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;
import com.zaltenex.ApplicationUI;
import com.zaltenex.server.monitor.IVirtualizedMonitorPanelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * The designer's side of a property container; equal for the same container.
 */
public class DesignerProp
{
  private final PropCnr cnr;

  public DesignerProp(PropCnr cnr)
  {
    this.cnr = cnr;
  }

  public PropCnr getPropCnr()
  {
    return this.cnr;
  }

  /** The image in a column, <code>null</code> for none. */
  public Image getCNImage(int index)
  {
    ApplicationUI app = ApplicationUI.getInstance();
    // Only column 0 has an image. It is the state image for panel providers and the action image
    // for any other container.
    return index != 0 ? null : this.cnr instanceof IVirtualizedMonitorPanelProvider ? app.imageVSState : app.imageAction;
  }

  public String getCNDescriptionType()
  {
    return this.cnr instanceof IVirtualizedMonitorPanelProvider ? "Server monitor" : this.cnr.getTypeName();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Compares containers by identity, which stays consistent with hashCode because the same
    // object always gives the same hash.
    return obj instanceof DesignerProp other && other.cnr == this.cnr;
  }

  @Override
  public int hashCode()
  {
    return this.cnr.hashCode();
  }

  /** Type and address, the sorting key. */
  @Override
  public String toString()
  {
    // A missing address is concatenated as the text null.
    return getCNDescriptionType() + ' ' + this.cnr.getValue("address");
  }
}
