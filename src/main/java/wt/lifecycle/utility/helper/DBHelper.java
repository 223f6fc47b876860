package wt.lifecycle.utility.helper;

import java.util.ArrayList;
import java.util.List;

import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.wip.Workable;

public class DBHelper {

	public static final int LC_BASIC = -1;
	public static final int LC_ADV = 1;
	public static final int LC_ALL = 0;

	private static final String OID = "thePersistInfo.theObjectIdentifier.id";

	public QuerySpec findContainerLCManagedObjects(Class objectClass, WTContainerRef container, String lcName, int lifeCycleFlag,
			boolean sameSourceTarget) throws WTException {
		return lcManagedObjects(objectClass, new WTContainerRef[] { container }, lcName, lifeCycleFlag, sameSourceTarget);
	}

	public QuerySpec prepQSForLCManagedObjects(Class objectClass, String lcName, int lifeCycleFlag, Class containerClass,
			String containerName, Class topContainerClass, String organizationName, boolean sameSourceTarget) throws WTException {
		List<WTContainerRef> found = new ArrayList<WTContainerRef>();
		QuerySpec containers = new QuerySpec(containerClass);
		if (containerName != null && containerName.length() > 0) {
			containers.appendWhere(new SearchCondition(containerClass, "containerInfo.name", SearchCondition.EQUAL, containerName), new int[] { 0 });
		}
		QueryResult qr = PersistenceHelper.manager.find(containers);
		while (qr.hasMoreElements()) {
			WTContainer container = (WTContainer) qr.nextElement();
			if (inOrganization(container, topContainerClass, organizationName)) {
				found.add(WTContainerRef.newWTContainerRef(container));
			}
		}
		return lcManagedObjects(objectClass, found.toArray(new WTContainerRef[found.size()]), lcName, lifeCycleFlag, sameSourceTarget);
	}

	private static boolean inOrganization(WTContainer container, Class topContainerClass, String organizationName) throws WTException {
		if (organizationName == null || organizationName.length() == 0) {
			return true;
		}
		WTContainer top = container;
		while (top != null && !topContainerClass.isInstance(top)) {
			WTContainerRef parent = (top instanceof WTContained) ? ((WTContained) top).getContainerReference() : null;
			top = (parent == null) ? null : (WTContainer) parent.getObject();
		}
		return top != null && organizationName.equals(top.getName());
	}

	private static QuerySpec lcManagedObjects(Class objectClass, WTContainerRef[] containers, String lcName, int lifeCycleFlag,
			boolean sameSourceTarget) throws WTException {
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int objIdx = qs.appendClassList(objectClass, true);
		int lctIdx = qs.appendClassList(LifeCycleTemplate.class, false);
		int masterIdx = qs.appendClassList(LifeCycleTemplateMaster.class, false);
		qs.appendWhere(WTContainerHelper.getWhereContainerIn(containers), new int[] { objIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, "name", SearchCondition.EQUAL, lcName), new int[] { masterIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(objectClass, "state.lifeCycleId.key.id", LifeCycleTemplate.class, OID), new int[] { objIdx, lctIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, OID, LifeCycleTemplate.class, "masterReference.key.id"), new int[] { masterIdx, lctIdx });
		if (Workable.class.isAssignableFrom(objectClass)) {
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(objectClass, "checkoutInfo.state", SearchCondition.EQUAL, "c/i"), new int[] { objIdx });
			qs.appendOr();
			qs.appendWhere(new SearchCondition(objectClass, "checkoutInfo.state", SearchCondition.EQUAL, "c/o"), new int[] { objIdx });
			qs.appendCloseParen();
		}
		if (lifeCycleFlag != LC_ALL) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "basic", lifeCycleFlag == LC_BASIC ? "TRUE" : "FALSE"), new int[] { lctIdx });
		}
		if (sameSourceTarget) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "iterationInfo.latest", "FALSE"), new int[] { lctIdx });
		}
		if (Iterated.class.isAssignableFrom(objectClass)) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(objectClass, "iterationInfo.latest", "TRUE"), new int[] { objIdx });
		}
		return qs;
	}

	public static PagingQueryResult getPagedQueryResults(QuerySpec qs, int pageSize, int offset) throws WTException {
		return PagingSessionHelper.openPagingSession(offset, pageSize, qs);
	}
}
