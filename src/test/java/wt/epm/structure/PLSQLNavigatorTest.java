package wt.epm.structure;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.option.ExpressionAssignableExpressionLink;

/**
 * Starts the services of wt.services.properties in this JVM and navigates a stored link through
 * PLSQLNavigator.navigate, which calls the stored function EPMStructurePK.navigate.
 */
public class PLSQLNavigatorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void navigatesStoredLink() throws Exception {
		AccessControlSurrogateMaster a = (AccessControlSurrogateMaster) PersistenceHelper.manager.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		AccessControlSurrogateMaster b = (AccessControlSurrogateMaster) PersistenceHelper.manager.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		ExpressionAssignableExpressionLink link = new ExpressionAssignableExpressionLink();
		link.setRoleAObject(a);
		link.setRoleBObject(b);
		link = (ExpressionAssignableExpressionLink) PersistenceHelper.manager.store(link);
		try {
			ObjectIdentifier aId = PersistenceHelper.getObjectIdentifier(a);
			List found = PLSQLNavigator.navigate(new NavigateQuery(new long[] { aId.getId() }, ExpressionAssignableExpressionLink.class, LinkProxy.RoleB));
			assertEquals(1, found.size());
			LinkProxy proxy = (LinkProxy) found.get(0);
			assertEquals(PersistenceHelper.getObjectIdentifier(link), proxy.getObjectId());
			assertEquals(aId, proxy.getRoleA());
			assertEquals(PersistenceHelper.getObjectIdentifier(b), proxy.getRoleB());
		} finally {
			PersistenceHelper.manager.delete(link);
			PersistenceHelper.manager.delete(a);
			PersistenceHelper.manager.delete(b);
		}
	}
}
