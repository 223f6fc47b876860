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
import java.util.Vector;

import symantec.itools.awt.StatusBar;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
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
		add(criteriaPanel, BorderLayout.NORTH);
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
			myList.clearDetails();
			while (result.hasMoreElements()) {
				WTObject object = (WTObject) result.nextElement();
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
}
