package wt.clients.beans.lifecycle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.inf.container.WTContained;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class LifeCycleInfo extends Panel {

	private static final String RESOURCE = "wt.clients.beans.BeansRB";
	private static final String CREATE_PANEL = "createPanel";
	private static final String VIEW_PANEL = "viewPanel";

	private final Hashtable templates = new Hashtable();
	private final Choice templateChoice = new Choice();
	private final Label currentLabel = new Label();

	public LifeCycleInfo() {
		setLayout(new CardLayout());
		String label = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale()).getString("98");
		add(card(label, templateChoice), CREATE_PANEL);
		add(card(label, currentLabel), VIEW_PANEL);
	}

	private static Panel card(String label, Component field) {
		Panel card = new Panel(new BorderLayout(5, 0));
		card.add(new Label(label), BorderLayout.WEST);
		card.add(field, BorderLayout.CENTER);
		return card;
	}

	public void setObject(LifeCycleManaged object) {
		LifeCycleTemplateReference current = object.getLifeCycleTemplate();
		String currentName = current == null ? "" : current.getName();
		currentLabel.setText(currentName);
		templates.clear();
		templateChoice.removeAll();
		try {
			Vector candidates = LifeCycleHelper.service.findCandidateTemplates(object.getClass());
			Enumeration found = LifeCycleHelper.service.findAllTemplates(((WTContained) object).getContainerReference(), true, true).elements();
			while (found.hasMoreElements()) {
				LifeCycleTemplate template = (LifeCycleTemplate) found.nextElement();
				LifeCycleTemplateReference reference = LifeCycleTemplateReference.newLifeCycleTemplateReference(template);
				LifeCycleTemplateReference held = (LifeCycleTemplateReference) templates.get(template.getName());
				if (!candidates.contains(reference)
						|| held != null && !LifeCycleHelper.service.findAllTemplates(template.getContainerReference(), true, true).contains(held.getObject()))
					continue;
				if (held == null)
					templateChoice.add(template.getName());
				templates.put(template.getName(), reference);
			}
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
		if (templates.containsKey(currentName))
			templateChoice.select(currentName);
	}

	public void assign(LifeCycleManaged object) {
		String selected = templateChoice.getSelectedItem();
		if (selected == null)
			return;
		LifeCycleTemplateReference template = (LifeCycleTemplateReference) templates.get(selected);
		try {
			LifeCycleHelper.setLifeCycle(object, template);
		}
		catch (WTException | WTPropertyVetoException e) {
			throw new WTRuntimeException(e);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		templateChoice.setEnabled(enabled);
	}
}
