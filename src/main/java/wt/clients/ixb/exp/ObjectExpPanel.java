package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.ixb.ixbResource;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.ixb.util.ExpImpServerRequest;
import wt.clients.ixb.util.IXBClientUtil;
import wt.clients.util.FontUtility;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ActorInfo;
import wt.ixb.clientAccess.ExpImpServerRequestor;
import wt.ixb.clientAccess.IXBHandlerDescription;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectSetFilterInfo;
import wt.ixb.clientAccess.ObjectSetGeneratorInfo;
import wt.security.FileAccess;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTThread;

public class ObjectExpPanel extends JPanel implements ActionListener, ExpImpServerRequestor {

	private JFrame parent;
	private JList filtersList;

	private IXBHandlerDescription[] genArr;// list of available generators
	private IXBHandlerDescription[] filtArr;// list of available filters - both for tree and list

	private IXBExportUtility utility = new IXBExportUtility();

	private static Border border = BorderFactory.createEtchedBorder();

	public static final String ADD_TO_FILTER_LIST_ACTION_COMMAND = "Add to List of Filters";
	public static final String DELETE_FROM_FILTER_LIST_ACTION_COMMAND = "Delete from List of Filters";

	ResourceBundle rb;

	private static Font crossLocaleFont = null;

	private JTextArea taResult = null;

	private ButtonWithFixedTooltip btAddToFilterList;
	private ButtonWithFixedTooltip btDeleteFromFilterList;

	private boolean mouseNotPressed;
	/**
	 * Thread of object set generation and its wrapper-imitator
	 */
	private WTThread currentReqTh = null;
	private ExpImpServerRequest currentReq = null;

	// *************************************************
	// Top Config Spec.("Object Set") Navigation section
	// *************************************************
	/**
	 * object the user wants to export
	 */
	private Persistable exportObject;
	private String exportObjectId;
	private boolean exportById;

	private JRadioButton[] rbGeneratorIds;
	private ButtonGroup bgGenerator = new ButtonGroup();
	private Vector vGeneratorIds;

