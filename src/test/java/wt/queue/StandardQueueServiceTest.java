package wt.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does, queues an
 * entry on a new processing queue and waits until the queue's pool thread has run it.
 */
public class StandardQueueServiceTest {

	private static final CountDownLatch RAN = new CountDownLatch(1);
	private static volatile String ranWith;
	private static volatile String ranIn;

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	public static void run(String value) {
		ranWith = value;
		ranIn = Thread.currentThread().getName();
		RAN.countDown();
	}

	@Test
	public void queuedEntryRuns() throws Exception {
		ProcessingQueue queue = QueueHelper.manager.createQueue("StandardQueueServiceTest" + System.currentTimeMillis());
		try {
			QueueHelper.manager.setInterval(queue, 1);
			queue.addEntry(null, "run", StandardQueueServiceTest.class.getName(),
					new Class[] { String.class }, new Object[] { "queued" });
			assertTrue("the queue did not run its entry", RAN.await(30, TimeUnit.SECONDS));
			assertEquals("queued", ranWith);
			assertTrue(ranIn, ranIn.startsWith(queue.getName() + ".PoolQueueThread"));
			long deadline = System.currentTimeMillis() + 10_000L;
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
