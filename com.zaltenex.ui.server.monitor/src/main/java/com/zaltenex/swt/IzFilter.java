/*
 * Wraps one search-style text field with a cancel icon that fills the composite, and passes on its
 * text and modify events so callers can filter as the user types.
 */
package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Search field of a filter.
 */
public class IzFilter extends Composite
{
  private final Text text;

  public IzFilter(Composite parent)
  {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    this.text = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL);
  }

  public String getText()
  {
    return this.text.getText();
  }

  public void addModifyListener(ModifyListener listener)
  {
    this.text.addModifyListener(listener);
  }
}