	/**
	 * Builds the Object Set and Filters sections for an object that is already loaded. rb must be
	 * non-null, since rb.getString is called without a check.
	 */
	public ObjectExpPanel(JFrame parent, ResourceBundle rb, Persistable exportObject) {
		this.parent = parent;
		this.rb = rb;
		this.exportObject = exportObject;
		this.exportById = false;
		mouseNotPressed = true;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		try {
			// first get generators - we have to fill radio buttons
			vGeneratorIds = IXBHelper.service.getListOfObjectSetHandlerIds(exportObject.getClass().getName(), (rb == null ? null : rb.getLocale()));
		} catch (Exception e) {
			e.printStackTrace();
			vGeneratorIds = null;
		}

		int count = 0;
		if (vGeneratorIds != null && vGeneratorIds.size() > 0) {
			count = vGeneratorIds.size();
			IXBHandlerDescription description;
			for (int i = 0; i < count; i++) {
				description = (IXBHandlerDescription) (vGeneratorIds.elementAt(i));
			}

			rbGeneratorIds = new JRadioButton[count];
			for (int i = 0; i < count; i++) {
				rbGeneratorIds[i] = new JRadioButton(((IXBHandlerDescription) vGeneratorIds.elementAt(i)).toString());
				// This reads the static font before it is computed further down in this
				// constructor.
				rbGeneratorIds[i].setFont(crossLocaleFont);
				bgGenerator.add(rbGeneratorIds[i]);
			}
		}

		// create "Object Set" section
		JPanel generatorJPanel = new JPanel();
		// crossLocaleFont is static and is only assigned here. The radio buttons created above
		// therefore get the value left by an earlier panel, or null on first use. The id-based
		// constructor never assigns it and reuses whatever an earlier object-based panel stored.
		crossLocaleFont = FontUtility.getCrossLocaleFont(generatorJPanel.getFont(), WTContext.getContext(this).getLocale());
		addTitledBorder(generatorJPanel, rb.getString("125"), crossLocaleFont);

		// one grid row per generator
		generatorJPanel.setLayout(new GridLayout(count, 0));

		if (count > 0) {
			// Hidden generators still get a button and stay in bgGenerator, but are not added to
			// the panel. The first displayed button is selected.
			for (int i = 0; i < count; i++) {
				if (((IXBHandlerDescription) vGeneratorIds.elementAt(i)).isDisplay()) {
					generatorJPanel.add(rbGeneratorIds[i]);
					if (bgGenerator.getSelection() == null) {
						rbGeneratorIds[i].setSelected(true);
					}
				}
			} // for
		} // if

		// \************************/
		// \*****End of Generators***/
		// \************************/

		add(generatorJPanel);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		GridLayout gl2c = new GridLayout(2, 1, 5, 5);

		// create the "Filters" section with its associated buttons:
		JPanel northSectionJPanel = new JPanel();
		addTitledBorder(northSectionJPanel, rb.getString("11"), crossLocaleFont);
		northSectionJPanel.setLayout(new BorderLayout(10, 10));

		filtersList = new JList();
		filtersList.setFont(crossLocaleFont);
		filtersList.setVisibleRowCount(2);
		filtersList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JPanel filtersButtonsPanel = new JPanel();
		filtersButtonsPanel.setLayout(new BoxLayout(filtersButtonsPanel, BoxLayout.Y_AXIS));
		btAddToFilterList = new ButtonWithFixedTooltip(rb.getString("5"), rb.getString("12"), crossLocaleFont);
		btAddToFilterList.setActionCommand(ADD_TO_FILTER_LIST_ACTION_COMMAND);
		btAddToFilterList.setFont(crossLocaleFont);
		btAddToFilterList.addActionListener(this);

		btDeleteFromFilterList = new ButtonWithFixedTooltip(rb.getString("7"), rb.getString("13"), crossLocaleFont);
		btDeleteFromFilterList.setActionCommand(DELETE_FROM_FILTER_LIST_ACTION_COMMAND);
		btDeleteFromFilterList.setFont(crossLocaleFont);
		btDeleteFromFilterList.addActionListener(this);

		// Setup a panel with 2 buttons
		JPanel bjp = new JPanel();
		bjp.setLayout(gbl);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(gl2c);
		buttonPanel.add(btAddToFilterList);
		buttonPanel.add(btDeleteFromFilterList);
		bjp.add(buttonPanel, gbc);

		filtersButtonsPanel.add(bjp);

		// add a Scroll pane:
		JScrollPane spFilters = new JScrollPane(filtersList);
		spFilters.setFont(crossLocaleFont);
		northSectionJPanel.add(spFilters, BorderLayout.CENTER);
		northSectionJPanel.add(filtersButtonsPanel, BorderLayout.EAST);

		add(northSectionJPanel);

		try {
			// If this fails, filtArr is set to an empty list before it is passed to AddFilterToListDialog.
			genArr = IXBHelper.service.getGeneratorList(true, rb.getLocale());
			filtArr = IXBHelper.service.getFilterList(true, rb.getLocale());
		} catch (WTException e) {
			System.out.println("ERROR!!! : Could not get list of Generators and Filters from the server!!!");
			filtArr = new IXBHandlerDescription[0];
		}

	}

