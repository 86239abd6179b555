/*
 * Workbench view that lists saved server connections in a table, with actions to create,
 * configure, connect, open a browser for, disconnect and delete an entry. A static list is shared
 * by the static helpers and by the one registered view instance. The list is loaded once from the
 * preference keys "server.1", "server.2" and so on, and saveServers rewrites those keys after each
 * change. Table row i always shows list element i, and sorting reorders the list to match, so a
 * selection index is used directly as a list index. When the list is empty, the table is replaced
 * by a link that starts the new-server wizard. refreshView lets connection code update the action
 * states and the State column on the UI thread.
 */
package com.zaltenex.ui.server.monitor;

import com.zaltenex.jface.PartAction;
import com.galvedor.IDisposedPart;
import com.galvedor.ILog;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import java.util.ArrayList;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * ServerMonitorView is a view for managing known IIZI server connections.
 */
public class ServerMonitorView extends ViewPart implements IDisposedPart
{
	public static final String ID = "com.zaltenex.ui.server.monitor.ServerMonitorView";
	
	/**
	 * This list is null until loadServers runs, and its order mirrors the table rows.
	 */
	private static ArrayList<MonitorConnection> servers;
	/**
	 * storedCount is the highest preference key index that saveServers must consider clearing.
	 * After a load it holds the first missing index. After a save it holds the number of entries
	 * written.
	 */
	private static int storedCount;
	/**
	 * This holds the view whose part control was created; dispose clears it.
	 */
	private static ServerMonitorView instance;

	private Composite parent;
	private Table table;
	private Link emptyLink;
	private IMemento memento;
	private PartAction newAction, configureAction;
	private PartAction connectAction, browserAction, disconnectAction, deleteAction, preferencesAction;
	/**
	 * These are the actions for the popup menu, in toolbar order, with null placed where the
	 * toolbar and menu have separators.
	 */
	private Object[] actions;
	private boolean disposed;

	
	/**
	 * When the view is not open, the code tries to open it. If that works, the new view takes the
	 * entry through appendServer; otherwise the entry is added directly to the list and saved.
	 */
	static void addServer(MonitorConnection conn)
	{
		// Append the connection to the table if the view is instantiated.
		if(instance != null)
		{
			instance.appendServer(conn);
		}
		else
		{
			boolean visible = false;

			// Open and append the connection to the table.
			try
			{
				IWorkbench wb = PlatformUI.getWorkbench();
				IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
				IWorkbenchPage ip = win.getActivePage();
				
				// showView creates the part, and createPartControl sets the static instance and
				// loads the list; appendServer replaces the empty-list link by the table.
				if(ip.showView(ID) instanceof ServerMonitorView view)
				{
					view.appendServer(conn);
					visible = true;
				}
			}
			catch(PartInitException e)
			{
				ILog.WARNING(ServerMonitorView.class, "Failed to open the IIZI Server Monitor view", e);
			}

			// Save to the preferences.
			if(!visible)
			{
				// Reached when the view could not be opened; the entry is still stored so it
				// appears the next time the view is built.
				servers.add(conn);
				saveServers();
			}
		}
	}
		
	static void loadServers()
	{
		// Loading happens once, and later calls keep the in-memory list as it is.
		if(servers != null)
			return;
		
		// Construct the connection list.
		servers = new ArrayList<>();
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		String s;
		
		// Add each connection.
		for(storedCount = 1; ; storedCount++)
		{
			s = store.getString("server." + storedCount);
			if(s == null || s.isEmpty())
				break;
			
			servers.add(new MonitorConnection(s));
		}
	}

