package wt.jfreechart.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import wt.util.WTProperties;

public final class AppletFrame extends JFrame implements AppletStub {

    private static final long serialVersionUID = 1L;

    private final Applet applet;
    private final Map<String, String> parameters;
    private boolean active;

    public AppletFrame(final Applet applet, final Map<String, String> parameters) {
        super(parameters.getOrDefault("title", applet.getClass().getName()));
        this.applet = applet;
        this.parameters = parameters;
        applet.setStub(this);
        add(applet);
        setSize(Integer.parseInt(parameters.getOrDefault("width", "840")),
                Integer.parseInt(parameters.getOrDefault("height", "525")));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent e) {
                active = false;
                applet.stop();
                applet.destroy();
            }
        });
    }

    public void start() {
        applet.init();
        applet.setVisible(true);
        setVisible(true);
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
        return null;
    }

    public void appletResize(final int width, final int height) {
        setSize(width, height);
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
