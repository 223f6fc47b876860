package wt.clients.ixb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wt.clients.gui.MessageDialog;

public class IXBOptionsTest {
    @Rule
    public TemporaryFolder codebase = new TemporaryFolder();

    @Test
    public void optionsAppletShowsImportAndExport() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File images = codebase.newFolder("netmarkets", "images");
        for (String name : new String[] { "BACKGROUND_Import_ExportManager.png", "import_32x32.png", "export_32x32.png" })
            ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", new File(images, name));
        final URL base = codebase.getRoot().toURI().toURL();
        final AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL url) { return null; }
            public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
            public Applet getApplet(String name) { return null; }
            public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
            public void showDocument(URL url) { }
            public void showDocument(URL url, String target) { }
            public void showStatus(String status) { }
            public void setStream(String key, InputStream stream) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
        };
        final IXBOptions applet = new IXBOptions();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        final JFrame frame = new JFrame();
        SwingUtilities.invokeLater(() -> {
            frame.add(applet);
            frame.setSize(678, 445);
            frame.setVisible(true);
            applet.init();
            applet.start();
        });
        try {
            boolean noContainerReported = false;
            for (int i = 0; i < 100 && !noContainerReported; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof MessageDialog && w.getOwner() == frame && w.isShowing()) {
                        noContainerReported = true;
                        SwingUtilities.invokeAndWait(w::dispose);
                    }
            }
            assertTrue(noContainerReported);
            final ResourceBundle rb = ResourceBundle.getBundle("wt.clients.ixb.ixbResource");
            for (int i = 0; i < 100 && !applet.exportLabel.isShowing(); i++)
                Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(frame.isShowing());
                assertTrue(applet.importLabel.isShowing());
                assertEquals(rb.getString("26"), applet.importLabel.getText());
                assertEquals(rb.getString("0"), applet.exportLabel.getText());
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                applet.stop();
                applet.destroy();
                frame.dispose();
            });
        }
    }
}
