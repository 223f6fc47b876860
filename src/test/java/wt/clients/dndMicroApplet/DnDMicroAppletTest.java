package wt.clients.dndMicroApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import wt.jfreechart.applet.AppletFrame;

public class DnDMicroAppletTest {

	@Test
	public void dragSourceOffersTextAndShortcutFile() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Map<String, String> params = new HashMap<>();
		params.put("url", "http://localhost/wt/report.txt");
		params.put("string", "report");
		params.put("fileName", "report.txt");
		DnDMicroApplet applet = new DnDMicroApplet();
		AppletFrame[] frame = new AppletFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new AppletFrame(applet, params);
			frame[0].start();
		});
		try {
			assertTrue(frame[0].isShowing());
			DragListener listener = applet.dragListener;
			assertTrue(listener.isDataFlavorSupported(DataFlavor.javaFileListFlavor));
			assertEquals("report", listener.getTransferData(DataFlavor.stringFlavor));
			File link = (File) ((List) listener.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
			try {
				assertTrue(link.getName().startsWith("report.txt") && link.getName().endsWith(".url"));
				assertTrue(new String(Files.readAllBytes(link.toPath())).contains("URL=http://localhost/wt/report.txt\r\n"));
			}
			finally {
				link.delete();
			}
		}
		finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
