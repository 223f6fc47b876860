package wt.shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.shadowLink.ShadowLink;
import wt.util.WTException;

public class ShadowHelper {

	private ShadowHelper() {
	}

	public static ShadowClass createShadowClass(String className) throws WTException {
		ShadowClass shadowClass = ShadowClass.newShadowClass(className);
		PersistenceServerHelper.manager.insert(shadowClass);
		DeltaHelper.updateShadowClassAndIdMaps(className, PersistenceHelper.getObjectIdentifier(shadowClass).getId());
		return shadowClass;
	}

	public static ShadowTarget getShadowTarget(String name) throws WTException {
		return (ShadowTarget) findByName(ShadowTarget.class, ShadowTarget.NAME, name);
	}

	public static ShadowTarget createShadowTaget(String name) throws WTException {
		ShadowTarget target = ShadowTarget.newShadowTarget(name);
		PersistenceServerHelper.manager.insert(target);
		return target;
	}

	public static ShadowContext getShadowContext(String name) throws WTException {
		return (ShadowContext) findByName(ShadowContext.class, ShadowContext.NAME, name);
	}

	public static ShadowContext createShadowContext(String name, ShadowContext parent, ShadowTarget target) throws WTException {
		return createShadowContext(name, parent, target, null);
	}

	public static ShadowContext createShadowContext(String name, ShadowContext parent, ShadowTarget target, Enum contextType) throws WTException {
		ShadowContext context = ShadowContext.newShadowContext(name, target, contextType);
		PersistenceServerHelper.manager.insert(context);
		if (parent != null)
			PersistenceServerHelper.manager.insert(ShadowContextToContextLink.newShadowContextToContextLink(context, parent));
		return context;
	}

