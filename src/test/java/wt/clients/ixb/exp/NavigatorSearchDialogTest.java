package wt.clients.ixb.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;

/**
 * Opens the search dialog of the export frame's object set generator "partNavigator" (registry/ixb/object_set_handlers)
 * under Xvfb, with the services started in this JVM on the event thread: its search fields are the registered ones.
 */
public class NavigatorSearchDialogTest {

	@BeforeClass
	public static void startServices() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		if (!GraphicsEnvironment.isHeadless())
			SwingUtilities.invokeAndWait(InProcessServer::stop);
	}

	private static void labels(Container c, List<String> texts) {
		for (Component x : c.getComponents()) {
			if (x instanceof JLabel)
				texts.add(((JLabel) x).getText());
			if (x instanceof Container)
				labels((Container) x, texts);
		}
	}

	@Test
	public void opensWithTheSearchFieldsOfTheRegisteredNavigator() throws Exception {
		final WTContainerRef ref = WTContainerRef.newWTContainerRef(ObjectIdentifier.newObjectIdentifier("wt.inf.container.ExchangeContainer:1"));
		final IXBExportFrame[] frame = new IXBExportFrame[1];
		final JDialog[] dialog = new JDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new IXBExportFrame(ref);
			frame[0].setVisible(true);
		});
		try {
			final GeneralPanel panel = IXBExportFrameTest.findGeneralPanel(frame[0].getContentPane());
			assertNotNull(panel);
			SwingUtilities.invokeLater(() -> {
				try {
					dialog[0] = new NavigatorSearchDialog(frame[0], panel, new JList(), "partNavigator");
					dialog[0].setVisible(true);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			for (int i = 0; i < 100 && (dialog[0] == null || !dialog[0].isShowing()); i++)
				Thread.sleep(100);
			assertTrue(dialog[0] != null && dialog[0].isShowing());
			List<String> texts = new ArrayList<String>();
			labels(dialog[0].getContentPane(), texts);
			assertEquals("[Number, Name]", texts.toString());
		}
		finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
		}
	}
}
