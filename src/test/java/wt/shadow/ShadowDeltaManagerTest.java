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

	@Test
	public void removingAnAbsentObjectKeepsTheOtherAbsentOnes() throws Exception {
		ShadowTarget kept = ShadowTarget.newShadowTarget("kept");
		ShadowTarget first = ShadowTarget.newShadowTarget("first");
		ShadowTarget second = ShadowTarget.newShadowTarget("second");
		PersistenceServerHelper.manager.insert(kept);
		PersistenceServerHelper.manager.insert(first);
		PersistenceServerHelper.manager.insert(second);
		WTHashSet objects = new WTHashSet();
		objects.add(ObjectReference.newObjectReference(kept));
		objects.add(ObjectReference.newObjectReference(first));
		objects.add(ObjectReference.newObjectReference(second));
		String parentName = "ShadowDeltaManagerTest" + System.nanoTime();
		DeltaManager parent = DeltaManagerImpl.newDeltaManager(parentName, null, objects);
		parent.getShadowManager().registerObjects(DeltaType.NEW);
		parent.getShadowManager().commitRegistration();

		objects.remove(ObjectReference.newObjectReference(first));
		objects.remove(ObjectReference.newObjectReference(second));
		DeltaManager child = DeltaManagerImpl.newDeltaManager(parentName + " child", parentName, objects);
		assertTrue(child.getDeltaListManager().remove(DeltaType.ABSENT, ObjectReference.newObjectReference(first)));
		WTCollection absent = child.getDeltaListManager().get(DeltaType.ABSENT);

		assertEquals(1, absent.size());
		assertTrue(absent.contains(ObjectReference.newObjectReference(second)));
		child.deleteRegistration();
		parent.deleteRegistration();
	}
}
