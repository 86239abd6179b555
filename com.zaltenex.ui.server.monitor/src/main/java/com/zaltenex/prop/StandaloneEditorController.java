package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Shell;

/**
 * Applies the edits of a property editor, then runs onChange if any.
 */
public class StandaloneEditorController
{
  private final Runnable onChange;

  public StandaloneEditorController(Shell shell, Runnable onChange)
  {
    this.onChange = onChange;
  }

  /**
   * The value is written first, so onChange sees it. onChange runs on every call, even when the
   * value did not change.
   */
  public void setValue(PropCnr cnr, String key, String value)
  {
    cnr.setValue(key, value);
    if (this.onChange != null)
      this.onChange.run();
  }
}
