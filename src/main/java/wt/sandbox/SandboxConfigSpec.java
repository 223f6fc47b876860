package wt.sandbox;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

public class SandboxConfigSpec implements ConfigSpec {

	static final long serialVersionUID = 1;

	private static final String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";

	WTContainerRef sandboxContainer;
	boolean includeShared;
	boolean includePersonalCheckouts;
	View view;
	ConfigSpec pdmConfigSpec;

	public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainer) throws WTPropertyVetoException {
		return newSandboxConfigSpec(sandboxContainer, true, false, null, null);
	}

	public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainer, boolean includeShared,
			boolean includePersonalCheckouts, View view) throws WTPropertyVetoException {
		return newSandboxConfigSpec(sandboxContainer, includeShared, includePersonalCheckouts, view, null);
	}

	public static SandboxConfigSpec newSandboxConfigSpec(WTContainerRef sandboxContainer, boolean includeShared,
			boolean includePersonalCheckouts, View view, ConfigSpec pdmConfigSpec) throws WTPropertyVetoException {
		SandboxConfigSpec spec = new SandboxConfigSpec();
		spec.setSandboxContainer(sandboxContainer);
		spec.setIncludeShared(includeShared);
		spec.setIncludePersonalCheckouts(includePersonalCheckouts);
		spec.setView(view);
		spec.setPdmConfigSpec(pdmConfigSpec);
		return spec;
	}

	public WTContainerRef getSandboxContainer() {
		return sandboxContainer;
	}

	public void setSandboxContainer(WTContainerRef sandboxContainer) throws WTPropertyVetoException {
		this.sandboxContainer = sandboxContainer;
	}

	public boolean isIncludeShared() {
		return includeShared;
	}

	public void setIncludeShared(boolean includeShared) throws WTPropertyVetoException {
		this.includeShared = includeShared;
	}

	public boolean isIncludePersonalCheckouts() {
		return includePersonalCheckouts;
	}

	public void setIncludePersonalCheckouts(boolean includePersonalCheckouts) throws WTPropertyVetoException {
		this.includePersonalCheckouts = includePersonalCheckouts;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) throws WTPropertyVetoException {
		this.view = view;
	}

	public ConfigSpec getPdmConfigSpec() {
		return pdmConfigSpec;
	}

	public void setPdmConfigSpec(ConfigSpec pdmConfigSpec) throws WTPropertyVetoException {
		this.pdmConfigSpec = pdmConfigSpec;
	}

	private long sandboxId() {
		return ((ObjectIdentifier) sandboxContainer.getKey()).getId();
	}

	public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
		Class target = querySpec.getClassAt(0);
		if (!WTContained.class.isAssignableFrom(target))
			return querySpec;
		int[] index = new int[] { 0 };
		if (querySpec.getConditionCount() > 0)
			querySpec.appendAnd();
		querySpec.appendOpenParen();
		querySpec.appendOpenParen();
		querySpec.appendWhere(new SearchCondition(target, WTContained.CONTAINER_ID, SearchCondition.EQUAL, sandboxId()), index);
		if (Iterated.class.isAssignableFrom(target)) {
			querySpec.appendAnd();
			querySpec.appendWhere(VersionControlHelper.getSearchCondition(target, true), index);
		}
		if (Workable.class.isAssignableFrom(target) && !includePersonalCheckouts) {
			String state = Workable.CHECKOUT_INFO + ".state";
			querySpec.appendAnd();
			querySpec.appendOpenParen();
			querySpec.appendWhere(new SearchCondition(target, state, SearchCondition.IS_NULL), index);
			querySpec.appendOr();
			querySpec.appendWhere(new SearchCondition(target, state, SearchCondition.NOT_EQUAL, WorkInProgressState.WORKING.toString()), index);
			querySpec.appendCloseParen();
		}
		SandboxHelper.addHiddenObjectFilter(querySpec, target, 0, wt.query.LogicalOperator.AND);
		querySpec.appendCloseParen();
		if (includeShared && Iterated.class.isAssignableFrom(target)) {
			querySpec.appendOr();
			querySpec.appendWhere(new SearchCondition(new ClassAttribute(target, OBJECT_ID), SearchCondition.IN, sharedToSandbox()), index);
		}
		querySpec.appendCloseParen();
		if (view != null && ViewManageable.class.isAssignableFrom(target)) {
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(target, ViewManageable.VIEW + ".key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(view).getId()), index);
		}
		return querySpec;
	}

	private SubSelectExpression sharedToSandbox() throws WTException {
		QuerySpec query = new QuerySpec();
		int sbIndex = query.addClassList(SandboxBaseline.class, false);
		int bmIndex = query.addClassList(BaselineMember.class, false);
		try {
			query.getFromClause().setAliasPrefix("S");
			query.setDescendantsIncluded(false, bmIndex);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		query.appendSelectAttribute("roleBObjectRef.key.id", bmIndex, false);
		query.appendWhere(new SearchCondition(SandboxBaseline.class, WTContained.CONTAINER_ID, SearchCondition.EQUAL, sandboxId()), new int[] { sbIndex });
		query.appendAnd();
		query.appendWhere(new SearchCondition(SandboxBaseline.class, OBJECT_ID, BaselineMember.class, "roleAObjectRef.key.id"), new int[] { sbIndex, bmIndex });
		return new SubSelectExpression(query);
	}

	private Set<Long> sharedIds() throws WTException {
		Set<Long> ids = new HashSet<Long>();
		QuerySpec query = new QuerySpec();
		int bmIndex = query.addClassList(BaselineMember.class, false);
		query.appendSelectAttribute("roleBObjectRef.key.id", bmIndex, false);
		try {
			query.setDescendantsIncluded(false, bmIndex);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		query.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleAObjectRef.key.id"), SearchCondition.IN,
				baselineOfSandbox()), new int[] { bmIndex });
		QueryResult rows = PersistenceHelper.manager.find(query);
		while (rows.hasMoreElements()) {
			Object row = rows.nextElement();
			Object id = row instanceof Object[] ? ((Object[]) row)[0] : row;
			if (id instanceof Number)
				ids.add(((Number) id).longValue());
		}
		return ids;
	}

	private SubSelectExpression baselineOfSandbox() throws WTException {
		QuerySpec query = new QuerySpec();
		try {
			query.getFromClause().setAliasPrefix("S");
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		int sbIndex = query.addClassList(SandboxBaseline.class, false);
		query.appendSelectAttribute(OBJECT_ID, sbIndex, false);
		query.appendWhere(new SearchCondition(SandboxBaseline.class, WTContained.CONTAINER_ID, SearchCondition.EQUAL, sandboxId()), new int[] { sbIndex });
		return new SubSelectExpression(query);
	}

	public QueryResult process(QueryResult results) throws WTException {
		List<Iterated> iterations = new ArrayList<Iterated>();
		Vector<Object> selected = new Vector<Object>();
		results.reset();
		while (results.hasMoreElements()) {
			Object element = results.nextElement();
			if (element instanceof Iterated)
				iterations.add((Iterated) element);
			else
				selected.add(element);
		}
		results.reset();
		Set<Long> shared = includeShared && !iterations.isEmpty() ? sharedIds() : new HashSet<Long>();
		Map<Object, Iterated> inSandbox = new LinkedHashMap<Object, Iterated>();
		Map<Object, Integer> ranks = new LinkedHashMap<Object, Integer>();
		Map<Object, List<Iterated>> outside = new LinkedHashMap<Object, List<Iterated>>();
		for (Iterated iteration : iterations) {
			if (SandboxHelper.isObjectHidden(iteration))
				continue;
			if (view != null && iteration instanceof ViewManageable && !isInView((ViewManageable) iteration))
				continue;
			Object master = masterKey(iteration);
			int rank = rank(iteration, shared);
			if (rank < 0)
				continue;
			if (rank == 0) {
				List<Iterated> others = outside.get(master);
				if (others == null)
					outside.put(master, others = new ArrayList<Iterated>());
				others.add(iteration);
				continue;
			}
			Integer known = ranks.get(master);
			if (known == null || rank > known.intValue() || (rank == known.intValue() && isNewer(iteration, inSandbox.get(master)))) {
				inSandbox.put(master, iteration);
				ranks.put(master, rank);
			}
		}
		selected.addAll(inSandbox.values());
		if (pdmConfigSpec != null) {
			Vector<Object> pdm = new Vector<Object>();
			for (Map.Entry<Object, List<Iterated>> entry : outside.entrySet())
				if (!inSandbox.containsKey(entry.getKey()))
					pdm.addAll(entry.getValue());
			if (!pdm.isEmpty()) {
				QueryResult chosen = pdmConfigSpec.process(new QueryResult(new ObjectVector(pdm)));
				while (chosen.hasMoreElements())
					selected.add(chosen.nextElement());
			}
		}
		return new QueryResult(new ObjectVector(selected));
	}

	private int rank(Iterated iteration, Set<Long> shared) {
		boolean owned = iteration instanceof WTContained && ((WTContained) iteration).getContainerReference() != null
				&& sandboxContainer.getKey().equals(((WTContained) iteration).getContainerReference().getKey());
		if (owned) {
			if (!iteration.isLatestIteration())
				return -1;
			if (iteration instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) iteration))
				return includePersonalCheckouts ? 3 : -1;
			return 2;
		}
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(iteration);
		if (oid != null && shared.contains(oid.getId()))
			return 1;
		return 0;
	}

	private boolean isInView(ViewManageable iteration) {
		ObjectIdentifier viewId = PersistenceHelper.getObjectIdentifier(view);
		return iteration.getView() == null || viewId == null || viewId.equals(iteration.getView().getKey());
	}

	private static Object masterKey(Iterated iteration) {
		ObjectReference master = iteration.getMasterReference();
		return master == null || master.getKey() == null ? iteration : master.getKey();
	}

	private static boolean isNewer(Iterated candidate, Iterated known) {
		Timestamp candidateStamp = candidate.getPersistInfo() == null ? null : candidate.getPersistInfo().getCreateStamp();
		Timestamp knownStamp = known.getPersistInfo() == null ? null : known.getPersistInfo().getCreateStamp();
		return candidateStamp != null && (knownStamp == null || candidateStamp.after(knownStamp));
	}

	public Object getRelationalConfigSpec() throws WTException {
		return this;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(sandboxContainer);
		output.writeBoolean(includeShared);
		output.writeBoolean(includePersonalCheckouts);
		output.writeObject(view);
		output.writeObject(pdmConfigSpec);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		sandboxContainer = (WTContainerRef) input.readObject();
		includeShared = input.readBoolean();
		includePersonalCheckouts = input.readBoolean();
		view = (View) input.readObject();
		pdmConfigSpec = (ConfigSpec) input.readObject();
	}
}
