package wt.clients.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.Timestamp;
import java.util.ListResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.clients.AppletHost;
import wt.fc.PersistenceHelper;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;

public class SchedPanelTest {

	/** The log and schedule texts that a calling program hands the panel. */
	public static class Texts extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] { { "schedulelogheader", "Item" }, { "scheduleTimeTitle", "Test schedule" } };
		}
	}

	@BeforeClass
	public static void startServices() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		EventQueue.invokeAndWait(InProcessServer::stop);
	}

	@Test
	public void showsLocalizedButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("SchedPanel test");
		try {
			SchedPanel panel = AppletHost.show(frame, SchedPanel::new, 940, 280);
			assertTrue(panel.isShowing());
			assertTrue(panel.schedList.isShowing());
			assertEquals("Create", panel.createButt.getText());
			assertEquals("Log", panel.logButt.getText());
			assertEquals("Refresh", panel.refreshButt.getText());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void listsAPeriodicItemInWordsAndUpdateShowsItsPeriod() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			try {
				ScheduleItem item = ScheduleItem.newScheduleItem();
				item.setItemName("SchedPanelTest" + System.nanoTime());
				item.setQueueName("schedulingQueue");
				item.setMethod(SchedPanelTest.class.getName(), "run");
				item.setStartDate(new Timestamp(System.currentTimeMillis() + 86_400_000L));
				item.setToBeRun(-1);
				item.setPeriodicity(90120);
				item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[0]);
				Frame frame = new Frame("SchedPanel periodic test");
				try {
					SchedPanel panel = shown(frame, "run");
					assertEquals(1, panel.schedList.getNumberOfRows());
					assertEquals("1 day 1 hour 2 minutes", panel.schedList.getCellText(0, 1).trim());
					panel.updateButt.dispatchEvent(new ActionEvent(panel.updateButt, ActionEvent.ACTION_PERFORMED, "Update"));
					GenericSchedTimeFrame update = null;
					for (Window w : Window.getWindows())
						if (w instanceof GenericSchedTimeFrame && w.isShowing())
							update = (GenericSchedTimeFrame) w;
					update.dispose();
					assertEquals("1 1 2", update.daySpin.getCurrentText() + " " + update.hourSpin.getCurrentText() + " " + update.minSpin.getCurrentText());
				}
				finally {
					frame.dispose();
					SchedulingHelper.service.removeItem(item);
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void showsTheLastStatusOfAPeriodicItemThatRan() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			try {
				ScheduleItem item = ScheduleItem.newScheduleItem();
				item.setItemName("SchedPanelTest" + System.nanoTime());
				item.setQueueName("schedulingQueue");
				item.setMethod(SchedPanelTest.class.getName(), "ran");
				item.setStartDate(new Timestamp(System.currentTimeMillis() + 86_400_000L));
				item.setToBeRun(-1);
				item.setPeriodicity(3600);
				item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[0]);
				Frame frame = new Frame("SchedPanel status test");
				try {
					StandardSchedulingService.executeItem(PersistenceHelper.getObjectIdentifier(item));
					assertEquals("Completed", shown(frame, "ran").schedList.getCellText(0, 3));
				}
				finally {
					frame.dispose();
					SchedulingHelper.service.removeItem(item);
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void listsTheNextRunTimeWithoutALogBundle() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			try {
				ScheduleItem item = ScheduleItem.newScheduleItem();
				item.setItemName("SchedPanelTest" + System.nanoTime());
				item.setQueueName("schedulingQueue");
				item.setMethod(SchedPanelTest.class.getName(), "run");
				item.setStartDate(new Timestamp(System.currentTimeMillis() + 86_400_000L));
				item.setToBeRun(-1);
				item.setPeriodicity(3600);
				item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[0]);
				Frame frame = new Frame("SchedPanel default log bundle test");
				try {
					SchedPanel panel = new SchedPanel();
					panel.setTargetMethod(SchedPanelTest.class.getName() + ".run");
					panel.setQueueName("schedulingQueue");
					panel.setschedRB(Texts.class.getName());
					frame.add(panel);
					frame.setSize(940, 280);
					frame.setVisible(true);
					panel.refreshList();
					assertEquals(4, panel.schedList.getNumberOfCols());
					assertEquals("1 hour", panel.schedList.getCellText(0, 0).trim());
					assertFalse(panel.schedList.getCellText(0, 1).trim().isEmpty());
				}
				finally {
					frame.dispose();
					SchedulingHelper.service.removeItem(item);
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void deleteWithoutASelectedRowKeepsTheItems() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			try {
				ScheduleItem item = ScheduleItem.newScheduleItem();
				item.setItemName("SchedPanelTest" + System.nanoTime());
				item.setQueueName("schedulingQueue");
				item.setMethod(SchedPanelTest.class.getName(), "run");
				item.setStartDate(new Timestamp(System.currentTimeMillis() + 86_400_000L));
				item.setToBeRun(-1);
				item.setPeriodicity(3600);
				item = SchedulingHelper.service.addItem(item, new ScheduleMethodArg[0]);
				Frame frame = new Frame("SchedPanel delete test");
				try {
					SchedPanel panel = shown(frame, "run");
					panel.schedList.deselectAll();
					panel.deleteButt_ActionPerformed(new ActionEvent(panel.deleteButt, ActionEvent.ACTION_PERFORMED, "Delete"));
					assertEquals(1, panel.schedList.getNumberOfRows());
				}
				finally {
					frame.dispose();
					SchedulingHelper.service.removeItem(item);
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	public static void ran() {
	}

	private static SchedPanel shown(Frame frame, String method) {
		SchedPanel panel = new SchedPanel();
		panel.setTargetMethod(SchedPanelTest.class.getName() + "." + method);
		panel.setQueueName("schedulingQueue");
		panel.setLogRB(Texts.class.getName());
		panel.setschedRB(Texts.class.getName());
		frame.add(panel);
		frame.setSize(940, 280);
		frame.setVisible(true);
		panel.refreshList();
		return panel;
	}
}
