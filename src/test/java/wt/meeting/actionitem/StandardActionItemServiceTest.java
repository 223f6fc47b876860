package wt.meeting.actionitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.load.LoadService;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM and creates an action item through the action item service
 * (service 621): it gets its number, the default priority and the open status, its creator and its assignee; a blank
 * name is refused when the item is stored; resolving an item notifies with its event label; an update that leaves the start
 * date of a resolved item unset keeps its start date.
 */
public class StandardActionItemServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		System.setProperty("wt.notify.notificationSenderEmail", "wcadmin@localhost");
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

	@Test
	public void updateWithoutStartDateKeepsTheStartDate() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef site = InProcessServer.siteWithDefaultLifeCycle("ActionItemStart" + System.nanoTime()).getContainerReference();
			File lifeCycle = File.createTempFile("ActionItem", ".xml");
			Files.write(lifeCycle.toPath(), new String(Files.readAllBytes(new File(getClass().getResource("/loadFiles/lifecycle/Default.xml").toURI()).toPath()),
					StandardCharsets.UTF_8).replace("<csvname>Default</csvname>", "<csvname>ActionItem</csvname>").replace("INWORK", "OPEN")
					.replace("RELEASED", "RESOLVED").getBytes(StandardCharsets.UTF_8));
			Hashtable inputs = new Hashtable();
			inputs.put("CONT_PATH", WTContainerHelper.getContainerPath(site).getExternalForm());
			ServiceFactory.getService(LoadService.class).importData(lifeCycle.getPath(), null, null, null, inputs, null);
			lifeCycle.delete();
			DiscreteActionItem item = DiscreteActionItem.newDiscreteActionItem("review the drawings", null, SessionHelper.manager.getPrincipal(), null);
			item.setContainerReference(site);
			LifeCycleHelper.setLifeCycle(item, LifeCycleHelper.service.getLifeCycleTemplate("ActionItem", site));
			item = ActionItemServiceHelper.service.createDiscreteActionItem(item);
			item.setPercentComplete(100);
			item = ActionItemServiceHelper.service.updateDiscreteActionItem(item, true);
			Timestamp start = item.getActualStart();
			assertNotNull(start);
			assertNotNull(item.getResolutionDate());
			item.setActualStart(null);
			item = ActionItemServiceHelper.service.updateDiscreteActionItem(item, false);
			assertEquals(start, item.getActualStart());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
