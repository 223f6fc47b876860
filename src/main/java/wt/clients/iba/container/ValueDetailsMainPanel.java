package wt.clients.iba.container;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.iba.widgets.InlineUnitValueEditorWidget;
import wt.clients.iba.widgets.InlineValueEditorWidgetInterface;
import wt.clients.iba.widgets.InlineWidgetNotifiable;
import wt.clients.widgets.ActionAbortedException;
import wt.clients.widgets.DialogFactory;
import wt.clients.widgets.GridBagLayoutUtil;
import wt.clients.widgets.MeasurementSystemChangeListener;
import wt.clients.widgets.MessageManager;
import wt.clients.widgets.SelectorEvent;
import wt.clients.widgets.SelectorEventListener;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.constraint.FloatContentConstraint;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.constraint.IntegerContentConstraint;
import wt.iba.constraint.StringContentConstraint;
import wt.iba.constraint.UnitContentConstraint;
import wt.iba.constraint.ValueConstraint;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.util.WTContext;

/**
 * Panel displayed in AttributeValueDetails dialog. The panel contains
 * the ValueEditor panel at the top and a selection panel
 * at the bottom. This panel is added as a tab of AttributeValueDetails dialog.
 * Class implements JAttrValueDetailsTabbedPanel and contains isDirty flag.
 */
