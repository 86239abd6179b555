/*
 * Workbench view for one monitored server, with a filterable tree of the server's monitor
 * properties, a property editor and a dynamic panel filled by the provider behind the selected
 * node. openView shows or reuses a view instance keyed by the server's hash code and passes it the
 * server, and setServer then binds the server's monitor container once as the tree input. Tree
 * selection reaches selectionChanged, which updates the editor and rebuilds the dynamic panel only
 * when the provider changes. A DISPOSED event from the bound container hides and disposes the view
 * on the display thread, and dispose removes the listener so the container's later events no
 * longer reach it.
 */
package com.zaltenex.ui.server.monitor;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.server.monitor.EditorVirtualizedMonitorPropCnr;
import com.zaltenex.server.monitor.IVirtualizedMonitorPanelProvider;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.OutlinedComposite;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.CustomSashForm;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View with information about a single monitored server.
 * @see ServerMonitorView
 */
public class ServerBrowser extends ViewPart implements EventListener, ISelectionChangedListener
{
  /** UI ID for the server browser view. */
  public static final String ID = "com.zaltenex.ui.server.monitor.ServerBrowser";

  /**
   * The server's hash code is the secondary view ID, so servers with different hash codes get
   * separate view instances, and opening the same server again activates the view it already has
   * instead of adding another.
   */
  static void openView(Shell shell, MonitorConnection server)
  {
    try
    {
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      IViewPart part = page.showView(ServerBrowser.ID, Integer.toString(server.hashCode()), IWorkbenchPage.VIEW_ACTIVATE);
      // setServer is private to this class, so the part is checked before the server is handed
      // over.
      if (part instanceof ServerBrowser browser)
        browser.setServer(server);
    }
    catch (PartInitException e)
    {
      // Only PartInitException is caught here, and it is reported in an error dialog over the
      // given shell instead of being rethrown.
      com.zaltenex.Activator.openError(shell, "IIZI Server Browser", "Failed to open the IIZI Server Browser.", e);
    }
  }

  /**
   * Hide this view part.
   */
  private void hideView()
  {
    // The guard drops a second queued hide for a view that is already closed. dispose is called
    // directly afterwards, and its own flag turns any later call from the workbench into a no-op.
    if (!this.disposed)
    {
      getSite().getPage().hideView(this);
      dispose();
    }
  }


  /** Parent application. */
  private ApplicationUI app;

  /** Monitored information from the server. */
  private EditorVirtualizedMonitorPropCnr monitorCnr;

  /** General toolbar of the view. */
  private ToolBar toolBar;

  /** Whether the view has been disposed. */
  private boolean disposed;

  /** Header label of the dynamic panel. */
  private CLabel dynamicLabel;

  /** Panel shown by the current provider. */
  private Composite dynamicPanel;

  /**
   * Current provider of the first selected property, <code>null</code> if there is no provider.
   */
  private IVirtualizedMonitorPanelProvider currentProvider;

  /** Main sash form. */
  private CustomSashForm mainSash;

  /** Sash form of the property editor and the dynamic panel. */
  private CustomSashForm propertiesSash;

  /** Property controller for the editable properties. */
  private StandaloneEditorController editorController;

  /** Editor for the editable monitored information. */
  private PropertyEditor propertyEditor;

  /** Tree control for the server information. */
  private Tree tree;

  /** Viewer for the tree. */
  private FilteredCommonViewer viewer;

  /** Monitored server connection. */
  private MonitorConnection server;

  /** Control with the focus (if any). */
  private Control focusControl;


  public ServerBrowser()
  {
    super();
  }

  @Override
  public void dispose()
  {
    // dispose can be reached twice, once from hideView and once from the workbench, so the flag
    // makes the second call return at once.
    if (this.disposed)
      return;

    this.disposed = true;
    // Removing the listener stops the container's later events from reaching this view. Clearing
    // the field means onEvent no longer matches any source.
    if (this.monitorCnr != null)
    {
      this.monitorCnr.removePropListener(this);
      this.monitorCnr = null;
    }
    super.dispose();
  }

  /**
   * Whether the browser is disposed.
   * @return Whether the browser is disposed.
   */
  public boolean isDisposed()
  {
    return this.disposed;
  }

