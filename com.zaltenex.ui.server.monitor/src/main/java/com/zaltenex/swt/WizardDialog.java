package com.zaltenex.swt;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the designer.
 */
public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog
{
  /**
   * Adds nothing to the JFace wizard dialog; it gives the designer its own type.
   */
  public WizardDialog(Shell shell, IWizard wizard)
  {
    super(shell, wizard);
  }
}
