package wt.dataops.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Asks the MBean to clean the content of a site that no replica has: it queues the task on its queue through the task
 * service, and the queue runs it.
 */
public class RemoveInaccessibleContentTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void queuedTaskRuns() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			assertNull(QueueHelper.manager.getQueue("CleanUpReplicatedItemQueue"));
			ProcessingQueue queue = QueueHelper.manager.createQueue("CleanUpReplicatedItemQueue");
			try {
				QueueHelper.manager.setInterval(queue, 1);
				new RemoveInaccessibleContent().removeInaccessibleReplicatedContent("NoSuchSite" + System.nanoTime());
				assertEquals(1, queue.getTotalEntryCount());
				long deadline = System.currentTimeMillis() + 30_000L;
				while (queue.getTotalEntryCount() > 0 && System.currentTimeMillis() < deadline)
					Thread.sleep(200L);
				assertEquals(0, queue.getTotalEntryCount());
			}
			finally {
				QueueHelper.manager.deleteEntries(queue);
				PersistenceHelper.manager.delete(queue);
			}
		}
	}
}
