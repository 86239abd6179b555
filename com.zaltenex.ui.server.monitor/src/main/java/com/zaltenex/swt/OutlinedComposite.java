package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite with a center area and lines on its sides: margins showing its background.
 */
public class OutlinedComposite extends Composite
{
  private final GridLayout layout = new GridLayout();

  public OutlinedComposite(Composite parent)
  {
    super(parent, SWT.NONE);
    this.layout.marginWidth = this.layout.marginHeight = 0;
    setLayout(this.layout);
  }

  /** Makes the first child fill the composite. */
  public void setFirstChildAsCenterArea()
  {
    getChildren()[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  /** Adds a line (color 0: normal shadow, all lines get the last color; thickness SWT.DEFAULT: 1). */
  public void addLine(int side, int color, int thickness)
  {
    int size = thickness == SWT.DEFAULT ? 1 : thickness;
    switch (side)
    {
      case SWT.TOP -> this.layout.marginTop += size;
      case SWT.BOTTOM -> this.layout.marginBottom += size;
      case SWT.LEFT -> this.layout.marginLeft += size;
      default -> this.layout.marginRight += size;
    }
    setBackground(getDisplay().getSystemColor(color == 0 ? SWT.COLOR_WIDGET_NORMAL_SHADOW : color));
    layout();
  }
}
