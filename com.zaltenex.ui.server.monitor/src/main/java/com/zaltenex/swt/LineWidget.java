/*
 * Draws a line one pixel thick by filling a canvas with a system color and reporting a size one
 * pixel across.
 */
package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A 1-pixel line in a system color, -1 for the normal shadow.
 */
public class LineWidget extends Canvas
{
  private final boolean horizontal;

  public LineWidget(Composite parent, boolean horizontal, int style, int color)
  {
    super(parent, style);
    this.horizontal = horizontal;
    // -1 picks the widget shadow color; any other value goes to getSystemColor as an SWT color
    // constant.
    setBackground(getDisplay().getSystemColor(color == -1 ? SWT.COLOR_WIDGET_NORMAL_SHADOW : color));
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed)
  {
    // The length follows the hint, at least 1; for example, a horizontal line with wHint
    // SWT.DEFAULT (-1) reports 1 by 1.
    return this.horizontal ? new Point(Math.max(wHint, 1), 1) : new Point(1, Math.max(hHint, 1));
  }
}