	/**
	 * Each entry is written as "host:port", a tab, then the name, to keys 1 to n. Keys from n+1 to
	 * storedCount are reset so removed entries do not load again. For example, with storedCount 4
	 * and two entries, keys 1 and 2 are written, keys 3 and 4 are reset, and storedCount becomes
	 * 2.
	 */
	private static void saveServers()
	{
		int index = 0;
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		
		for(MonitorConnection conn : servers)
			store.setValue("server." + ++index, conn.host+':'+conn.port+'\t'+conn.name);
		
		int count = index;
		while(++index <= storedCount)
			store.setToDefault("server." + index);
		
		storedCount = count;
	}

	/**
	 * Returns true when another entry has the same host, port and name; editIndex is the row being
	 * edited and is skipped, and a negative editIndex skips nothing.
	 */
	static boolean containsServer(String host, int port, String name, int editIndex)
	{
		int index = 0;
		
		for(MonitorConnection conn : servers)
		{
			// Skip the entry being edited.
			if(editIndex == index++)
				continue;
			
			if(port!=conn.port || !host.equals(conn.host) || !name.equals(conn.name))
				continue;

			return true;
		}
		
		return false;
	}
	
	static void refreshView()
	{
		ServerMonitorView view = instance;
		if(view != null)
		{
			// Deferred to the UI thread because connection state may change on other threads; the
			// view may be closed by the time it runs.
			Display.getDefault().asyncExec(()-> {
				if(!view.isDisposed())
					view.updateActionStates();
			});
		}
	}

	/**
	 * This assumes loadServers has already run.
	 */
	static void closeAll()
	{
		for(MonitorConnection conn : servers)
			conn.closeGoingAway();
	}

	@Override
	public void init(IViewSite vs, IMemento state) throws PartInitException
	{
		// The memento is kept so rebuildTable can restore the column widths and the selection.
		this.memento = state;
		super.init(vs, state);
	}

	@Override
	public void dispose()
	{
		// The flag is set first so that a refreshView task still queued on the UI thread skips
		// this view.
		disposed = true;
		super.dispose();

		// Unregister this as the active view.
		if(instance == this)
			instance = null;
		
		// The actions exist only if createPartControl ran, and newAction stands as the marker for
		// all seven.
		if(newAction != null)
		{
			newAction.dispose();
			configureAction.dispose();
			connectAction.dispose();
			browserAction.dispose();
			disconnectAction.dispose();
			deleteAction.dispose();
			preferencesAction.dispose();
		}
	}

    public boolean isDisposed()
    {
		return disposed;
	}

	public void saveState(IMemento state)
	{
		// The selection is saved as "idx" and each column width as "cx1" to "cx4". rebuildTable
		// reads only cx1 to cx3, because the Description column is never given a width.
		state.putInteger("idx", (table != null) ? table.getSelectionIndex() : -1);

		if(table != null)
		{
			int index = 0;
			for(TableColumn tc : table.getColumns())
				state.putInteger("cx" + ++index, tc.getWidth());
		}
	}

	@Override
	public void createPartControl(Composite parent1)
	{
		// From here on, addServer sends new entries to this view.
		instance = this;
		parent = parent1;
		
		loadServers();
		
		// The actions must exist before rebuildTable, which enables them and adds them to the
		// popup menu.
		createActions();
		fillToolBar();
		fillMenu();
		
		rebuildTable();
	}

	private void createActions()
	{
		newAction = new PartAction(this, null, "&New IIZI Server...", "New IIZI Server", Activator.getIcon("new_host.png"), null)
		.with(()-> newServer());
		configureAction = new PartAction(this, null, "Co&nfigure IIZI Server...", "Configure IIZI Server", Activator.getIcon("session_config.png"), Activator.getIcon("session_config_disabled.png"))
		.with(()-> editServer());
		
		connectAction = new PartAction(this, null, "&Connect", "Connect Session", Activator.getIcon("run.gif"), Activator.getIcon("run_disabled.gif"))
		.with(()-> connectServer());

		browserAction = new PartAction(this, null, "&Open server browser", "Opens the server browser", Activator.getIcon("open_server_browser.png"), Activator.getIcon("open_server_browser_disabled.png"))
		.with(()-> openServerBrowser());

		disconnectAction = new PartAction(this, null, "&Disconnect", "Disconnect", Activator.getIcon("terminate.gif"), Activator.getIcon("terminate_disabled.gif"))
		.with(()-> disconnectServer());

		deleteAction = new PartAction(this, null, "Delete", "Delete", Activator.getIcon("remove.gif"), Activator.getIcon("remove_disabled.gif"))
		.with(()-> deleteServer());
		
		preferencesAction = new PartAction(this, null, "Preferences...", "IIZI Server Monitor preferences", Activator.getIcon("settings_config.gif"), null)
		.with(()-> showPreferences());

		actions = new Object[] {
				newAction, configureAction, null,
				connectAction, browserAction, disconnectAction, deleteAction, null,
				preferencesAction
				};
	}

