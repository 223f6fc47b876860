package wt.fc.association;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.fc.BinaryLink;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.option.ExpressionAssignableExpressionLink;
import wt.services.ServiceFactory;

/**
 * Copies the links of an object onto its clone through service 120, which finds them through the required data service
 * (121).
 */
public class StandardAssociationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void copiesLinksOntoClones() throws Exception {
		AccessControlSurrogateMaster a = stored();
		AccessControlSurrogateMaster b = stored();
		AccessControlSurrogateMaster clone = stored();
		Class linkClass = ExpressionAssignableExpressionLink.class;
		ExpressionAssignableExpressionLink link = new ExpressionAssignableExpressionLink();
		link.setRoleAObject(a);
		link.setRoleBObject(b);
		link.setMemberId("m1");
		PersistenceHelper.manager.store(link);
		WTArrayList originals = new WTArrayList();
		originals.add(a);
		WTArrayList clones = new WTArrayList();
		clones.add(clone);
		ServiceFactory.getService(AssociationServiceSvr.class).copyLinks(originals,
				new RoleDescriptor[] { WTIntrospector.getLinkInfo(linkClass).getRoleA() }, clones);
		QueryResult copies = PersistenceHelper.manager.find(linkClass, clone, WTIntrospector.getLinkInfo(linkClass).getRoleA().getName(), b);
		assertEquals(1, copies.size());
		BinaryLink copy = (BinaryLink) copies.nextElement();
		PersistenceHelper.manager.delete(copy);
		PersistenceHelper.manager.delete(link);
		for (AccessControlSurrogateMaster each : new AccessControlSurrogateMaster[] { a, b, clone })
			PersistenceHelper.manager.delete(each);
	}

	private static AccessControlSurrogateMaster stored() throws Exception {
		return (AccessControlSurrogateMaster) PersistenceHelper.manager.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
	}
}
