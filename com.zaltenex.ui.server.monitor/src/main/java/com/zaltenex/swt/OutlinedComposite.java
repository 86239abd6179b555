package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite with a center area and lines painted in the margins on its sides.
 */
public class OutlinedComposite extends Composite
{
  private final GridLayout layout = new GridLayout();

  public OutlinedComposite(Composite parent)
  {
    super(parent, SWT.NONE);
    // Starts with zero margins, so only the lines added by addLine make room around the center
    // area.
    this.layout.marginWidth = this.layout.marginHeight = 0;
    setLayout(this.layout);
  }

  /** Makes the first child fill the composite. */
  public void setFirstChildAsCenterArea()
  {
    // At least one child must exist when this is called, or the index throws.
    getChildren()[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  /**
   * Adds a line on a side (SWT.TOP, BOTTOM, LEFT or RIGHT).
   * @param color SWT system color, 0 for the normal shadow.
   * @param thickness Pixels, SWT.DEFAULT for 1.
   */
  public void addLine(int side, int color, int thickness)
  {
    // Each call adds its thickness to that side's margin, which reserves the room its line is
    // painted in.
    int size = thickness == SWT.DEFAULT ? 1 : thickness;
    switch (side)
    {
      case SWT.TOP -> this.layout.marginTop += size;
      case SWT.BOTTOM -> this.layout.marginBottom += size;
      case SWT.LEFT -> this.layout.marginLeft += size;
      // Any side other than TOP, BOTTOM or LEFT is treated as RIGHT.
      default -> this.layout.marginRight += size;
    }
    // Each call adds its own paint listener, which fills the band along that edge of the client
    // area.
    addPaintListener(event -> {
      Rectangle area = getClientArea();
      event.gc.setBackground(getDisplay().getSystemColor(color == 0 ? SWT.COLOR_WIDGET_NORMAL_SHADOW : color));
      switch (side)
      {
        case SWT.TOP -> event.gc.fillRectangle(0, 0, area.width, size);
        case SWT.BOTTOM -> event.gc.fillRectangle(0, area.height - size, area.width, size);
        case SWT.LEFT -> event.gc.fillRectangle(0, 0, size, area.height);
        default -> event.gc.fillRectangle(area.width - size, 0, size, area.height);
      }
    });
    // The composite is laid out again so the center area moves inside the larger margin.
    layout();
  }
}
