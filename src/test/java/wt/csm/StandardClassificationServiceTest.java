package wt.csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.csm.navigation.service.StandardClassificationService;
import wt.fc.PersistenceHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and walks a stored classification node's children and
 * their default views through ClassificationHelper.service.
 */
public class StandardClassificationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void childrenOfANodeComeAsViewsWithTheirParent() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(ClassificationHelper.service) instanceof StandardClassificationService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ClassificationNode root = ClassificationNode.newClassificationNode();
			root.setName("CsmRoot" + System.nanoTime());
			root = (ClassificationNode) PersistenceHelper.manager.store(root);
			ClassificationNode child = ClassificationNode.newClassificationNode();
			child.setName("CsmChild" + System.nanoTime());
			child.setParent(root);
			child = (ClassificationNode) PersistenceHelper.manager.store(child);
			try {
				ClassificationNodeNodeView[] children = ClassificationHelper.service
						.getClassificationNodeChildren(ClassificationObjectsFactory.newClassificationNodeNodeView(root));
				assertEquals(1, children.length);
				assertEquals(child.getName(), children[0].getName());
				ClassificationNodeDefaultView view = ClassificationHelper.service.getClassificationNodeDefaultView(children[0]);
				assertEquals(PersistenceHelper.getObjectIdentifier(root), view.getParentID());
				assertEquals(0, ClassificationHelper.service.getClassificationNodeChildren(children[0]).length);
			} finally {
				PersistenceHelper.manager.delete(child);
				PersistenceHelper.manager.delete(root);
			}
		}
	}
}