	private void fillToolBar()
	{
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		toolbar.add(newAction);
		toolbar.add(configureAction);
		toolbar.add(new Separator("a"));
		toolbar.add(connectAction);
		toolbar.add(browserAction);
		toolbar.add(disconnectAction);
		toolbar.add(deleteAction);
		toolbar.add(new Separator("b"));
		toolbar.add(preferencesAction);
	}
	
	private void fillMenu()
	{
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		menu.add(newAction);
		menu.add(configureAction);
		menu.add(new Separator());
		menu.add(connectAction);
		menu.add(browserAction);
		menu.add(disconnectAction);
		menu.add(deleteAction);
		menu.add(new Separator());
		menu.add(preferencesAction);
	}

	@Override
	public void setFocus()
	{
		if(table != null)
			table.setFocus();
		else if(emptyLink != null)
			emptyLink.setFocus();
	}
	
	private void rebuildTable()
	{
		// Dispose of old table.
		Control[] ctrls = parent.getChildren();
		// Disposing every child removes the previous table or empty-list link.
		for(int i = ctrls.length; --i >= 0; )
			ctrls[i].dispose();

		GridLayout gl = new GridLayout();
		parent.setLayout(gl);

		if(!servers.isEmpty())
		{
			int width1 = 180, width2 = 50, width3 = 100;
			int selection = -1;

			// The memento's widths and selection are applied again on every rebuild until the list
			// has once been empty.
			if(memento != null)
			{
				Integer val = memento.getInteger("cx1");
				if(val != null)
					width1 = val;

				val = memento.getInteger("cx2");
				if(val != null)
					width2 = val;
			
				val = memento.getInteger("cx3");
				if(val != null)
					width3 = val;
				
				val = memento.getInteger("idx");
				if(val != null)
					selection = val;
			}
			
			// Zero margins let the table fill the view, while the link keeps the default margins.
			gl.marginHeight = 0;
			gl.marginWidth = 0;

			// Create table.
			table = new Table(parent, SWT.FULL_SELECTION|SWT.SINGLE);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			table.addListener(SWT.Selection, e-> updateActionStates());
			table.addListener(SWT.MouseDoubleClick, e-> openSelected());

			// Create table columns.
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText("Host name or address");
			tc.setWidth(width1);
			tc.setResizable(true);
			
			tc = new TableColumn(table, SWT.RIGHT);
			// The port column is right-aligned and its text is padded with "%5d" (80 becomes "
			// 80"), so code that reads a port back from a row trims it before parsing.
			tc.setText("Port  ");
			tc.setWidth(width2);
			tc.setResizable(true);
			
			tc = new TableColumn(table, SWT.LEFT);
			tc.setText("State");
			tc.setWidth(width3);
			tc.setResizable(true);
			
			tc = new TableColumn(table, SWT.LEFT);
			tc.setText("Description");
			tc.setResizable(true);

			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			
			// Add column resize and sort handlers; a sort reorders the list and its storage like the
			// rows, so row N still shows element N.
			SWTHelper.addTableColumnResizer(table);
			SWTHelper.addTableSorter(table);
			for(TableColumn column : table.getColumns())
				column.addListener(SWT.Selection, e-> {
					servers.clear();
					for(TableItem item : table.getItems())
						servers.add((MonitorConnection)item.getData());
					saveServers();
				});

			// Add content.
			for(MonitorConnection conn : servers)
			{
				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(new String[] {conn.host, String.format("%5d", conn.port), conn.getStatus(), conn.name});
				ti.setData(conn);
			}
			
			// Table.select ignores an index outside the row range, such as a saved selection from
			// a longer list.
			if(selection >= 0)
				table.select(selection);
			
			// Add popup menu.
			new IzMenu(table).setMenu(table, false).omitDisabled().addItems(actions);
		}
		else
		{
			// Clear restoration of previous state.
			memento = null;
			// A null table makes the action handlers and updateActionStates treat the view as
			// having no selection.
			table = null;

			// Add link to create a new server configuration.
			emptyLink = new Link(parent, SWT.NONE);
			emptyLink.setText("No IIZI Servers available. Define a new server from the <a>new IIZI Server wizard</a>....");
			emptyLink.addSelectionListener(new WidgetSelected(e -> newServer()));
		}
		
		// Update the layout and the buttons.
		parent.layout(true, true);
		updateActionStates();
	}

