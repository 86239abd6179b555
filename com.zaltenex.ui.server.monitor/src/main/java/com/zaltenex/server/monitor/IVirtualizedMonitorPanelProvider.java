package com.zaltenex.server.monitor;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.swt.widgets.Composite;

/**
 * A monitored container that shows its own panel in the server browser.
 */
public interface IVirtualizedMonitorPanelProvider
{
  /** Whether the values can be edited. */
  boolean canEditProperties();

  /** The designer's side of the container. */
  DesignerProp getDesigner();

  /** Fills the browser's dynamic panel. */
  void showPanelPart(Composite parent);
}
