package wt.clients.doc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

import wt.clients.AppletHost;
import wt.clients.util.RMIMultiPartPost;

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

	@Test
	public void barsMoveByTheBytesOfAnRmiUpload() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		WTDocumentAppletWithProgress applet = new WTDocumentAppletWithProgress();
		Frame frame = new Frame("WTDocumentAppletWithProgress upload");
		File file = File.createTempFile("upload", ".txt");
		try {
			Files.write(file.toPath(), new byte[60]);
			AppletHost.open(frame, applet, 600, 300, Collections.emptyMap());
			RMIMultiPartPost post = new RMIMultiPartPost(new URL("http://localhost/wt/servlet/WindchillAuthGW/wt.content.ContentHttp/saveContent?wt.doc.WTDocument:1"), false);
			post.setListener(applet);
			post.setPath("primary", file.getPath());
			post.performOperation(false);
			EventQueue.invokeAndWait(() -> assertTrue(showsLabel(applet, "60 of 100 bytes of ")));
		}
		finally {
			AppletHost.close(frame);
			file.delete();
		}
	}

	private static boolean showsLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText()))
				return true;
			if (child instanceof Container && showsLabel((Container) child, text))
				return true;
		}
		return false;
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
