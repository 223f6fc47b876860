package wt.clients.beans.lifecycle;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import wt.inf.container.WTContainerRef;
import wt.team.TeamHelper;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class JITProjectPanel extends Panel {

	public static final int CREATE_MODE = 2;
	public static final int VIEW_MODE = 3;

	private static final String RESOURCE = "wt.clients.beans.BeansRB";
	private static final String CREATE_PANEL = "createPanel";
	private static final String VIEW_PANEL = "viewPanel";

	private int mode = CREATE_MODE;
	private Applet parentApplet;
	private final Hashtable templates = new Hashtable();
	private final Choice templateChoice = new Choice();
	private final Label selectedLabel = new Label();

	public JITProjectPanel() {
		this(null);
	}

	public JITProjectPanel(WTContainerRef containerRef) {
		setLayout(new CardLayout());
		String label = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale()).getString("97");
		add(card(label, templateChoice), CREATE_PANEL);
		add(card(label, selectedLabel), VIEW_PANEL);
		templateChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				selectedLabel.setText(templateChoice.getSelectedItem());
			}
		});
		loadTemplates(containerRef);
	}

	private static Panel card(String label, Component field) {
		Panel card = new Panel(new BorderLayout(5, 0));
		card.add(new Label(label), BorderLayout.WEST);
		card.add(field, BorderLayout.CENTER);
		return card;
	}

	private void loadTemplates(WTContainerRef containerRef) {
		try {
			Enumeration candidates = ((containerRef == null) ? TeamHelper.service.findCandidateTeamTemplates()
					: TeamHelper.service.findCandidateTeamTemplates(containerRef)).elements();
			while (candidates.hasMoreElements()) {
				TeamTemplateReference reference = (TeamTemplateReference) candidates.nextElement();
				String name = reference.getName();
				templates.put(name, reference);
				templateChoice.add(name);
			}
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
		selectedLabel.setText(templateChoice.getSelectedItem());
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		((CardLayout) getLayout()).show(this, mode == VIEW_MODE ? VIEW_PANEL : CREATE_PANEL);
	}

	public Applet getParentApplet() {
		return parentApplet;
	}

	public void setParentApplet(Applet applet) {
		parentApplet = applet;
	}

	public TeamTemplateReference getSelectedTeamTemplate() {
		String name = templateChoice.getSelectedItem();
		return (name == null) ? null : (TeamTemplateReference) templates.get(name);
	}

	public void setSelectedTeamTemplate(String name) {
		templateChoice.select(name);
		selectedLabel.setText(templateChoice.getSelectedItem());
	}
}
