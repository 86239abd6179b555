package com.galvedor.swt;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A selection listener calling a consumer when a widget is selected.
 */
public class WidgetSelected extends SelectionAdapter {

	private final Consumer<SelectionEvent> consumer;

	public WidgetSelected(Consumer<SelectionEvent> consumer) {
		this.consumer = consumer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only widgetSelected is forwarded. Default selection keeps the adapter's empty handler.
		consumer.accept(e);
	}
}
