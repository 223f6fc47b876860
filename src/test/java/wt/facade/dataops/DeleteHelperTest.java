package wt.facade.dataops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogateMaster;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ResolutionType;
import wt.events.KeyedEventListener;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.ReferentialIntegrityException;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.WTMessage;
import wt.vc.VersionControlConflictType;

/**
 * DeleteHelper hands a conflict raised while deleting a set to the exception delegate registered as "Conflict", which
 * deletes the objects that are not in conflict and leaves the others.
 */
public class DeleteHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void aConflictLeavesItsObjectAndDeletesTheRest() throws Exception {
		AccessControlSurrogateMaster conflicting = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		AccessControlSurrogateMaster free = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		KeyedEventListener listener = new KeyedEventListenerAdapter() {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws ConflictException {
				if (((WTCollection) ((PersistenceManagerEvent) event).getEventTarget()).contains(conflicting))
					throw new ConflictException(new ConflictElement[] { new ConflictElement(VersionControlConflictType.LATEST_ITERATION_DELETE,
							new ResolutionType[] { ResolutionType.SKIP }, null, new WTMessage("wt.vc.vcResource", "0", null), conflicting) });
			}
		};
		List<Exception> logged = new ArrayList<Exception>();
		DeleteCallbackIfc callback = new DeleteCallbackIfc() {
			public void logException(Exception ex, WTSet objSet) {
				logged.add(ex);
			}

			public void logSuccessMsg(String message, WTHashSet deleted) {
			}

			public void logReferenceException(ReferentialIntegrityException ex) {
			}

			public void logRealDeleteObjectSet(WTHashSet objSet) {
			}
		};
		String key = PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE);
		ManagerServiceFactory.getDefault().addEventListener(listener, key);
		try {
			WTSet set = new WTHashSet();
			set.add(conflicting);
			set.add(free);
			DeleteHelper.removeObjectExecute(set, callback);
		}
		finally {
			ManagerServiceFactory.getDefault().removeEventListener(listener, key);
		}
		assertEquals(1, logged.size());
		assertTrue(logged.get(0) instanceof ConflictException);
		assertEquals(1, count(conflicting));
		assertEquals(0, count(free));
		PersistenceHelper.manager.delete(conflicting);
	}

	@Test
	public void anObjectOfTheFirstLevelIsDeletedOnceWhenTwoLevelsAreSet() throws Exception {
		AccessControlSurrogateMaster object = (AccessControlSurrogateMaster) PersistenceHelper.manager
				.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
		Map<Integer, String> levels = new HashMap<Integer, String>();
		levels.put(1, AccessControlSurrogateMaster.class.getName());
		levels.put(2, "wt.part.WTPartUsageLink");
		List<Exception> logged = new ArrayList<Exception>();
		DeleteCallbackIfc callback = new DeleteCallbackIfc() {
			public void logException(Exception ex, WTSet objSet) {
				logged.add(ex);
			}

			public void logSuccessMsg(String message, WTHashSet deleted) {
			}

			public void logReferenceException(ReferentialIntegrityException ex) {
			}

			public void logRealDeleteObjectSet(WTHashSet objSet) {
			}
		};
		Map<Integer, String> priorityMap = DeleteHelper.priorityMap;
		int firstPassTime = DeleteHelper.firstPassTime;
		DeleteHelper.priorityMap = levels;
		DeleteHelper.firstPassTime = 2;
		try {
			WTSet set = new WTHashSet();
			set.add(object);
			DeleteHelper.removeObjectExecute(set, callback);
		}
		finally {
			DeleteHelper.priorityMap = priorityMap;
			DeleteHelper.firstPassTime = firstPassTime;
		}
		assertEquals(new ArrayList<Exception>(), logged);
		assertEquals(0, count(object));
	}

	private static int count(Persistable object) throws Exception {
		QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
		spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
		return PersistenceHelper.manager.find(spec).size();
	}
}
