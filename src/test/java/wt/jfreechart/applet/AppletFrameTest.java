package wt.jfreechart.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.Test;

import wt.clients.util.IconCache;
import wt.util.WTContext;
import wt.workflow.definer.WfProcessTemplate;

/**
 * An applet under AppletFrame sits in a Frame, as in a browser, and its context loads the images of the web
 * application's code base: IconCache's glyphs and a class's icon, taken from the class it extends.
 */
public class AppletFrameTest {

	@Test(timeout = 20000)
	public void appletContextLoadsTheIconsOfTheCodeBase() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("wt.server.codebase", new File("src/main/webapp").toURI().toString());
		Applet applet = new Applet();
		AppletFrame[] frame = new AppletFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new AppletFrame(applet, new HashMap<>());
			frame[0].start();
		});
		try {
			assertSame(frame[0], applet.getParent());
			WTContext.init(applet);
			assertEquals(1, new IconCache().getStandardIcon(WfProcessTemplate.class).getWidth(null));
		}
		finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