	private void updateActionStates()
	{
		// Without a table or a selection the index is -1, and the four selection-dependent actions
		// are disabled. The new, delete and preferences actions are not changed here.
		int index = (table != null) ? table.getSelectionIndex() : -1;
		
		if(index < 0)
		{
			configureAction.setEnabled(false);
			connectAction.setEnabled(false);
			browserAction.setEnabled(false);
			disconnectAction.setEnabled(false);
		}
		else
		{
			// The selection index is also the list index; a sort reorders the list with the rows.
			MonitorConnection conn = servers.get(index);
	
			boolean isConnected = conn.isConnected();
			boolean isDisconnected = conn.isDisconnected();
			
			// A disconnected entry enables configure and connect, and a connected one enables
			// browser and disconnect. An entry that is neither enables none of the four.
			configureAction.setEnabled(isDisconnected);
			connectAction.setEnabled(isDisconnected);
			browserAction.setEnabled(isConnected);
			disconnectAction.setEnabled(isConnected);
		}

		// Update status.
		if(table == null)
			return;
		
		// Only State cells whose text changed are rewritten. This relies on row i showing list
		// element i.
		index = 0;
		for(MonitorConnection conn : servers)
		{
			TableItem ti = table.getItem(index++);
			String state = conn.getStatus();
			
			if(!state.equals(ti.getText(2)))
				ti.setText(2, state);
		}
	}

	/**
	 * A double-click connects a disconnected entry and otherwise opens the server browser.
	 */
	private void openSelected()
	{
		int index = table.getSelectionIndex();
		if(index >= 0)
		{
			MonitorConnection conn = servers.get(index);
			Shell shell = getSite().getShell();
			
			if(conn.isDisconnected())
				conn.connect(shell);
			else
				ServerBrowser.openView(shell, conn);
		}
	}
	
	private void showPreferences()
	{
		com.zaltenex.Activator.messageBox(getSite().getShell(), "Preferences", "Later...", SWT.ICON_WARNING|SWT.OK);
	}
	
	private void newServer()
	{
		// Initiate server setup from selected entry?
		MonitorConnection prefill = null;
		
		if(table != null)
		{
			int index = table.getSelectionIndex();
			if(index >= 0)
			{
				TableItem ti = table.getItem(index);
				// The prefill is built from the row text, and the padded port is trimmed before
				// parsing. Index -1 makes the duplicate check consider every entry.
				prefill = new MonitorConnection(ti.getText(0), Integer.parseInt(ti.getText(1).trim()), ti.getText(3));
			}
		}
			
		MonitorConnection created = NewServerWizard.open(getSite().getShell(), prefill, -1);

		if(created != null)
			appendServer(created);
	}

