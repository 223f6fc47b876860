package wt.jfreechart.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import wt.util.WTProperties;

/**
 * Stand-in for the browser page that holds an applet: the applet sits directly in this frame, gets its parameters
 * from the command line and its code base from wt.server.codebase; the applet context loads images from their URLs
 * and shows documents in a window of their own.
 */
public final class AppletFrame extends Frame implements AppletStub, AppletContext {

    private static final long serialVersionUID = 1L;

    private final Applet applet;
    private final Map<String, String> parameters;
    private final Map<String, InputStream> streams = new HashMap<>();
    private boolean active;

    public AppletFrame(final Applet applet, final Map<String, String> parameters) {
        super(parameters.getOrDefault("title", applet.getClass().getName()));
        this.applet = applet;
        this.parameters = parameters;
        applet.setStub(this);
        add(applet);
        setSize(Integer.parseInt(parameters.getOrDefault("width", "840")),
                Integer.parseInt(parameters.getOrDefault("height", "525")));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                dispose();
            }

            @Override
            public void windowClosed(final WindowEvent e) {
                active = false;
                applet.stop();
                applet.destroy();
            }
        });
    }

    public void start() {
        setVisible(true);
        applet.init();
        applet.setVisible(true);
        validate();
        active = true;
        applet.start();
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return WTProperties.getServerCodebase();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(final String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(final int width, final int height) {
        setSize(width, height);
    }

    public AudioClip getAudioClip(final URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(final URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(final String name) {
        return name.equals(parameters.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(final URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(final URL url, final String target) {
        final JFrame page = new JFrame(url.toExternalForm());
        try {
            page.add(new JScrollPane(new JEditorPane(url)));
        } catch (final IOException e) {
            page.add(new JScrollPane(new JEditorPane("text/plain", e.toString())));
        }
        page.setSize(getSize());
        page.setVisible(true);
    }

    public void showStatus(final String status) {
        setTitle(status);
    }

    public void setStream(final String key, final InputStream stream) {
        if (stream == null) {
            streams.remove(key);
        } else {
            streams.put(key, stream);
        }
    }

    public InputStream getStream(final String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    public static void main(final String[] args) throws Exception {
        final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        final Map<String, String> parameters = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            if (eq > 0) {
                parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        javax.swing.SwingUtilities.invokeAndWait(() -> new AppletFrame(applet, parameters).start());
    }
}
