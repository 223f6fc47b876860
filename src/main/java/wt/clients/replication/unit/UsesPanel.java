/*
 * Shows and edits, in a two-card AWT panel, the part masters that the current part uses, with one
 * row per usage carrying number, name, quantity, unit and a managed-by value. The panel starts on
 * a progress card. setPartItem loads the part item's UsesInterfaceList, fills the multi-column
 * list from it and switches to the working card, so it must run before any button, list or spinner
 * handler, because all of them read usesList. Spinner and unit-choice edits go only into table
 * cells; setValues copies the cells back into the list items, and save calls it before saveFrame.
 * Rows with a non-empty managed-by value refuse removal, quantity changes and unit changes.
 */
package wt.clients.replication.unit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.text.DecimalFormat;
import java.util.MissingResourceException;

import symantec.itools.awt.BorderPanel;
import symantec.itools.awt.LabelButton;
import symantec.itools.awt.WrappingLabel;

import wt.clients.step.WTChooser;
import wt.clients.util.EnumeratedChoice;
import wt.clients.util.FontUtility;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.util.WTMultiList;
import wt.fc.WTObject;
import wt.help.HelpContext;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * The panel's contents hang off a CardLayout with two named cards, "Progress" and "Working". Each
 * table row is tied to its UsageInterfaceItem by the text in its ID column, which every handler
 * passes to usesList.interfaceElementAt.
 */
public class UsesPanel extends HelperPanel {
	/**
	 * These are column indexes into the six-column list. The heading, alignment and size arrays in
	 * the constructor and in localize use this same order, so changing an index means reordering
	 * those arrays too.
	 */
	public static final int ID_COLUMN = 0;
	public static final int NUMBER_COLUMN = 1;
	public static final int NAME_COUMN = 2;
	public static final int QTY_COLUMN = 3;
	public static final int UNIT_COLUMN = 4;
	public static final int MANAGED_BY_COLUMN = 5;

	/**
	 * This is null until setPartItem runs. It holds the items behind the table rows and is what
	 * save writes through saveFrame.
	 */
	protected UsesInterfaceList usesList = null;
	/**
	 * When false, selecting a row enables only View; the spinner, unit choice and Remove stay
	 * disabled.
	 */
	protected boolean updateMode = false;
	/**
	 * localize sets this font for the labels and buttons; the list's heading and cell fonts are
	 * set in the constructor instead.
	 */
	private Font crossLocaleFont = null;


	Panel progressPanel;
	WrappingLabel findingLabel;
	Panel workingPanel;
	Panel titlePanel;
	WrappingLabel titleLabel;
	BorderPanel usesPartPanel;
	WTMultiList usesMultiList;
	Panel actionPanel;
	Panel actionLayoutPanel;
	Panel updateUsagePanel;
	Panel qtyPanel;
	WrappingLabel qtyLabel;
	Spinner qtyListSpinner;
	Panel unitPanel;
	WrappingLabel unitLabel;
	EnumeratedChoice unitChoice;
	Panel buttonPanel;
	LabelButton viewButton;
	LabelButton addButton;
	LabelButton removeButton;