	/**
	 * This is the same as the other constructor, but it is driven by an object id string whose
	 * class name is taken from the text before ":". Only displayable generators are kept.
	 */
	public ObjectExpPanel(JFrame parent, ResourceBundle rb, String exportObjectId) {
		this.parent = parent;
		this.rb = rb;
		this.exportObjectId = exportObjectId;
		this.exportById = true;
		mouseNotPressed = true;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		try {
			// first get generators - we have to fill radio buttons
			vGeneratorIds = IXBHelper.service.getListOfObjectSetHandlerIds(getObjectClassName(exportObjectId), (rb == null ? null : rb.getLocale()));
		} catch (Exception e) {
			e.printStackTrace();
			vGeneratorIds = null;
		}

		int count = 0;
		if (vGeneratorIds != null && vGeneratorIds.size() > 0) {
			count = vGeneratorIds.size();
			IXBHandlerDescription dipl;
			Vector vDipl = new Vector();
			for (int i = 0; i < count; i++) {
				dipl = (IXBHandlerDescription) (vGeneratorIds.elementAt(i));
				if (dipl.isDisplay()) {
					vDipl.addElement(dipl);
				}
			}
			// keep the generator list aligned with the radio buttons
			vGeneratorIds = vDipl;
			count = vDipl.size();
			rbGeneratorIds = new JRadioButton[count];
			for (int i = 0; i < count; i++) {
				rbGeneratorIds[i] = new JRadioButton(((IXBHandlerDescription) vDipl.elementAt(i)).toString());
				bgGenerator.add(rbGeneratorIds[i]);
			}
		}

		// create "Object Set" section
		JPanel generatorJPanel = new JPanel();
		addTitledBorder(generatorJPanel, rb.getString("125"));

		// one grid row per generator
		generatorJPanel.setLayout(new GridLayout(count, 0));

		if (count > 0) {
			rbGeneratorIds[0].setSelected(true);
			for (int i = 0; i < count; i++) {
				generatorJPanel.add(rbGeneratorIds[i]);
			} // for
		} // if

		// \************************/
		// \*****End of Generators***/
		// \************************/

		add(generatorJPanel);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		GridLayout gl2c = new GridLayout(2, 1, 5, 5);

		// create the "Filters" section with its associated buttons:
		JPanel northSectionJPanel = new JPanel();
		addTitledBorder(northSectionJPanel, rb.getString("11"), crossLocaleFont);
		northSectionJPanel.setLayout(new BorderLayout(10, 10));

		filtersList = new JList();
		filtersList.setFont(crossLocaleFont);
		filtersList.setVisibleRowCount(2);
		filtersList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JPanel filtersButtonsPanel = new JPanel();
		filtersButtonsPanel.setLayout(new BoxLayout(filtersButtonsPanel, BoxLayout.Y_AXIS));
		btAddToFilterList = new ButtonWithFixedTooltip(rb.getString("5"), rb.getString("12"), crossLocaleFont);
		btAddToFilterList.setActionCommand(ADD_TO_FILTER_LIST_ACTION_COMMAND);
		btAddToFilterList.setFont(crossLocaleFont);
		btAddToFilterList.addActionListener(this);

		btDeleteFromFilterList = new ButtonWithFixedTooltip(rb.getString("7"), rb.getString("13"), crossLocaleFont);
		btDeleteFromFilterList.setActionCommand(DELETE_FROM_FILTER_LIST_ACTION_COMMAND);
		btDeleteFromFilterList.setFont(crossLocaleFont);
		btDeleteFromFilterList.addActionListener(this);

		// Setup a panel with 2 buttons
		JPanel bjp = new JPanel();
		bjp.setLayout(gbl);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(gl2c);
		buttonPanel.add(btAddToFilterList);
		buttonPanel.add(btDeleteFromFilterList);
		bjp.add(buttonPanel, gbc);

		filtersButtonsPanel.add(bjp);

		// add a Scroll pane:
		JScrollPane spFilters = new JScrollPane(filtersList);
		spFilters.setFont(crossLocaleFont);
		northSectionJPanel.add(spFilters, BorderLayout.CENTER);
		northSectionJPanel.add(filtersButtonsPanel, BorderLayout.EAST);

		add(northSectionJPanel);

		try {
			genArr = IXBHelper.service.getGeneratorList(true, rb.getLocale());
			filtArr = IXBHelper.service.getFilterList(true, rb.getLocale());
		} catch (WTException e) {
			System.out.println("ERROR!!! : Could not get list of Generators and Filters from the server!!!");
		}

	}

