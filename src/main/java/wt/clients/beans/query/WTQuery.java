package wt.clients.beans.query;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import symantec.itools.awt.StatusBar;
import symantec.itools.awt.TabPanel;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.iba.definition.StringDefinition;
import wt.iba.value.StringValue;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class WTQuery extends Panel {

	private static final String RESOURCE = "wt.clients.beans.query.BeansQueryRB";

	private final String base;
	private final Vector myListener = new Vector();
	private final WTList myList;
	private final Panel criteriaPanel = new Panel(new GridLayout(0, 2, 5, 2));
	private final Vector<String> criteriaAttributes = new Vector<String>();
	final Vector<TextField> criteriaFields = new Vector<TextField>();
	private final TabPanel criteriaTabs = new TabPanel();
	private final Panel ibaPanel = new Panel(new GridLayout(0, 2, 5, 2));
	final TextField ibaNameField = new TextField(20);
	final TextField ibaValueField = new TextField(20);
	private boolean ibaTabVisible;
	private final StatusBar statusBar = new StatusBar();
	final Button findButton = new Button(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.FIND_BUTTON_LABEL));
	final Button clearButton = new Button(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.CLEAR_BUTTON_LABEL));
	final Button okButton = new Button(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.OK_BUTTON_LABEL));
	final Button closeButton = new Button(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.QUIT_BUTTON_LABEL));
	private WTSchema mySchema;
	private HelpContext helpContext;

	public WTQuery(String title, String base, boolean chooser) {
		this(title, base, chooser, true);
	}

	public WTQuery(String title, String base, boolean chooser, boolean multiple) {
		this.base = base;
		myList = new WTList(title);
		try {
			myList.setMultipleMode(multiple);
		}
		catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		setLayout(new BorderLayout(5, 5));
		String suffix = WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.LABEL_SUFFIX);
		ibaPanel.add(new Label(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.IBA_ATTRIBUTE_LABEL) + suffix));
		ibaPanel.add(ibaNameField);
		ibaPanel.add(new Label(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.IBA_VALUE_LABEL) + suffix));
		ibaPanel.add(ibaValueField);
		ibaValueField.addActionListener(e -> find());
		setIbaTabVisible(true);
		add(criteriaTabs, BorderLayout.NORTH);
		add(myList, BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(findButton);
		buttons.add(clearButton);
		if (chooser)
			buttons.add(okButton);
		buttons.add(closeButton);
		Panel south = new Panel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(statusBar, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		findButton.addActionListener(e -> find());
		clearButton.addActionListener(e -> clear());
		okButton.addActionListener(e -> processQueryEvent(new WTQueryEvent(this, "Command", "OK")));
		closeButton.addActionListener(e -> processQueryEvent(new WTQueryEvent(this, "Command", "Close")));
	}

	public void setSchema(WTSchema schema) {
		mySchema = schema;
		myList.setSchema(schema);
		criteriaPanel.removeAll();
		criteriaAttributes.removeAllElements();
		criteriaFields.removeAllElements();
		String suffix = WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.LABEL_SUFFIX);
		for (int group = 0; group < schema.totalGroups(); group++)
			for (int attribute = 0; attribute < schema.totalAttributes(group); attribute++)
				addCriterion(schema.getAttributeName(group, attribute) + suffix, schema.getAttribute(group, attribute));
		for (int heading = 0; heading < schema.totalHeadings(); heading++)
			addCriterion(schema.getHeadingName(heading) + suffix, schema.getHeading(heading));
		validate();
	}

	private void addCriterion(String label, String attribute) {
		TextField field = new TextField(20);
		field.addActionListener(e -> find());
		criteriaPanel.add(new Label(label));
		criteriaPanel.add(field);
		criteriaAttributes.addElement(attribute);
		criteriaFields.addElement(field);
	}

	public void setIbaTabVisible(boolean visible) {
		ibaTabVisible = visible;
		criteriaTabs.removeAllTabPanels();
		criteriaTabs.addTabPanel(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.SEARCH_CRITERIA), true, criteriaPanel);
		if (visible)
			criteriaTabs.addTabPanel(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.MORE_SEARCH_CRITERIA), true, ibaPanel);
		validate();
	}

	public WTObject[] getSelectedDetails() {
		return myList.getSelectedDetails();
	}

	public WTList getMyList() {
		return myList;
	}

	public Vector getMyListener() {
		return myListener;
	}

	public synchronized void addListener(WTQueryListener listener) {
		myListener.addElement(listener);
	}

	public void addHelpListener(PropertyChangeListener listener) {
		if (helpContext == null) {
			try {
				helpContext = new NFHelpContext(this, (HelpSystem) WTContext.getContext().get("HelpSystem"), "WTQuery");
				helpContext.addComponentHelp(findButton, "find");
				helpContext.addComponentHelp(clearButton, "clear");
				helpContext.addComponentHelp(okButton, "ok");
				helpContext.addComponentHelp(closeButton, "close");
				helpContext.addComponentHelp(myList, "list");
			}
			catch (PropertyVetoException e) {
				e.printStackTrace();
				return;
			}
		}
		helpContext.addPropertyChangeListener(listener);
	}

	public void setStatus(String status) {
		try {
			statusBar.setStatusText(status == null ? "" : status);
		}
		catch (PropertyVetoException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		myList.clearDetails();
		setStatus("");
		validate();
	}

	void clear() {
		for (TextField field : criteriaFields)
			field.setText("");
		ibaNameField.setText("");
		ibaValueField.setText("");
		refresh();
	}

	private synchronized void processQueryEvent(WTQueryEvent event) {
		for (int i = 0; i < myListener.size(); i++)
			((WTQueryListener) myListener.elementAt(i)).queryEvent(event);
	}

	void find() {
		if (mySchema == null)
			return;
		setStatus(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.SEARCHING_STATUS));
		try {
			Class target = Class.forName(mySchema.getBusinessInfo().getClassname());
			QuerySpec spec = new QuerySpec(target);
			for (int i = 0; i < criteriaFields.size(); i++) {
				String text = criteriaFields.elementAt(i).getText().trim();
				if (text.length() == 0)
					continue;
				if (spec.getConditionCount() > 0)
					spec.appendAnd();
				spec.appendWhere(new SearchCondition(target, criteriaAttributes.elementAt(i), SearchCondition.LIKE,
						text.replace('*', '%'), false), new int[] { 0 });
			}
			QueryResult result = PersistenceHelper.manager.find(spec);
			Set<ObjectIdentifier> holders = ibaHolders();
			myList.clearDetails();
			while (result.hasMoreElements()) {
				WTObject object = (WTObject) result.nextElement();
				if (holders != null && !holders.contains(PersistenceHelper.getObjectIdentifier(object)))
					continue;
				if (base == null || !(object instanceof CabinetBased) || String.valueOf(FolderHelper.getLocation((CabinetBased) object)).startsWith(base))
					myList.addDetail(object);
			}
			setStatus(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.OBJECT_FOUND_PLURAL,
					new Object[] { String.valueOf(myList.totalDetails()) }));
		}
		catch (ClassNotFoundException | WTException e) {
			setStatus(WTMessage.getLocalizedMessage(RESOURCE, BeansQueryRB.PROCESSING_SEARCH_ERROR,
					new Object[] { e.getLocalizedMessage() }));
		}
	}

	private Set<ObjectIdentifier> ibaHolders() throws WTException {
		String name = ibaNameField.getText().trim();
		String value = ibaValueField.getText().trim();
		if (!ibaTabVisible || name.length() == 0 || value.length() == 0)
			return null;
		Set<ObjectIdentifier> holders = new HashSet<ObjectIdentifier>();
		QuerySpec definitions = new QuerySpec(StringDefinition.class);
		definitions.appendWhere(new SearchCondition(StringDefinition.class, StringDefinition.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(definitions);
		while (found.hasMoreElements()) {
			StringDefinition definition = (StringDefinition) found.nextElement();
			QuerySpec values = new QuerySpec(StringValue.class);
			values.appendWhere(new SearchCondition(StringValue.class, "definitionReference.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier(definition).getId())), new int[] { 0 });
			values.appendAnd();
			values.appendWhere(new SearchCondition(StringValue.class, StringValue.VALUE, SearchCondition.LIKE, value.replace('*', '%'), false),
					new int[] { 0 });
			QueryResult result = PersistenceHelper.manager.find(values);
			while (result.hasMoreElements())
				holders.add(((StringValue) result.nextElement()).getIBAHolderReference().getKey());
		}
		return holders;
	}
}
