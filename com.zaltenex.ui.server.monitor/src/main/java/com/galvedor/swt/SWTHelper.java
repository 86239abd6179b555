package com.galvedor.swt;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Helpers for SWT widgets.
 */
public class SWTHelper {

	/**
	 * Makes the last column fill the rest of the table's width; call after adding the columns.
	 */
	public static void addTableColumnResizer(Table table) {
		Listener fit = e -> fitLastColumn(table);
		table.addListener(SWT.Resize, fit);
		TableColumn[] columns = table.getColumns();
		// The last column is left out, since setting its width during the fit fires Resize on it
		// again.
		for (int i = 0; i < columns.length - 1; i++)
			columns[i].addListener(SWT.Resize, fit);
		// GTK hides a column of no width and widens the one before it instead, so the last
		// column has a pixel until the first fit.
		columns[columns.length - 1].setWidth(1);
	}

	/**
	 * Sorts the rows by a column's text on a click on its header, ascending then descending;
	 * call after adding the columns. The texts are rewritten in place and each row's data moves
	 * with it, images are not kept.
	 */
	public static void addTableSorter(Table table) {
		for (TableColumn column : table.getColumns())
			column.addListener(SWT.Selection, e -> sort(table, column));
	}

	private static void fitLastColumn(Table table) {
		int count = table.getColumnCount();
		if (count == 0)
			return;
		int width = table.getClientArea().width;
		for (int i = 0; i < count - 1; i++)
			width -= table.getColumn(i).getWidth();
		// The width is clamped at 0. A client width of 300 with other columns of 120 and 200 gives
		// 0, not -20.
		table.getColumn(count - 1).setWidth(Math.max(width, 0));
	}

	private static void sort(Table table, TableColumn column) {
		// A second click on an ascending column sorts descending. Any other click sorts ascending.
		int dir = table.getSortColumn() == column && table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
		int index = table.indexOf(column), count = table.getColumnCount();
		TableItem[] items = table.getItems();
		String[][] rows = new String[items.length][count];
		// An identity map, so rows of equal text keep their own data.
		Map<String[], Object> data = new IdentityHashMap<>();
		for (int i = 0; i < items.length; i++) {
			for (int j = 0; j < count; j++)
				rows[i][j] = items[i].getText(j);
			data.put(rows[i], items[i].getData());
		}
		int sel = table.getSelectionIndex();
		String[] selected = sel >= 0 ? rows[sel] : null;
		// The Collator orders the texts by the default locale. Arrays.sort is stable, so equal
		// texts keep their order.
		Comparator<String[]> order = Comparator.comparing(row -> row[index], Collator.getInstance());
		Arrays.sort(rows, dir == SWT.UP ? order : order.reversed());
		for (int i = 0; i < items.length; i++) {
			items[i].setText(rows[i]);
			items[i].setData(data.get(rows[i]));
		}
		// The selection follows its row.
		if (selected != null)
			table.setSelection(Arrays.asList(rows).indexOf(selected));
		table.setSortColumn(column);
		table.setSortDirection(dir);
	}
}