	/**
	 * ActionListener interface support
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals(ADD_TO_FILTER_LIST_ACTION_COMMAND)) {// located in the filter section
			AddFilterToListDialog dialog = new AddFilterToListDialog(parent, this, filtersList, filtArr, rb.getString("86"), false);
			dialog.show();

		} else if (cmd.equals(DELETE_FROM_FILTER_LIST_ACTION_COMMAND)) {// located in the filter section

			deleteItemFromList(filtersList);
		}

	}

	// ------------------------------------------------------------
	// Complementary functions for the interface of the List(etc.)
	// ------------------------------------------------------------

	// --------------------------------------
	void addItemToList(JList jL, Object item) {
		// Add the given item to the list, keeping it in ascending order:
		// -------------------------------------------------------------------
		int i = jL.getSelectedIndex(); // i = -1 if nothing is selected
		System.out.println("ListAddTo: selected index = " + i);

		// A fresh JList has a non-DefaultListModel model, so it is replaced on the first insert.
		// submitToServer relies on this check to tell whether any filter was ever added.
		if (!(jL.getModel() instanceof DefaultListModel)) {// the model is not selected
			// In that case, set it to something by default:
			jL.setModel(new DefaultListModel());
		}

		DefaultListModel dfm = (DefaultListModel) jL.getModel(); // get the model of the list

		// "i" here is the selected index ---------------------
		if (i >= jL.getModel().getSize()) {
			i = -1;
		}

		// Add the item to the model and place it in ascending order:
		// ----------------------------------------------------------

		String s1 = item.toString();
		String s2, s3;
		int loc = 0;
		int size = dfm.getSize();

		// to ignore case when comparing strings, convert strings to upper case first
		s3 = s1.toUpperCase();

		// Go through the list to find out the place where we want to put the new element:
		for (int iind = 0; iind < size; iind++) {
			s2 = dfm.elementAt(iind).toString();

			// to ignore case when comparing strings, convert strings to upper case first
			s2 = s2.toUpperCase();

			// find the location of the item: just in case, accept duplicates: "=" included
			if (s3.compareTo(s2) <= 0) {
				loc = iind;
				break;
			}
			// Reached only when the current entry is smaller than the new item, so after the loop
			// loc is size unless a break happened. With an empty list the loop does not run and
			// loc stays 0.
			loc = size; // extension of the list
		}

		dfm.add(loc, item);

		// and now select added element:
		jL.setSelectedIndex(loc);
	} // end addItemToList
	// ---------------------------------

	/**
	 * Delete the selected elements from the specified list <BR>
	 * 
	 * @param jL
	 *            list from which the item should be deleted
	 */
	private void deleteItemFromList(JList jL) {
		int[] ai = jL.getSelectedIndices();
		if (ai.length != 0) {// some index is selected
			// The cast assumes the model was already replaced by addItemToList. If nothing was
			// ever added there is no selection, so this branch is not reached.
			DefaultListModel dfm = (DefaultListModel) jL.getModel(); // get the model of the list

			// step through selected elements and delete them all:
			for (int i = ai.length - 1; i >= 0; i--) {
				dfm.removeElementAt(ai[i]);
			}
		} else {
			System.out.println("No list item has been selected");
		}

	} // end deleteItemFromList

	// ---------------------------------------------------------------------------

	// --------------------------------------------------------------------------
	/**
	 * Perform the border framing. <BR>
	 */
	public static void addTitledBorder(JPanel jp, String titleString) {
		jp.setBorder(BorderFactory.createTitledBorder(border, titleString, TitledBorder.CENTER, TitledBorder.TOP));
	}// end addTitledBorder

	/**
	 * Same as the previous one, but here we add a font (Bidi e.g.) <BR>
	 */
	public static void addTitledBorder(JPanel jp, String titleString, Font font) {
		jp.setBorder(BorderFactory.createTitledBorder(border, titleString, TitledBorder.CENTER, TitledBorder.TOP, font));
	} // end addTitledBorder

	// -------------------------------------------------------------------------

