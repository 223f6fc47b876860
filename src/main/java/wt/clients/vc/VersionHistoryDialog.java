/*
 * Shows every version of one versioned object in a multi-column list and lets the user view one
 * version, compare several in a browser page, or open an explorer window on one. setReviseItem
 * drives the dialog: it fetches the versions through VersionHistoryTaskLogic, keeps both the raw
 * enumeration and the display entries built from it, and fills one list row per entry. A selected
 * row is mapped back to its object by matching version text and create date against
 * versionEntries, and that index then reads versions. The button and list listeners route to the
 * *_Action handlers, most of which bind WTContext to this dialog and clear it in a finally block.
 * The constructor builds the controls and then localizes them, so the resource bundle is loaded
 * before any caller can reach setReviseItem.
 */
package wt.clients.vc;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.clients.doc.MessageDialogLauncher;
import wt.clients.folderexplorer.WindchillExplorerFrame;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.util.WTMultiList;
import wt.fc.BusinessInformation;
import wt.fc.Named;
import wt.fc.ObjectNoLongerExistsException;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.util.SerialEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.Versioned;

/** This class displays the Version History for a given object.

	@version $Revision: 34 $  $Date: 12/28/98 8:49a $
*/

public class VersionHistoryDialog extends Dialog
{
	private static final String versionID = "$Header: /Windchill/current/wt/clients/vc/VersionHistoryDialog.java 34    12/28/98 8:49a user01 $";

	/**
	 * Set once by the static block from the local property wt.clients.vc.verbose (default false);
	 * it gates all the console tracing in the selection and setup methods.
	 */
	static private boolean VERBOSE = false;

	Folder selectedFolder = null;
	Frame parentFrame = null;
	/**
	 * Enumeration returned by VersionHistoryTaskLogic.getVersions; the selection methods read it
	 * by position, using the index of the matching entry in versionEntries.
	 */
	private SerialEnumeration versions = null;
	/**
	 * Display entries built from versions, one per list row, in the order setReviseItem added the
	 * rows.
	 */
	private Vector versionEntries = new Vector(); 

	/**
	 * Column indexes shared by the heading arrays, the width array and the cell calls;
	 * COLUMN_COUNT (7) sizes the headings array in localize, and DUMMY_COLUMN is a blank padding
	 * column of width 0.
	 */
	private static int VERSION_COLUMN = 0;
	private	static int STATE_COLUMN = 1;
	private	static int TEAM_COLUMN = 2;
	private	static int LASTMODIFIEDDATE_COLUMN = 3;
	private	static int CREATEDBY_COLUMN = 4;
	private	static int CREATEDATE_COLUMN = 5;
	private	static int DUMMY_COLUMN = 6;
	private static int COLUMN_COUNT = 7;
	/**
	 * Pixel offset that setStaggered adds to both coordinates of the parent frame's location.
	 */
	private	static int LOCATION_SHIFT = 75;

	private Versioned reviseItem = null;
	Applet parentApplet = null;
	/**
	 * Thread group captured in the constructor; getContext prefers it when resolving the
	 * WTContext, and helpButton_Action binds it for the help call.
	 */
	private ThreadGroup contextGroup = null;
	/**
	 * Static, so the bundle loaded by the first dialog is shared by every later instance, whatever
	 * locale those later contexts report.
	 */
	private static ResourceBundle resources = null;
	private	static String RESOURCES = "wt.clients.vc.VcRB";
	HelpSystem helpSystem = null;
	HelpContext helpContext = null;

