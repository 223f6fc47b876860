package wt.clients.ixb.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;

public class IXBImportFrameTest {
    @Test
    public void importFrameShows() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ExchangeContainer container = ExchangeContainer.newExchangeContainer();
        container.setName("Site");
        final WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
        final IXBImportFrame[] frame = new IXBImportFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new IXBImportFrame(ref);
            frame[0].pack();
            frame[0].setVisible(true);
        });
        try {
            assertTrue(frame[0].isShowing());
            assertEquals(ResourceBundle.getBundle("wt.clients.ixb.ixbResource").getString("26"), frame[0].getTitle());
        } finally {
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
