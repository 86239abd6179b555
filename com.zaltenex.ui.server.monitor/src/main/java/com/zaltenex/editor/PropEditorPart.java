/*
 * Adds a push button to a toolbar with the given tooltip, image and click listener, and returns
 * the item for the caller to keep or dispose.
 */
package com.zaltenex.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Helpers of the property editor parts.
 */
public class PropEditorPart
{
  public static ToolItem addToolbarPushButton(ToolBar toolBar, String toolTip, Image image, Listener listener)
  {
    ToolItem item = new ToolItem(toolBar, SWT.PUSH);
    item.setToolTipText(toolTip);
    item.setImage(image);
    // The listener is registered for SWT.Selection, the event a push item fires when clicked.
    item.addListener(SWT.Selection, listener);
    return item;
  }
}
