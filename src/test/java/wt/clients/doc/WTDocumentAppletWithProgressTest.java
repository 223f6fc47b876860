package wt.clients.doc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JButton;

import org.junit.Test;

import wt.clients.AppletHost;

public class WTDocumentAppletWithProgressTest {

	@Test
	public void appletOpensWithItsCancelButton() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		WTDocumentAppletWithProgress applet = new WTDocumentAppletWithProgress();
		Frame frame = new Frame("WTDocumentAppletWithProgress");
		try {
			AppletHost.open(frame, applet, 600, 300, Collections.emptyMap());
			String cancel = ResourceBundle.getBundle("wt.doc.CreateRB").getString("2");
			EventQueue.invokeAndWait(() -> assertTrue(showsButton(applet, cancel)));
		}
		finally {
			AppletHost.close(frame);
		}
	}

	private static boolean showsButton(Container c, String label) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && label.equals(((JButton) child).getText()) && child.isShowing())
				return true;
			if (child instanceof Container && showsButton((Container) child, label))
				return true;
		}
		return false;
	}
}
