/*
 * Shows designer properties as a tree whose rows are kept or hidden by the text of a filter field.
 * Each element is a DesignerProp wrapping a container, and children are wrapped afresh on each
 * call. A change to a top-level container, or an edit of the filter after a delay, refreshes the
 * tree on the UI thread.
 */
package com.zaltenex.editor;

import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzFilter;

import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.*;
import org.eclipse.swt.widgets.Composite;

/**
 * Tree of designer properties (type, address, start time), filtered by a filter field.
 */
public class FilteredCommonViewer extends TreeViewer
{
  private final EventListener listener;
  private Object[] input = {};
  private String filterText = "";

  public FilteredCommonViewer(Composite parent, int style, IzFilter filter, int filterDelay)
  {
    super(parent, style);
    var display = parent.getDisplay();
    // Guarded because a posted or timed run can arrive after the tree is disposed.
    Runnable refresh = () -> {
      if (!getTree().isDisposed())
        refresh();
    };
    // Containers fire events on the thread that changed them, so the refresh is posted to the UI
    // thread.
    this.listener = event -> display.asyncExec(refresh);
    filter.addModifyListener(event -> {
      this.filterText = filter.getText().toLowerCase();
      display.timerExec(filterDelay, refresh);
    });
    // Detaches from the containers on disposal so they stop calling this viewer.
    getTree().addDisposeListener(event -> setListened(false));
    setContentProvider(new ITreeContentProvider()
    {
      @Override
      public Object[] getElements(Object input)
      {
        return (Object[]) input;
      }

      @Override
      public Object[] getChildren(Object element)
      {
        return cnr(element).getChildren().stream().map(DesignerProp::new).toArray();
      }

      @Override
      public Object getParent(Object element)
      {
        return null;
      }

      @Override
      public boolean hasChildren(Object element)
      {
        return !cnr(element).getChildren().isEmpty();
      }
    });
    setLabelProvider(new CellLabelProvider()
    {
      @Override
      public void update(ViewerCell cell)
      {
        cell.setText(text(cell.getElement(), cell.getColumnIndex()));
        cell.setImage(((DesignerProp) cell.getElement()).getCNImage(cell.getColumnIndex()));
      }

      @Override
      public String getToolTipText(Object element)
      {
        return cnr(element).getValues().entrySet().stream().map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining("\n"));
      }
    });
    addFilter(new ViewerFilter()
    {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element)
      {
        // Columns 0 to 2 are type, address and start time; an empty filter keeps every row, since
        // contains("") is true.
        for (int column = 0; column < 3; column++)
          if (text(element, column).toLowerCase().contains(FilteredCommonViewer.this.filterText))
            return true;
        // A row also stays when any descendant matches, so a matching leaf keeps its ancestors
        // visible.
        return cnr(element).getChildren().stream().anyMatch(child -> select(viewer, element, new DesignerProp(child)));
      }
    });
  }

  private static PropCnr cnr(Object element)
  {
    return ((DesignerProp) element).getPropCnr();
  }

  private static String text(Object element, int column)
  {
    // A missing value becomes empty text, so labels and the filter never see null.
    return Objects.toString(column == 0 ? ((DesignerProp) element).getCNDescriptionType() : cnr(element).getValue(column == 1 ? "address" : "startTime"), "");
  }

  /** Sets the designer properties shown, refreshed when they change. */
  public void setInput0(Object[] input)
  {
    // Removing the listener from the old input first keeps it off containers no longer shown.
    setListened(false);
    this.input = input;
    setListened(true);
    setInput(input);
  }

  private void setListened(boolean listened)
  {
    for (Object element : this.input)
      if (listened)
        cnr(element).addPropListener(this.listener);
      else
        cnr(element).removePropListener(this.listener);
  }
}
