package wt.jfreechart.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.Assume;
import org.junit.Test;

public class TimeSeriesChartAppletTest {

    private static ChartPanel findChartPanel(final Container container) {
        for (final Component c : container.getComponents()) {
            if (c instanceof ChartPanel)
                return (ChartPanel) c;
            if (c instanceof Container) {
                final ChartPanel p = findChartPanel((Container) c);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    @Test
    public void showsChartInFrame() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Map<String, String> params = new HashMap<>();
        params.put("title", "Active contexts");
        params.put("fetchInterval", "3600");
        final TimeSeriesChartApplet applet = new TimeSeriesChartApplet();
        final AppletFrame[] frame = new AppletFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new AppletFrame(applet, params);
            frame[0].start();
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(frame[0].isShowing());
                final ChartPanel panel = findChartPanel(applet);
                assertTrue(panel != null && panel.isShowing());
                assertTrue("Active contexts".equals(panel.getChart().getTitle().getText()));
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void keepsPointsWhilePaintingReadsThem() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Map<String, String> params = new HashMap<>();
        params.put("fetchInterval", "3600");
        params.put("maxDataAge", "2");
        final TimeSeriesChartApplet applet = new TimeSeriesChartApplet();
        final AppletFrame[] frame = new AppletFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new AppletFrame(applet, params);
            frame[0].start();
        });
        try {
            final long now = System.currentTimeMillis();
            final DefaultXYDataset sample = new DefaultXYDataset();
            sample.addSeries("CPU", new double[][] { { now - 500, now }, { 4, 5 } });
            applet.addData(sample);
            SwingUtilities.invokeAndWait(() -> {
                // reads the count and then the point, as the plot's painting does
                final XYDataset shown = findChartPanel(applet).getChart().getXYPlot().getDataset();
                final int count = shown.getItemCount(0);
                final Thread fetch = new Thread(() -> applet.addData(null));
                try {
                    Thread.sleep(2100);
                    fetch.start();
                    fetch.join();
                } catch (final InterruptedException e) {
                    throw new AssertionError(e);
                }
                assertEquals(now, shown.getX(0, count - 1).longValue());
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }
}
