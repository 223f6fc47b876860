package wt.clients.beans.lifecycle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.util.Hashtable;
import java.util.ResourceBundle;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.query.QuerySpec;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class ProjectPanel extends Panel {

	public static final int CREATE_MODE = 2;
	public static final int VIEW_MODE = 3;
	public static final int REASSIGN_MODE = 4;

	private static final String RESOURCE = "wt.clients.beans.BeansRB";
	private static final String CREATE_PANEL = "createPanel";
	private static final String VIEW_PANEL = "viewPanel";

	private int mode = CREATE_MODE;
	private LifeCycleManaged object;
	private final Hashtable templates = new Hashtable();
	private final Choice templateChoice = new Choice();
	private final Label currentLabel = new Label();

	public ProjectPanel() {
		setLayout(new CardLayout());
		String label = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale()).getString("97");
		add(card(label, templateChoice), CREATE_PANEL);
		add(card(label, currentLabel), VIEW_PANEL);
	}

	private static Panel card(String label, Component field) {
		Panel card = new Panel(new BorderLayout(5, 0));
		card.add(new Label(label), BorderLayout.WEST);
		card.add(field, BorderLayout.CENTER);
		return card;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		((CardLayout) getLayout()).show(this, mode == VIEW_MODE ? VIEW_PANEL : CREATE_PANEL);
	}

	public void setObject(LifeCycleManaged object) {
		this.object = object;
		TeamTemplateReference current = ((TeamManaged) object).getTeamTemplateId();
		String currentName = current == null ? "" : current.getIdentity();
		currentLabel.setText(currentName);
		if (mode != VIEW_MODE) {
			loadTemplates();
			templateChoice.select(current == null ? "" : current.getName());
		}
	}

	public void assign() {
		if (mode == VIEW_MODE)
			return;
		String selected = templateChoice.getSelectedItem();
		if (selected == null)
			return;
		TeamTemplate template = (TeamTemplate) templates.get(selected);
		try {
			TeamHelper.setTeamTemplate((TeamManaged) object, template);
			if (mode == REASSIGN_MODE)
				object = (LifeCycleManaged) PersistenceHelper.manager.modify(object);
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	private void loadTemplates() {
		templates.clear();
		templateChoice.removeAll();
		try {
			QueryResult result = PersistenceHelper.manager.find(new QuerySpec(TeamTemplate.class));
			while (result.hasMoreElements()) {
				TeamTemplate template = (TeamTemplate) result.nextElement();
				if (template.isEnabled()) {
					templates.put(template.getName(), template);
					templateChoice.add(template.getName());
				}
			}
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}
}
