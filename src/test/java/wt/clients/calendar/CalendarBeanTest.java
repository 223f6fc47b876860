package wt.clients.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Calendar;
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

	@Test
	public void pressOnADayCellSelectsThatDay() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("CalendarBean press");
		CalendarBean[] bean = new CalendarBean[1];
		try {
			EventQueue.invokeAndWait(() -> {
				bean[0] = new CalendarBean(new GregorianCalendar(2026, 2, 15).getTime());
				frame.setLayout(null);
				frame.add(bean[0]);
				frame.setSize(320, 300);
				frame.setVisible(true);
				bean[0].setBounds(0, 0, 299, 249);
			});
			CalendarBean b = bean[0];
			GregorianCalendar march = new GregorianCalendar(2026, 2, 1);
			int first = (march.get(Calendar.DAY_OF_WEEK) - b.calendar.getFirstDayOfWeek() + 7) % 7;
			// 40 by 35 pixel cells right of the 19 pixel week strip; a point in the right part of row 2, column 5
			int x = 19 + 5 * 40 + 35;
			int y = 3 * 35 + 17;
			EventQueue.invokeAndWait(() -> {
				for (MouseListener l : b.getMouseListeners())
					l.mousePressed(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false));
			});
			assertArrayEquals(new Object[] {Integer.valueOf(2 * 7 + 5 - first + 1)}, b.getSelectedObjects());
		}
		finally {
			frame.dispose();
		}
	}
}