	//--------------------------------------------------------------------
	public VersionHistoryDialog(Frame parent, boolean modal)
	//--------------------------------------------------------------------
	{
		super(parent, modal);
		setParentFrame(parent);
		// Captured here, on the creating thread, so that event handlers running later on the AWT
		// thread can resolve the same WTContext through getContext.
		contextGroup = WTContext.getContext().getThreadGroup();

		//{{CONNECTION
		// Set the layout manager for this container
		setLayout(new GridLayout(0, 1, 0, 0));
		//}}
		setVisible(false);

		// Starting size only; setVisible packs, and pack takes getPreferredSize, which is fixed at
		// 775 by 400.
		setSize(775, 394);
		//{{INIT_CONTROLS
		versionHistoryPanel = new Panel();
		GridBagLayout layout1 = new GridBagLayout();
		versionHistoryPanel.setLayout(layout1);
		versionHistoryPanel.setBounds(0, 0, 775, 394);
		versionHistoryLabel.setText("All Versions of");
		versionHistoryPanel.setBackground(java.awt.Color.lightGray);
		versionHistoryPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
		add(versionHistoryPanel);
		// This new label replaces the field's label, and it is the one added to the panel further
		// down and relabeled by localize and setReviseItem.
		versionHistoryLabel = new Label("All Versions of");
		versionHistoryLabel.setBounds(10, 15, 693, 22);
		// Two rows with a 2 pixel gap stack View above Compare in the column to the right of the
		// list.
		actionsPanel.setLayout(new GridLayout(2, 1, 0, 2));
		versionHistoryPanel.add(actionsPanel, new com.symantec.itools.awt.GridBagConstraintsD(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
		actionsPanel.setBounds(703, 42, 57, 46);
		viewButton.setLabel("View");
		actionsPanel.add(viewButton);
		viewButton.setBounds(0, 0, 57, 22);
		compareButton.setLabel("Compare");
		// Compare starts disabled; versionMultiList_itemStateChanged turns it on only while two or
		// more rows are selected.
		compareButton.setEnabled(false);
		actionsPanel.add(compareButton);
		compareButton.setBounds(0, 24, 57, 22);
		// These bean setters are declared to throw PropertyVetoException; the values are fixed
		// design settings, so a veto is ignored and the default stays.
		try
		{
			horizontalLine1.setBevelStyle(symantec.itools.awt.shape.HorizontalLine.BEVEL_LOWERED);
		}
		catch (PropertyVetoException e)
		{ }
		versionHistoryPanel.add(horizontalLine1, new com.symantec.itools.awt.GridBagConstraintsD(GridBagConstraints.RELATIVE, 4, 6, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
		horizontalLine1.setBounds(10, 355, 755, 2);
		try
		{
			versionMultiList.setHeadingFont(new Font("Dialog", Font.PLAIN, 11));
		}
		catch (PropertyVetoException e)
		{ }
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;gbc.gridwidth = 4;gbc.fill = gbc.NONE;
		gbc.insets = new Insets(0,10,0,0);
		layout1.setConstraints(versionHistoryLabel, gbc);
		// The layout keeps the constraints passed with add, which replace those set on the
		// previous line: row 0, four columns wide, stretching horizontally.
		versionHistoryPanel.add(versionHistoryLabel, new com.symantec.itools.awt.GridBagConstraintsD(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 5, 0), 0, 0));
		versionMultiList = new WTMultiList();
		try
		{
			versionMultiList.setHeadingFont(new Font("Dialog", Font.PLAIN, 11));
		}
		catch (PropertyVetoException e)
		{ }
		try
		{
			// Multiple selection is what lets the user pick several versions for Compare.
			versionMultiList.setMultipleMode(true);
		}
		catch (PropertyVetoException e)
		{ }
		try
		{
			// Pixel widths in column order; the trailing 0 keeps the padding column invisible.
			String vals[] = { "100", "125", "125", "150", "125", "150", "0" };
			versionMultiList.setColumnSizes(vals);
		}
		catch (PropertyVetoException e)
		{ }
		try
		{
			versionMultiList.setCellFont(new Font("Dialog", Font.PLAIN, 11));
		}
		catch (PropertyVetoException e)
		{ }
		try
		{
			// English placeholders, replaced by localized headings when localize runs at the end
			// of the constructor.
			String vals[] = { "Version", "State", "Team", "Last Modified Date", "Created By", "Create Date", " " };
			versionMultiList.setHeadings(vals);
		}
		catch (PropertyVetoException e)
		{ }
		versionMultiList.setBounds(10, 42, 683, 298);
		versionMultiList.setBackground(java.awt.Color.white);
		GridBagConstraints gbc1;
		gbc1 = new GridBagConstraints();
		gbc1.gridx = 0; gbc1.gridy = 1;gbc1.gridwidth = 6;gbc1.gridheight = 2;gbc1.weightx = 1.0;gbc1.weighty = 10.0;gbc1.fill = gbc1.BOTH;
		gbc1.insets = new Insets(0,10,10,10);
		layout1.setConstraints(versionMultiList, gbc1);
		// Row 1, five columns wide, weight 1.0 in both directions, so the list takes the extra
		// space when the dialog grows.
		versionHistoryPanel.add(versionMultiList, new com.symantec.itools.awt.GridBagConstraintsD(0, 1, 5, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		buttonPanel = new Panel();
		// With one row fixed, GridLayout derives the column count from the children: three buttons
		// give (3 + 1 - 1) / 1 = 3 columns with 8 pixel gaps.
		buttonPanel.setLayout(new GridLayout(1, 1, 8, 0));
		buttonPanel.setBounds(447, 362, 313, 22);
		explorerButton.setLabel("Windchill Explorer");
		buttonPanel.add(explorerButton);
		explorerButton.setBounds(0, 0, 99, 22);
		GridBagConstraints gbc2;
		gbc2 = new GridBagConstraints();
		gbc2.gridx = 1; gbc2.gridy = 4;gbc2.gridwidth = 6;gbc2.anchor = gbc2.EAST;gbc2.fill = gbc2.NONE;
		gbc2.insets = new Insets(0, 0, 5, 10);
		layout1.setConstraints(buttonPanel, gbc2);
		// Row 5, below the separator line, anchored to the lower right corner.
		versionHistoryPanel.add(buttonPanel, new com.symantec.itools.awt.GridBagConstraintsD(1, 5, 6, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 15), 0, 0));
		closeButton = new java.awt.Button();
		closeButton.setLabel("Close");
		closeButton.setBounds(107, 0, 99, 22);
		buttonPanel.add(closeButton);
		helpButton = new java.awt.Button();
		helpButton.setLabel("Help");
		helpButton.setBounds(214, 0, 99, 22);
		buttonPanel.add(helpButton);
		//}}

		//{{REGISTER_LISTENERS
		setTitle("Dialog1");
		// Closing the window only hides the dialog, through Dialog1_WindowClosing.
		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		viewButton.addActionListener(lSymAction);
		closeButton.addActionListener(lSymAction);
		helpButton.addActionListener(lSymAction);
		SymItem lSymItem = new SymItem();
		// Selection changes drive which buttons are enabled.
		versionMultiList.addItemListener(lSymItem);
		explorerButton.addActionListener(lSymAction);
		compareButton.addActionListener(lSymAction);
		// An action event from the list itself, such as activating a row, is handled exactly like
		// the View button.
		versionMultiList.addActionListener(lSymAction);
		//}}

		localize();

		// resize the dialog to fit all the components
		pack();
	}

//--------------------------------------------------------------------
private void initResources()
//--------------------------------------------------------------------
{
	try
	{
		// The locale comes from getContext; if the bundle is missing, a message dialog is shown
		// and resources stays null.
		resources = ResourceBundle.getBundle(RESOURCES, getContext().getLocale());
	}
	catch (MissingResourceException e)
	{
			// The parent is the Frame passed to the constructor, so the cast holds for dialogs
			// built through either constructor.
			Frame frame = (Frame)getParent();
			MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
	}
}

//--------------------------------------------------------------------
private void localize()
//--------------------------------------------------------------------
{
	try
	{
		// Loaded only on the first call across all instances, since the field is static.
		if ( resources == null ) initResources();
		versionHistoryLabel.setText( resources.getString("allVersionsOf") );
		viewButton.setLabel (resources.getString ("viewButton"));
		explorerButton.setLabel (resources.getString ("explorerButton"));
		closeButton.setLabel (resources.getString ("closeButton"));
		helpButton.setLabel (resources.getString ("helpButton"));
		compareButton.setLabel (resources.getString ("24"));

		// Filled by the column constants, so heading order always follows the column indexes
		// rather than the order of these statements.
		String[] headings = new String[COLUMN_COUNT];
		headings[VERSION_COLUMN] = resources.getString("Version");
		headings[STATE_COLUMN] = resources.getString("State");
		headings[TEAM_COLUMN] = resources.getString("TeamTemplate");
		headings[LASTMODIFIEDDATE_COLUMN] = resources.getString("Last Modified Date");
		headings[CREATEDBY_COLUMN] = resources.getString("Created By");
		headings[CREATEDATE_COLUMN] = resources.getString("Create Date");
		headings[DUMMY_COLUMN] = "";
		versionMultiList.setHeadings(headings);
	}
	catch (PropertyVetoException e)
	{
			// Either failure stops at the first bad call, so earlier controls keep their localized
			// text and later ones keep the English placeholders.
			Frame frame = (Frame)getParent();
			MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
		e.printStackTrace();
	}
	catch (MissingResourceException e)
	{
			Frame frame = (Frame)getParent();
			MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
		e.printStackTrace();
	}
}

	/**
	 * The size is read before the peer exists because the insets are only known afterwards; the
	 * dialog then grows by the insets and each child shifts by the top-left inset, for example
	 * insets of 23 top, 4 on the other sides turn 775 by 394 into 783 by 421. The flag limits this
	 * to the first peer creation.
	 */
	public void addNotify()
	{
		// Remember the size before the peer is created
		Dimension d = getSize();

		super.addNotify();

		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(insets().left, insets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	//--------------------------------------------------------------------
	public VersionHistoryDialog(Frame parent, String title, boolean modal)
	//--------------------------------------------------------------------
	{
		// Delegates all construction to the two-argument constructor, then replaces its default
		// title.
		this(parent, modal);
		setTitle(title);
	}

	//--------------------------------------------------------------------
	public void setVisible(boolean b)
	//--------------------------------------------------------------------
	{
		// resize this dialog
		this.pack();
		// Packing first resets the size to the preferred 775 by 400 each time, so a user resize
		// does not carry over to the next showing.
		super.setVisible(b);
	}

	//--------------------------------------------------------------------
	public void show()
	//--------------------------------------------------------------------
	{
		// Placement is computed from the parent frame on every show, just before the dialog
		// appears.
		setStaggered();
		super.show();
	}

	//--------------------------------------------------------------------------
	// NOTE: THE FOLLOWING CODE IS REQUIRED FOR VISUAL CAFE TO PROPERLY PARSE THE UI
	// VC:BEGIN
	Panel versionHistoryPanel = new Panel();
	Label versionHistoryLabel = new Label();
	Panel actionsPanel = new Panel();
	Button viewButton = new java.awt.Button();
	Button compareButton = new java.awt.Button();
	symantec.itools.awt.shape.HorizontalLine horizontalLine1 = new symantec.itools.awt.shape.HorizontalLine();
	/**
	 * Rows here are kept in the same order as versionEntries by setReviseItem.
	 */
	WTMultiList versionMultiList = new WTMultiList();
	Panel buttonPanel = new Panel();
	Button explorerButton = new Button();
	Button closeButton = new java.awt.Button();
	Button helpButton = new java.awt.Button();

	// VC:END
	//--------------------------------------------------------------------------

	private Object lockStr = "VersionHistoryDialogLock";
	private boolean inDescendent = false;

	// Read the verbose flag from the local properties
	static
	{
		try
		{
			// Any failure reading local properties is fatal to class loading: the stack trace is
			// printed and ExceptionInInitializerError is thrown.
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.clients.vc.verbose", false);
		}
		catch (Exception e)
		{
			Object[] params = { VersionHistoryDialog.class.getName() };
			WTMessage.getLocalizedMessage(RESOURCES, "17", params);
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Checks the source so that only this dialog's own closing event hides it.
	 */
	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == VersionHistoryDialog.this)
				Dialog1_WindowClosing(event);
		}
	}

	// Make GUI nice about close
	//--------------------------------------------------------------------
	void Dialog1_WindowClosing(java.awt.event.WindowEvent event)
	//--------------------------------------------------------------------
	{
		// Hide the Dialog
		setVisible(false);
	}


	/**
	 * One listener serves all buttons and the list, choosing the handler by comparing the event
	 * source by identity.
	 */
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == viewButton)
				viewButton_Action(event);
			else if (object == closeButton)
				closeButton_Action(event);
			else if (object == helpButton)
				helpButton_Action(event);
			else if (object == explorerButton)
				explorerButton_Action(event);
			else if (object == compareButton)
				compareButton_ActionPerformed(event);
			else if (object == versionMultiList)
				viewButton_Action(event);

		}
	}

	//----------------------------------------------------------------------------------------
	void viewButton_Action(java.awt.event.ActionEvent event)
		// View the given Object for viewing.
	//----------------------------------------------------------------------------------------
	{
		try
		{
			// The context stays bound to this dialog only while the view task starts; the finally
			// clears it even if viewObject fails.
			WTContext.setContext(this);
			// Display a busy cursor for all the work
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			viewObject();
			// Restore the default cursor
			setCursor(Cursor.getDefaultCursor());
		}
		finally
		{
			WTContext.setContext(null);
		}
	}

	//--------------------------------------------------------------------
	protected void viewObject()
		// View the given Object for viewing.
	//--------------------------------------------------------------------
	{
		TaskDelegate viewTD;
		// Only the primary selected version is viewed; with no selection nothing happens.
		Versioned versionedObj = getSelectedVersion();

		if (versionedObj != null)
		{
			// The factory picks a delegate from the object's type; a null result means there is no
			// view task for it, and the click is ignored.
			viewTD = TaskDelegateFactory.instantiateTaskDelegate(versionedObj);
			if (viewTD != null)
			{
				viewTD.setParentApplet(getParentApplet());
				viewTD.setParentFrame(getParentFrame());
				viewTD.setObject(versionedObj);
				try
				{
					// Every failure listed here is shown in a modal message dialog over the parent
					// and its stack trace is printed; none of them propagates.
					viewTD.launchViewTask();
				}
				catch (TaskDelegateException e)
				{
						Frame frame = (Frame)getParent();
						MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
					e.printStackTrace();
				}
				catch (ObjectNoLongerExistsException e)
				{
						Frame frame = (Frame)getParent();
						MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
					e.printStackTrace();
				}
				catch (NotAuthorizedException e)
				{
						Frame frame = (Frame)getParent();
						MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
					e.printStackTrace();
				}
				catch (WTException e)
				{
						Frame frame = (Frame)getParent();
						MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the primary selected version cast to CabinetBased; a null selection gives null, and
	 * a version of another type throws ClassCastException.
	 */
	protected CabinetBased getSelectedObject()
	{
		CabinetBased selectedObj = null;
		Versioned versionedObj = getSelectedVersion();
		return ((CabinetBased)versionedObj);
	}

	//--------------------------------------------------------------------
	protected Versioned getSelectedVersion()
		// Get the selected object from the List
	//--------------------------------------------------------------------
	{
		// A negative row means nothing is selected, and the method then returns null.
		int selectedRow = versionMultiList.getSelectedRow();
		Versioned versionedObj = null;

		if (selectedRow >= 0)
		{
			// The create date is read as well because an entry must match both the version text
			// and the date, so two entries sharing a version label are told apart. For example, a
			// row showing version B with a date equal to entry 3's create date resolves to index 3
			// and so to versions.elementAt(3).
			String selectedID = versionMultiList.getCellText(selectedRow, VERSION_COLUMN);
			String selectedDate = versionMultiList.getCellText(selectedRow, CREATEDATE_COLUMN);
			if ( VERBOSE )
			{
				System.out.println("getSelectedVersion()");
				System.out.println("  selectedRow -> " + selectedRow);
				System.out.println("  selectedID -> " + selectedID);
			}

			for (int i = 0;i < versionEntries.size(); i++)
			{
				// Look for the selected ID
				VersionListEntry ile = (VersionListEntry)versionEntries.elementAt(i);
				if ( VERBOSE )
				{
					System.out.println("    i -> " + i);
					System.out.println("    ile.getName() -> " + ile.getName());
				}
				// If no entry matches both values, selectedRow keeps the list row index, and that
				// index is used for the lookup.
				if (selectedID.equals(ile.getName()))
				{
					if (selectedDate.equals(ile.getCreateDate()))
					{
						selectedRow = i;
						break;
					}
				}
			}

			if ( VERBOSE )
				System.out.println("  selectedRow -> " + selectedRow);

			// Now... Take that Object and get it...
			versionedObj = (Versioned)versions.elementAt(selectedRow);
		}

		return (versionedObj);
	}

	//--------------------------------------------------------------------
	protected Versioned[] getSelectedVersions()
		// Get the selected object from the List
	//--------------------------------------------------------------------
	{
		Versioned[] objects = null;

		String selectedID = null;
		String selectedDate = null;
		// Resolves each selected row the same way as getSelectedVersion and collects the objects
		// in the order the list reports the selected rows.
		int[] selectedRows = versionMultiList.getSelectedRows();
		int selectedRow = 0;
		Versioned versionedObj = null;
	    Vector theObjectVec = new Vector();
		for ( int i = 0; i < selectedRows.length; i++ )
		{
			if( selectedRows[i] >= 0 )
			{
				selectedID = versionMultiList.getCellText(selectedRows[i], VERSION_COLUMN);
				selectedDate = versionMultiList.getCellText(selectedRows[i], CREATEDATE_COLUMN);
				if ( VERBOSE )
				{
					System.out.println("getSelectedVersion()");
					System.out.println("  selectedRow -> " + selectedRows);
					System.out.println("  selectedID -> " + selectedID);
				}
				for (int j = 0;j < versionEntries.size(); j++)
				{
					// Look for the selected ID
					VersionListEntry ile = (VersionListEntry)versionEntries.elementAt(j);
					if ( VERBOSE )
					{
						System.out.println("    i -> " + j);
						System.out.println("    ile.getName() -> " + ile.getName());
					}
					if (selectedID.equals(ile.getName()))
					{
						if (selectedDate.equals(ile.getCreateDate()))
						{
							selectedRow = j;
							break;
						}
					}
				}
				if ( VERBOSE )
					System.out.println("  selectedRow -> " + selectedRows[i]);

				// Now... Take that Object and get it...
				System.out.println("about to cast");
				Object ob = (Object)versions.elementAt(selectedRow);
				System.out.println("Class is " + ob.getClass());
				theObjectVec.addElement((Versioned)versions.elementAt(selectedRow));
			}
		}
		// The Vector is copied into a typed array; an empty selection gives a zero-length array.
		objects = new Versioned[theObjectVec.size()];
		theObjectVec.copyInto(objects);

		return objects;
	}

	void closeButton_Action(java.awt.event.ActionEvent event)
	// Close the Dialog
	//--------------------------------------------------------------------
	{
		try
		{
			// Hiding rather than disposing keeps the dialog and its rows, so the same instance can
			// be shown again.
			WTContext.setContext(this);
			setVisible(false);
		}
		finally
		{
			WTContext.setContext(null);
		}
	}

	//--------------------------------------------------------------------
	public Applet getParentApplet()
	//--------------------------------------------------------------------
	{
		return (parentApplet);
	}

	//--------------------------------------------------------------------
	public void setParentApplet(Applet s)
	//--------------------------------------------------------------------
	{
		// Passed on to view task delegates and to the explorer frame; getContext also uses it when
		// no thread group was captured.
		parentApplet = s;
	}

	//--------------------------------------------------------------------
	void setParentFrame(Frame f)
	//--------------------------------------------------------------------
	{
		if ( VERBOSE )
			System.out.println("Entering setParentFrame() with parent -> " + f);

		parentFrame = f;
	}

	//--------------------------------------------------------------------
	Frame getParentFrame()
	//--------------------------------------------------------------------
	{
		return(parentFrame);
	}

	//--------------------------------------------------------------------
	public void setReviseItem(Versioned item)
	//--------------------------------------------------------------------
	{
		if ( VERBOSE )
			System.out.println("Entering setReviseItem()...");

		// Main entry point: it relabels the dialog, loads the versions and fills the list, relying
		// on the bundle that the constructor's localize call loaded.
		reviseItem = item;

		String itemName = "";
		String businessType = "";
		String identity = "";
		String title = "";

		// Only a BusinessInformation item contributes type and identity to the heading label; for
		// a Named item the label shows just the prefix and blanks.
		if (reviseItem instanceof BusinessInformation)
		{
			businessType = reviseItem.getType();
			identity = ((BusinessInformation)reviseItem).getIdentity();
			title = ((BusinessInformation)reviseItem).getIdentity();
			itemName = title;
		}
		else if (reviseItem instanceof Named)
		{
			itemName = ((Named)reviseItem).getName();
		}

		if ( VERBOSE )
		{
			System.out.println("  resources -> " + resources);
			System.out.println("  businessType -> " + businessType);
			System.out.println("  identity -> " + identity);
		}

		versionHistoryLabel.setText( resources.getString("allVersionsOf") + " " + businessType + " " + identity );

		// The enumeration is kept for lookups by index, while populate turns it into display
		// entries formatted for the context's locale.
		versions = VersionHistoryTaskLogic.getVersions(reviseItem);
	 	versionEntries = VersionHistoryTaskLogic.populate(versions, getContext().getLocale());

		Object lastItem = null;

		// Row i is built from entry i, which is the pairing getSelectedVersion relies on when it
		// maps rows back to objects.
		for (int i=0;i < versionEntries.size(); i++)
		{
			VersionListEntry ilEntry = (VersionListEntry)versionEntries.elementAt(i);
			versionMultiList.addCell(i, VERSION_COLUMN, ilEntry.getName(), ilEntry.getIcon());
			versionMultiList.addTextCell(i, STATE_COLUMN, ilEntry.getState());
			versionMultiList.addTextCell(i, TEAM_COLUMN, ilEntry.getTeamTemplate());
			versionMultiList.addTextCell(i, LASTMODIFIEDDATE_COLUMN, ilEntry.getLastModifiedDate());
			versionMultiList.addTextCell(i, CREATEDBY_COLUMN, ilEntry.getCreatedBy());
			versionMultiList.addTextCell(i, CREATEDATE_COLUMN, ilEntry.getCreateDate());
		}

		// Select the first row
		// to make this row the primary selection
		if (versionMultiList.getNumberOfRows() == 0)
		{
			// With no versions, View and Explorer are turned off; Compare stays disabled from
			// construction.
			setButtonsEnabled(false);
		}
		else
		{
			// Selecting the first row makes it the primary selection, so View works at once, and
			// Explorer is enabled only when that version is CabinetBased.
			versionMultiList.setSelectedRow(0);

			viewButton.setEnabled(true);
			explorerButton.setEnabled( getSelectedVersion() instanceof CabinetBased );
		}
		// The label text and row count have changed, so the layout is redone and the dialog
		// repacked to its preferred size.
		this.invalidate();
		this.doLayout();
		this.pack();
		return;
	}

	public Versioned getReviseItem()
	{
		return(reviseItem);
	}

	//--------------------------------------------------------------------
	private void dispatchRefresh(int type, Object o)
	//--------------------------------------------------------------------
	{
		// A null object sends nothing; otherwise the event carries this dialog as its source and
		// goes to the shared RefreshService.
		if (o != null)
		{
			RefreshEvent refreshEvent = new RefreshEvent(this, type, o);
			RefreshService.getRefreshService().dispatchRefresh( refreshEvent );
		}
	}

	//----------------------------------------------------------------------
	private void setButtonsEnabled(boolean enable)
	//----------------------------------------------------------------------
	{
		// Covers only View and Explorer; Compare is handled separately by the selection listener.
		viewButton.setEnabled( enable );
		explorerButton.setEnabled( enable );
	}

	//----------------------------------------------------------------------
	private void enableActions(boolean enable)
		// Enable the actions
	//----------------------------------------------------------------------
	{
		// Same as setButtonsEnabled but also covers Close and Help; Compare is not touched.
		viewButton.setEnabled (enable);
		explorerButton.setEnabled (enable);
		closeButton.setEnabled (enable);
		helpButton.setEnabled (enable);
	}

	//----------------------------------------------------------------------
	void helpButton_Action(java.awt.event.ActionEvent event)
	//----------------------------------------------------------------------
	{
		try
		{
			// Binds the captured thread group rather than the dialog, and clears it in finally;
			// when no help system can be created the click does nothing.
			WTContext.setContextGroup(contextGroup);
			HelpSystem hs = getHelpSystem();
			if (hs == null)
				return;
			hs.showHelp("VersionHistory");
		}
		finally
		{
			WTContext.setContextGroup(null);
		}
	}

    //-------------------------------------------------------------------------
    void initializeHelp()
    	// Initialize the help context
	//--------------------------------------------------------------------------
    {
        try
        {
			// Attaches context help to this dialog under the same "VersionHistory" key the Help
			// button shows; any failure is only printed.
			helpContext = new NFHelpContext(this, getHelpSystem(), "VersionHistory");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------
	private void initHelpSystem()
		// Initialize the help system
	//-----------------------------------------------------------------------
    {
        try
        {
            // Created at most once per dialog from the context's applet context and code base,
            // then stored in the context under "HelpSystem"; if creation throws, the field stays
            // null and later calls retry.
            if (helpSystem == null)
            {
                helpSystem = new NFHelpSystem("vc",
	                        getContext().getAppletContext(), getContext().getCodeBase(),
	                        "OnlineHelp", ResourceBundle.getBundle("wt.clients.vc.VcHelpRB"));
				getContext().put("HelpSystem", helpSystem);
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	//-----------------------------------------------------------------------
	public HelpSystem getHelpSystem()
		// Get the help system
	//-----------------------------------------------------------------------
    {
        if (helpSystem == null)
	        initHelpSystem();

		return (helpSystem);
	}

	/**
	 * Forwards only selection changes of the version list.
	 */
	class SymItem implements java.awt.event.ItemListener
	{
		public void itemStateChanged(java.awt.event.ItemEvent event)
		{
			Object object = event.getSource();
			if (object == versionMultiList)
				versionMultiList_itemStateChanged(event);
		}
	}

	//-----------------------------------------------------------------------
	void versionMultiList_itemStateChanged(java.awt.event.ItemEvent event)
		// Update the button when the row changes...
	//-----------------------------------------------------------------------
	{
		if ( VERBOSE )
			System.out.println("Entering versionMultiList_itemStateChanged...");

		try
		{
			WTContext.setContext(this);
			// The count of selected rows picks the button state: one row enables View, plus
			// Explorer when that version is CabinetBased; two or more enable only Compare; none
			// disables all three. For example, selecting two rows gives a count of 2, so only
			// Compare is enabled.
			int numSelected = versionMultiList.getSelectedRows().length;

			if(numSelected == 1)
			{
				viewButton.enable(true);
				compareButton.enable(false);
				explorerButton.enable(getSelectedVersion() instanceof CabinetBased);
			}
			else
			if(numSelected > 1)
			{
				viewButton.enable(false);
				compareButton.enable(true);
				explorerButton.enable(false);
			}
			else
			if(numSelected == 0)
			{
				viewButton.enable(false);
				compareButton.enable(false);
				explorerButton.enable(false);
			}
		}
		finally
		{
			WTContext.setContext(null);
		}
	}

	//----------------------------------------------------------------------------------------
	void explorerButton_Action(java.awt.event.ActionEvent event)
		// Browse the object from the MultiList
	//----------------------------------------------------------------------------------------
	{
		try
		{
			// Binds the context to this dialog for the explorer launch and clears it afterwards,
			// even on failure.
			WTContext.setContext(this);
			exploreObject();
		}
		finally
		{
			WTContext.setContext(null);
		}
	}


	//--------------------------------------------------------------------------------------
	protected void exploreObject()
		// explore the given Object.
	//--------------------------------------------------------------------------------------
	{
		// An explorer frame is always opened; it starts at the selected version only when that
		// version is CabinetBased, otherwise at the frame's default starting point.
		Versioned explorableObj = getSelectedVersion();

		WindchillExplorerFrame frame = new WindchillExplorerFrame(getParentApplet());

		if ((explorableObj != null) && (explorableObj instanceof CabinetBased))
			frame.setStartingFolder((CabinetBased)explorableObj);

		frame.show();
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// HttpGW URLProcessor Loads
	/////////////////////////////////////////////////////////////////////////////////////////
	public String getHttpgwURLString() throws WTException, IOException
	{
		// Read from the applet properties; an absent value is reported as a WTException rather
		// than returned as null.
		String urlString = WTProperties.getAppletProperties().getProperty("wt.httpgw.url.authenticated");
		if(urlString == null)
			throw new WTException("resource not found - wt.httpgw.url.authenticated");
		return urlString;
	}

	/**
	 * Builds one gateway URL naming every selected version and opens it in a new browser window.
	 * With two rows selected the query becomes "?action=CompareObjs&oid0=<first oid>&oid1=<second
	 * oid>", in selection order. Any failure, such as a missing gateway property or a malformed
	 * URL, is shown in a message dialog.
	 */
	void compareButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		try
		{
			Versioned [] objects = getSelectedVersions();
			//get URL end points
			String baseURL = getHttpgwURLString() + "/wt.enterprise.URLProcessor/URLTemplateAction";

			//build URL
		    String finalURL = baseURL + "?action=CompareObjs";
			for(int j = 0; j < objects.length; j++ )
			{
				 String oid = objects[j].getPersistInfo().getObjectIdentifier().getStringValue();
				 finalURL +="&oid" + j + "=" + oid;
			}
			//make URL happen
			java.net.URL url = new java.net.URL(finalURL);
			//open information about resource
			System.out.println("URL string = " + url);
			getContext().showDocument(url,"_blank");
		}
		catch (Exception e)
		{
			Frame frame = (Frame)getParent();
			MessageDialogLauncher.launchMessageDialog(frame, "", true, e);
			e.printStackTrace();
		}
	}

	/************ misc **********************************/

	//------------------------------------------------------------------------------
	private WTContext getContext()
	// get the context based on the object setup
	//------------------------------------------------------------------------------
	{
		// Resolution order is the captured thread group, then the parent applet, then the current
		// thread's context when neither gives one.
		WTContext cx = null;

		if (contextGroup != null)
			cx = WTContext.getContext(contextGroup);
		else
		if (parentApplet != null)
			cx = WTContext.getContext(parentApplet);

		if (cx == null)
			cx = WTContext.getContext();

		return (cx);
	}


	//-------------------------------------------------------------------------
	private void setStaggered()
	// set the location of the frame so that each new instance of this dialog
	// is rendered slightly "down-right" of the previous one so it is clear
	// that a new Dialog has been displayed...
	//-------------------------------------------------------------------------
	{
		// The dialog is placed 75 pixels right of and below the parent frame unless that would
		// pass the screen width or height minus 200, in which case it takes the parent's own
		// location. On a 1024 by 768 screen, a parent at (100, 100) gives (175, 175), while one at
		// (900, 100) gives 975 > 824, so the dialog sits at (900, 100).
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension ss = t.getScreenSize();
		int screenHeightEnd = ss.width - 200;
		int screenWidthEnd = ss.height - 200;

		Point p = getParentFrame().getLocationOnScreen();
		if(p == null)
			p = new Point(0,0);
		Point newP = new Point(p.x+LOCATION_SHIFT,p.y+LOCATION_SHIFT);
		if(p.x+LOCATION_SHIFT > screenHeightEnd || p.y+LOCATION_SHIFT > screenWidthEnd)
			newP = p;
		setLocation(newP);
    }

	//-------------------------------------------------------------------------
	public Dimension getMinimumSize()
	//-------------------------------------------------------------------------
	{
		// A fixed size that getPreferredSize also returns, so every pack sets the dialog to 775 by
		// 400.
		return(new Dimension(775, 400));
	}

	//-------------------------------------------------------------------------
	public Dimension getPreferredSize()
	//-------------------------------------------------------------------------
	{
		return(getMinimumSize());
	}

}
