package wt.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.eff.StandardEffService;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ScheduleQueue;

/**
 * Starts the services as a method server does and adds an hourly schedule item that started two and a half hours ago
 * through the scheduling service (150): its next run is the coming hour of its period, its method arguments come back
 * in their sequence, and removing the item removes them. An item starting in a second runs its method on its schedule
 * queue and leaves a completed history. The eff service's purge item, queued on its schedule queue, is kept when the
 * service schedules its purge again at its next start.
 */
public class StandardSchedulingServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static final CountDownLatch RAN = new CountDownLatch(1);

	public static void ran(String value) {
		if ("scheduled".equals(value))
			RAN.countDown();
		else if ("fail".equals(value))
			throw new IllegalStateException(value);
	}

	@Test
	public void runsAnItemAtItsStartTimeAndRecordsItsHistory() throws Exception {
		assertEquals("COMPLETED", runOnce("scheduled"));
		assertEquals("FAILED", runOnce("fail"));
	}

	private static String runOnce(String value) throws Exception {
		long now = System.currentTimeMillis();
		ScheduleQueue queue = new ScheduleQueue();
		queue.setName("StandardSchedulingServiceTest" + now);
		queue.setEnabled(true);
		queue.setInterval(1);
		queue = (ScheduleQueue) PersistenceHelper.manager.store(queue);
		ScheduleItem item = ScheduleItem.newScheduleItem();
		item.setItemName(queue.getName());
		item.setQueueName(queue.getName());
		item.setMethod(StandardSchedulingServiceTest.class.getName(), "ran");
		item.setStartDate(new Timestamp(now + 1000L));
		item.setToBeRun(1);
		PrimitiveArg arg = PrimitiveArg.newPrimitiveArg();
		arg.setArgVal(new wt.queue.MethodArgument(String.class, value));
		item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[] { arg });
		try {
			if ("scheduled".equals(value))
				assertTrue("the scheduled item did not run", RAN.await(30, TimeUnit.SECONDS));
			String code = null;
			for (long deadline = System.currentTimeMillis() + 30_000L; (code == null || "EXECUTING".equals(code)) && System.currentTimeMillis() < deadline; Thread.sleep(200L)) {
				Enumeration histories = SchedulingHelper.service.getItemHistories(item);
				code = histories.hasMoreElements() ? ((ScheduleHistory) histories.nextElement()).getInstanceStatus().getCode() : null;
			}
			assertFalse(SchedulingHelper.service.isQueueEntryActive(item));
			return code;
		}
		finally {
			SchedulingHelper.service.removeItem(item);
			PersistenceHelper.manager.delete(queue);
		}
	}

	@Test
	public void effPurgeItemIsKeptAtTheNextStart() throws Exception {
		long before = purgeItemId();
		java.lang.reflect.Method ensure = StandardEffService.class.getDeclaredMethod("ensureAuditPurging");
		ensure.setAccessible(true);
		ensure.invoke(new StandardEffService());
		assertEquals(before, purgeItemId());
	}

	private static long purgeItemId() throws Exception {
		QuerySpec query = new QuerySpec(ScheduleItem.class);
		query.appendWhere(new SearchCondition(ScheduleItem.class, ScheduleItem.ITEM_NAME, SearchCondition.EQUAL, "purgeOrphanedEffAudits"), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(query);
		assertEquals(1, result.size());
		return PersistenceHelper.getObjectIdentifier((ScheduleItem) result.nextElement()).getId();
	}

	@Test
	public void addsAPeriodicItemWithItsArguments() throws Exception {
		long now = System.currentTimeMillis();
		ScheduleItem item = ScheduleItem.newScheduleItem();
		item.setItemName("StandardSchedulingServiceTest" + now);
		item.setQueueName("schedulingQueue");
		item.setMethod(StandardSchedulingServiceTest.class.getName(), "run");
		item.setStartDate(new Timestamp(now - 9_000_000L));
		item.setPeriodicity(1);
		item.setMeasurementUnit(2);
		item.setToBeRun(-1);
		PrimitiveArg second = PrimitiveArg.newPrimitiveArg();
		second.setSequenceNumber(2);
		PrimitiveArg first = PrimitiveArg.newPrimitiveArg();
		first.setSequenceNumber(1);
		item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[] { second, first });
		try {
			assertEquals(now + 1_800_000L, item.getNextTime().getTime(), 60_000L);
			assertTrue(SchedulingHelper.service.isQueueEntryActive(item));
			Enumeration args = SchedulingHelper.service.getItemMethodArgs(item);
			assertEquals(1, ((ScheduleMethodArg) args.nextElement()).getSequenceNumber());
			assertEquals(2, ((ScheduleMethodArg) args.nextElement()).getSequenceNumber());
		}
		finally {
			SchedulingHelper.service.removeItem(item);
		}
		assertFalse(SchedulingHelper.service.getItemMethodArgs(item).hasMoreElements());
	}
}
