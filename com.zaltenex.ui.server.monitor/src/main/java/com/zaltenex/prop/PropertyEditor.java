/*
 * Shows the keys and values of several property containers as one two-column table, with one row
 * for each key of each container. The content provider flattens the input array into Row records,
 * which read their value from the container on every call, so a refresh always shows current
 * values. Unless read-only, edits in the value column go to the controller, which writes them into
 * the container. Each shown container gets a listener that refreshes the table;
 * setEditedProperties moves that listener from the old containers to the new ones, and disposing
 * the widget detaches it.
 */
package com.zaltenex.prop;

import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Table of the values (name, value) of containers.
 */
public class PropertyEditor extends Composite
{
  /**
   * A row holds no value of its own, only the container and the key to read.
   */
  private record Row(PropCnr cnr, String key)
  {
    String value()
    {
      // A key whose value is null shows as an empty string.
      return Objects.toString(this.cnr.getValue(this.key), "");
    }
  }

  private final TableViewer viewer;
  private final EventListener listener;
  private PropCnr[] edited = PropCnr.EMPTY_CNRS;

  public PropertyEditor(StandaloneEditorController controller, Composite parent, String[] columnTitles, boolean readOnly)
  {
    super(parent, SWT.NONE);
    var layout = new TableColumnLayout();
    setLayout(layout);
    this.viewer = new TableViewer(this, SWT.FULL_SELECTION);
    var table = this.viewer.getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // The input must be a PropCnr array; for example, containers with three and two keys give five
    // rows, each container's keys in its map's order.
    this.viewer.setContentProvider((IStructuredContentProvider) input -> Arrays.stream((PropCnr[]) input)
        .flatMap(cnr -> cnr.getValues().keySet().stream().map(key -> new Row(cnr, key))).toArray());
    // Column 0 shows keys and column 1 values, so columnTitles needs at least two entries.
    for (int i = 0; i < 2; i++)
    {
      boolean isValue = i == 1;
      var column = new TableViewerColumn(this.viewer, SWT.NONE);
      column.getColumn().setText(columnTitles[i]);
      layout.setColumnData(column.getColumn(), new ColumnWeightData(isValue ? 60 : 40));
      column.setLabelProvider(ColumnLabelProvider.createTextProvider(row -> isValue ? ((Row) row).value() : ((Row) row).key()));
      if (isValue && !readOnly)
        column.setEditingSupport(new EditingSupport(this.viewer)
        {
          private final CellEditor editor = new TextCellEditor(table);

          @Override
          protected CellEditor getCellEditor(Object element)
          {
            return this.editor;
          }

          @Override
          protected boolean canEdit(Object element)
          {
            return true;
          }

          @Override
          protected Object getValue(Object element)
          {
            return ((Row) element).value();
          }

          @Override
          protected void setValue(Object element, Object value)
          {
            // Only changed text reaches the controller, so leaving a cell unchanged neither sets a
            // value nor runs onChange.
            if (element instanceof Row row && !value.equals(row.value()))
              controller.setValue(row.cnr(), row.key(), (String) value);
          }
        });
    }
    var display = getDisplay();
    // The refresh is posted to the display thread, so property events may come from any thread;
    // the disposed check skips a refresh that runs after the widget is gone.
    this.listener = event -> display.asyncExec(() -> {
      if (!isDisposed())
        this.viewer.refresh();
    });
    // Setting an empty array on dispose removes the listener from every container still shown.
    addDisposeListener(event -> setEditedProperties(PropCnr.EMPTY_CNRS));
  }

  /** Shows the values of containers, refreshed when they change. */
  public void setEditedProperties(PropCnr[] cnrs)
  {
    for (PropCnr cnr : this.edited)
      cnr.removePropListener(this.listener);
    this.edited = cnrs;
    for (PropCnr cnr : cnrs)
      cnr.addPropListener(this.listener);
    this.viewer.setInput(cnrs);
  }
}
