package com.zaltenex.jface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action of a workbench part that runs a given runnable.
 */
public class PartAction extends Action
{
  private IWorkbenchPart part;
  private Runnable runnable;

  /**
   * @param id Action id, <code>null</code> for none.
   */
  public PartAction(IWorkbenchPart part, String id, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage)
  {
    // The text and image go to the JFace action. The id is set only when one is given, so null
    // keeps the action's default id.
    super(text, image);
    this.part = part;
    if (id != null)
      setId(id);
    setToolTipText(toolTip);
    setDisabledImageDescriptor(disabledImage);
  }

  /** Sets what the action runs. */
  public PartAction with(Runnable runnable)
  {
    // Returns this so the call can be chained onto the constructor.
    this.runnable = runnable;
    return this;
  }

  /**
   * Does nothing until with has supplied a runnable, and does nothing again after dispose.
   */
  @Override
  public void run()
  {
    if (this.runnable != null)
      this.runnable.run();
  }

  /** Lets go of the runnable and the part. */
  public void dispose()
  {
    this.runnable = null;
    this.part = null;
  }
}
