package wt.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.access.AccessControlSurrogateMaster;
import wt.method.MethodContext;
import wt.option.ExpressionAssignableExpressionLink;
import wt.method.RemoteMethodServer;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and stores,
 * finds and deletes a persistent object through PersistenceHelper.manager against the database
 * of db.properties.
 */
public class StandardPersistenceManagerTest {

	private static MethodContext context;
	private static boolean serverFlag;

	@BeforeClass
	public static void startServices() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		ManagerServiceFactory.getDefault().startup();
		context = new MethodContext(null, null);
	}

	@AfterClass
	public static void stopServices() {
		context.freeConnection();
		context.unregister();
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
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

		PersistenceHelper.manager.delete(copy);
		PersistenceHelper.manager.delete(link);
		for (AccessControlSurrogateMaster each : new AccessControlSurrogateMaster[] { a, b, c })
			PersistenceHelper.manager.delete(each);
	}
}
