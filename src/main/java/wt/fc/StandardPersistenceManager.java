package wt.fc;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.batch.BatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.MembershipLink;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.pds.AbstractPersistableList;
import wt.pds.AccessController;
import wt.pds.AccessControllerProcessor;
import wt.pds.InvalidAssociationException;
import wt.pds.PartialResultException;
import wt.pds.ResultBuilder;
import wt.pds.SQLDatabasePds;
import wt.pds.StandardACProcessor;
import wt.pds.SourceIdJoinCondition;
import wt.pds.pdsResource;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.pom.pomResource;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassTableExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompoundQuerySpec;
import wt.query.NavigateSpec;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.template.ReportTemplateViewHelper;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionToObjectLink;
import wt.vc.VersionToVersionLink;

public class StandardPersistenceManager extends StandardManager implements PersistenceManager, PersistenceManagerSvr
{
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String CLASSNAME = StandardPersistenceManager.class.getName();
	private static final Logger LOGGER = LogR.getLogger("wt.fc.general");
	private static final Map<Long, List<Object>> PAGING_SESSIONS = new ConcurrentHashMap<Long, List<Object>>();
	private static final Map<Class, SequencePool> SEQUENCE_POOLS = new ConcurrentHashMap<Class, SequencePool>();
	private static final Object DELETING_KEY = new Object();
	private static volatile List<LinkInfo> linkTables;
	private static final String[] EVENT_TYPES = { PersistenceManagerEvent.PRE_STORE, PersistenceManagerEvent.POST_STORE,
		PersistenceManagerEvent.PRE_MODIFY, PersistenceManagerEvent.POST_MODIFY, PersistenceManagerEvent.PRE_DELETE,
		PersistenceManagerEvent.POST_DELETE, PersistenceManagerEvent.PRE_REMOVE, PersistenceManagerEvent.PRE_INSERT, PersistenceManagerEvent.INSERT,
		PersistenceManagerEvent.UPDATE, PersistenceManagerEvent.REMOVE, PersistenceManagerEvent.PREPARE_FOR_MODIFICATION,
		PersistenceManagerEvent.INFLATE_RESULT, PersistenceManagerEvent.COPY_LINK, PersistenceManagerEvent.CLEANUP_LINK };

	public static StandardPersistenceManager newStandardPersistenceManager() throws WTException
	{
		StandardPersistenceManager instance = new StandardPersistenceManager();
		instance.initialize();
		return instance;
	}

	public static void resetPersistInfoState(Object persistInfoState)
	{
		if (persistInfoState instanceof Map)
		{
			for (Object each : ((Map) persistInfoState).entrySet())
			{
				Map.Entry entry = (Map.Entry) each;
				((Persistable) entry.getKey()).setPersistInfo((PersistInfo) entry.getValue());
			}
		}
	}

