/*
 * A SashForm subclass that adds nothing, passing parent and style straight through.
 */
package com.galvedor.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form.
 */
public class CustomSashForm extends SashForm {

	public CustomSashForm(Composite parent, int style) {
		super(parent, style);
	}
}
