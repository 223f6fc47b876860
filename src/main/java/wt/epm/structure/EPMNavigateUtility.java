package wt.epm.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.epm.util.EPMCache;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.config.ConfigSpec;

public class EPMNavigateUtility {

	private static final int BATCH_SIZE = 1000;

	public static Object navigate(WTCollection seeds, Relationship relationship, QuerySpec postQuerySpec, NavigateResultProcessor processor,
			boolean expand) throws WTException {
		if (!expand)
			processor.clearPreviousResults();
		long[] ids = getKeys(seeds, relationship.getRole());
		Class linkClass = relationship.getLinkClass();
		relationship = narrowToQuery(relationship, postQuerySpec);
		for (int from = 0; from < ids.length; from += BATCH_SIZE) {
			QuerySpec query = (postQuerySpec == null) ? new QuerySpec() : (QuerySpec) postQuerySpec.clone();
			for (int i = 0; i < query.getFromClause().getCount(); i++)
				query.setSelect(i, false);
			int idx = query.getFromClause().getPosition(linkClass);
			if (idx == -1)
				idx = query.addClassList(linkClass, false);
			if (query.getConditionCount() > 0)
				query.appendAnd();
			if (query.getFromClause().getPosition(relationship.getOtherSideClass()) != -1) {
				relationship.getOtherSideRole().appendJoinCriteria(query, linkClass);
				query.appendAnd();
			}
			long[] batch = Arrays.copyOfRange(ids, from, Math.min(ids.length, from + BATCH_SIZE));
			query.appendWhere(new SearchCondition(linkClass, relationship.getRole().getKeyAttribute(), batch), new int[] { idx });
			processor.selectWhatToReturn(relationship, query);
			PersistenceServerHelper.manager.query(query, processor);
			processor.processResults(seeds);
		}
		return processor.getResults();
	}

	public static QueryResult navigate(Persistable seed, Relationship relationship, QuerySpec postQuerySpec, boolean onlyOtherSide)
			throws WTException {
		return (QueryResult) navigate(getId(seed), relationship, postQuerySpec, new QueryResultProcessor(onlyOtherSide), false);
	}

