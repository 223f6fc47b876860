package wt.jfreechart.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.Assume;
import org.junit.Test;

import wt.jfreechart.SingleItemTableXYDataset;

/**
 * Opens CPUTimeApplet under AppletFrame as the README does and hands it two samples of a method server's processor
 * count and CPU time, as DataSources.getCpuTimeData answers them: the chart shows the CPU use between them in percent.
 */
public class CPUTimeAppletTest {

	@Test
	public void chartsTheCpuUseBetweenTwoSamples() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Map<String, String> params = new HashMap<>();
		params.put("title", "CPU");
		params.put("fetchInterval", "3600");
		CPUTimeApplet applet = new CPUTimeApplet();
		AppletFrame[] frame = new AppletFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new AppletFrame(applet, params);
			frame[0].start();
		});
		try {
			applet.addData(new SingleItemTableXYDataset(new String[] { "ms1:Procs", "ms1:CpuTime" }, 1000L, new Number[] { 2, 5_000_000_000L }));
			applet.addData(new SingleItemTableXYDataset(new String[] { "ms1:Procs", "ms1:CpuTime" }, 2000L, new Number[] { 2, 6_000_000_000L }));
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(frame[0].isShowing());
				XYDataset shown = ((ChartPanel) applet.getContentPane().getComponent(0)).getChart().getXYPlot().getDataset();
				assertEquals(1, shown.getSeriesCount());
				assertEquals("ms1", shown.getSeriesKey(0));
				assertEquals(50.0, shown.getYValue(0, 0), 1e-9);
			});
		}
		finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
