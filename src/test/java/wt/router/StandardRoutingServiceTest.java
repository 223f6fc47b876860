package wt.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.intersvrcom.CCSUpgradeEvent;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Starts the services as a method server does and dispatches a router event as the inter-server communication
 * service does for a checksum upgrade: the routing service (230) queues the event's target method on its queue (polled
 * every second here), whose thread runs it with the event's arguments.
 */
public class StandardRoutingServiceTest {

	private static final CountDownLatch RAN = new CountDownLatch(1);
	private static volatile Serializable[] ranWith;

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	public static void run(Serializable context, Serializable[] args) {
		ranWith = args;
		RAN.countDown();
	}

	@Test
	public void routedEventRunsItsTarget() throws Exception {
		CCSUpgradeEvent event = CCSUpgradeEvent.newCCSUpgradeEvent(StandardRoutingServiceTest.class.getName() + ".run", new Serializable[] { "site", "checksum" });
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ProcessingQueue queue = QueueHelper.manager.getQueue("RoutingQueue");
			QueueHelper.manager.setInterval(queue == null ? QueueHelper.manager.createQueue("RoutingQueue") : queue, 1);
			((StandardRoutingService) ManagerServiceFactory.getDefault().getManager(StandardRoutingService.class)).getManagerService().dispatchVetoableEvent(event,
					event.getEventKey());
		}
		assertTrue("the routed method did not run", RAN.await(30, TimeUnit.SECONDS));
		assertArrayEquals(new Serializable[] { "site", "checksum" }, ranWith);
	}
}
