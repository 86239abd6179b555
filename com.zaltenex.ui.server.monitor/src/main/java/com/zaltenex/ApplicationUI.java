package com.zaltenex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shared colors, images and sizes of the designer's UI, one per display.
 */
public class ApplicationUI
{
  public final Color border;
  public final Color widgetBackground;
  public final Image imageAction;
  public final Image imageVSState;
  private final int cyProperty;
  private static ApplicationUI instance;

  private ApplicationUI(Display display)
  {
    // System colors belong to the display and are not disposed here.
    this.border = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
    this.widgetBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    this.imageAction = com.zaltenex.ui.server.monitor.Activator.getIcon("action.png").createImage(display);
    this.imageVSState = com.zaltenex.ui.server.monitor.Activator.getIcon("vs_state.png").createImage(display);
    GC gc = new GC(display);
    // The row height is the font height plus 4, so a 15 pixel font gives 19.
    this.cyProperty = gc.getFontMetrics().getHeight() + 4;
    gc.dispose();
    // The images go with the display, and the instance is cleared so a later display gets its own.
    display.disposeExec(() -> {
      this.imageAction.dispose();
      this.imageVSState.dispose();
      instance = null;
    });
  }

  /** The instance of the display, created on the UI thread. */
  public static ApplicationUI getInstance()
  {
    // This must run on the UI thread. Elsewhere Display.getCurrent() is null.
    if (instance == null)
      instance = new ApplicationUI(Display.getCurrent());
    return instance;
  }

  /** Height of a property row. */
  public int cyProperty()
  {
    return this.cyProperty;
  }

  /** Gradient background on a CLabel, plain on other controls. */
  public void applyHeaderGradient(Control control)
  {
    // The gradient is vertical, from the list background to the widget background over the full
    // height.
    if (control instanceof CLabel label)
      label.setBackground(new Color[] {control.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND), this.widgetBackground}, new int[] {100}, true);
    else
      control.setBackground(this.widgetBackground);
  }
}
