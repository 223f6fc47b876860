/*
 * Applet page that offers import and export. init, guarded by a static lock, sets up WTContext and
 * the cross-platform look and feel, resolves the container from the containerOid parameter, and
 * lays out two clickable labels and a heading over a background image. A shared SymMouse listener
 * switches the hover cursor and, on release, checks the session principal before opening the
 * import or export frame centred on screen. During the launch, WTContext is set to this applet and
 * afterwards reset. start, stop and destroy forward to WTContext under the same lock.
 */
package wt.clients.ixb;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import wt.clients.gui.MessageDialog;
import wt.clients.ixb.exp.IXBExportFrame;
import wt.clients.ixb.imp.IXBImportFrame;
import wt.clients.ixb.util.IXBClientUtil;
import wt.clients.ixb.util.WindowCloser;
import wt.clients.util.FontUtility;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class IXBOptions extends JApplet {

    /**
     * One lock object for the class, so init, start, stop and destroy of any instance never run at
     * the same time.
     */
    private static Object initSync;
    /**
     * Written by authenticate_user and read right after it by the mouse-release handlers.
     */
    private boolean authenicated = false;
    /**
     * Stays null when containerOid cannot be resolved; the import and export frames then receive
     * null.
     */
    private WTContainerRef container = null;

    public static String HELP_TARGET = "OnlineHelp";
    public static String HELP_RESOURCE = "wt.clients.ixb.ixbHelpRB";
    private static final String RESOURCE = "wt.clients.ixb.ixbResource";
    /**
     * Read once from the local property wt.clients.ixb.verbose, default false; it gates output
     * from log.
     */
    private static final boolean VERBOSE;
    private java.awt.Font crossLocaleFont = null;

    /**
     * Construct an instance of IXBOptions
     */
    public IXBOptions() {
        getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
    }

    JLabel importLabel = new JLabel();
    JLabel exportLabel = new JLabel();
    JLabel heading = new JLabel();

    static {
        try {
            // Any failure here is rethrown as ExceptionInInitializerError, so the class fails to
            // initialize.
            VERBOSE = WTProperties.getLocalProperties().getProperty(
                    "wt.clients.ixb.verbose", false);
        } catch (Throwable t) {
            System.err.println(
                    "wt.clients.ixb.IXBOptions: Properties reading error");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
        initSync = new Object();
    }

    /**
     * init called by container
     */
    @Override
    public void init() {
        synchronized (initSync) {
            // Must have WTContext first
            WTContext.init(this);
            WTContext context = WTContext.getContext();
            // set the look and feel
            try {
                // Look-and-feel failures are only printed, and the applet goes on with the current
                // look and feel.
                javax.swing.UIManager.setLookAndFeel(
                        javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (javax.swing.UnsupportedLookAndFeelException e) {
                System.out.println("UnsupportedLookAndFeelException: " + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                System.out.println("ClassNotFoundException: " + e.getMessage());
                e.printStackTrace();
            } catch (InstantiationException e) {
                System.out.println("InstantiationException: " + e.getMessage());
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                System.out.println("IllegalAccessException: " + e.getMessage());
                e.printStackTrace();
            }

            String oid = null;
            try {
                oid = this.getParameter("containerOid");
                // The literal text "null" is treated like a missing parameter. Both are reported
                // in a modal dialog, and init carries on with container still null.
                if (oid == null || oid.equals("null")) {
                    throw new WTException(" Error: null container oid from request parameter!");
                }
                // A ClassCastException, raised when the oid names something other than a
                // WTContainer, is caught by the same block.
                WTContainer constainerObj = (WTContainer) new ReferenceFactory().getReference(oid).getObject();
                container = WTContainerRef.newWTContainerRef(constainerObj);

            } catch (Exception e) {
                System.out.println("Failed to obtain container context. Container oid = " + oid);
                e.printStackTrace();
                new MessageDialog(getParentFrame(), true,
                        e.getLocalizedMessage()).setVisible(true);
            }

            try {
                final URL codebase = context.getCodeBase();
                setContentPane(new javax.swing.JPanel() {
                    // The background image is read once, when the anonymous panel is created. An
                    // I/O failure there escapes the panel's construction into the catch below and
                    // skips the label setup.
                    BufferedImage image = ImageIO.read(new URL(codebase,
                            "netmarkets/images/BACKGROUND_Import_ExportManager.png"));

                    @Override
                    public void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        g.drawImage(image, 0, 0, this);
                    }

                });

                ImageIcon importLabelImage = new ImageIcon(
                        context.getImage("netmarkets/images/import_32x32.png"));
                importLabel.setText(
                        WTMessage.getLocalizedMessage(
                        RESOURCE, "26", null,
                        WTContext.getContext().getLocale()));
                importLabel.setIcon(importLabelImage);
                importLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // Italic 24-point font derived from the applet's font and adjusted for the locale.
                // The export label reuses it, and then the variable is reassigned for the heading.
                crossLocaleFont = FontUtility.getCrossLocaleFont(this.getFont().
                        deriveFont(Font.ITALIC, 24f),
                        WTContext.getContext(this).getLocale());
                importLabel.setFont(crossLocaleFont);

                ImageIcon exportLabelImage = new ImageIcon(
                        context.getImage("netmarkets/images/export_32x32.png"));
                exportLabel.setText(
                        WTMessage.getLocalizedMessage(
                        RESOURCE, "0", null,
                        WTContext.getContext().getLocale()));
                exportLabel.setIcon(exportLabelImage);
                exportLabel.setHorizontalAlignment(SwingConstants.CENTER);
                exportLabel.setFont(crossLocaleFont);

                // The html wrapper makes the JLabel render the message as HTML.
                String headingText = "<html>";
                headingText  = headingText.concat(
                        WTMessage.getLocalizedMessage(
                        RESOURCE, "66", null, WTContext.getContext().getLocale()));
                headingText  = headingText.concat("</html>");

                heading.setText(headingText);
                crossLocaleFont = FontUtility.getCrossLocaleFont(this.getFont().
                        deriveFont(40f), WTContext.getContext(this).getLocale());
                heading.setFont(crossLocaleFont);
            } catch (Exception e) {
                e.printStackTrace();
                new MessageDialog(getParentFrame(), true,
                        e.getLocalizedMessage()).setVisible(true);

            }

            // Lay out the content pane
            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout(0, 0));
            contentPane.setSize(new Dimension(678, 445));
            contentPane.setBackground(java.awt.Color.WHITE);
            GridBagLayout gridBag = new GridBagLayout();
            GridBagConstraints cstr = new GridBagConstraints();

            // JApplet passes setLayout and add to its content pane, so this grid bag lays out the
            // background panel and the components added below are painted over its image.
            setLayout(gridBag);

            // Upper "fill" row
            cstr.anchor = GridBagConstraints.PAGE_START;
            cstr.gridx = 0;
            cstr.gridy = 0;
            // The same constraints object is reused, so this width of 2 and the PAGE_START anchor
            // carry over to both labels unless reset.
            cstr.gridwidth = 2;
            cstr.weightx = .5;
            add(Box.createVerticalStrut(130), cstr);

            // importLabel
            cstr.weightx = .5;
            cstr.gridx = 1;
            cstr.gridy = 1;
            // This 10-pixel bottom inset plus the export label's 10-pixel top inset leaves 20
            // pixels between the two labels.
            cstr.insets = new Insets(0, 0, 10, 0);
            add(importLabel, cstr);

            // exportLabel
            cstr.weightx = .5;
            cstr.gridx = 1;
            cstr.gridy = 2;
            cstr.insets = new Insets(10, 0, 0, 0);
            add(exportLabel, cstr);

            // heading
            cstr.weighty = 1.0;
            cstr.anchor = GridBagConstraints.LAST_LINE_START;
            cstr.insets = new Insets(0, 40, 30, 0);
            cstr.gridx = 0;
            cstr.gridwidth = 2;
            cstr.gridy = 3;
            add(heading, cstr);

            // One listener serves both labels and dispatches by the event source.
            SymMouse aSymMouse = new SymMouse();
            exportLabel.addMouseListener(aSymMouse);
            importLabel.addMouseListener(aSymMouse);

        }
    }

    /**
     * Sets the flag when SessionMgr.getPrincipal returns without an exception, and clears it on
     * any exception.
     */
    private void authenticate_user() {
        try {
            System.out.println("authenticate_user...");
            wt.session.SessionMgr.getPrincipal();
            authenicated = true;
        } catch (Exception e) {
            System.out.println("Authentication Failed exception: " + e.getMessage());
            e.printStackTrace();
            authenicated = false;
        }
    }

    /**
     * Sources are compared by identity, and events from other components fall through both
     * branches.
     */
    class SymMouse extends java.awt.event.MouseAdapter {

        @Override
        public void mouseExited(java.awt.event.MouseEvent event) {
            Object object = event.getSource();
            if (object == exportLabel) {
                imvExporter_mouseExited(event);
            } else if (object == importLabel) {
                imvImporter_mouseExited(event);
            }
        }

        @Override
        public void mouseEntered(java.awt.event.MouseEvent event) {
            Object object = event.getSource();
            if (object == exportLabel) {
                imvExporter_mouseEntered(event);
            } else if (object == importLabel) {
                imvImporter_mouseEntered(event);
            }
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent event) {
            Object object = event.getSource();
            if (object == exportLabel) {
                imvExporter_mouseReleased(event);
            } else if (object == importLabel) {
                imvImporter_mouseReleased(event);
            }
        }
    }

    void imvImporter_mouseEntered(java.awt.event.MouseEvent event) {
        importLabel.setCursor(Cursor.getPredefinedCursor(
                Cursor.HAND_CURSOR));
    }

    void imvImporter_mouseExited(java.awt.event.MouseEvent event) {
        importLabel.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * On a failed check, an error dialog with two localized resource strings is shown and no frame
     * opens.
     */
    void imvImporter_mouseReleased(java.awt.event.MouseEvent event) {
        // authenticate the user.
        authenticate_user();
        if (authenicated) {
            try {
                setCursor(
                        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The applet is bound as the context only for the launch, and the finally block
                // undoes it whether or not the launch succeeds.
                WTContext.setContext(this);
                launchIXBImportFrame();
                setCursor(Cursor.getDefaultCursor());
            } catch (Exception e) {
                e.printStackTrace();

                new MessageDialog(getParentFrame(), true,
                        e.getLocalizedMessage()).setVisible(true);
            } finally {
                WTContext.setContext(null);
            }
        } else {

            IXBClientUtil.showErrorDialog(IXBOptions.this,
                    WTMessage.getLocalizedMessage(RESOURCE, "305", null,
                            WTContext.getContext().getLocale()),
                    WTMessage.getLocalizedMessage(RESOURCE, "306", null,
                            WTContext.getContext().getLocale()));
        }
    }

    void imvExporter_mouseEntered(java.awt.event.MouseEvent event) {
        exportLabel.setCursor(Cursor.getPredefinedCursor(
                Cursor.HAND_CURSOR));
    }

    void imvExporter_mouseExited(java.awt.event.MouseEvent event) {
        exportLabel.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Unlike the import handler, this one resets the applet cursor in finally, so it is restored
     * even when the launch throws.
     */
    void imvExporter_mouseReleased(java.awt.event.MouseEvent event) {
        authenticate_user();
        if (authenicated) {
            try {
                setCursor(
                        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                WTContext.setContext(this);
                launchIXBExportFrame();
            } catch (Exception e) {
                e.printStackTrace();
                new MessageDialog(getParentFrame(), true,
                        e.getLocalizedMessage()).setVisible(true);
            } finally {
                setCursor(Cursor.getDefaultCursor());
                WTContext.setContext(null);
            }
        } else {

            IXBClientUtil.showErrorDialog(IXBOptions.this,
                    WTMessage.getLocalizedMessage(RESOURCE, "305", null,
                            WTContext.getContext().getLocale()),
                    WTMessage.getLocalizedMessage(RESOURCE, "306", null,
                            WTContext.getContext().getLocale()));

        }
    }

    /**
     * Walks up the parent chain to the first Frame, which becomes the owner of the modal message
     * dialogs.
     */
    protected java.awt.Frame getParentFrame() {
        java.awt.Component _parent;
        _parent = getParent();
        while (!(_parent instanceof java.awt.Frame)) {
            _parent = _parent.getParent();
        }
        return (java.awt.Frame) _parent;
    }

    @Override
    public void start() {
        // Shares initSync with init, so lifecycle forwarding cannot interleave with
        // initialization.
        synchronized (initSync) {
            WTContext.getContext().start();
            super.start();
        }
    }

    @Override
    public void stop() {
        synchronized (initSync) {
            WTContext.getContext().stop();
            super.stop();
        }
    }

    @Override
    public void destroy() {
        synchronized (initSync) {
            WTContext.getContext().destroy(this);
            super.destroy();
        }
    }

    /**
     * Protected factory: a subclass can supply another frame. This version links the frame back to
     * this applet before returning it.
     */
    protected Frame getExportFrame(WTContainerRef ref) {
        Frame frame = new IXBExportFrame(ref);
        log("DBG - Frame component created: " + frame);
        ((IXBExportFrame) frame).setApplet(this);
        return frame;
    }

    private void launchIXBExportFrame() {
        launchIXBFrame(getExportFrame(container));
    }

    protected Frame getImportFrame(WTContainerRef ref) {
        Frame frame = new IXBImportFrame(ref);
        log("DBG - Frame component created: " + frame);
        ((IXBImportFrame) frame).setApplet(this);
        return frame;
    }

    private void launchIXBImportFrame() {
        launchIXBFrame(getImportFrame(container));
    }

    /**
     * pack must come before getSize so centring uses the real size. For example, a 1920x1080
     * screen and an 800x600 frame give location (560, 240). A new WindowCloser is attached on
     * every launch.
     */
    private void launchIXBFrame(Frame frame) {

        setCursor(
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        frame.pack();
        Dimension frameSize = frame.getSize();
        frame.setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
        frame.addWindowListener(new WindowCloser());
        frame.setVisible(true);
        setCursor(Cursor.getDefaultCursor());
        log("DBG - Frame component launched: " + frame);
    }

    /**
     * Returns the message as text whether or not VERBOSE prints it. Printed lines look like
     * "[wt.clients.ixb.IXBOptions] " followed by the message.
     */
    private static String log(Object message) {
        if (VERBOSE) {
            System.out.print("[" + IXBOptions.class.getName() + "] ");
            System.out.println(message);
        }
        return String.valueOf(message);
    }
}
