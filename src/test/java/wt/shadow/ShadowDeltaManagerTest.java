package wt.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.delta.DeltaManager;
import wt.delta.DeltaManagerImpl;
import wt.delta.DeltaType;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;

/**
 * A delta manager registers its new objects as the shadow baseline of its context; a child context then sees a modified
 * object as CHANGED (its update count is its freshness) and a dropped one as ABSENT, and deleting the registrations
 * removes the contexts.
 */
public class ShadowDeltaManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stop() {
		InProcessServer.stop();
	}

	@Test
	public void childContextSeesChangesAgainstTheRegisteredBaseline() throws Exception {
		ShadowTarget changed = ShadowTarget.newShadowTarget("changed");
		ShadowTarget dropped = ShadowTarget.newShadowTarget("dropped");
		PersistenceServerHelper.manager.insert(changed);
		PersistenceServerHelper.manager.insert(dropped);
		WTHashSet objects = new WTHashSet();
		objects.add(ObjectReference.newObjectReference(changed));
		objects.add(ObjectReference.newObjectReference(dropped));
		String parentName = "ShadowDeltaManagerTest" + System.nanoTime();
		DeltaManager parent = DeltaManagerImpl.newDeltaManager(parentName, null, objects);
		assertEquals(2, parent.getDeltaListManager().get(DeltaType.NEW).size());
		assertEquals(2, parent.getShadowManager().registerObjects(DeltaType.NEW).size());
		parent.getShadowManager().commitRegistration();

		PersistenceHelper.manager.modify(changed);
		objects.remove(ObjectReference.newObjectReference(dropped));
		String childName = parentName + " child";
		DeltaManager child = DeltaManagerImpl.newDeltaManager(childName, parentName, objects);
		WTCollection absent = child.getDeltaListManager().get(DeltaType.ABSENT);

		assertTrue(child.getDeltaListManager().get(DeltaType.CHANGED).contains(ObjectReference.newObjectReference(changed)));
		assertEquals(1, absent.size());
		assertTrue(absent.contains(ObjectReference.newObjectReference(dropped)));
		child.deleteRegistration();
		parent.deleteRegistration();
		assertFalse(child.contextExists(childName));
		assertFalse(child.contextExists(parentName));
	}
}
