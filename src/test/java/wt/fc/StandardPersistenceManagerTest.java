package wt.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.events.KeyedEventListener;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteProximity;
import wt.option.ExpressionAssignableExpressionLink;
import wt.pds.ClassJoinCondition;
import wt.pds.PartialResultException;
import wt.pds.QuerySpecStatementBuilder;
import wt.query.ArrayExpression;
import wt.query.ArrayTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.KeywordExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and stores,
 * finds and deletes a persistent object through PersistenceHelper.manager against the database
 * of db.properties.
 */
public class StandardPersistenceManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult find(ObjectIdentifier oid) throws Exception {
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id",
				SearchCondition.EQUAL, Long.valueOf(oid.getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void storesFindsAndDeletes() throws Exception {
		AccessControlSurrogateMaster master = AccessControlSurrogateMaster.newAccessControlSurrogateMaster();
		master = (AccessControlSurrogateMaster) PersistenceHelper.manager.store(master);
		assertTrue(PersistenceHelper.isPersistent(master));
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(master);

		QueryResult found = find(oid);
		assertEquals(1, found.size());
		AccessControlSurrogateMaster read = (AccessControlSurrogateMaster) found.nextElement();
		assertEquals(oid, PersistenceHelper.getObjectIdentifier(read));
		assertEquals(master.getPersistInfo().getCreateStamp(), read.getPersistInfo().getCreateStamp());

		PersistenceHelper.manager.delete(read);
		assertFalse(PersistenceHelper.isPersistent(read));
		assertEquals(0, find(oid).size());
	}

	@Test
	public void refreshesAStaleCollectionAndRefusesADeletedMember() throws Exception {
		AccessControlSurrogateMaster master = stored();
		AccessControlSurrogateMaster stale = (AccessControlSurrogateMaster) find(PersistenceHelper.getObjectIdentifier(master)).nextElement();
		master = (AccessControlSurrogateMaster) PersistenceHelper.manager.modify(master);
		assertTrue(stale.getPersistInfo().getUpdateCount() < master.getPersistInfo().getUpdateCount());

		WTHashSet set = new WTHashSet();
		set.add(stale);
		CollectionsHelper.manager.refresh(set);
		Persistable refreshed = (Persistable) set.persistableIterator().next();
		assertEquals(master.getPersistInfo().getUpdateCount(), refreshed.getPersistInfo().getUpdateCount());

		PersistenceHelper.manager.delete(master);
		try {
			CollectionsHelper.manager.refresh(set);
			fail("a deleted member passed the refresh");
		}
		catch (WTException expected) {
		}
	}

	@Test
	public void countComesBackAsTheFunctionsType() throws Exception {
		AccessControlSurrogateMaster master = stored();
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		int index = spec.appendClassList(AccessControlSurrogateMaster.class, false);
		spec.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression()), false);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { index });
		Object[] row = (Object[]) PersistenceServerHelper.manager.query(spec).nextElement();
		PersistenceHelper.manager.delete(master);
		assertEquals(BigDecimal.ONE, row[0]);
	}

	@Test
	public void rowIsAnArrayUnlessTheSpecNamesItsClass() throws Exception {
		AccessControlSurrogateMaster master = stored();
		SearchCondition byId = new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId()));
		QuerySpec set = new QuerySpec();
		set.appendWhere(byId, new int[] { set.appendClassList(AccessControlSurrogateMaster.class, true) });
		QuerySpec named = new QuerySpec(AccessControlSurrogateMaster.class);
		named.appendWhere(byId, new int[] { named.addClassList(AccessControlSurrogateMaster.class, true) });
		Persistable[] row = (Persistable[]) PersistenceHelper.manager.find(set).nextElement();
		set.setQuerySet(false);
		Object single = PersistenceHelper.manager.find(set).nextElement();
		QueryResult found = PersistenceHelper.manager.find(named);
		PersistenceHelper.manager.delete(master);
		assertEquals(master, row[0]);
		assertEquals(master, single);
		assertEquals(1, found.size());
		assertEquals(master, found.nextElement());
	}

	private static AccessControlSurrogateMaster stored() throws Exception {
		return (AccessControlSurrogateMaster) PersistenceHelper.manager.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
	}

	@Test
	public void findsAndCopiesLinkBetweenTwoObjects() throws Exception {
		AccessControlSurrogateMaster a = stored();
		AccessControlSurrogateMaster b = stored();
		AccessControlSurrogateMaster c = stored();
		Class linkClass = ExpressionAssignableExpressionLink.class;
		ExpressionAssignableExpressionLink link = new ExpressionAssignableExpressionLink();
		link.setRoleAObject(a);
		link.setRoleBObject(b);
		link.setMemberId("m1");
		PersistenceHelper.manager.store(link);

		assertEquals(1, PersistenceHelper.manager.find(linkClass, a, "expression", b).size());
		assertEquals(1, PersistenceHelper.manager.find(linkClass, b, "member", a).size());
		assertEquals(0, PersistenceHelper.manager.find(linkClass, a, "expression", c).size());

		BinaryLink copy = PersistenceServerHelper.manager.copyLink(link, c, "member", null);
		assertTrue(PersistenceHelper.isPersistent(copy));
		QueryResult found = PersistenceHelper.manager.find(linkClass, c, "member", a);
		assertEquals(1, found.size());
		assertEquals(PersistenceHelper.getObjectIdentifier(copy), PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
		assertEquals(1, PersistenceHelper.manager.find(linkClass, a, "expression", b).size());

		ArrayExpression ids = new ArrayExpression(new long[] { PersistenceHelper.getObjectIdentifier(a).getId(), PersistenceHelper.getObjectIdentifier(c).getId() });
		ids.setBindOptimizationEnabled(true);
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"),
				SearchCondition.IN, ids), new int[] { 0 });
		assertEquals(2, PersistenceHelper.manager.find(spec).size());

		QuerySpec members = new QuerySpec();
		int master = members.appendClassList(AccessControlSurrogateMaster.class, false);
		int links = members.appendClassList(linkClass, false);
		members.appendSelectReference("thePersistInfo.theObjectIdentifier", master, true);
		((QuerySpecStatementBuilder) members.getStatementBuilder()).appendCondition(new ClassJoinCondition(links, "member", master));
		SearchCondition fromA = new SearchCondition(linkClass, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(a).getId()));
		fromA.setFromIndicies(new int[] { links }, 0);
		members.appendAnd();
		members.appendWhere(fromA, new int[] { master });
		Set<ObjectIdentifier> reached = new HashSet<ObjectIdentifier>();
		for (QueryResult refs = PersistenceHelper.manager.find(members); refs.hasMoreElements();)
			reached.add((ObjectIdentifier) ((ObjectReference) ((Object[]) refs.nextElement())[0]).getKey());
		assertEquals(new HashSet<ObjectIdentifier>(Arrays.asList(PersistenceHelper.getObjectIdentifier(b),
				PersistenceHelper.getObjectIdentifier(c))), reached);

		PersistenceHelper.manager.delete(copy);
		PersistenceHelper.manager.delete(link);
		for (AccessControlSurrogateMaster each : new AccessControlSurrogateMaster[] { a, b, c })
			PersistenceHelper.manager.delete(each);
	}

	@Test
	public void findsByNumberTableOfIds() throws Exception {
		AccessControlSurrogateMaster a = stored();
		AccessControlSurrogateMaster b = stored();
		ArrayTableExpression ids = new ArrayTableExpression();
		ids.setType(TableOfNumber.class);
		ids.setValues(new Object[] { Long.valueOf(PersistenceHelper.getObjectIdentifier(a).getId()) });
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"),
				SearchCondition.IN, ids), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(spec);
		assertEquals(1, found.size());
		assertEquals(PersistenceHelper.getObjectIdentifier(a), PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
		ids.setValues(new Object[0]);
		QuerySpec notInNone = new QuerySpec(AccessControlSurrogateMaster.class);
		notInNone.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(a).getId())), new int[] { 0 });
		notInNone.appendAnd();
		notInNone.appendWhere(new SearchCondition(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"),
				SearchCondition.NOT_IN, ids), new int[] { 0 });
		assertEquals(1, PersistenceHelper.manager.find(notInNone).size());
		PersistenceHelper.manager.delete(a);
		PersistenceHelper.manager.delete(b);
	}

	@Test
	public void sequencePoolHandsOutIncreasingValues() throws Exception {
		SequencePool pool = new SequencePool(StandardPersistenceManagerTest.class);
		long first = pool.next();
		long second = pool.next();
		assertTrue(second > first);
		assertTrue(new SequencePool(StandardPersistenceManagerTest.class).next() > second);
	}

	@Test
	public void pagesThroughQueryResults() throws Exception {
		AccessControlSurrogateMaster[] masters = { stored(), stored(), stored() };
		long[] ids = new long[masters.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = PersistenceHelper.getObjectIdentifier(masters[i]).getId();
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { 0 });
		spec.appendOrderBy(new OrderBy(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"), false));

		PagingQueryResult first = PagingSessionHelper.openPagingSession(0, 2, spec);
		assertEquals(2, first.size());
		assertEquals(3, first.getTotalSize());
		long session = first.getSessionId();
		assertEquals(3, PagingSessionHelper.getTotalCount(session));
		assertEquals(2, PagingSessionHelper.getOffset(session, new ObjectIdentifier[] { PersistenceHelper.getObjectIdentifier(masters[2]) }, 0, false));

		StandardPersistenceManager.getPagingSessionCache().remove(Long.valueOf(session));
		PagingQueryResult rest = PagingSessionHelper.fetchPagingSession(2, 2, session);
		assertEquals(1, rest.size());
		assertEquals(PersistenceHelper.getObjectIdentifier(masters[2]), PersistenceHelper.getObjectIdentifier((Persistable) rest.nextElement()));

		PagingSessionHelper.closePagingSession(session);
		for (AccessControlSurrogateMaster each : masters)
			PersistenceHelper.manager.delete(each);
	}

	@Test
	public void queryLimitGivesPartialResult() throws Exception {
		AccessControlSurrogateMaster[] masters = { stored(), stored(), stored() };
		long[] ids = new long[masters.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = PersistenceHelper.getObjectIdentifier(masters[i]).getId();
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { 0 });
		spec.setQueryLimit(2);
		try {
			PersistenceHelper.manager.find(spec);
			fail();
		} catch (PartialResultException e) {
			assertEquals(2, e.getQueryResult().size());
		}
		spec.setQueryLimit(3);
		assertEquals(3, PersistenceHelper.manager.find(spec).size());
		for (AccessControlSurrogateMaster each : masters)
			PersistenceHelper.manager.delete(each);
	}

	private static Site site(String name) throws Exception {
		Site site = Site.newSite();
		site.setName(name + System.nanoTime());
		site.setUrl("http://localhost/" + site.getName());
		return (Site) PersistenceHelper.manager.store(site);
	}

	@Test
	public void expandsThroughTargetAndLinkQuery() throws Exception {
		Site a = site("a");
		Site b = site("b");
		Site c = site("c");
		SiteProximity[] links = { SiteProximity.newSiteProximity(a, b), SiteProximity.newSiteProximity(a, c) };
		for (int i = 0; i < links.length; i++) {
			links[i].setProximityValue(i);
			PersistenceHelper.manager.store(links[i]);
		}
		QuerySpec spec = new QuerySpec(Site.class, SiteProximity.class);
		spec.appendWhere(new SearchCondition(SiteProximity.class, SiteProximity.PROXIMITY_VALUE, SearchCondition.EQUAL, 1), new int[] { 1 });
		QueryResult found = PersistenceServerHelper.manager.expand(a, SiteProximity.PROXIMITY_SITE_ROLE, spec, true);
		assertEquals(1, found.size());
		assertEquals(PersistenceHelper.getObjectIdentifier(c), PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
		assertEquals(0, PersistenceServerHelper.manager.expand(b, SiteProximity.PROXIMITY_SITE_ROLE, spec, true).size());
		for (SiteProximity link : links)
			PersistenceHelper.manager.delete(link);
		for (Site each : new Site[] { a, b, c })
			PersistenceHelper.manager.delete(each);
	}

	@Test
	public void deletingAnObjectRemovesItsLinksAndSendsThemInCleanupLink() throws Exception {
		Site a = site("a");
		Site b = site("b");
		SiteProximity link = (SiteProximity) PersistenceHelper.manager.store(SiteProximity.newSiteProximity(a, b));
		WTKeyedMap[] cleaned = new WTKeyedMap[1];
		KeyedEventListener listener = new KeyedEventListenerAdapter() {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) {
				cleaned[0] = (WTKeyedMap) ((PersistenceManagerEvent) event).getEventTarget();
			}
		};
		String key = PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.CLEANUP_LINK);
		ManagerServiceFactory.getDefault().addEventListener(listener, key);
		try {
			PersistenceHelper.manager.delete(a);
		}
		finally {
			ManagerServiceFactory.getDefault().removeEventListener(listener, key);
		}
		WTSet links = (WTSet) cleaned[0].get(a);
		assertEquals(PersistenceHelper.getObjectIdentifier(link), PersistenceHelper.getObjectIdentifier((Persistable) links.persistableIterator().next()));
		try {
			PersistenceHelper.manager.refresh(link);
			fail("the link outlived its site");
		}
		catch (ObjectNoLongerExistsException expected) {
		}
		PersistenceHelper.manager.delete(b);
	}

	@Test
	public void updateThatAListenerRefusesLeavesTheRowUnchanged() throws Exception {
		Site a = site("a");
		String url = a.getUrl();
		KeyedEventListener listener = new KeyedEventListenerAdapter() {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				throw new WTException("refused");
			}
		};
		String key = PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.UPDATE);
		ManagerServiceFactory.getDefault().addEventListener(listener, key);
		try {
			a.setUrl(url + "/changed");
			PersistenceServerHelper.manager.update(a);
			fail("the listener's refusal was lost");
		}
		catch (WTException expected) {
		}
		finally {
			ManagerServiceFactory.getDefault().removeEventListener(listener, key);
		}
		assertEquals(url, ((Site) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(a))).getUrl());
		PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(a)));
	}

	@Test
	public void removeIsSentAfterPreRemoveOnceTheRowIsGone() throws Exception {
		AccessControlSurrogateMaster master = stored();
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(master);
		StringBuilder seen = new StringBuilder();
		KeyedEventListener listener = new KeyedEventListenerAdapter() {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				try {
					seen.append(((PersistenceManagerEvent) event).getEventType()).append(find(oid).size()).append(' ');
				}
				catch (Exception e) {
					throw new WTException(e);
				}
			}
		};
		String[] keys = { PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_REMOVE), PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.REMOVE) };
		for (String key : keys)
			ManagerServiceFactory.getDefault().addEventListener(listener, key);
		try {
			PersistenceServerHelper.manager.remove(master);
		}
		finally {
			for (String key : keys)
				ManagerServiceFactory.getDefault().removeEventListener(listener, key);
		}
		assertEquals("PRE_REMOVE1 REMOVE0 ", seen.toString());
	}

	@Test
	public void findsThroughClassViewWithWhere() throws Exception {
		AccessControlSurrogateMaster a = stored();
		AccessControlSurrogateMaster b = stored();
		long idA = PersistenceHelper.getObjectIdentifier(a).getId();
		long idB = PersistenceHelper.getObjectIdentifier(b).getId();
		ClassViewExpression view = new ClassViewExpression(AccessControlSurrogateMaster.class);
		view.setWhere(new SearchCondition(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"),
				SearchCondition.IN, new ArrayExpression(new long[] { idA })));
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		int index = spec.appendFrom(view);
		spec.appendSelect(new ClassAttribute(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { index }, false);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", new long[] { idA, idB }),
				new int[] { index });
		QueryResult found = PersistenceHelper.manager.find(spec);
		assertEquals(1, found.size());
		assertEquals(idA, ((Number) ((Object[]) found.nextElement())[0]).longValue());
		PersistenceHelper.manager.delete(a);
		PersistenceHelper.manager.delete(b);
	}
}