	public UsesPanel() {
		// Components are added to cards by name. The constructor ends by showing "Progress", and
		// only setPartItem switches to "Working".
		setLayout(new CardLayout(0,0));
		setSize(517,332);
		progressPanel = new Panel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		progressPanel.setBounds(0,0,517,313);
		add("Progress", progressPanel);
		findingLabel = new WrappingLabel("Finding uses...");
		findingLabel.setBounds(211,5,95,23);
		progressPanel.add(findingLabel);
		workingPanel = new Panel();
		workingPanel.setLayout(new BorderLayout(0,0));
		workingPanel.setVisible(false);
		workingPanel.setBounds(0,0,517,332);
		add("Working", workingPanel);
		titlePanel = new Panel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		titlePanel.setBounds(0,0,517,0);
		workingPanel.add(BorderLayout.NORTH, titlePanel);
		titleLabel = new WrappingLabel("Uses:");
		titleLabel.setBounds(5,0,47,23);
		titlePanel.add(titleLabel);
		usesPartPanel = new BorderPanel();
		try	{
			usesPartPanel.setBevelStyle(BorderPanel.BEVEL_NONE);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setIPadBottom( 0);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setIPadSides( 0);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setPaddingRight( 0);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setPaddingBottom( 10);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setPaddingTop( 0);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setIPadTop( 0);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesPartPanel.setPaddingLeft( 10);
		} catch (java.beans.PropertyVetoException e) {}
		usesPartPanel.setLayout(new BorderLayout(0,0));
		usesPartPanel.setBounds(0,23,430,309);
		workingPanel.add(BorderLayout.CENTER, usesPartPanel);
		usesMultiList = new WTMultiList();
		// The list's heading and cell fonts use SansSerif 11 adapted to the context locale. The
		// result is kept in a local variable, not in the field.
		Font tmpFont = new Font("SansSerif", Font.PLAIN, 11);
		java.util.Locale tmpLocale = WTContext.getContext(this).getLocale();
		Font crossLocaleFont = FontUtility.getCrossLocaleFont(tmpFont, tmpLocale);
		try	{
			usesMultiList.setHeadingFont(crossLocaleFont);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			// Only the Qty column is right-aligned, so its numbers line up.
			String[] listStringArray = new String[6];
			listStringArray[0] = new String("Left");
			listStringArray[1] = new String("Left");
			listStringArray[2] = new String("Left");
			listStringArray[3] = new String("Right");
			listStringArray[4] = new String("Left");
			listStringArray[5] = new String("Left");
			usesMultiList.setColumnAlignments(listStringArray);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			String[] list= new String[6];
			list[0] = new String("-1");
			list[1] = new String("80");
			list[2] = new String("140");
			list[3] = new String("35");
			list[4] = new String("65");
			list[5] = new String("200");
			usesMultiList.setColumnSizes(list);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			usesMultiList.setCellFont(crossLocaleFont);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			String list[] = new String[6];
			// localize overwrites these English headings at the end of the constructor unless a
			// resource key is missing.
			list[0] = new String("ID");
			list[1] = new String("Number");
			list[2] = new String("Name");
			list[3] = new String("Qty");
			list[4] = new String("Unit");
			list[5] = new String("Managed By");
			usesMultiList.setHeadings(list);
		} catch (java.beans.PropertyVetoException e) {}
		usesMultiList.setBounds(0,0,419,298);
		usesMultiList.setBackground( new Color(16777215) );
		usesPartPanel.add(BorderLayout.CENTER, usesMultiList);
		actionPanel = new Panel();
		actionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		actionPanel.setBounds(430,23,87,309);
		workingPanel.add(BorderLayout.EAST, actionPanel);
		actionLayoutPanel = new Panel();
		actionLayoutPanel.setLayout(new BorderLayout(5,10));
		actionLayoutPanel.setBounds(0,0,87,33);
		actionPanel.add(actionLayoutPanel);
		updateUsagePanel = new Panel();
		updateUsagePanel.setLayout(new BorderLayout(0,0));
		// This stays hidden until setUpdateMode(true). It holds the quantity spinner above the
		// unit choice.
		updateUsagePanel.setVisible(false);
		updateUsagePanel.setBounds(0,0,87,23);
		actionLayoutPanel.add(BorderLayout.NORTH, updateUsagePanel);
		qtyPanel = new Panel();
		qtyPanel.setLayout(new BorderLayout(0,0));
		qtyPanel.setBounds(0,0,117,23);
		updateUsagePanel.add(BorderLayout.NORTH, qtyPanel);
		qtyLabel = new WrappingLabel("Qty:", WrappingLabel.ALIGN_CENTERED);
		qtyLabel.setBounds(0,0,34,23);
		qtyPanel.add("West", qtyLabel);
		qtyListSpinner = new Spinner();
		try	{
			// This caps the quantity that can be typed or spun. The spinner starts disabled until
			// a row is selected in update mode.
			qtyListSpinner.setMax( 999999999);
		} catch (java.beans.PropertyVetoException e) {}
		try	{
			qtyListSpinner.setEditable( true);
		} catch (java.beans.PropertyVetoException e) {}
		qtyListSpinner.setBounds(0,0,61,20);
		qtyPanel.add(BorderLayout.CENTER, qtyListSpinner);
		qtyListSpinner.setEnabled(false);
		unitPanel = new Panel();
		unitPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		unitPanel.setBounds(0,23,117,0);
		updateUsagePanel.add(BorderLayout.SOUTH, unitPanel);
		unitLabel = new WrappingLabel("Unit:", WrappingLabel.ALIGN_CENTERED);
		unitLabel.setBounds(10,0,39,23);
		unitPanel.add(unitLabel);
		unitChoice = new EnumeratedChoice();
		unitChoice.setBounds(49,1,28,21);
		unitPanel.add(unitChoice);
		unitChoice.setEnabled(false);
		buttonPanel = new Panel();
		buttonPanel.setLayout(new GridLayout(5, 1, 0, 5));
		buttonPanel.setBounds(0,56,87,0);
		actionLayoutPanel.add(BorderLayout.CENTER, buttonPanel);
		viewButton = new LabelButton();
		try	{
			viewButton.setText("       View       ");
		} catch (java.beans.PropertyVetoException e) {}
		viewButton.setBounds(0,0,87,23);
		viewButton.setBackground( new Color(12632256) );
		buttonPanel.add(viewButton);
		viewButton.setEnabled(false);
		addButton = new LabelButton();
		try	{
			addButton.setText("Add");
		} catch (java.beans.PropertyVetoException e) {}
		// Add and Remove stay hidden until update mode, and View starts disabled until a row is
		// selected.
		addButton.setVisible(false);
		addButton.setBounds(0,28,87,23);
		addButton.setBackground( new Color(12632256) );
		buttonPanel.add(addButton);
		removeButton = new LabelButton();
		try	{
			removeButton.setText("Remove");
		} catch (java.beans.PropertyVetoException e) {}
		removeButton.setVisible(false);
		removeButton.setBounds(0,56,87,23);
		removeButton.setBackground( new Color(12632256) );
		buttonPanel.add(removeButton);
		removeButton.setEnabled(false);
		((CardLayout) getLayout()).show(this, "Progress");
		try {
			// The unit choice is filled from the QuantityUnit enumerated type. Its display strings
			// are what the Unit column holds and what getSelectedUnit(int) matches against.
			unitChoice.setEnumeratedTypeClassName("wt.part.QuantityUnit");
		} catch (java.beans.PropertyVetoException e) {
			e.printStackTrace();
		}

		// One action listener and one item listener dispatch by event source, so any new component
		// also needs a branch in SymAction or SymItem.
		SymAction lSymAction = new SymAction();
		addButton.addActionListener(lSymAction);
		removeButton.addActionListener(lSymAction);
		viewButton.addActionListener(lSymAction);
		qtyListSpinner.addActionListener(lSymAction);
		UsesPanel.SymItem lSymItem = new UsesPanel.SymItem();
		usesMultiList.addItemListener(lSymItem);
		usesMultiList.addActionListener(lSymAction);
		unitChoice.addItemListener(lSymItem);
		java.awt.event.FocusAdapter lSymFocus = new UsesPanel.SymFocus();
		this.addFocusListener(lSymFocus);
		SymPropertyChange lSymPropertyChange = new SymPropertyChange();
		// The spinner reports both action events and property changes, and both paths write its
		// text into the selected row's Qty cell.
		qtyListSpinner.addPropertyChangeListener(lSymPropertyChange);

		// This runs last so that the labels, buttons and headings created above exist when their
		// texts and fonts are replaced.
		localize();
	}