	public static boolean requiresInflate(String packageName, String[] displayAttributes)
	{
		if (displayAttributes == null)
			return true;
		for (String attribute : displayAttributes)
		{
			if (attribute != null && attribute.startsWith(packageName))
				return true;
		}
		return false;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	@Override
	public void registerEvents(ManagerService managerService)
	{
		for (String type : EVENT_TYPES)
			managerService.addEventBranch(PersistenceManagerEvent.generateEventKey(type), PersistenceManagerEvent.class.getName(), type);
	}

	@Override
	protected void performStartupProcess() throws ManagerException
	{
		ReportTemplateViewHelper.registerListeners(getManagerService());
	}

	private void dispatch(String type, Object target) throws WTException
	{
		if (getManagerService() == null)
			return;
		PersistenceManagerEvent event = new PersistenceManagerEvent(type, target);
		if (target instanceof WTCollection || target instanceof WTKeyedMap)
			getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
		else
			getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	private static PersistentObjectManager pom() throws WTException
	{
		PersistentObjectManager pom = PersistentObjectManager.getPom();
		if (pom == null)
			throw new PersistenceException(RESOURCE, fcResource.PERSISTENCE_ERROR, null);
		return pom;
	}

	private static WTCollection single(Persistable obj)
	{
		WTArrayList objects = new WTArrayList(1);
		objects.add(obj);
		return objects;
	}

	private static Persistable first(QueryResult result)
	{
		return result.hasMoreElements() ? (Persistable) result.nextElement() : null;
	}

	private Object write(String preEvent, String postEvent, Object target, WTCollection objects, boolean insert) throws WTException
	{
		return write(preEvent, postEvent, target, objects, insert, (Map) Transaction.getInContext(AbstractPersistableList.CREATE_STAMP_MAP_KEY, false, false),
			(Map) Transaction.getInContext(AbstractPersistableList.MODIFY_STAMP_MAP_KEY, false, false));
	}

	private Object write(String preEvent, String postEvent, Object target, WTCollection objects, boolean insert, Map createStamps, Map modifyStamps)
		throws WTException
	{
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			if (PersistenceManagerEvent.POST_DELETE.equals(postEvent))
				trx.getLocalMap().put(DELETING_KEY, objects);
			dispatch(preEvent, target);
			if (insert)
			{
				dispatch(PersistenceManagerEvent.PRE_INSERT, objects);
				pom().insert(objects, createStamps, modifyStamps);
				dispatch(PersistenceManagerEvent.INSERT, objects);
			}
			else if (PersistenceManagerEvent.POST_DELETE.equals(postEvent))
			{
				WTHashSet dangling = new WTHashSet();
				WTKeyedHashMap leftovers = leftoverLinks(objects, dangling);
				remove(objects);
				cleanupLinks(leftovers, dangling);
			}
			else
				update(objects, true);
			dispatch(postEvent, target);
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		return target;
	}

	private WTKeyedHashMap leftoverLinks(WTCollection objects, WTSet dangling) throws WTException
	{
		Map<Long, Persistable> byId = new HashMap<Long, Persistable>();
		for (Iterator it = objects.persistableIterator(); it.hasNext();)
		{
			Persistable obj = (Persistable) it.next();
			byId.put(Long.valueOf(PersistenceHelper.getObjectIdentifier(obj).getId()), obj);
		}
		List<WTCollection> deleting = new ArrayList<WTCollection>();
		for (Object each : Transaction.findAllInContext(DELETING_KEY))
			deleting.add((WTCollection) ((Transaction) each).getLocalMap().get(DELETING_KEY));
		WTKeyedHashMap leftovers = new WTKeyedHashMap();
		List<Object[]> candidates = new ArrayList<Object[]>();
		Set<String> tables = new HashSet<String>();
		for (LinkInfo info : linkTables())
		{
			for (RoleDescriptor role : new RoleDescriptor[] { info.getRoleA(), info.getRoleB() })
			{
				if (!role.isOwner() || versionRole(info.getConcreteClass(), info.isRoleA(role.getName())))
					continue;
				WTArrayList ends = new WTArrayList();
				for (Persistable obj : byId.values())
				{
					if (role.getValidClass().isInstance(obj))
						ends.add(obj);
				}
				if (ends.isEmpty())
					continue;
				candidates.add(new Object[] { info, role, ends });
				tables.add(SQLDatabasePds.getTableName(info.getConcreteClass()));
			}
		}
		if (candidates.isEmpty())
			return leftovers;
		WTConnection connection = PersistentObjectManager.getUserConnection();
		tables = connection.getPds().existingTables(connection, tables);
		for (Object[] candidate : candidates)
		{
			LinkInfo info = (LinkInfo) candidate[0];
			RoleDescriptor role = (RoleDescriptor) candidate[1];
			WTArrayList ends = (WTArrayList) candidate[2];
			if (!tables.contains(SQLDatabasePds.getTableName(info.getConcreteClass())))
				continue;
			QuerySpec spec = new QuerySpec(info.getConcreteClass());
			try
			{
				spec.setDescendantsIncluded(false, 0);
			}
			catch (WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
			spec.appendWhere(new SourceIdJoinCondition(0, role.getName(), ends), new int[] { 0 });
			for (QueryResult result = query(spec); result.hasMoreElements();)
			{
				BinaryLink link = (BinaryLink) result.nextElement();
				if (deleting.stream().anyMatch(batch -> batch.contains(link)))
					continue;
				boolean roleA = info.isRoleA(role.getName());
				// a link whose other end is unreadable is removed without the CLEANUP_LINK event, whose listeners follow both ends
				if ((roleA ? link.getRoleBObjectRef() : link.getRoleAObjectRef()) == null)
				{
					dangling.add(link);
					continue;
				}
				WTReference end = roleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
				Persistable key = byId.get(Long.valueOf(end.getKey().getId()));
				WTSet keyLinks = (WTSet) leftovers.get(key);
				if (keyLinks == null)
					leftovers.put(key, keyLinks = new WTHashSet());
				keyLinks.add(link);
			}
		}
		return leftovers;
	}

	private void cleanupLinks(WTKeyedHashMap leftovers, WTSet dangling) throws WTException
	{
		if (leftovers.isEmpty() && dangling.isEmpty())
			return;
		WTHashSet links = new WTHashSet(dangling);
		for (Object each : leftovers.values())
			links.addAll((WTSet) each);
		remove(links);
		if (!leftovers.isEmpty())
			dispatch(PersistenceManagerEvent.CLEANUP_LINK, leftovers);
	}

	private static List<LinkInfo> linkTables() throws WTException
	{
		if (linkTables == null)
		{
			List<LinkInfo> tables = new ArrayList<LinkInfo>();
			for (ClassInfo info : WTIntrospector.getClassInfo(BinaryLink.class).getDescendentInfos())
			{
				if (info instanceof LinkInfo && info.isConcrete() && info.isPersistable() && !ForeignKeyLink.class.isAssignableFrom(info.getConcreteClass()))
					tables.add((LinkInfo) info);
			}
			linkTables = tables;
		}
		return linkTables;
	}

	private static boolean versionRole(Class linkClass, boolean roleA)
	{
		return VersionToVersionLink.class.isAssignableFrom(linkClass) || (roleA ? VersionToObjectLink.class : ObjectToVersionLink.class).isAssignableFrom(linkClass);
	}

	public Persistable store(Persistable obj) throws WTException
	{
		return (Persistable) write(PersistenceManagerEvent.PRE_STORE, PersistenceManagerEvent.POST_STORE, obj, single(obj), true);
	}

	public Persistable store(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException
	{
		Map<Object, Object> createStamps = new IdentityHashMap<Object, Object>();
		Map<Object, Object> modifyStamps = new IdentityHashMap<Object, Object>();
		createStamps.put(obj, createStamp);
		modifyStamps.put(obj, modifyStamp);
		return (Persistable) write(PersistenceManagerEvent.PRE_STORE, PersistenceManagerEvent.POST_STORE, obj, single(obj), true, createStamps, modifyStamps);
	}

	public WTCollection store(WTCollection objects) throws WTException
	{
		return (WTCollection) write(PersistenceManagerEvent.PRE_STORE, PersistenceManagerEvent.POST_STORE, objects, objects, true);
	}

	public Persistable modify(Persistable obj) throws WTException
	{
		return (Persistable) write(PersistenceManagerEvent.PRE_MODIFY, PersistenceManagerEvent.POST_MODIFY, obj, single(obj), false);
	}

	public WTCollection modify(WTCollection objects) throws WTException
	{
		return (WTCollection) write(PersistenceManagerEvent.PRE_MODIFY, PersistenceManagerEvent.POST_MODIFY, objects, objects, false);
	}

	public Persistable save(Persistable obj) throws WTException
	{
		return PersistenceHelper.isPersistent(obj) ? modify(obj) : store(obj);
	}

	public WTCollection save(WTCollection objects) throws WTException
	{
		WTArrayList stored = new WTArrayList();
		WTArrayList modified = new WTArrayList();
		for (Iterator it = objects.persistableIterator(); it.hasNext();)
		{
			Persistable obj = (Persistable) it.next();
			if (PersistenceHelper.isPersistent(obj))
				modified.add(obj);
			else
				stored.add(obj);
		}
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			if (!stored.isEmpty())
				store(stored);
			if (!modified.isEmpty())
				modify(modified);
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		return objects;
	}

	public Persistable delete(Persistable obj) throws WTException
	{
		return (Persistable) write(PersistenceManagerEvent.PRE_DELETE, PersistenceManagerEvent.POST_DELETE, obj, single(obj), false);
	}

	public void delete(WTCollection objects) throws WTException
	{
		write(PersistenceManagerEvent.PRE_DELETE, PersistenceManagerEvent.POST_DELETE, objects, objects, false);
	}

	public WTSet delete(WTSet objects) throws WTException
	{
		delete((WTCollection) objects);
		return objects;
	}

	public WTCollection prepareForModification(WTCollection objects) throws WTException
	{
		dispatch(PersistenceManagerEvent.PREPARE_FOR_MODIFICATION, objects);
		return objects;
	}

	public Persistable refresh(Persistable obj) throws WTException
	{
		return restore(obj, true, false, true);
	}

	public Persistable refresh(Persistable obj, boolean fullRefresh, boolean inPlace) throws WTException
	{
		Persistable restored = restore(obj, true, false, true, fullRefresh);
		if (!inPlace || restored == obj)
			return restored;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				((Externalizable) restored).writeExternal(out);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
			{
				((Externalizable) obj).readExternal(in);
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new WTException(e);
		}
		return obj;
	}

	public Persistable refresh(ObjectIdentifier objId) throws WTException
	{
		return restore(objId, true);
	}

	public Persistable refresh(ObjectIdentifier objId, boolean fullRefresh) throws WTException
	{
		return restore(objId, true);
	}

	public Persistable lockAndRefresh(Persistable obj) throws WTException
	{
		return restore(obj, true, true, true);
	}

	public String getNextSequence(Class sequenceClass) throws WTException
	{
		return String.valueOf(SEQUENCE_POOLS.computeIfAbsent(sequenceClass, SequencePool::new).next());
	}

	public QueryResult find(StatementSpec statement) throws WTException
	{
		Map<ResultBuilder, AccessControllerProcessor> hidden = hideMarkedForDelete(statement);
		QueryResult result;
		try
		{
			result = query(statement);
		}
		finally
		{
			restoreProcessors(hidden);
		}
		dispatch(PersistenceManagerEvent.INFLATE_RESULT, result);
		result.reset();
		return result;
	}

	public void inflate(QueryResult result, java.util.Vector displayAttributes) throws WTException
	{
		if (getManagerService() != null)
		{
			PersistenceManagerEvent event = new PersistenceManagerEvent(PersistenceManagerEvent.INFLATE_RESULT, result,
					(String[]) displayAttributes.toArray(new String[displayAttributes.size()]));
			getManagerService().dispatchVetoableEvent(event, event.getEventKey());
		}
		result.reset();
	}

	public ObjectVectorIfc find(StatementSpec statement, ObjectVectorIfc result) throws WTException
	{
		Map<ResultBuilder, AccessControllerProcessor> hidden = hideMarkedForDelete(statement);
		try
		{
			return query(statement, result);
		}
		finally
		{
			restoreProcessors(hidden);
		}
	}

	public WTCollection find(StatementSpec statement, WTCollection result) throws WTException
	{
		Map<ResultBuilder, AccessControllerProcessor> hidden = hideMarkedForDelete(statement);
		try
		{
			return query(statement, result);
		}
		finally
		{
			restoreProcessors(hidden);
		}
	}

	public ResultProcessor find(StatementSpec statement, ResultProcessor result) throws WTException
	{
		Map<ResultBuilder, AccessControllerProcessor> hidden = hideMarkedForDelete(statement);
		try
		{
			return query(statement, result);
		}
		finally
		{
			restoreProcessors(hidden);
		}
	}

	private static Map<ResultBuilder, AccessControllerProcessor> hideMarkedForDelete(StatementSpec statement)
	{
		Map<ResultBuilder, AccessControllerProcessor> unset = new IdentityHashMap<ResultBuilder, AccessControllerProcessor>();
		if (MarkForDeleteAccessController.isBypassMarkforDeleteController())
			return unset;
		collectBuilders(statement, unset);
		unset.values().removeIf(processor -> processor != null);
		for (ResultBuilder builder : unset.keySet())
			builder.setAccessControllerProcessor(new StandardACProcessor(MarkForDeleteAccessController.MARK_FOR_DELETE_ACCESS_CONTROLLER));
		return unset;
	}

	private static void restoreProcessors(Map<ResultBuilder, AccessControllerProcessor> previous)
	{
		for (Map.Entry<ResultBuilder, AccessControllerProcessor> entry : previous.entrySet())
			entry.getKey().setAccessControllerProcessor(entry.getValue());
	}

	public QueryResult find(Class linkClass, Persistable obj1, String obj1Role, Persistable obj2) throws WTException
	{
		LinkInfo info = WTIntrospector.getLinkInfo(linkClass);
		if (info.getRole(obj1Role) == null)
			throw new InvalidAssociationException(pdsResource.class.getName(), pdsResource.NOT_A_ROLE, new Object[] { obj1Role, linkClass.getName() });
		QuerySpec spec = new QuerySpec(linkClass);
		spec.appendWhere(new SourceIdJoinCondition(0, obj1Role, obj1), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SourceIdJoinCondition(0, info.getOtherRole(info.getRole(obj1Role)).getName(), obj2), new int[] { 0 });
		return find(spec);
	}

	public QueryResult navigate(Persistable obj, String role, Class linkClass) throws WTException
	{
		return navigate(obj, role, linkClass, true);
	}

	public QueryResult navigate(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException
	{
		if (onlyOtherSide && MembershipLink.MEMBER_ROLE.equals(role) && MembershipLink.class.isAssignableFrom(linkClass)
				&& obj instanceof WTGroup)
			return new QueryResult(new ObjectVector(new Vector(Collections.list(OrganizationServicesHelper.manager.members((WTGroup) obj, false)))));
		return PersistenceHelper.navigate(obj, role, linkClass, onlyOtherSide);
	}

	public QueryResult navigate(Persistable obj, String role, QuerySpec criteria) throws WTException
	{
		return navigate(obj, role, criteria, true);
	}

	public QueryResult navigate(Persistable obj, String role, QuerySpec criteria, boolean onlyOtherSide) throws WTException
	{
		Class linkClass = criteria.getClassAt(PersistenceHelper.NAVIGATE_RESULT_LINK_INDEX);
		NavigateSpec spec = PersistenceHelper.buildNavigateSpec(obj, role, linkClass, onlyOtherSide);
		spec.appendWhereClause(criteria);
		LinkVector links = new LinkVector(obj, onlyOtherSide, WTIntrospector.getLinkInfo(linkClass), role);
		return new QueryResult((LinkVector) find(spec, links));
	}

	private List<Object> rows(StatementSpec statement) throws WTException
	{
		QuerySpec limited = (statement instanceof QuerySpec && ((QuerySpec) statement).getQueryLimit() > 0) ? (QuerySpec) statement : null;
		int limit = (limited == null) ? -1 : limited.getQueryLimit();
		List<Object> rows;
		if (limited == null)
			rows = select(statement);
		else
		{
			limited.setQueryLimit(limit + 1);
			try
			{
				rows = select(statement);
			}
			finally
			{
				limited.setQueryLimit(limit);
			}
		}
		boolean partial = limit > 0 && rows.size() > limit;
		if (partial)
			rows.subList(limit, rows.size()).clear();
		ResultBuilder builder = statement.getResultBuilder();
		if (builder != null && builder.getObjectTable() != null)
			builder.getObjectTable().record(rows);
		if (partial)
		{
			ObjectVector fetched = new ObjectVector();
			for (Object row : rows)
				fetched.addElement(row);
			throw new PartialResultException(limit, new QueryResult(fetched));
		}
		return rows;
	}

	private List<Object> select(StatementSpec statement) throws WTException
	{
		if (statement instanceof CompositeQuerySpec)
		{
			LinkedHashSet<Object> rows = new LinkedHashSet<Object>();
			for (Object component : ((CompositeQuerySpec) statement).getComponents())
				rows.addAll(select((StatementSpec) component));
			return new ArrayList<Object>(rows);
		}
		if (statement instanceof CompoundQuerySpec)
		{
			CompoundQuerySpec compound = (CompoundQuerySpec) statement;
			SetOperator operator = compound.getSetOperator();
			List<Object> rows = null;
			for (Object component : compound.getComponents())
			{
				List<Object> next = select((StatementSpec) component);
				Set<Object> keys = new HashSet<Object>();
				for (Object row : next)
					keys.add(rowKey(row));
				if (rows == null)
					rows = next;
				else if (SetOperator.INTERSECT.equals(operator))
					rows.removeIf(row -> !keys.contains(rowKey(row)));
				else if (SetOperator.MINUS.equals(operator))
					rows.removeIf(row -> keys.contains(rowKey(row)));
				else
					rows.addAll(next);
			}
			if (rows == null)
				return new ArrayList<Object>();
			if (SetOperator.UNION_ALL.equals(operator))
				return rows;
			Set<Object> seen = new HashSet<Object>();
			rows.removeIf(row -> !seen.add(rowKey(row)));
			return rows;
		}
		WTConnection connection = PersistentObjectManager.getUserConnection();
		return connection.getPds().query(connection, (QuerySpec) statement);
	}

	private static Object rowKey(Object row)
	{
		return (row instanceof Object[]) ? Arrays.asList((Object[]) row) : row;
	}

	public QueryResult query(StatementSpec statement) throws WTException
	{
		if (statement instanceof BasicPageableQuerySpec)
		{
			BasicPageableQuerySpec pageable = (BasicPageableQuerySpec) statement;
			List<Object> rows = rows(pageable.getPrimaryStatement());
			if (pageable.getPagingSnapshotQueryLimit() > 0 && rows.size() > pageable.getPagingSnapshotQueryLimit())
				rows.subList(pageable.getPagingSnapshotQueryLimit(), rows.size()).clear();
			PagingSession session = PagingSession.newPagingSession();
			try
			{
				session.setTotalCount(rows.size());
			}
			catch (WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
			Transaction trx = new Transaction();
			try
			{
				trx.start();
				store(session);
				PageResults.write(session.getSessionId(), rows);
				trx.commit();
				trx = null;
			}
			finally
			{
				if (trx != null)
					trx.rollback();
			}
			PAGING_SESSIONS.put(Long.valueOf(session.getSessionId()), rows);
			return page(session.getSessionId(), rows, pageable.getOffset(), pageable.getRange());
		}
		if (statement instanceof PagingSessionSpec)
		{
			PagingSessionSpec paging = (PagingSessionSpec) statement;
			Long session = Long.valueOf(paging.getSessionId());
			List<Object> rows = PAGING_SESSIONS.get(session);
			if (rows == null)
			{
				rows = PageResults.read(paging.getSessionId());
				PAGING_SESSIONS.put(session, rows);
			}
			return page(paging.getSessionId(), rows, paging.getOffset(), paging.getRange());
		}
		return new QueryResult((ObjectVectorIfc) query(statement, new ObjectVector()));
	}

	private static PagingQueryResult page(long session, List<Object> rows, int offset, int range)
	{
		ObjectVector page = new ObjectVector();
		int end = (range <= 0) ? rows.size() : Math.min(rows.size(), offset + range);
		for (int i = Math.max(offset, 0); i < end; i++)
			page.addElement(rows.get(i));
		return new PagingQueryResult(page, session, rows.size());
	}

	public static Map<Long, List<Object>> getPagingSessionCache()
	{
		return PAGING_SESSIONS;
	}

	public ObjectVectorIfc query(StatementSpec statement, ObjectVectorIfc result) throws WTException
	{
		for (Object row : rows(statement))
			result.addElement(row);
		return result;
	}

	public QueryResult query(StatementSpec statement, AccessControllerProcessor processor) throws WTException
	{
		AccessController controller = (processor == null) ? null : processor.getAccessController();
		if (controller == null)
			return query(statement);
		Map<ResultBuilder, AccessControllerProcessor> previous = new IdentityHashMap<ResultBuilder, AccessControllerProcessor>();
		collectBuilders(statement, previous);
		for (ResultBuilder builder : previous.keySet())
			builder.setAccessControllerProcessor(processor);
		try
		{
			return filter(statement, controller.getFilter());
		}
		finally
		{
			for (Map.Entry<ResultBuilder, AccessControllerProcessor> entry : previous.entrySet())
				entry.getKey().setAccessControllerProcessor(entry.getValue());
		}
	}

	private static void collectBuilders(StatementSpec statement, Map<ResultBuilder, AccessControllerProcessor> builders)
	{
		if (statement instanceof CompoundQuerySpec || statement instanceof CompositeQuerySpec)
		{
			List components = (statement instanceof CompoundQuerySpec) ? ((CompoundQuerySpec) statement).getComponents() : ((CompositeQuerySpec) statement).getComponents();
			for (Object component : components)
				collectBuilders((StatementSpec) component, builders);
		}
		else if (statement instanceof QuerySpec)
			builders.put(statement.getResultBuilder(), statement.getResultBuilder().getAccessControllerProcessor());
	}

	private QueryResult filter(StatementSpec statement, FilterResultProcessor filter) throws WTException
	{
		if (filter == null)
			return query(statement);
		final ObjectVector accessible = new ObjectVector();
		try
		{
			filter.setResultProcessor(new ResultProcessor()
			{
				public void addElement(Object element)
				{
					accessible.addElement(element);
				}

				public int size()
				{
					return accessible.size();
				}
			});
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		for (Object row : rows(statement))
			filter.addElement(row);
		filter.filter();
		return new QueryResult(accessible);
	}

	public ResultProcessor query(StatementSpec statement, ResultProcessor result) throws WTException
	{
		for (Object row : rows(statement))
			result.addElement((row instanceof Object[]) ? row : new Object[] { row });
		return result;
	}

	public WTCollection query(StatementSpec statement, WTCollection result) throws WTException
	{
		for (Object row : rows(statement))
		{
			Object[] key = (row instanceof Object[]) ? (Object[]) row : null;
			if (key != null && key.length == 2 && key[0] instanceof String && key[1] instanceof Number)
				result.add(ObjectIdentifier.newObjectIdentifier((String) key[0], ((Number) key[1]).longValue()));
			else
				result.addElement(row);
		}
		return result;
	}

	public Persistable restore(ObjectIdentifier oid) throws WTException
	{
		return restore(oid, true);
	}

	public Persistable restore(ObjectIdentifier oid, boolean checkAccess) throws WTException
	{
		Persistable obj = first(query(oidQuery(oid.getReferencedClass(), oid.getId(), false)));
		if (obj == null)
			throw new ObjectNoLongerExistsException(null, RESOURCE, fcResource.OBJECT_NO_LONGER_EXISTS, oid);
		return obj;
	}

	public Persistable restore(Persistable obj) throws WTException
	{
		return restore(obj, true, false, true);
	}

	public Persistable restore(Persistable obj, boolean checkAccess, boolean lock, boolean refresh) throws WTException
	{
		return restore(obj, checkAccess, lock, refresh, true);
	}

	public Persistable restore(Persistable obj, boolean checkAccess, boolean lock, boolean refresh, boolean inflate) throws WTException
	{
		if (!refresh && !lock)
			return obj;
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
		if (oid == null || !PersistenceHelper.isPersistent(obj))
			throw new PersistenceException("wt.pom.pomResource", pomResource.OBJECT_NOT_PERSISTENT, new Object[] { obj });
		Persistable restored = first(query(oidQuery(obj.getClass(), oid.getId(), lock)));
		if (restored == null)
			throw new ObjectNoLongerExistsException(null, RESOURCE, fcResource.OBJECT_NO_LONGER_EXISTS, oid);
		return refresh ? restored : obj;
	}

	private static QuerySpec oidQuery(Class objClass, long id, boolean lock) throws WTException
	{
		QuerySpec spec = new QuerySpec(objClass);
		spec.appendWhere(new SearchCondition(objClass, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
		spec.setLock(lock);
		return spec;
	}

	public void lock(Persistable obj) throws WTException
	{
		lock(obj, true);
	}

	public void lock(Persistable obj, boolean wait) throws WTException
	{
		if (wait)
			pom().lock(obj);
		else
			pom().lock(obj, 0, 1);
	}

	public void lock(Persistable obj, int timeout, int attempts) throws WTException
	{
		pom().lock(obj, timeout, attempts);
	}

	public void lock(Persistable obj, int timeout, boolean wait) throws WTException
	{
		pom().lock(obj, wait ? timeout : 0, 1);
	}

	public void lock(Class persistableClass) throws WTException
	{
		WTConnection connection = PersistentObjectManager.getUserConnection();
		try
		{
			for (Class each : SQLDatabasePds.concreteClasses(new ClassTableExpression(persistableClass), true))
			{
				String table = SQLDatabasePds.getTableName(each);
				if (connection.getPds().getColumns(connection, table) != null)
					connection.getPds().executeUpdate(connection, "LOCK TABLE " + SQLDatabasePds.quote(table) + " IN EXCLUSIVE MODE", new ArrayList<Object>());
			}
		}
		catch (SQLException e)
		{
			throw connection.getPds().handleException(connection, e);
		}
	}

	public QueryResult expand(Persistable obj, String role, QuerySpec linkQuery, boolean onlyOtherSide) throws WTException
	{
		return navigate(obj, role, linkQuery, onlyOtherSide);
	}

	public QueryResult expand(Persistable obj, String role, Class linkClass, boolean onlyOtherSide) throws WTException
	{
		return navigate(obj, role, linkClass, onlyOtherSide);
	}

	public int execute(BatchSpec spec) throws WTException
	{
		WTConnection connection = PersistentObjectManager.getUserConnection();
		return connection.getPds().execute(connection, spec);
	}

	public void remove(Persistable obj) throws WTException
	{
		remove(single(obj));
	}

	public void remove(WTCollection objects) throws WTException
	{
		dispatch(PersistenceManagerEvent.PRE_REMOVE, objects);
		pom().remove(objects);
		dispatch(PersistenceManagerEvent.REMOVE, objects);
	}

	public void insert(Persistable obj) throws WTException
	{
		insert(single(obj));
	}

	public void insert(WTCollection objects) throws WTException
	{
		dispatch(PersistenceManagerEvent.PRE_INSERT, objects);
		pom().insert(objects, (Map) Transaction.getInContext(AbstractPersistableList.CREATE_STAMP_MAP_KEY, false, false),
			(Map) Transaction.getInContext(AbstractPersistableList.MODIFY_STAMP_MAP_KEY, false, false));
		dispatch(PersistenceManagerEvent.INSERT, objects);
	}

	public void update(Persistable obj) throws WTException
	{
		update(single(obj), true);
	}

	public void update(Persistable obj, boolean changeModifyStamp) throws WTException
	{
		update(single(obj), changeModifyStamp);
	}

	public void update(Persistable obj, String attribute, Object value) throws WTException
	{
		PropertyDescriptor descriptor = WTIntrospector.getClassInfo(obj.getClass()).getPropertyDescriptor(attribute);
		if (descriptor != null && descriptor.getWriteMethod() != null)
		{
			try
			{
				descriptor.getWriteMethod().invoke(obj, value);
			}
			catch (ReflectiveOperationException e)
			{
				throw new WTException(e);
			}
		}
		pom().update(obj, attribute);
	}

	public void update(WTCollection objects) throws WTException
	{
		update(objects, true);
	}

	public void update(WTCollection objects, boolean changeModifyStamp) throws WTException
	{
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			pom().update(objects, changeModifyStamp);
			dispatch(PersistenceManagerEvent.UPDATE, objects);
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
	}

	public WTValuedHashMap copyLink(WTValuedMap linkMap) throws WTException
	{
		WTValuedHashMap copies = (linkMap instanceof WTValuedHashMap) ? (WTValuedHashMap) linkMap : new WTValuedHashMap(linkMap);
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			insert(copies.wtValues());
			dispatch(PersistenceManagerEvent.COPY_LINK, copies);
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		return copies;
	}

	public BinaryLink copyLink(BinaryLink link, Persistable roleObject, String role, Persistable otherRoleObject) throws WTException
	{
		BinaryLink copy = PersistenceServerHelper.newCopyLink(link, roleObject, role, otherRoleObject);
		WTValuedHashMap copies = new WTValuedHashMap();
		copies.put(link, copy);
		copyLink(copies);
		return copy;
	}
}