	/***************************************************************************
	 * Submit the current set of choices to the export server and obtain the results in form of a jar file.<br>
	 * Some of the steps here perform initialization and consistency check for the data areas which were entered by the user. <br>
	 */
	void submitToServer(boolean exportJarOnly) {

		// when exportJarOnly is false, the target file must be specified, is
		// confirmed before overwriting and must be writable

		taResult = ((ObjectExpFrame) parent).getResultsAndDetailsTA();
		taResult.setText(""); // clear messages

		taResult.setFont(crossLocaleFont);
		System.out.println("ObjectExpPanel : SUBMITTING TO SERVER!!!");

		// check that entered filename is valid

		String exportFile = null;// output jar file name from exported data
		boolean fileExisted = false;
		try {

			exportFile = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).saveAsTF.getText();

			IXBExportUtility utility = new IXBExportUtility();
			// When exporting the jar only, an empty file name is allowed. Later steps still call
			// exportFile.indexOf and substring on it, so a null value reaches the catch block
			// below.
			if (!exportJarOnly && (exportFile == null || exportFile.equals(""))) {
				// we should enter file name to store export to
				System.out.println("\"Export\" File is not specified!!!");

				String[] options2 = new String[1];
				options2[0] = rb.getString("37");

				JOptionPane op2 = new JOptionPane(rb.getString("117"), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options2, options2[0]);
				op2.setFont(crossLocaleFont);
				JDialog dlg2 = op2.createDialog(parent, rb.getString("118"));
				dlg2.show();
				return;
			}
			System.out.println("ObjectExpPanel : Export File Name :" + exportFile);

			// A path like "C:name" has a drive but no separator after it. A "/" is inserted to
			// give "C:/name", which makes the path absolute on that drive rather than relative to
			// its current directory.
			if (exportFile.indexOf(":") == 1 && exportFile.length() > 2 && exportFile.charAt(2) != '\\' && exportFile.charAt(2) != '/') {// drive letter without separator
				String tbl = exportFile.substring(0, 2);
				String nFl = exportFile.substring(2);
				exportFile = tbl + "/" + nFl;

				System.out.println("ObjectExpPanel : Export File Name 2 :" + exportFile);

			}

			if (!exportJarOnly && utility.doesFileExist(exportFile)) {// ask before overwriting an existing file
				String[] options = new String[2];
				options[0] = rb.getString("70");
				options[1] = rb.getString("71");

				Object[] rbarg = new Object[1];
				rbarg[0] = exportFile;
				String mess = WTMessage.getLocalizedMessage("wt.clients.ixb.ixbResource", ixbResource.REPLACE_EXISTING_EXPORT_FILE, rbarg);
				JOptionPane op = new JOptionPane(mess, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
				op.setFont(crossLocaleFont);
				JDialog dlg = op.createDialog(parent, rb.getString("69"));
				dlg.show();
				String result = (String) op.getValue();
				// a closed dialog counts as "No"
				if (result == null || result.equals(options[1])) {
					return;
				}
				fileExisted = true;
			}

			if (!exportJarOnly && !IXBClientUtil.fileIsWritable(exportFile)) {

				System.out.println("File designated to hold the export data is read only!");

				String[] options1 = new String[1];
				options1[0] = rb.getString("37");

				JOptionPane op1 = new JOptionPane(rb.getString("91"), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options1, options1[0]);
				op1.setFont(crossLocaleFont);

				JDialog dlg1 = op1.createDialog(parent, rb.getString("92"));
				dlg1.show();
				return;
			}

			// The chosen file name is published in the client context under this key before the
			// request starts.
			WTContext.getContext().put("user.client_save_as_file", exportFile);

			ObjectSetFilterInfo[] filters = null;

			// check selected filters : right now it is flat lists of filters

			IXBStreamer mapRulesStream = null;
			IXBStreamer policyRulesStream = null;

			// Each element must be an IXBSelectedNavInfo, or the cast throws. Elements are put
			// there by AddFilterToListDialog and addItemToList.
			if (filtersList.getModel() instanceof DefaultListModel) {// if there are any rules for that list
				DefaultListModel jfm = (DefaultListModel) filtersList.getModel();

				filters = new ObjectSetFilterInfo[jfm.size()];
				int i = 0;
				for (Enumeration e1 = jfm.elements(); e1.hasMoreElements();) {
					IXBSelectedNavInfo si = (IXBSelectedNavInfo) e1.nextElement();
					filters[i++] = new ObjectSetFilterInfo(si.getNavId(), si.getTechData());
				}
			}

			// The request always gets an array, never null; with no filters the array is empty.
			if (filters == null) {
				filters = new ObjectSetFilterInfo[0];
			}

			boolean jarInJar = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).checkBoxJarInJar.isSelected();
			boolean log = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).checkBoxLog.isSelected();

			// check mapping rules

