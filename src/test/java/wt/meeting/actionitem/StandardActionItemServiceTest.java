package wt.meeting.actionitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.org.WTUser;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM and creates an action item through the action item service
 * (service 621): it gets its number, the default priority and the open status, its creator and its assignee; a blank
 * name is refused when the item is stored.
 */
public class StandardActionItemServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createdItemIsNumberedOpenAndAssigned() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTUser admin = (WTUser) SessionHelper.manager.getPrincipal();
			DiscreteActionItemInfo info = new DiscreteActionItemInfo();
			info.setItemName("check the drawings " + System.nanoTime());
			info.setAssignee(new ReferenceFactory().getReferenceString(admin));
			DiscreteActionItem item = ActionItemServiceHelper.service.createDiscreteActionItem(info);
			try {
				assertNotNull(item.getItemNumber());
				assertEquals(ActionItemStatus.OPEN, item.getStatus());
				assertEquals(ActionItemPriority.getActionItemPriorityDefault(), item.getPriority());
				assertEquals(admin, item.getCreator().getPrincipal());
				assertEquals(admin, item.getAssignee());
				ActionItem[] assigned = ActionItemServiceHelper.service.getActionItems(admin);
				assertEquals(1, Arrays.stream(assigned).filter(found -> PersistenceHelper.isEquivalent(found, item)).count());

				DiscreteActionItem blank = DiscreteActionItem.newDiscreteActionItem(" ", null, admin, null);
				try {
					PersistenceHelper.manager.store(blank);
					fail("stored an action item without a name");
				}
				catch (WTException e) {
					assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("must have a name"));
				}
			}
			finally {
				PersistenceHelper.manager.delete(item);
			}
		}
	}
}
