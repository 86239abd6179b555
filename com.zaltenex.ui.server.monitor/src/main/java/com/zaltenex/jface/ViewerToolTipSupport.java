/*
 * Turns on JFace cell tooltips for a column viewer; its label providers then supply each cell's
 * tooltip text.
 */
package com.zaltenex.jface;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;

/**
 * Cell tooltips of viewers.
 */
public class ViewerToolTipSupport
{
  public static void enableFor(ColumnViewer viewer)
  {
    ColumnViewerToolTipSupport.enableFor(viewer);
  }
}