	private static Persistable findByName(Class type, String attribute, String name) throws WTException {
		QuerySpec query = new QuerySpec(type);
		query.appendWhere(new SearchCondition(type, attribute, SearchCondition.EQUAL, name), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) query);
		return result.hasMoreElements() ? (Persistable) result.nextElement() : null;
	}

	public static QueryResult getroleBContextIdFrmContextToContextLink(long childContextId) throws WTException {
		return DeltaHelper.getroleBContextIdFrmContextToContextLink(childContextId);
	}

	public static List<Long> getChildContextsId(ShadowContext parentContext) throws WTException {
		QuerySpec query = new QuerySpec();
		query.setAdvancedQueryEnabled(true);
		int linkIndex = query.appendClassList(ShadowContextToContextLink.class, false);
		query.appendSelect(new ClassAttribute(ShadowContextToContextLink.class, "roleAObjectRef.key.id"), new int[] { linkIndex }, false);
		query.appendWhere(new SearchCondition(ShadowContextToContextLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(parentContext).getId())), new int[] { linkIndex });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) query);
		List<Long> ids = new ArrayList<>();
		while (result.hasMoreElements())
			ids.add(Long.valueOf(((Number) ((Object[]) result.nextElement())[0]).longValue()));
		return ids;
	}

	public static long[] getObjectIdList(HashSet<Long> ids) {
		long[] list = new long[ids.size()];
		int i = 0;
		for (Long id : ids)
			list[i++] = id.longValue();
		return list;
	}

	public static WTValuedMap createShadowBaseLine(ShadowContext context, ShadowTarget target, WTHashSet objects) throws WTException {
		return createShadowBaseLine(context, target, objects, new WTHashSet(), ShadowObjectRole.PRIMARY);
	}

	public static WTValuedMap createShadowBaseLine(ShadowContext context, ShadowTarget target, WTHashSet objects, WTHashSet baselines,
			ShadowObjectRole role) throws WTException {
		Set<ShadowObject> shadowObjects = new HashSet<>();
		if (!objects.isEmpty())
			shadowObjects.addAll(DeltaHelper.convertToShadowObjectSet(objects, DeltaHelper.convertToClassNameToIdListMap(objects)));
		for (Iterator it = baselines.persistableIterator(); it.hasNext();) {
			ShadowBaseline baseline = (ShadowBaseline) it.next();
			shadowObjects.add(new StandardShadowObject(baseline.getClassType(), baseline.getID(), baseline.getUpdateCount(), baseline.getChecksum()));
		}
		WTValuedMap registered = new WTValuedHashMap();
		Map<ObjectReference, ShadowObject> created = DeltaHelper.createShadowBaseline(shadowObjects, target, context, role);
		if (created != null) {
			for (Map.Entry<ObjectReference, ShadowObject> entry : created.entrySet())
				registered.put(entry.getKey(), DeltaHelper.buildObjectReference(ShadowBaseline.class.getName(), Long.valueOf(entry.getValue().getPrimaryKey())));
		}
		return registered;
	}

	public static HashMap<ObjectReference, ShadowObject> getShadowBaseLine(ShadowContext context, ShadowTarget target, WTHashSet objects,
			boolean includeParentContexts) throws WTException {
		ArrayList<Long> contextIds = new ArrayList<>();
		contextIds.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(context).getId()));
		if (includeParentContexts)
			contextIds.addAll(DeltaHelper.getParentContextsId(context));
		Map<String, Long> classIds = DeltaHelper.getShadowClassNameToIdMap();
		HashMap<ObjectReference, ShadowObject> baselines = new HashMap<>();
		Map<ObjectReference, Integer> found = new HashMap<>();
		for (Map.Entry<String, HashSet<Long>> entry : DeltaHelper.convertToClassNameToIdListMap(objects).entrySet()) {
			Long classId = classIds.get(entry.getKey());
			if (classId == null)
				continue;
			QuerySpec query = new QuerySpec(ShadowBaseline.class);
			query.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_CLASS, SearchCondition.EQUAL, classId), new int[] { 0 });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.OBJECT_REF, getObjectIdList(entry.getValue())), new int[] { 0 });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_CONTEXT, getObjectIdList(new HashSet<>(contextIds))),
					new int[] { 0 });
			if (target != null) {
				query.appendAnd();
				query.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_TARGET, SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier(target).getId())), new int[] { 0 });
			}
			for (QueryResult result = PersistenceHelper.manager.find((StatementSpec) query); result.hasMoreElements();) {
				ShadowBaseline baseline = (ShadowBaseline) result.nextElement();
				ObjectReference object = DeltaHelper.buildObjectReference(entry.getKey(), Long.valueOf(baseline.getID()));
				int nearness = contextIds.indexOf(Long.valueOf(baseline.shadowContext));
				Integer nearest = found.get(object);
				if (nearest == null || nearness < nearest.intValue()) {
					found.put(object, Integer.valueOf(nearness));
					baselines.put(object, baseline);
				}
			}
		}
		return baselines;
	}

	public static WTSet getObjectsFromShadowBaselines(WTCollection baselines) throws WTException {
		WTSet objects = new WTHashSet();
		if (baselines == null)
			return objects;
		for (Iterator it = baselines.persistableIterator(); it.hasNext();) {
			ShadowBaseline baseline = (ShadowBaseline) it.next();
			objects.add(DeltaHelper.buildObjectReference(baseline.getClassType(), Long.valueOf(baseline.getID())));
		}
		return objects;
	}

	public static void deleteShadowContext(ShadowContext context) throws WTException {
		ShadowContextNode node = new ShadowContextNode(context);
		node.markForDelete();
		SCNode deletable = node;
		while (deletable != null && deletable.isDeletable()) {
			SCNode parent = deletable.getParentNode();
			removeContextTree(deletable.getShadowContext());
			deletable = parent;
		}
	}

	private static void removeContextTree(ShadowContext context) throws WTException {
		for (Long childId : getChildContextsId(context))
			removeContextTree((ShadowContext) DeltaHelper.buildObjectReference(ShadowContext.class.getName(), childId).getObject());
		long contextId = PersistenceHelper.getObjectIdentifier(context).getId();
		QuerySpec baselineQuery = new QuerySpec(ShadowBaseline.class);
		baselineQuery.appendWhere(new SearchCondition(ShadowBaseline.class, ShadowBaseline.SHADOW_CONTEXT, SearchCondition.EQUAL, Long.valueOf(contextId)),
				new int[] { 0 });
		WTHashSet baselines = new WTHashSet(PersistenceHelper.manager.find((StatementSpec) baselineQuery));
		WTHashSet links = new WTHashSet();
		if (!baselines.isEmpty()) {
			long[] baselineIds = baselines.toIdArray();
			for (String role : new String[] { "roleAObjectRef.key.id", "roleBObjectRef.key.id" }) {
				QuerySpec linkQuery = new QuerySpec(ShadowLink.class);
				linkQuery.appendWhere(new SearchCondition(ShadowLink.class, role, baselineIds), new int[] { 0 });
				links.addAll(PersistenceHelper.manager.find((StatementSpec) linkQuery));
			}
		}
		for (String role : new String[] { "roleAObjectRef.key.id", "roleBObjectRef.key.id" }) {
			QuerySpec contextLinkQuery = new QuerySpec(ShadowContextToContextLink.class);
			contextLinkQuery.appendWhere(new SearchCondition(ShadowContextToContextLink.class, role, SearchCondition.EQUAL, Long.valueOf(contextId)),
					new int[] { 0 });
			links.addAll(PersistenceHelper.manager.find((StatementSpec) contextLinkQuery));
		}
		PersistenceServerHelper.manager.remove(links);
		PersistenceServerHelper.manager.remove(baselines);
		PersistenceServerHelper.manager.remove(context);
	}
}