	public static WTKeyedMap navigate(WTCollection seeds, Relationship relationship, QuerySpec postQuerySpec, boolean onlyOtherSide)
			throws WTException {
		NavigateResultProcessor processor = onlyOtherSide ? (NavigateResultProcessor) new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false)
				: new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false);
		return (WTKeyedMap) navigate(seeds, relationship, postQuerySpec, processor, false);
	}

	public static WTKeyedMap navigate(WTCollection seeds, Relationship relationship, QuerySpec postQuerySpec, boolean onlyOtherSide,
			ConfigSpec configSpec) throws WTException {
		NavigateResultProcessor processor = onlyOtherSide
				? (NavigateResultProcessor) new NavigateCollectors.Iterations(configSpec, new WTKeyedHashMap(), false)
				: new NavigateCollectors.LinksIterations(configSpec, new WTKeyedHashMap());
		return (WTKeyedMap) navigate(seeds, relationship, postQuerySpec, processor, false);
	}

	public static QueryResult navigateMasterToIteration(WTCollection seeds, Relationship relationship, QuerySpec postQuerySpec,
			boolean onlyOtherSide, ConfigSpec configSpec) throws WTException {
		List results = new ArrayList();
		NavigateResultProcessor processor = onlyOtherSide ? (NavigateResultProcessor) new NavigateCollectors.Iterations(configSpec, results)
				: new NavigateCollectors.LinksIterations(configSpec, results);
		navigate(seeds, relationship, postQuerySpec, processor, false);
		return toQueryResult(results);
	}

	public static QueryResult navigateToIteration(WTCollection seeds, Relationship relationship, QuerySpec postQuerySpec,
			boolean onlyOtherSide, ConfigSpec configSpec) throws WTException {
		List links = (List) navigate(seeds, relationship, postQuerySpec, new NavigateCollectors.LinksObjects(new ArrayList()), false);
		Relationship.Role otherSide = relationship.getOtherSideRole();
		Set masterIds = new LinkedHashSet();
		for (Iterator it = links.iterator(); it.hasNext();) {
			Persistable other = otherSide.getReference((BinaryLink) it.next()).getObject();
			if (other instanceof Iterated)
				masterIds.add(((Iterated) other).getMasterReference().getKey());
		}
		EPMCache.IterationCache selected = new EPMCache.IterationCache(configSpec);
		selected.find(masterIds, false);
		List results = new ArrayList();
		for (Iterator it = links.iterator(); it.hasNext();) {
			BinaryLink link = (BinaryLink) it.next();
			Persistable other = otherSide.getReference(link).getObject();
			if (other instanceof Iterated) {
				ObjectIdentifier masterId = (ObjectIdentifier) ((Iterated) other).getMasterReference().getKey();
				if (!PersistenceHelper.getObjectIdentifier(other).equals(selected.getIterationId(masterId)))
					continue;
			}
			results.add(onlyOtherSide ? (Object) other : new Persistable[] { link, other });
		}
		return toQueryResult(results);
	}

	public static WTCollection getId(Persistable seed) throws WTException {
		WTCollection seeds = new WTArrayList(1);
		seeds.add(seed);
		return seeds;
	}

	public static WTCollection getIds(QueryResult result) throws WTException {
		return new WTArrayList(result.getObjectVectorIfc().getVector());
	}

	private static Relationship narrowToQuery(Relationship relationship, QuerySpec postQuerySpec) throws WTException {
		if (postQuerySpec == null)
			return relationship;
		Class otherSide = relationship.getOtherSideClass();
		if (postQuerySpec.getFromClause().getPosition(otherSide) != -1)
			return relationship;
		for (int i = 0; i < postQuerySpec.getFromClause().getCount(); i++) {
			Class queried = postQuerySpec.getClassAt(i);
			if (queried != null && queried != relationship.getLinkClass() && otherSide.isAssignableFrom(queried))
				return relationship.narrowOtherSide(queried);
		}
		return relationship;
	}

	private static long[] getKeys(WTCollection seeds, Relationship.Role role) throws WTException {
		Set keys = new LinkedHashSet();
		for (Iterator it = seeds.referenceIterator(); it.hasNext();) {
			WTReference ref = (WTReference) it.next();
			Object key = ref.getKey();
			if (role.isVersioned())
				keys.add(Long.valueOf((key instanceof VersionForeignKey) ? ((VersionForeignKey) key).getBranchId()
						: ((Iterated) ref.getObject()).getBranchIdentifier()));
			else {
				ObjectIdentifier oid = (key instanceof ObjectIdentifier) ? (ObjectIdentifier) key
						: PersistenceHelper.getObjectIdentifier(ref.getObject());
				if (oid != null)
					keys.add(Long.valueOf(oid.getId()));
			}
		}
		long[] ids = new long[keys.size()];
		int i = 0;
		for (Iterator it = keys.iterator(); it.hasNext();)
			ids[i++] = ((Long) it.next()).longValue();
		return ids;
	}

	private static QueryResult toQueryResult(Collection results) {
		ObjectVector vector = new ObjectVector();
		for (Iterator it = results.iterator(); it.hasNext();)
			vector.addElement(it.next());
		return new QueryResult(vector);
	}

	public static class QueryResultProcessor implements NavigateResultProcessor {

		private final List results = new ArrayList();
		private final NavigateResultProcessor collector;

		public QueryResultProcessor(boolean onlyOtherSide) {
			collector = onlyOtherSide ? (NavigateResultProcessor) new NavigateCollectors.OtherSideObjects(results)
					: new NavigateCollectors.LinksObjects(results);
		}

		public void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException {
			collector.selectWhatToReturn(relationship, query);
		}

		public void addElement(Object row) throws WTException {
			collector.addElement(row);
		}

		public int size() {
			return collector.size();
		}

		public void clearPreviousResults() {
			collector.clearPreviousResults();
		}

		public void processResults(WTCollection ids) throws WTException {
			collector.processResults(ids);
		}

		public Object getResults() {
			return toQueryResult(results);
		}
	}
}