  /**
   * Only the first server is bound. If openView reuses this view for the same secondary ID, the
   * later call skips binding and only moves focus. The input is a one-element array that holds the
   * container's designer node, and the tree is then expanded two levels deep.
   */
  private void setServer(MonitorConnection server)
  {
    if (this.server == null)
    {
      this.server = server;
      this.monitorCnr = this.server.getMonitorProps();
      // Registering as listener ties the view's life to the container, because the container's
      // DISPOSED event closes the view.
      this.monitorCnr.addPropListener(this);
      this.viewer.setInput0(new Object[] {this.monitorCnr.getDesigner()});

      this.viewer.expandToLevel(2);

      // The tab shows the server address, while the tooltip adds the connection's full toString
      // text.
      setPartName(server.getAddress());
      setTitleToolTip("IIZI Server Browser - " + server.toString());
    }
    setFocus();
  }

  @Override
  public void setFocus()
  {
    // Focus goes to the remembered control if there is one, otherwise to the tree. Before
    // createPartControl has run both are null, so nothing gets focus.
    Control control = this.focusControl;
    if (control == null && this.tree != null)
      control = this.tree;
    if (control != null)
      control.setFocus();
  }

  @Override
  public void init(IViewSite site) throws PartInitException
  {
    super.init(site);
  }

  /** Top margin of the view, currently none. */
  private void createSpacer()
  {
  }

  /** Add a button to the toolbar of the view. */
  private void addToolbarButton()
  {
    PropEditorPart.addToolbarPushButton(this.toolBar, "Hello", this.app.imageAction, event -> {
    });
  }

  /** Set the initial state of the view, currently nothing to do. */
  private void initDefaultState()
  {
  }

