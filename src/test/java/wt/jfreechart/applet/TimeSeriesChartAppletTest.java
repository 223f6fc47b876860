package wt.jfreechart.applet;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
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
}