	public void addNotify() {
		super.addNotify();
	}

	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			// An action on the list itself, such as a double-click, opens the selected row the
			// same way View does.
			if (object == addButton)
				addUsesButton_Action(event);
			else if (object == removeButton)
				removeUsesButton_Action(event);
			else if (object == viewButton)
				viewUsesButton_Action(event);
			else if (object == qtyListSpinner)
				quantityListSpinner_actionPerformed(event);
			else if (object == usesMultiList)
				usesMultiList_actionPerformed(event);
		}
	}

	/**
	 * Opens a part-master chooser. On OK, each chosen master becomes a new usage of the current
	 * part, takes the unit currently shown in the unit choice, and is inserted at the top of
	 * usesList. Choosing masters A and then B leaves B at row 0, which is then selected.
	 */
	void addUsesButton_Action(java.awt.event.ActionEvent event) {
		Frame f = getParentFrame();
		final String clsName = "wt.part.WTPartMaster";
		final String title = ResourceHelper.getLocalizedValue("findPartTitle");
		WTChooser chooser = new WTChooser(clsName, title, f);
		chooser.setIbaTabVisible(false);
		chooser.addListener(
			new wt.clients.beans.query.WTQueryListener() {
				public void queryEvent(wt.clients.beans.query.WTQueryEvent event) {
					// Any other query event, including cancel, changes nothing.
					if (event.getType().equals("Command") && event.getCommand().equals("OK")){
						WTObject[] details = ( (WTChooser) event.getSource()).getSelectedDetails();
						for (int i = 0; i < details.length; i++){
							WTPartMaster usedByMaster = (WTPartMaster) details[i];
							UsageInterfaceItem newItem = new UsageInterfaceItem(getPartItem(), usedByMaster);
							newItem.setUnit(getSelectedUnit());
							usesList.insertElementAt(newItem, 0);
						}
						// Pending cell edits are copied into the items before the table is cleared
						// and rebuilt from usesList; otherwise quantities and units typed into
						// existing rows would be lost.
						setValues();
						usesMultiList.clear();
						try{
							usesMultiList.setListItems(usesList.toMultiList());
						} catch (java.beans.PropertyVetoException e){
							e.printStackTrace();
						}
						usesMultiList.setSelectedRow(0);
					}
				}
			}
		);
		chooser.setVisible(true);
	}

	/**
	 * This reads the unit choice, not the table; setValues uses the row-based overload instead.
	 */
	public QuantityUnit getSelectedUnit(){
		return (QuantityUnit) unitChoice.getSelectedEnumeratedType();
	}

	/**
	 * Removes the selected row from both usesList and the table, looking up the item by the row's
	 * ID cell. A managed row is kept, and message 163 names its used-by number and its manager.
	 */
	void removeUsesButton_Action(java.awt.event.ActionEvent event) {
		int selectedRow = usesMultiList.getSelectedRow();
		if (selectedRow != -1){
			UsageInterfaceItem uii = usesList.interfaceElementAt(usesMultiList.getCellText(selectedRow, ID_COLUMN)); 
			if (uii.getManagedBy(  ) != null && !uii.getManagedBy(  ).equals(""))
				showMessageDialog(getLocalizedMessage("163", new Object[]{uii.getUsedBy(  ).getNumber(  ), uii.getManagedBy(  )}), true);
			else {
				usesList.removeElementAt(usesMultiList.getCellText(selectedRow, ID_COLUMN));
				usesMultiList.removeRow(selectedRow);
				// When no row is left selected, the edit controls are disabled and the spinner is
				// reset to zero, so they no longer show the removed row's values.
				if (usesMultiList.getSelectedRow() == -1){
					if (updateMode){
						qtyListSpinner.setEnabled(false);
						unitChoice.setEnabled(false);
						removeButton.setEnabled(false);
						try{
							qtyListSpinner.setCurrentDoubleValue(0.0D);
						} catch (java.beans.PropertyVetoException e){}
					}
					viewButton.setEnabled(false);
				}
			}
		}
	}

	void viewUsesButton_Action(java.awt.event.ActionEvent event) {
		viewSelectedItem();
	}

	/**
	 * Handles Enter in the spinner. A managed row gets message 164, and both its Qty cell and the
	 * spinner are put back to the item's stored quantity. For any other row, the spinner text
	 * becomes the cell text.
	 */
	void quantityListSpinner_actionPerformed(java.awt.event.ActionEvent event) {
		int selectedRow = usesMultiList.getSelectedRow();
		if (selectedRow != -1){
			UsageInterfaceItem uii = usesList.interfaceElementAt(usesMultiList.getCellText(selectedRow, ID_COLUMN)); 
			if (uii.getManagedBy(  ) != null && ! uii.getManagedBy(  ).equals(""))
			{
				showMessageDialog(getLocalizedMessage("164", new Object[]{getLabelsRB(  ).getString("quantityHeading"), uii.getUsedBy(  ).getNumber(  ), uii.getManagedBy(  )}), true);
				usesMultiList.addTextCell(selectedRow, QTY_COLUMN, uii.getQuantityString(  ));
				try{
					qtyListSpinner.setCurrentDoubleValue(uii.getQuantity(  ));
				} catch (java.beans.PropertyVetoException e){}
			} else {
				usesMultiList.addTextCell(selectedRow, QTY_COLUMN, qtyListSpinner.getCurrentText());
			}
		}
	}

	class SymItem implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent event) {
			Object object = event.getSource();
			if (object == usesMultiList)
				usesMultiList_itemStateChanged(event);
			else if (object == unitChoice)
				unitChoice_ItemStateChanged(event);
		}
	}


	/**
	 * Selecting a row loads its Qty cell, parsed with UsageItem's decimal format, into the
	 * spinner, and its Unit cell text into the unit choice. If the cell fails to parse, both the
	 * spinner and the unit choice stay unchanged. Deselecting disables all row controls, whatever
	 * the update mode.
	 */
	void usesMultiList_itemStateChanged(java.awt.event.ItemEvent event) {
		int selectedRow = usesMultiList.getSelectedRow();
		if (selectedRow != -1){
			if (updateMode){
				qtyListSpinner.setEnabled(true);
				unitChoice.setEnabled(true);
				removeButton.setEnabled(true);
			}
			viewButton.setEnabled(true);
			try{
				double qty = UsageItem.getDecimalFormat().parse(usesMultiList.getCellText(selectedRow, QTY_COLUMN)).doubleValue();
				qtyListSpinner.setCurrentDoubleValue(qty);
				String unit = usesMultiList.getCellText(selectedRow, UNIT_COLUMN);
				unitChoice.select(unit);
			}
			catch (java.beans.PropertyVetoException pve){}
			catch (java.text.ParseException pe){}
		}
		else {
			qtyListSpinner.setEnabled(false);
			unitChoice.setEnabled(false);
			viewButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
	}

	void usesMultiList_actionPerformed(java.awt.event.ActionEvent event) {
		viewSelectedItem();
	}

	/**
	 * Follows the same managed-row rule as the spinner: for a managed row, the Unit cell and the
	 * choice are reset to the item's units. For any other row, the choice's display text is
	 * written into the cell.
	 */
	void unitChoice_ItemStateChanged(java.awt.event.ItemEvent event) {
		int selectedRow = usesMultiList.getSelectedRow();
		if (selectedRow != -1){
			UsageInterfaceItem uii = usesList.interfaceElementAt(usesMultiList.getCellText(selectedRow, ID_COLUMN)); 
			if (uii.getManagedBy(  ) != null && !uii.getManagedBy(  ).equals(""))
			{
				showMessageDialog(getLocalizedMessage("164", new Object[]{getLabelsRB(  ).getString("unitHeading"), uii.getUsedBy(  ).getNumber(  ), uii.getManagedBy(  )}), true);
				usesMultiList.addTextCell(selectedRow, UNIT_COLUMN, uii.getUnits(  ).getDisplay());
				unitChoice.setSelectedEnumeratedType(uii.getUnits());
			} else {
				usesMultiList.addTextCell(selectedRow, UNIT_COLUMN, (String)unitChoice.getSelectedItem());
			}
		}
	}

	/**
	 * Turning update mode off also removes Add and Remove from the button panel, rather than only
	 * hiding them.
	 */
	public void setUpdateMode(boolean updateMode){
		this.updateMode = updateMode;
		if (updateMode){
			updateUsagePanel.setVisible(true);
			addButton.setVisible(true);
			removeButton.setVisible(true);
		} else {
			addButton.setEnabled(false);
			removeButton.setEnabled(false);
			updateUsagePanel.setEnabled(false);
			updateUsagePanel.setVisible(false);
			addButton.setVisible(false);
			removeButton.setVisible(false);
			buttonPanel.remove(addButton);
			buttonPanel.remove(removeButton);
		}
	}

	/**
	 * Shows a wait cursor while the list loads. On a PropertyVetoException or WTException, the
	 * stack trace is printed and the panel stays on the progress card; the cursor is restored
	 * either way.
	 */
	public void setPartItem() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try	{
			usesList = getPartItem(  ).getUsesInterfaceList(  );
			// startFrame is called before the table is filled; save later ends with saveFrame on
			// the same list.
			usesList.startFrame();
			usesMultiList.setListItems(usesList.toMultiList());
			((CardLayout) getLayout()).show(this, "Working");
		} catch (java.beans.PropertyVetoException e) {
			e.printStackTrace();
		} catch (WTException ex) {
			ex.printStackTrace();
		}
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Returns what saveFrame reports, after setValues has pushed every row's cell values into its
	 * item. WTException from saveFrame propagates, and setPartItem must have run first.
	 */
	public boolean save() throws WTException {
		setValues();
		return usesList.saveFrame();
	}

	/**
	 * Walks every table row, finds its item by the ID cell, and updates quantity and unit only
	 * where they differ from the item's values. A Qty cell that fails to parse leaves qtyValue at
	 * 0.0, so that item's quantity becomes 0.
	 */
	protected void setValues(){
		DecimalFormat decimalFormat = new DecimalFormat();
		UsageInterfaceItem uii = null;
		int rows = usesMultiList.getNumberOfRows();
		for (int i = 0; i < rows; i++){
			uii = usesList.interfaceElementAt(usesMultiList.getCellText(i, ID_COLUMN));
			double qtyValue = 0.0;
			try{
				qtyValue = UsageItem.getDecimalFormat().parse(usesMultiList.getCellText(i, QTY_COLUMN)).doubleValue();
			}
			catch (java.text.ParseException pe){
				pe.printStackTrace();
			}
			if (uii.getQuantity() != qtyValue) uii.setQuantity(qtyValue);
			QuantityUnit selUnit = getSelectedUnit(i);
			QuantityUnit oldUnit = uii.getUnits();
			// An item with no unit always takes the cell's unit, even when getSelectedUnit(i)
			// found no match and returned null.
			if (oldUnit == null){
				uii.setUnit(selUnit);
			}
			else if  (! oldUnit.equals(selUnit)){
				uii.setUnit(selUnit);
			}
		}
	}

	/**
	 * Maps a row's Unit cell text back to a QuantityUnit by comparing it with each unit's display
	 * string. The first match wins, and text that matches no unit gives null.
	 */
	public QuantityUnit getSelectedUnit(int row){
		QuantityUnit unit = null;
		String unitString = usesMultiList.getCellText(row, UNIT_COLUMN);
		QuantityUnit[] units = QuantityUnit.getQuantityUnitSet();
		for (int i = 0; i < units.length; i++){
			if (unitString.equals(units[i].getDisplay())){
				unit = units[i];
				break;
			}
		}
		return unit;
	}

	/**
	Defines the strings used in labels, buttons and headings in this panel.
	These include: <br>
		1. headings for the columns on this panel. <br>
		2. labels for all the buttons on this panel. <br>
		3. title for this panel.
	<p>
	The strings are read from the labels resource bundle and set on this panel.
	*/
	protected void localize(){
		// All texts sit in one try, so a MissingResourceException stops at the first missing key.
		// That label and every later one keep their constructor text.
		try	{
			// Set strings on the buttons, labels etc.
			qtyLabel.setText(getLabelsRB().getString("quantityLbl"));
			unitLabel.setText(getLabelsRB().getString("unitLbl"));
			findingLabel.setText(getLabelsRB().getString("findingUsesLbl"));
			titleLabel.setText(getLabelsRB().getString("usesTitle"));
			viewButton.setText(getLabelsRB().getString("viewButton"));
			addButton.setText(getLabelsRB().getString("addButton"));
			removeButton.setText(getLabelsRB().getString("removeButton"));

			// Localize fonts.
			Font tmpFont = new Font("Dialog", Font.PLAIN, 11);
			java.util.Locale tmpLocale = WTContext.getContext(this).getLocale();
			crossLocaleFont = FontUtility.getCrossLocaleFont(tmpFont, tmpLocale);
			qtyLabel.setFont(crossLocaleFont);
			unitLabel.setFont(crossLocaleFont);
			findingLabel.setFont(crossLocaleFont);
			titleLabel.setFont(crossLocaleFont);
			viewButton.setFont( crossLocaleFont );
			addButton.setFont( crossLocaleFont );
			removeButton.setFont( crossLocaleFont );

			// Localize the column headings.
			try	{
				String[] tempHeadings = new String[6];
				tempHeadings[ID_COLUMN] = getLabelsRB().getString("idHeading");
				tempHeadings[NUMBER_COLUMN] = getLabelsRB().getString("numberHeading");
				tempHeadings[NAME_COUMN] = getLabelsRB().getString("nameHeading");
				tempHeadings[QTY_COLUMN] = getLabelsRB().getString("quantityHeading");
				tempHeadings[UNIT_COLUMN] = getLabelsRB().getString("unitHeading");
				tempHeadings[MANAGED_BY_COLUMN] = getLabelsRB().getString("managedByHeading");
				usesMultiList.setHeadings(tempHeadings);
			} catch (java.beans.PropertyVetoException e) {
				e.printStackTrace();
			}
		} catch (MissingResourceException mre) {
			mre.printStackTrace();
		} catch (java.beans.PropertyVetoException pve) {}
	}

	/**
	Initialize help for the components in this panel by registering their help topics.
	*/
	public void initializeHelp() {
		// Without a help context nothing is registered; the unit choice and unit label get no help
		// topic either way.
		HelpContext hc = getHelpContext();
		if (hc == null)
			return;
		hc.addComponentHelp(qtyLabel, "UsesQuantity");
		hc.addComponentHelp(qtyListSpinner, "UsesQuantity");
		hc.addComponentHelp(usesMultiList, "UsesList");
		hc.addComponentHelp(viewButton, "UsesView");
		hc.addComponentHelp(addButton, "UsesAdd");
		hc.addComponentHelp(removeButton, "UsesRemove");
	}

	/**
	 * Opens a view of the selected row's used-by master. The version is chosen through the part
	 * item's config spec; if there is none, it falls back to PartHelper's config spec and then to
	 * a default ConfigSpecItem. Only the first version returned is viewed.
	 */
	public void viewSelectedItem(){
		try{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			usesMultiList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			int row = usesMultiList.getSelectedRow();
			if (row != -1){
				WTPartMaster usedByMaster = usesList.interfaceElementAt(usesMultiList.getCellText(row, ID_COLUMN)).getUsedBy();
				ConfigSpecItem cfgSpecItem = getPartItem().getConfigSpecItem();
				if (cfgSpecItem == null){
					WTPartConfigSpec cfgSpec = null;
					try{
						cfgSpec = PartHelper.getConfigSpec();
					}
					catch (WTException e){
						e.printStackTrace();
					}
					if (cfgSpec != null) cfgSpecItem = new ConfigSpecItem(cfgSpec);
					else cfgSpecItem = new ConfigSpecItem();
				}
				WTPart[] usedByParts = PartHelper.getAllVersions(usedByMaster, cfgSpecItem.getConfigSpec());
				// A null array and an empty array both give message 100 with the master's
				// identity, and the method returns without opening anything.
				if (usedByParts == null){
					Integer intObj = new Integer(100);
					String message = ResourceHelper.getLocalizedMessage(intObj.toString(), new Object[]{
							usedByMaster.getIdentity()
						}
					);
					showMessageDialog(message, true);
					return;
				}
				if (usedByParts.length == 0){
					Integer intObj = new Integer(100);
					String message = ResourceHelper.getLocalizedMessage(intObj.toString(), new Object[]{usedByMaster.getIdentity()});
					showMessageDialog(message, true);
					return;
				}
				Object objToDelegate = usedByParts[0];
				if (objToDelegate != null){
					TaskDelegate delegate = null;
					// The delegate is picked from the version object. If none exists, message 26
					// names the object's class; a failed launch shows message 5 with the identity
					// and the delegate's error.
					delegate = TaskDelegateFactory.instantiateTaskDelegate(objToDelegate); 
					if (delegate != null){
						delegate.setParentApplet( getApplet());
						delegate.setParentFrame(getParentFrame());
						delegate.setObject(objToDelegate);
						try{
							delegate.launchViewTask();
						}
						catch (TaskDelegateException e){
							String id = ( (WTObject) objToDelegate).getIdentity();
							showMessageDialog(getLocalizedMessage("5", new Object[] {
									id,
									e.getLocalizedMessage()
								}
							),
							true);
						}
					}
					else {
						showMessageDialog(getLocalizedMessage("26", new Object[]{objToDelegate.getClass().getName()}), true);
					}
				}
			}
			usesMultiList.setCursor(Cursor.getDefaultCursor());
			setCursor(Cursor.getDefaultCursor());
		}
		catch (WTException wte){
			// A WTException from the version lookup is printed and its message shown in a dialog.
			wte.printStackTrace();
			showMessageDialog(wte.getMessage(), true);
		}
	}

	/**
	 * SymFocus routes the panel's focus gains to this empty handler.
	 */
	void UsesPanel_GotFocus(java.awt.event.FocusEvent event) {
	}

	/**
	 * Help registration is set up lazily on the first listener, and only while no help context
	 * exists yet. Without a help context the listener is not added.
	 */
	public synchronized void addHelpListener(java.beans.PropertyChangeListener l) {
		// initializeHelp is attempted whenever no help context exists. Because it returns at once
		// without one, the listener is added only once getHelpContext yields a context.
		if (getHelpContext() == null) {
			try {
				initializeHelp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (getHelpContext() != null)
			getHelpContext().addPropertyChangeListener(l);
	}

	class SymFocus extends java.awt.event.FocusAdapter {
		public void focusGained(java.awt.event.FocusEvent event) {
			Object object = event.getSource();
			if (object == UsesPanel.this)
				UsesPanel_GotFocus(event);
		}
	}

	class SymPropertyChange implements java.beans.PropertyChangeListener {
		public void propertyChange(java.beans.PropertyChangeEvent event) {
			Object object = event.getSource();
			if (object == qtyListSpinner)
				qtyListSpinner_propertyChange(event);
		}
	}

	/**
	 * Every spinner value change is written straight into the selected row's quantity cell, except
	 * on a managed row, whose quantity may not be changed.
	 */
	void qtyListSpinner_propertyChange(java.beans.PropertyChangeEvent event)
	{
		// Unlike the Enter path in quantityListSpinner_actionPerformed, a managed row gets no
		// dialog here; its cell is simply left alone.
		int selectedRow = usesMultiList.getSelectedRow();
		if (selectedRow != -1){
			UsageInterfaceItem uii = usesList.interfaceElementAt(usesMultiList.getCellText(selectedRow, ID_COLUMN));
			if (uii.getManagedBy(  ) == null || uii.getManagedBy(  ).equals(""))
				usesMultiList.addTextCell(selectedRow, QTY_COLUMN, qtyListSpinner.getCurrentText());
		}
	}

}
