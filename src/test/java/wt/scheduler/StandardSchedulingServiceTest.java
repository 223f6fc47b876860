package wt.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Enumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Starts the services as a method server does and adds an hourly schedule item that started two and a half hours ago
 * through the scheduling service (150): its next run is the coming hour of its period, its method arguments come back
 * in their sequence, and removing the item removes them.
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