  @Override
  public void createPartControl(Composite parent)
  {
    // The application singleton supplies the colors, images and sizes used throughout the layout
    // below.
    this.app = ApplicationUI.getInstance();


    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginHeight = 1;
    gridLayout.marginWidth = 1;
    parent.setLayout(gridLayout);
    parent.setBackground(this.app.border); // The border color shows in the 1-pixel margin.

    Composite top = new Composite(parent, SWT.NONE);
    gridLayout = new GridLayout(1, false);
    gridLayout.verticalSpacing = 0;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    top.setLayout(gridLayout);
    top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    top.setBackground(this.app.widgetBackground);

    createSpacer(); // top-margin

    Composite toolbarPanel = new Composite(top, SWT.NONE);
    GridLayout toolbarLayout = new GridLayout();
    toolbarLayout.verticalSpacing = 0;
    toolbarLayout.marginHeight = 0;
    toolbarLayout.marginWidth = 1;  // For thin border.
    toolbarPanel.setLayout(toolbarLayout);
    toolbarPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    this.toolBar = new ToolBar(toolbarPanel, SWT.FLAT);
    this.toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    addToolbarButton();


    // The vertical sash stacks the filtered tree panel above the properties area.
    this.mainSash = new CustomSashForm(top, SWT.VERTICAL | SWT.SMOOTH);
    this.mainSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));


    Composite leftPanel = new Composite(this.mainSash, SWT.NONE);
    GridLayout left = new GridLayout();
    left.verticalSpacing = 0;
    left.marginWidth = 0;
    left.marginHeight = 0;
    leftPanel.setLayout(left);

    LineWidget header1 = new LineWidget(leftPanel, true, 0, -1);
    header1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    CLabel navigatorHeader = new CLabel(leftPanel, SWT.NONE);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The header height is the application's property row height plus 6 pixels. The dynamic panel
    // header reuses this value so both headers have the same height.
    int headerHeight = this.app.cyProperty() + 6;
    gd.heightHint = headerHeight;
    navigatorHeader.setLayoutData(gd);

    GridLayout topHeaderLayout = new GridLayout(2, false);
    topHeaderLayout.marginWidth = 2;
    topHeaderLayout.marginHeight = 0;
    topHeaderLayout.horizontalSpacing = 5;
    navigatorHeader.setLayout(topHeaderLayout);

    CLabel navigatorHeaderLabel1 = new CLabel(navigatorHeader, SWT.NONE);
    GridData gridData = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
    navigatorHeaderLabel1.setLayoutData(gridData);
    navigatorHeaderLabel1.setText("Server monitor filter");

    this.app.applyHeaderGradient(navigatorHeader);
    this.app.applyHeaderGradient(navigatorHeaderLabel1);

    // The filter fills the header's second column and takes the remaining width. It is passed to
    // the viewer below, which filters the tree nodes by it.
    IzFilter filter = new IzFilter(navigatorHeader);
    filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

    LineWidget header2 = new LineWidget(leftPanel, true, 0, -1);
    header2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // Own panel for the columnized tree, as the TreeColumnLayout requires.
    Composite treePanel = new Composite(leftPanel, SWT.NONE);
    treePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    LineWidget header3 = new LineWidget(leftPanel, true, 0, -1);
    header3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // Single selection with full-row highlighting. The post-selection listener calls
    // selectionChanged only after the selection settles, not on every intermediate change during
    // keyboard navigation.
    this.viewer = new FilteredCommonViewer(treePanel, SWT.SINGLE | SWT.FULL_SELECTION, filter, 32);
    this.viewer.setComparator(new ViewerComparator());
    this.viewer.addPostSelectionChangedListener(this);
    this.tree = this.viewer.getTree();
    // The layout is set on the panel that holds only the tree, and each column then takes weight
    // data from it instead of a fixed width.
    TreeColumnLayout autoLayout = new TreeColumnLayout();
    treePanel.setLayout(autoLayout);

    TreeColumn tc1 = new TreeColumn(this.tree, SWT.NONE);
    tc1.setText("Type");
    autoLayout.setColumnData(tc1, new ColumnWeightData(80));

    TreeColumn tc2 = new TreeColumn(this.tree, SWT.NONE);
    tc2.setText("Address");
    // Weights 80:30:30 split the width in proportion, so 700 pixels gives Type 400 and the other
    // two columns 150 each. The second value, 80, is the minimum width for Address and for Start
    // time.
    autoLayout.setColumnData(tc2, new ColumnWeightData(30, 80));

    TreeColumn tc3 = new TreeColumn(this.tree, SWT.NONE);
    tc3.setImage(this.app.imageVSState);
    tc3.setText("Start time");
    autoLayout.setColumnData(tc3, new ColumnWeightData(30, 80));

    this.tree.setHeaderVisible(true);
    this.tree.setLinesVisible(true);
    ViewerToolTipSupport.enableFor(this.viewer);


    OutlinedComposite rightHolder = new OutlinedComposite(this.mainSash);
    // The properties area is split horizontally, with the property editor on the left and the
    // dynamic panel on the right.
    this.propertiesSash = new CustomSashForm(rightHolder, SWT.HORIZONTAL | SWT.SMOOTH);
    rightHolder.setFirstChildAsCenterArea();

    // The top line separates the properties area from the sash above it.
    rightHolder.addLine(SWT.TOP, 0, SWT.DEFAULT);


    /*
     * Detailed server information.
     */

    OutlinedComposite rightTop = new OutlinedComposite(this.propertiesSash);
    this.editorController = new StandaloneEditorController(rightTop.getShell(), null);
    try
    {
      this.propertyEditor = new PropertyEditor(this.editorController, rightTop, com.zaltenex.Activator.setupServerMonitor, false);
    }
    catch (Exception e)
    {
      // Any failure while building the editor is rethrown as InternalError, so the view cannot be
      // created without its property editor.
      throw new InternalError("Cannot create properties", e);
    }
    this.propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    rightTop.setFirstChildAsCenterArea();

    // The editor's right line and the dynamic panel's left line border the sash between them from
    // both sides.
    rightTop.addLine(SWT.RIGHT, 0, SWT.DEFAULT);


    /*
     * Additional dynamic display.
     */

    OutlinedComposite rightTop2 = new OutlinedComposite(this.propertiesSash);
    Composite rightTop2Panel = new Composite(rightTop2, SWT.NONE);
    rightTop2.setFirstChildAsCenterArea();

    rightTop2.addLine(SWT.LEFT, 0, SWT.DEFAULT);

    GridLayout mainPanelLayout = new GridLayout();
    mainPanelLayout.verticalSpacing = 0;
    mainPanelLayout.marginHeight = 0;
    mainPanelLayout.marginWidth = 0;
    rightTop2Panel.setLayout(mainPanelLayout);

    CLabel mainPanelHeader = new CLabel(rightTop2Panel, SWT.NONE);
    GridData gdHeader = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gdHeader.heightHint = headerHeight;
    mainPanelHeader.setLayoutData(gdHeader);

    GridLayout gl = new GridLayout(2, false);
    gl.marginWidth = 2;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 5;
    mainPanelHeader.setLayout(gl);

    // The label and the panel are kept in fields because selectionChanged replaces the label's
    // image and text and the panel's children.
    this.dynamicLabel = new CLabel(mainPanelHeader, SWT.NONE);
    this.dynamicLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    this.dynamicLabel.setText("(Dynamic panel)");
    this.app.applyHeaderGradient(mainPanelHeader);
    this.app.applyHeaderGradient(this.dynamicLabel);

    LineWidget header5 = new LineWidget(rightTop2Panel, true, 0, -1);
    GridData gdLine = new GridData(SWT.FILL, SWT.CENTER, true, false);
    header5.setLayoutData(gdLine);

    this.dynamicPanel = new Composite(rightTop2Panel, SWT.NONE);
    this.dynamicPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    this.dynamicPanel.setLayout(new GridLayout());
    // This placeholder is the same one selectionChanged recreates when there is no provider, so
    // the first state and the cleared state look alike.
    Label placeholderText = new Label(this.dynamicPanel, SWT.NONE);
    placeholderText.setText("(Nothing selected to display)");
    placeholderText.setEnabled(false); // Make the text less prominent.


    initDefaultState();
  }

  @Override
  public void onEvent(GEvent event)
  {
    // The hide is posted with asyncExec so it runs later on the display thread, outside the
    // container's own dispose notification. hideView's guard drops it if the view is already
    // closed.
    switch (event.getEventID())
    {
      case GEvent.DISPOSED:
        // Only the disposal of the bound monitor container hides the view; other sources and IDs
        // are ignored.
        if (event.getSource() == this.monitorCnr)
          Display.getDefault().asyncExec(() -> ServerBrowser.this.hideView());
        break;
      default:
        break;
    }
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event)
  {
    // Set current provider.
    DesignerProp selected = com.zaltenex.Activator.getFirstSelectedProperty(event.getSelection());
    // A provider exists only when a property is selected and its container implements the panel
    // provider interface. No selection, or any other container, gives null. The editor edits the
    // provider's container only if the provider allows editing, and otherwise gets the empty
    // array.
    IVirtualizedMonitorPanelProvider provider = selected != null && selected.getPropCnr() instanceof IVirtualizedMonitorPanelProvider panelProvider ?
        panelProvider : null;

    // Set property editor selection.
    this.propertyEditor.setEditedProperties((provider != null) && provider.canEditProperties() ? new PropCnr[] {(PropCnr) provider} : PropCnr.EMPTY_CNRS);

    // Update dynamic panel, if changed.
    if (this.currentProvider != provider)
    {
      // Providers are compared by reference. Selecting another node with the same provider keeps
      // the current panel, while any switch, including a switch to null, rebuilds it.
      this.currentProvider = provider;

      // Disposing every old child and setting a new GridLayout gives each provider an empty panel
      // with a default layout.
      Control[] children = this.dynamicPanel.getChildren();
      for (Control child : children)
        child.dispose();

      this.dynamicPanel.setLayout(new GridLayout());

      if (provider == null)
      {
        this.dynamicLabel.setImage(null);
        this.dynamicLabel.setText("(Dynamic panel)");
        Label placeholderText = new Label(this.dynamicPanel, SWT.NONE);
        placeholderText.setText("(Nothing selected to display)");
        placeholderText.setEnabled(false); // Make the text less prominent.
      }
      else
      {
        DesignerProp designer = provider.getDesigner();
        // The header takes the image and type description from the provider's designer node, then
        // showPanelPart fills the cleared panel with the provider's own controls.
        this.dynamicLabel.setImage(designer.getCNImage(0));
        this.dynamicLabel.setText(designer.getCNDescriptionType());
        provider.showPanelPart(this.dynamicPanel);
      }

      // Laying out the panel and all of its descendants again gives the newly created children
      // their sizes and positions.
      this.dynamicPanel.layout(true, true);
    }
  }
}
