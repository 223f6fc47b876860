package wt.change2;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import wt.admin.DomainAdministeredHelper;
import wt.changeAction.ChangeActionCandidates;
import wt.changeAction.ChangeActionIntent;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContained;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

public class StandardChangeService2 extends StandardManager implements ChangeService2, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PREFERENCE_CLIENT = "WINDCHILL";

	public static StandardChangeService2 newStandardChangeService2() throws WTException {
		StandardChangeService2 instance = new StandardChangeService2();
		instance.initialize();
		return instance;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				assignDefaultCabinets(((WTCollection) ((KeyedEvent) event).getEventTarget()).subCollection(ChangeActivity2.class));
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
	}

	private void assignDefaultCabinets(WTCollection activities) throws WTException {
		for (Iterator it = activities.persistableIterator(); it.hasNext();) {
			ChangeActivity2 activity = (ChangeActivity2) it.next();
			if (activity.getCabinet() == null && activity.getContainerReference() != null) {
				activity.setCabinet(activity.getContainer().getDefaultCabinetReference());
			}
		}
	}

	@Override
	public boolean getTrackingChange(WTContained object) throws WTException {
		return Boolean.TRUE.equals(PreferenceHelper.service.getValue(ChangeHelper2.hangingChangePrefString, PREFERENCE_CLIENT, object.getContainer()));
	}

	@Override
	public QueryResult getChangeOrders(ChangeRequestIfc changeRequest) throws WTException {
		return getChangeOrders(changeRequest, true);
	}

	@Override
	public QueryResult getChangeOrders(ChangeRequestIfc changeRequest, boolean onlyOtherSide) throws WTException {
		return navigateFromRoleA(changeRequest, AddressedBy2.class, ChangeOrderIfc.class, onlyOtherSide);
	}

	@Override
	public QueryResult getChangeProposals(ChangeRequestIfc changeRequest) throws WTException {
		return getChangeProposals(changeRequest, true);
	}

	@Override
	public QueryResult getChangeProposals(ChangeRequestIfc changeRequest, boolean onlyOtherSide) throws WTException {
		return navigateFromRoleA(changeRequest, ResearchedBy.class, ChangeProposalIfc.class, onlyOtherSide);
	}

	@Override
	public QueryResult getActionsAddressedBy(WTChangeDirective changeDirective, WTPartMaster partMaster) throws WTException {
		QuerySpec qs = new QuerySpec(ChangeAction.class);
		qs.appendWhere(new SearchCondition(ChangeAction.class, ChangeAction.OWNING_CHANGE_DIRECTIVE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(changeDirective).getId())), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ChangeAction.class, ChangeAction.ADDRESSED_PART_MASTER_REFERENCE + ".key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(partMaster).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	@Override
	public QueryResult getActionsAddressedBy(WTPartMaster partMaster) throws WTException {
		return findActions(ChangeAction.ADDRESSED_PART_MASTER_REFERENCE, partMaster);
	}

	@Override
	public QueryResult getActionsOwnedBy(WTChangeDirective changeDirective) throws WTException {
		return findActions(ChangeAction.OWNING_CHANGE_DIRECTIVE_REFERENCE, changeDirective);
	}

	@Override
	public QueryResult getActionsSatisfiedBy(WTPartMaster partMaster) throws WTException {
		QuerySpec qs = new QuerySpec(ChangeActionCandidates.class);
		qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(partMaster).getId())), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ChangeActionCandidates.class, ChangeActionCandidates.INTENT, SearchCondition.EQUAL,
				ChangeActionIntent.FULFILL), new int[] { 0 });
		QueryResult links = PersistenceHelper.manager.find((StatementSpec) qs);
		ObjectVector result = new ObjectVector();
		while (links.hasMoreElements()) {
			result.addElement(((ChangeActionCandidates) links.nextElement()).getChangeAction());
		}
		return new QueryResult(result);
	}

	@Override
	public QueryResult getDirectivesImpactedBy(WTPartMaster partMaster) throws WTException {
		QuerySpec qs = new QuerySpec(Impacts.class);
		qs.appendWhere(new SearchCondition(Impacts.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(partMaster).getId())), new int[] { 0 });
		QueryResult links = PersistenceHelper.manager.find((StatementSpec) qs);
		ObjectVector result = new ObjectVector();
		while (links.hasMoreElements()) {
			result.addElement(((Impacts) links.nextElement()).getChangeDirective());
		}
		return new QueryResult(result);
	}

	@Override
	public QueryResult getImpactedItems(WTChangeDirective changeDirective) throws WTException {
		return navigateFromRoleA(changeDirective, Impacts.class, WTPartMaster.class, true);
	}

	@Override
	public ChangeAction saveChangeAction(ChangeAction changeAction) throws WTException {
		return (ChangeAction) PersistenceHelper.manager.save(changeAction);
	}

	private QueryResult findActions(String reference, Persistable target) throws WTException {
		QuerySpec qs = new QuerySpec(ChangeAction.class);
		qs.appendWhere(new SearchCondition(ChangeAction.class, reference + ".key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(target).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	@Override
	public QueryResult getChangeActivities(ChangeOrderIfc changeOrder) throws WTException {
		return navigateFromRoleA(changeOrder, IncludedIn2.class, ChangeActivityIfc.class, true);
	}

	@Override
	public QueryResult getChangeablesAfter(ChangeActivityIfc changeActivity, boolean onlyOtherSide) throws WTException {
		return navigateFromRoleA(changeActivity, ChangeRecord2.class, Changeable2.class, onlyOtherSide);
	}

	@Override
	public QueryResult getChangeables(ChangeIssue changeIssue, boolean onlyOtherSide) throws WTException {
		return navigateFromRoleA(changeIssue, ReportedAgainst.class, Changeable2.class, onlyOtherSide);
	}

	@Override
	public String[] getPendOrders() throws WTException {
		try {
			return WTProperties.getServerProperties().getProperty("wt.change2.pendingOrderStates", "UNDERREVIEW,IMPLEMENTATION,OPEN").trim().split("\\s*,\\s*");
		} catch (IOException e) {
			throw new WTException(e);
		}
	}

	@Override
	public boolean fixDomainAssignment(ChangeActivity2 changeActivity, ChangeOrder2 changeOrder, boolean persist) throws WTException {
		if (DomainAdministeredHelper.sameAdministrativeDomain(changeActivity, changeOrder)) {
			return false;
		}
		changeActivity.setDomainRef(changeOrder.getDomainRef());
		if (persist) {
			PersistenceServerHelper.manager.update(changeActivity);
		}
		return true;
	}

	private QueryResult navigateFromRoleA(Persistable roleA, Class linkClass, Class roleBType, boolean onlyOtherSide) throws WTException {
		QuerySpec qs = new QuerySpec(linkClass);
		qs.appendWhere(new SearchCondition(linkClass, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(roleA).getId())), new int[] { 0 });
		QueryResult links = PersistenceHelper.manager.find((StatementSpec) qs);
		ObjectVector result = new ObjectVector();
		while (links.hasMoreElements()) {
			BinaryLink link = (BinaryLink) links.nextElement();
			Persistable roleB = link.getRoleBObject();
			if (roleBType.isInstance(roleB)) {
				result.addElement(onlyOtherSide ? roleB : link);
			}
		}
		return new QueryResult(result);
	}
}