	private void appendServer(MonitorConnection conn)
	{
		// Update the storage and view.
		servers.add(conn);
		saveServers();
		
		// A size of 1 means the list was empty and the link was showing, so the table is rebuilt
		// before the row is selected.
		int idx = servers.size();
		
		if(idx==1)
		{
			rebuildTable();
			table.select(0);
		}
		else
		{
			// Append to view table.
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(new String[] {conn.host, String.format("%5d", conn.port), conn.getStatus(), conn.name});
			ti.setData(conn);
			// The new entry is the last element, so it gets the last row.
			table.select(idx - 1);
		}
	}
	
	private void editServer()
	{
		if(table != null)
		{
			int index = table.getSelectionIndex();
			if(index >= 0)
			{
				TableItem ti = table.getItem(index);
				MonitorConnection old = new MonitorConnection(ti.getText(0), Integer.parseInt(ti.getText(1).trim()), ti.getText(3));
				// The row index is passed so the duplicate check skips this entry.
				MonitorConnection conn = NewServerWizard.open(getSite().getShell(), old, index);
	
				if(conn != null)
				{
					old.closeNormally();
					
					// Update the storage and view.
					conn.closeGoingAway();
					// The same position is replaced in both the list and the row, which keeps them
					// aligned.
					servers.set(index, conn);
					saveServers();

					ti.setText(new String[] {conn.host, String.format("%5d", conn.port), conn.getStatus(), conn.name});
					ti.setData(conn);
					updateActionStates();
				}
			}
		}
	}
	
	private void deleteServer()
	{
		if(table != null)
		{
			String s;
			int index = table.getSelectionIndex();
	
			if(index >= 0)
			{
				MonitorConnection conn = servers.get(index);
				
				if(conn.isDisconnected())
					s = "Do you wish to delete the IIZI Server configuration '" + conn.host + ':' + conn.port + "'?";
				else
					s = "Do you wish to close the connection to the IIZI Server and delete the configuration '" + conn.host + ':' + conn.port + "'?";
	
				if(com.zaltenex.Activator.messageBox(getSite().getShell(), "Delete configuration", s, SWT.ICON_QUESTION|SWT.YES|SWT.NO) == SWT.YES)
				{
					conn.closeNormally();
					conn.closeGoingAway();
					servers.remove(index);
					saveServers();
	
					// Removing the last entry rebuilds the view into the link. Otherwise only that
					// row is removed, and the rows after it shift just as the list elements do.
					if(servers.isEmpty())
						rebuildTable();
					else
						table.remove(index);
					
					updateActionStates();
				}
			}
		}
	}

	private void openServerBrowser()
	{
		if(table != null)
		{
			int index = table.getSelectionIndex();
	
			if(index >= 0)
			{
				MonitorConnection conn = servers.get(index);
				ServerBrowser.openView(getSite().getShell(), conn);
			}
		}
	}
	
	private void connectServer()
	{
		if(table != null)
		{
			int index = table.getSelectionIndex();

			if(index >= 0)
			{
				MonitorConnection conn = servers.get(index);
				if(conn.isDisconnected())
					conn.connect(getSite().getShell());
			}
		}
	}

	private void disconnectServer()
	{
		if(table != null)
		{
			int index = table.getSelectionIndex();

			if(index >= 0)
			{
				MonitorConnection conn = servers.get(index);
				
				// The confirmation is asked only when the entry is not already disconnected.
				if(!conn.isDisconnected() && com.zaltenex.Activator.messageBox(getSite().getShell(), "Disconnect", "Do you wish to disconnect the IIZI Server '" + conn.host + ':' + conn.port + "'?", SWT.ICON_QUESTION|SWT.YES|SWT.NO) == SWT.YES)
				{
					conn.closeNormally();
					updateActionStates();
				}
			}
		}
	}
}