			String mapRules = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).mapRulesTF.getText();

			// The mapping-rules field is checked only when non-empty. An empty field means no
			// mapping stream is sent.
			if (mapRules.length() > 0 && !utility.doesFileExist(mapRules)) {
				String[] options2 = new String[1];
				options2[0] = rb.getString("37");

				JOptionPane op2 = new JOptionPane(rb.getString("111"), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options2, options2[0]);
				op2.setFont(crossLocaleFont);
				JDialog dlg2 = op2.createDialog(parent, rb.getString("94"));
				dlg2.show();
				return;
			}

			if (mapRules != null && !mapRules.equals("")) {
				mapRulesStream = new IXBStreamer(this.utility.getFileInputStream(mapRules), "stream_to_server");
			}

			// check policy rules

			String policyRules = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).policyRulesTF.getText();

			// The policy file is ignored unless the policy radio button is selected, even if the
			// field holds text.
			if (!((RulesPanel) ((ObjectExpFrame) parent).rPanel).rbPolicy.isSelected()) {
				policyRules = null;
			}
			if (policyRules != null && policyRules.length() > 0 && !utility.doesFileExist(policyRules)) {
				String[] options2 = new String[1];
				options2[0] = rb.getString("37");

				JOptionPane op2 = new JOptionPane(rb.getString("203"), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options2, options2[0]);
				op2.setFont(crossLocaleFont);
				JDialog dlg2 = op2.createDialog(parent, rb.getString("203"));
				dlg2.show();
				return;
			}

			if (policyRules != null && !policyRules.equals("")) {
				policyRulesStream = new IXBStreamer(this.utility.getFileInputStream(policyRules), "stream_to_server");
			}

			ObjectSetGeneratorInfo[] generatorInfos = new ObjectSetGeneratorInfo[1];
			String gS = null;

			// If no button is selected, or the generator list was empty (rbGeneratorIds is then
			// null), gS stays null or the loop throws. The catch below reports either case in the
			// results area.
			for (int i = 0; i < rbGeneratorIds.length; i++) {
				if (rbGeneratorIds[i].isSelected()) {
					// Index i of the selected button is used directly into vGeneratorIds, so the
					// two must stay aligned one to one. The id-based constructor keeps this by
					// filtering both together. The object-based constructor builds a button for
					// every generator, so hidden ones still hold a slot here even though they are
					// never added to the panel.
					gS = ((IXBHandlerDescription) (vGeneratorIds.elementAt(i))).getId();
					break;
				}
			}

			String sTopObjectId = null;

			if (!exportById) {
				sTopObjectId = exportObject.getPersistInfo().getObjectIdentifier().toString();
			} else {
				sTopObjectId = exportObjectId;
			}

			generatorInfos[0] = new ObjectSetGeneratorInfo(gS, sTopObjectId);

			int indA = ((RulesPanel) ((ObjectExpFrame) parent).rPanel).jcbActors.getSelectedIndex();

			// Throws when no actor is selected (index -1). The exception is handled by the catch
			// below.
			ActorInfo ai = (ActorInfo) (((RulesPanel) ((ObjectExpFrame) parent).rPanel).vActors.elementAt(indA));
			String actorName = ai.getActorName();

			if (exportJarOnly) {
				addMessage(rb.getString("401") + "\n");
			} else {
				addMessage(rb.getString("97") + "\n");
			}

			WTContainerRef containerRef = getObjectContainer();
			// The server receives only the last path segment. For example, "C:/exp/a.jar" gives
			// "a.jar"; both File.separator and "/" are treated as separators.
			String jarFileName = exportFile.substring((Math.max(exportFile.lastIndexOf(File.separator), exportFile.lastIndexOf('/')) + 1), exportFile.length());
			System.out.println("Jar file name without path: " + jarFileName);

			// facade for the server
			currentReq = ExpImpServerRequest.initForExport(containerRef, generatorInfos, filters, mapRulesStream, exportJarOnly, log, policyRulesStream, actorName, jarFileName, jarInJar);

			currentReq.setExpImpServerRequestor(this);
			currentReqTh = new WTThread(currentReq);
			currentReqTh.start();

		} catch (Exception ex) {
			System.out.println("Error!!!");

			String msg = ex.getLocalizedMessage();

			// getLocalizedMessage may be null, in which case the text "null" is shown.
			msg = msg + "\n" + rb.getString("98") + rb.getString("100");

			taResult.append(msg + "\n");
			ex.printStackTrace(System.out);

			// On failure the target file is removed if it exists, unless it existed before this
			// export started.
			if (!exportJarOnly && exportFile != null && !fileExisted) {
				FileAccess fa = FileAccess.getFileAccess();
				File file = new File(exportFile);
				if (fa.exists(file)) {
					fa.delete(file);
				}
			}

		}

	} // end submitToServer()

	/**
	 * Get currently stored in TextArea messages
	 * 
	 * @return a list of messages that are in TextArea now
	 */
	public String getMessages() {
		String str = "";
		try {
			// build current text from text area

			if (taResult == null) {
				return str;
			}

			Document taDoc = taResult.getDocument();
			if (taDoc == null) {
				return str;
			}
			str = taDoc.getText(0, taDoc.getLength());
		} catch (Exception e) {
			System.out.println("Error!!!");
			e.printStackTrace(System.out);
		}

		return str;
	}

	/**
	 * Add and display message in TextArea
	 * 
	 * @param mess -
	 *            message to add to the list of messages
	 */
	public synchronized void addMessage(String mess) {
		// add message to the list of messages
		// display in text area these messages as well

		if (taResult == null) {
			taResult = ((ObjectExpFrame) parent).getResultsAndDetailsTA();
		}

		taResult.append(mess + "\n");

		// Scrolling to the end happens only while the user is not holding the mouse in the message
		// area, so reading older text is not interrupted.
		if (getMouseNotPressed()) {
			taResult.setCaretPosition(taResult.getDocument().getLength());
		}

	}

	/**
	 * Disable the input controls of the export dialog while a request is running<br>
	 * 
	 */
	public void preExpImpRequest() {

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).saveAsTF.setEditable(false);
		((RulesPanel) ((ObjectExpFrame) parent).rPanel).mapRulesTF.setEditable(false);

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).saveAsBtn.setEnabled(false);
		((RulesPanel) ((ObjectExpFrame) parent).rPanel).mapRulesBtn.setEnabled(false);

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).checkBoxLog.setEnabled(false);

		// Object Set panel
		for (int i = 0; i < rbGeneratorIds.length; i++) {
			rbGeneratorIds[i].setEnabled(false);
		}

		// Filters panel
		btAddToFilterList.setEnabled(false);
		btDeleteFromFilterList.setEnabled(false);

		((ObjectExpFrame) parent).preExpImpRequest();
	}

	public void postExpImpRequest() {

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).saveAsTF.setEditable(true);
		((RulesPanel) ((ObjectExpFrame) parent).rPanel).mapRulesTF.setEditable(true);

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).saveAsBtn.setEnabled(true);
		((RulesPanel) ((ObjectExpFrame) parent).rPanel).mapRulesBtn.setEnabled(true);

		((RulesPanel) ((ObjectExpFrame) parent).rPanel).checkBoxLog.setEnabled(true);

		// Object Set panel
		for (int i = 0; i < rbGeneratorIds.length; i++) {
			rbGeneratorIds[i].setEnabled(true);
		}

		// Filters panel
		btAddToFilterList.setEnabled(true);
		btDeleteFromFilterList.setEnabled(true);

		currentReq = null;
		currentReqTh = null;

		((ObjectExpFrame) parent).postExpImpRequest();
	}

	public void setMouseNotPressed(boolean value) {
		mouseNotPressed = value;
	}

	public boolean getMouseNotPressed() {
		return mouseNotPressed;// whether message area is scrolling automatically
	}

	/**
	 * This method performs safe and hopefully consistent request cancelation
	 */
	public void abortServerRequest() {

		// The cancel flag is set first so the request can see it when the interrupt arrives.
		// Either reference may be null when no request is running, and both are cleared in
		// postExpImpRequest.
		if (currentReq != null) {
			currentReq.setUserCanceled(true);
		}

		if (currentReqTh != null) {
			currentReqTh.interrupt();
		}
	}
	
	private String getObjectClassName(String objectId){
		int ind = objectId.indexOf(":");
		// This returns null when there is no ":" or when it is the first character. For example,
		// "wt.part.WTPart:123" gives "wt.part.WTPart".
		if( ind <= 0 ){
			return null;
		}
		return objectId.substring(0,ind);
	}
	
	private WTContainerRef getObjectContainer() throws WTException{
		WTContainerRef containerRef = null;
		String containerName = null;

		// Only an object passed to the first constructor can have a container. In id mode
		// exportObject is null and this returns null.
		if( exportObject != null && exportObject instanceof WTContained){

			containerRef = ((WTContained)exportObject).getContainerReference();

			if (null != containerRef) {
				// Check Read access

				if (!AccessControlHelper.manager.hasAccess(containerRef, AccessPermission.READ)) {

					containerName = rb.getString("308");

				} else {
					containerName = containerRef.getName();
				}
			}// containerRef
		}

		String dispContainerName = "NULL";
		if (containerRef != null) {
			dispContainerName = containerName;
		}

		System.out.println("Top level object belongs to container: "+ dispContainerName );
		
		return containerRef;
	}

	// -------------------------------------------------------------------------

}// end class ObjectExpPanel
// ------------------------
