package wt.iba.definition.service;

import java.io.Serializable;

import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardIBADefinitionService extends StandardManager implements IBADefinitionService, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardIBADefinitionService.class.getName();

	private transient IBADefinitionDBService dbService;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardIBADefinitionService newStandardIBADefinitionService() throws WTException {
		StandardIBADefinitionService instance = new StandardIBADefinitionService();
		instance.initialize();
		return instance;
	}

	private synchronized IBADefinitionDBService getDBService() {
		if (dbService == null) {
			dbService = new IBADefinitionDBService();
			dbService.setStandardIBADefinitionService(this);
		}
		return dbService;
	}

	public void dispatchVetoableEvent(String eventType, Object target) throws WTException, WTPropertyVetoException {
		IBADefinitionServiceEvent event = new IBADefinitionServiceEvent(eventType, target);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	public AttributeDefDefaultView createAttributeDefinition(AttributeDefDefaultView view) throws WTException {
		return getDBService().createAttributeDefinition(view);
	}

	public AttributeDefDefaultView createAttributeDefinition(String domain, AttributeDefDefaultView view) throws WTException {
		qualify(domain, view);
		return getDBService().createAttributeDefinition(view);
	}

	public AttributeDefDefaultView updateAttributeDefinition(String domain, AttributeDefDefaultView view) throws WTException {
		qualify(domain, view);
		return getDBService().updateAttributeDefinition(view);
	}

	public AttributeOrgDefaultView createAttributeOrganizer(AttributeOrgDefaultView view) throws WTException {
		return getDBService().createAttributeOrganizer(view);
	}

	public AttributeOrgDefaultView createAttributeOrganizer(String domain, AttributeOrgDefaultView view) throws WTException {
		qualify(domain, view);
		return getDBService().createAttributeOrganizer(view);
	}

	public AttributeOrgDefaultView updateAttributeOrganizer(AttributeOrgDefaultView view) throws WTException {
		return getDBService().updateAttributeOrganizer(view);
	}

	public AttributeOrgNodeView updateAttributeOrganizer(AttributeOrgNodeView view) throws WTException {
		return getDBService().updateAttributeOrganizer(view);
	}

	public AttributeDefDefaultView getAttributeDefDefaultView(AttributeDefNodeView view) throws WTException {
		return getDBService().getAttributeDefDefaultView(view);
	}

	public AttributeDefDefaultView getAttributeDefDefaultViewByPath(String path) throws WTException {
		return getDBService().getAttributeDefDefaultViewByPath(path);
	}

	public AttributeDefDefaultView refreshAttributeDefDefaultView(AttributeDefDefaultView view) throws WTException {
		return getDBService().refreshAttributeDefDefaultView(view);
	}

	public AttributeOrgDefaultView getAttributeOrgDefaultView(AttributeOrgNodeView view) throws WTException {
		return getDBService().getAttributeOrgDefaultView(view);
	}

	public AttributeOrgNodeView[] getAttributeOrganizerRoots() throws WTException {
		return getDBService().getAttributeOrganizerRoots();
	}

	public AttributeOrgNodeView[] getAttributeOrganizerRoots(String domain) throws WTException {
		return IBADomainHelper.filterByDomain(getDBService().getAttributeOrganizerRoots(), domain);
	}

	public AbstractAttributeDefinizerNodeView[] getAttributeChildren(AbstractAttributeDefinizerView parent) throws WTException {
		if (!(parent instanceof AbstractAttributeDefinizerNodeView) && parent.getObjectID() == null) {
			return new AbstractAttributeDefinizerNodeView[0];
		}
		return getDBService().getAttributeChildren(nodeView(parent));
	}

	public AbstractAttributeDefinizerNodeView[] getAttributeChildren(String domain, AbstractAttributeDefinizerView parent) throws WTException {
		return IBADomainHelper.filterByDomain(getAttributeChildren(parent), domain);
	}

	private AbstractAttributeDefinizerNodeView nodeView(AbstractAttributeDefinizerView view) throws WTException {
		if (view instanceof AbstractAttributeDefinizerNodeView || view.getObjectID() == null) {
			return (AbstractAttributeDefinizerNodeView) view;
		}
		AttributeOrganizer organizer = getDBService().getAttributeOrganizerByObjectId(view.getObjectID());
		if (organizer != null) {
			return IBADefinitionObjectsFactory.newAttributeOrgNodeView(organizer);
		}
		return IBADefinitionObjectsFactory.newAttributeDefNodeView(getDBService().getAttributeDefinitionByObjectId(view.getObjectID()));
	}

	private static void qualify(String domain, AbstractAttributeDefinizerView view) throws WTException {
		if (domain != null && domain.length() > 0) {
			try {
				view.setName(IBADomainHelper.getIBANameForCreate(view.getName(), domain));
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}
}
