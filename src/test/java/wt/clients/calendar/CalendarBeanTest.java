package wt.clients.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;

import org.junit.Test;

import wt.calendar.CalendarMonth;

public class CalendarBeanTest {

	@Test
	public void showsMonthOfDateWithUserCalendar() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("CalendarBean test");
		CalendarBean[] bean = new CalendarBean[1];
		CalendarMonth month = new CalendarMonth();
		month.setWorkingDays(0x7ffffffe);
		month.setNonWorkingDays(1);
		try {
			EventQueue.invokeAndWait(() -> {
				bean[0] = new CalendarBean(new GregorianCalendar(2026, 2, 15).getTime());
				bean[0].setSize(299, 249);
				bean[0].setUserCalendar(month);
				frame.add(bean[0]);
				frame.setSize(320, 300);
				frame.setVisible(true);
			});
			CalendarBean b = bean[0];
			assertTrue(b.isShowing());
			assertEquals(12, b.combo.getItemCount());
			assertEquals(2, b.combo.getSelectedIndex());
			assertEquals(2026, b.sc.getCurrent());
			BufferedImage image = new BufferedImage(299, 249, BufferedImage.TYPE_INT_RGB);
			EventQueue.invokeAndWait(() -> b.paintComponent(image.getGraphics()));
		}
		finally {
			frame.dispose();
		}
	}
}