public class ValueDetailsMainPanel extends JPanel
		implements JAttrValueDetailsTabbedPanel,
		ValueEditorListenerInterface,
		MeasurementSystemChangeListener {

	/** IBA resource bundle name */
	public static final String CONTAINER_RESOURCE =
			"wt.clients.iba.container.ContainerRB";

	/** resource bundle */
	protected ResourceBundle resource;

	/** flag for class specific debugging, decides whether it is sensible
	 * to look for debugging specific stuf*/
	private static final boolean debug = WSFDebug.CLIENTS_IBA_CONTAINER;

	private static final Logger logger = LogR.getLogger(ValueDetailsMainPanel.class.getName());

	// resource section
	String TABTITLE = "Uninitialized";
	String LISTTITLE = "Uninitialized";
	String ADD = "Uninitialized";
	String REMOVE = "Uninitialized";

	/**
	 * mode true means the panel is editable. False disables the editor and both buttons in
	 * setComponents().
	 */
	private boolean mode = true;

	/** Flag for handling dirty event. */
	private boolean isDirtyFlag = false;

	/** Pointer to value editor */
	private InlineValueEditorWidgetInterface widget;

	/** dialog instance that contains this panel */
	protected AttributeValueDetailsDialog attributeValueDetailsDialog;

	/** add button */
	protected JButton aButton;

	/** remove button */
	protected JButton rButton;

	protected MainPanelSelector listSelector;

	/** This attribute exists to implement ActionListener
	   interface for the Button */
	protected ButtonListener buttonListener;

	private String measurementSystem = null;

	static {
		if (debug) {
			logger.setLevel(Level.TRACE);
		}
	}

	/**
	 * The default constructor for ValueDetailsMainPanel
	 */
	public ValueDetailsMainPanel() {
		super();
		initResource();
	}

	/**
	 * Creates the panel with value editor on the top
	 * and list selection panel at bottom.
	 */
	public JPanel create(Component dialog, boolean mode) {
		// The dialog must be an AttributeValueDetailsDialog, or a ClassCastException is thrown
		// here.
		attributeValueDetailsDialog = (AttributeValueDetailsDialog) dialog;
		this.mode = mode;
		// The controls can only be built after the dialog and mode are set, because creating the
		// widget and the list both read from the dialog.
		setComponents();
		return this;
	}

	/**
	 * Does nothing.
	 */
	public void apply() {
		// don't do anything here
	}

	/**
	 * Does nothing.
	 */
	public void cancel() {
		// don't do anything here
	}

	/**
	 * Returns <code>true</code> if the panel contents are changed else
	 * <code>false</code>.
	 * @return <code>true</code> if dirty else <code>false</code>.
	 */
	public boolean isDirty() {
		return isDirtyFlag;
	}

	/**
	 * Sets the dirty property.
	 * @param dirty <code>true</code> for dirty else <code>false</code>.
	 */
	public void setDirty(boolean dirty) {
		isDirtyFlag = dirty;
	}

	/**
	 * Returns the tab name which will be displayed as the tab name in the
	 * dialog.
	 */
	public String getTabName() {
		return TABTITLE;
	}

	/**
	 * Initialize resource.
	 */
	protected synchronized void initResource() {
		try {
			if (resource == null) {
				// The bundle is loaded once per instance. If a key is missing, the labels that
				// come after it keep the text "Uninitialized".
				resource =
						ResourceBundle.getBundle(CONTAINER_RESOURCE,
								WTContext.getContext().getLocale());
				// update resource titles and button labels
				TABTITLE = resource.getString("ti04");
				LISTTITLE = resource.getString("ti05");
				ADD = resource.getString("la01");
				REMOVE = resource.getString("la02");
			}
		}
		catch (MissingResourceException mrex) {
			DialogFactory.showFormattedErrorDialog(WTContext.getContext().getParentFrame(),
					mrex.getLocalizedMessage());
		}
	}

	/**
	 * Builds the value editor, the list selector and the button panel.
	 */
	private void setComponents() {
		GridBagLayoutUtil gb = new GridBagLayoutUtil();
		this.setLayout(gb);

		// The widget is taken from the dialog before the buttons exist. disableComponents() needs
		// the widget, aButton and rButton all in place.
		widget = createWidget();

		listSelector = createAndPopulateListSelector();

		buttonListener = new ButtonListener();
		// buttonListener is set before the buttons are created, because createButton registers
		// whatever listener exists at that moment.
		aButton = createButton(ADD);
		rButton = createButton(REMOVE);

		AddButtonPanel abp = new AddButtonPanel(aButton, rButton);
		if (!mode) {
			disableComponents();
		}
		else {
			// Reference values are added automatically in valueChanged(), so the Add button stays
			// disabled for them.
			if (attributeValueDetailsDialog.getAttributeDefinition() instanceof ReferenceDefView) {
				//If this is reference then Add button should not be enabled.
				aButton.setEnabled(false);
			}
		}

		//set the layouts....
		gb.constrain(this, (java.awt.Component) widget, 0, 0,
				1, 1,
				2, 10,
				100.0, 0.0,
				10, 2,
				5, 5);

		gb.constrain(this, listSelector, 0, 1,
				1, 0,
				1, 10,
				80.0, 100.0,
				20, 10,
				5, 5);

		gb.constrain(this, abp, 1, 1,
				1, 1,
				1, 10,
				0.0, 100.0,
				40, 10,
				5, 5);
	}

	private void disableComponents() {
		// disable the components in this panel
		widget.setWidgetEnabled(false);
		aButton.setEnabled(false);
		rButton.setEnabled(false);
	}

	/**
	 * Method enableComponents.
	 */
	private void enableComponents() {
		// Only the buttons are enabled again; the widget, which disableComponents() turned off,
		// stays disabled.
		aButton.setEnabled(true);
		rButton.setEnabled(true);
	}

	/**
	 * Returns the dialog's value editor widget, wired to this panel.
	 */
	private InlineValueEditorWidgetInterface createWidget() {
		InlineValueEditorWidgetInterface retval =
				attributeValueDetailsDialog.getWidget();

		if (retval instanceof InlineWidgetNotifiable) {
			((InlineWidgetNotifiable) retval).setParentReference(this);
		}

		// setMeasurementSystem has to come before setComponents() to affect the widget, since the
		// value is copied into it only here.
		if (retval instanceof InlineUnitValueEditorWidget) {
			((InlineUnitValueEditorWidget) retval).setMeasurementSystem(measurementSystem);
		}

		return retval;
	}

	/**
	 * Creates and populates the list selector.
	 *
	 * @return MainPanelSelector
	 */
	private MainPanelSelector createAndPopulateListSelector() {
		MainPanelSelector retval = new MainPanelSelector();
		retval.setModel(new MainPanelSelectorModel());
		// multiple interval selection
		retval.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		retval.setCellRenderer(new MainPanelListCellRenderer());
		retval.addSelectorListener(new SelectorListener());

		Vector originalObjs = attributeValueDetailsDialog.getOriginalObjs();

		if (originalObjs != null) {
			retval.setListData(originalObjs);
		}

		retval.setBorder(
				BorderFactory.createTitledBorder(LineBorder.createBlackLineBorder(),
						LISTTITLE));

		return retval;
	}

	/** Function to handle add events from InlineWidgets */
	public synchronized void valueChanged() {
		logger.trace("In value changed");

		// For a reference attribute, any change to the value adds it straight away, standing in
		// for the disabled Add button.
		if (attributeValueDetailsDialog.getAttributeDefinition() instanceof wt.iba.definition.litedefinition.ReferenceDefView) {
			// For Reference, automatically fire add
			// due to change in value..
			logger.debug("Attribute Definition of type ReferenceDefView");
			addFunction();
		}
	}

	/** Does nothing. */
	public synchronized void valueShown(AttributeDefDefaultView def,
			AbstractValueView val) {
	}

	/**
	 * Adds an object to the list from UI.
	 */
	protected synchronized void addFunction() {
		AbstractValueView[] newValues = null;
		try {
			newValues = widget.getNewValues();
		}
		catch (ActionAbortedException ae) {
			/**
			 * OK to log... check of null in block below prevents UI
			 * from proceeding ahead
			 */
			logger.trace(ae.getLocalizedMessage(), ae);
		}

		// Null means either the widget had nothing to give or the action was aborted; in both
		// cases nothing changes.
		if (newValues == null) {
			return;
		}

		DefaultAttributeContainer container =
				attributeValueDetailsDialog.getAttributeContainer();
		// The panel is marked dirty before any validation, so a constraint failure still leaves
		// the dirty flag set.
		isDirtyFlag = true;

		// try add value to container, check features and let values
		// be added
		// if no constraint fail
		for (int i = 0; i < newValues.length; i++) {
			try {
				container.isAddValid(newValues[i]);
			}
			catch (IBAConstraintException icex) {
				displayExceptionMessage("msg01",
						new Object[] {newValues[i].getDefinition().getDisplayName(),icex.getLocalizedMessage()});
				// On the first constraint failure the method stops. Values added before it remain
				// in the list and the container, and the widget keeps the value it was showing.
				return;
			}
			// Each value is recorded in three places: the dialog's added set, the visible list and
			// the dependency panel. Those three must stay in step.
			attributeValueDetailsDialog.getAddedObjs().addElement(newValues[i]);
			listSelector.addToList(newValues[i]);
			attributeValueDetailsDialog.getValueDetailsDependencyPanel().add(newValues[i]);
		}

		widget.removeShownValue();
		repaint();
	}

	/**
	 * Removes an object from list when remove button is pressed.
	 */
	protected synchronized void removeFunction() {
		Vector selectedWrappers = listSelector.getSelectedValues();

		if (selectedWrappers.isEmpty()) {
			logger.debug("listSelector returned null");
			return;
		}

		int valueCount = listSelector.getAllValues().size();

		isDirtyFlag = true;

		// try delete value from container, check features and only let values be removed
		// if no constraint fails
		DefaultAttributeContainer container =
				attributeValueDetailsDialog.getAttributeContainer();
		Object element = null;

		for (int i = 0; i < selectedWrappers.size(); i++) {
			// This compares the selection index with the total list size, so deleteLast is only
			// checked when the selection is as large as the whole list. For example, with three
			// values all selected, it is checked at i = 2.
			if (valueCount == i + 1) { // last value in the list
				if (!deleteLast(container)) {
					return;
				}
			}
			element = selectedWrappers.elementAt(i);
			// delete the value
			try {
				container.isDeleteValid((AbstractValueView) element);
			}
			catch (IBAConstraintException icex) {
				displayExceptionMessage("msg01",
						new Object[] {((AbstractValueView) element).getDefinition().getDisplayName(), icex.getLocalizedMessage()});
				// Earlier selected values have already been removed by now; only the failing value
				// and those after it are kept.
				return;
			}
			attributeValueDetailsDialog.removeObject(element);
			listSelector.removeFromList(element);
			attributeValueDetailsDialog.getValueDetailsDependencyPanel().remove(element);
		}
		repaint();
	}

	/**
	 * Creates a button for the panel.
	 *
	 * @param lbl
	 *
	 * @return JButton
	 */
	protected JButton createButton(String lbl) {
		JButton retval = null;

		retval = new JButton(lbl);
		retval.addActionListener(buttonListener);

		return retval;
	}

	/**
	 * This convenience method manages the display
	 * of an error message.
	 *
	 * @param msgkey
	 * @param params
	 */
	protected void displayExceptionMessage(String msgkey, Object[] params) {
		DialogFactory.showFormattedErrorDialog(this,
				MessageManager.chop(MessageManager.getLocalizedMessage(resource,
						msgkey, params)));
	}

	/*******************************************************************
	 *                       INNER CLASSES;                            *
	 *******************************************************************/

	/**
	 * This class is a panel for two action buttons.
	 */
	class AddButtonPanel extends JPanel {
		protected GridBagLayoutUtil gb = new GridBagLayoutUtil();
		protected JPanel fillerP;

		public AddButtonPanel(JButton aButton, JButton rButton) {
			this.setLayout(gb);

			fillerP = new JPanel();

			gb.constrain(this, aButton, 0, 0,
					1, 1,
					2, 11,
					100.0, 0.0,
					2, 5,
					2, 2);

			gb.constrain(this, rButton, 0, 1,
					1, 1,
					2, 11,
					100.0, 0.0,
					2, 5,
					2, 2);

			gb.constrain(this, fillerP, 0, 2,
					1, 1,
					1, 10,
					100.0, 100.0,
					2, 2,
					2, 2);

		}
	}

	/** SelectorListener */
	class SelectorListener implements SelectorEventListener {
		/**
		 * This gets called when the selector is changed.
		 */
		public void valueChanged(SelectorEvent event) {
			// The event is read but nothing is done with it, so changing the selection has no
			// effect on this panel.
			event.getObject();
		}

	}

	/**
	 * This is an action listener.  It fires
	 * actions for the list action buttons.
	 */
	class ButtonListener implements ActionListener {
		/**
		 * Runs the add or remove function for the pressed button.
		 */
		public void actionPerformed(ActionEvent aev) {
			if (aev.getSource() == aButton) {
				addFunction();
			}
			else if (aev.getSource() == rButton) {
				removeFunction();
			}
		}
	}

	/**
	 * Set measurement system to the panel.
	 */
	public void setMeasurementSystem(String system) {
		this.measurementSystem = system;
	}

	/**
	 * Returns <code>false</code>, after showing a message, if a content
	 * constraint forbids deleting the last value; else <code>true</code>.
	 */
	public boolean deleteLast(DefaultAttributeContainer container) {
		// Check for constraints of certain type.
		// if constraint is defined for the last value don't delete it.
		Vector attrCons = container.getConstraintGroups();
		for (int i = 0; i < attrCons.size(); i++) {
			Enumeration attributeConstraintEnum =
					((ConstraintGroup) attrCons.elementAt(i)).getConstraints();
			while (attributeConstraintEnum.hasMoreElements()) {
				AttributeConstraint attributeConstraint =
						(AttributeConstraint) attributeConstraintEnum.nextElement();
				ValueConstraint vc = attributeConstraint.getValueConstraint();
				if (vc instanceof UnitContentConstraint
						|| vc instanceof FloatContentConstraint
						|| vc instanceof StringContentConstraint
						|| vc instanceof IntegerContentConstraint) {
					displayExceptionMessage("msg04",
							new Object[] {attributeConstraint.getLocalizedDisplayString()});
					return false;
				}
			}
		}
		return true;
	}
}
