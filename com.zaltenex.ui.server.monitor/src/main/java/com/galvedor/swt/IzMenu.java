package com.galvedor.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A context menu of actions, filled each time it shows.
 */
public class IzMenu {

	private final MenuManager manager = new MenuManager();
	private final List<Object> items = new ArrayList<>();
	private boolean omitDisabled;

	/**
	 * The menu is disposed with the parent control.
	 */
	public IzMenu(Control parent) {
		// The menu is emptied each time it shows, so fill rebuilds it with the actions' current
		// enabled state.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(this::fill);
		// Every menu created by the manager, on any control, goes when the parent is disposed.
		parent.addDisposeListener(e -> manager.dispose());
	}

	/**
	 * Puts the menu on the control, and on all its descendants when recursive.
	 */
	public IzMenu setMenu(Control control, boolean recursive) {
		// Each control gets its own Menu from the same manager.
		control.setMenu(manager.createContextMenu(control));
		if (recursive && control instanceof Composite composite) {
			for (Control child : composite.getChildren())
				setMenu(child, true);
		}
		return this;
	}

	/**
	 * Leaves the disabled actions out of the menu.
	 */
	public IzMenu omitDisabled() {
		omitDisabled = true;
		return this;
	}

	/**
	 * Appends actions, <code>null</code> for a separator.
	 */
	public IzMenu addItems(Object[] items) {
		this.items.addAll(Arrays.asList(items));
		return this;
	}

	private void fill(IMenuManager menu) {
		for (Object item : items) {
			// Any non-null item must be an IAction, or showing the menu throws.
			if (item == null)
				menu.add(new Separator());
			else if (!omitDisabled || ((IAction) item).isEnabled())
				menu.add((IAction) item);
		}
	}
}
