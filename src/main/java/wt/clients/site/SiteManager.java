/*
 * Shows a site list and lets the user retrieve, create, update, view and delete sites, and import,
 * export or regenerate site keys. init builds the layout, wires the listeners, applies the
 * localized strings, sets up help, obtains a SiteInfoMaster from SiteInfoMaster.reset and fills
 * the list. Each event handler wraps its work in setContext(true) and setContext(false) in a
 * finally block, so the WTContext of this applet's thread group is active only while the handler
 * runs. Handlers that change data obtain a fresh master from reset and call fillMultiList, which
 * ends by calling enableDisableButtons so the buttons match the selected row. A local site's name
 * in column 0 carries masterLabel as a suffix, and filterSiteName removes it before the name is
 * passed back to the master.
 */
package wt.clients.site;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

import symantec.itools.awt.LabelButton;
import symantec.itools.awt.StatusBar;

import wt.clients.gui.MessageDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.util.ContainerUtility;
import wt.clients.util.FontUtility;
import wt.clients.util.WTJSObject;
import wt.clients.util.WTMultiList;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.org.WTPrincipal;
import wt.security.FileAccess;
import wt.security.WTSecurityException;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Site Manager applet client.
 */
public class SiteManager extends Applet {
    /**
     * ResourceBundle to use to localize strings and other locale specific
     * elements in this applet
     */
    private static final String RESOURCES = "wt.clients.site.SiteResource";
    /**
     * Loaded once by localize and then reused; the create, update, view, delete and key handlers
     * read their dialog titles, messages and status text from it by key.
     */
    ResourceBundle _rb = null;

    /**
     * Font suited to the locale of the current context.
     */
    private Font crossLocaleFont = null;

    /*
     * Instance member variables
     */
    private HelpContext _helpContext = null;
    /**
     * Created on first use by getHelpSystem; the help button handlers call showHelp on it
     * directly, so they depend on initializeHelp having created it first.
     */
    private HelpSystem _helpSystem = null;
    /**
     * Captured in init from the initial context; getContext and setContext use it to switch event
     * threads into this applet's context.
     */
    private ThreadGroup _contextGroup = null;
    /**
     * Replaced with the result of SiteInfoMaster.reset after every change or reload;
     * fillMultiList, enableDisableButtons and the key handlers all query this reference.
     */
    private SiteInfoMaster _infoMaster = null;
    /**
     * Index of the selected row, or -1 when no row is selected; each read refreshes it from the
     * list rather than trusting the stored value.
     */
    private int listItemSelected_ = -1;
    /**
     * Suffix appended to the local site's name in column 0. localize replaces it with localized
     * text before the first fill, and filterSiteName removes the same text, so the list must be
     * refilled whenever this value changes.
     */
    private String masterLabel = "-(Master)";

    /** Static variables **/
    private static Object initSync = new Object();

    /**
     * Runs all setup while holding the static initSync lock, so inits of several instances in one
     * VM never overlap. Order matters: the context must exist before the locale-dependent font and
     * localize are used, and localize must run before fillMultiList so masterLabel is final. If
     * reset fails, a dialog is shown and the method returns with _infoMaster null and the list
     * left empty.
     */
    public void init() {
        synchronized (initSync) {
            WTContext.init(this);
            WTContext.getContext();
            // Stored so that later AWT event threads can be switched into this same context by
            // setContext.
            _contextGroup = WTContext.getContext().getThreadGroup();

            crossLocaleFont =  FontUtility.getCrossLocaleFont(new Font("Dialog", Font.PLAIN, 11),
                                                           WTContext.getContext(this).getLocale());
            setFont(crossLocaleFont);
            setLayout(new GridBagLayout());
            setBackground(Color.lightGray);
            // Kept hidden while the components are built; the overridden setVisible positions the
            // applet when it is shown.
            setVisible(false);
            // Dash-prefixed texts are placeholders that localize overwrites with localized
            // strings.
            label1.setText("-List of Sites");
            add(label1, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraintsD.CENTER, GridBagConstraintsD.NONE, new Insets(11, 45, 0, 0), 20, 10));
            WTMultiList1.setFont(crossLocaleFont);
            try {
                WTMultiList1.setHeadingFg(new Color(0, 0, 128));
            } catch (PropertyVetoException e) {
            }
            try {
                // Relative widths of the eight columns, which sum to 29.
                // AdjustableWTMultiList.redrawColumns scales them to the list width: with a
                // 580-pixel list the factor is 20 (if that exceeds minColumnWidth), which gives
                // column 0 a width of 120 and columns 5 and 6 widths of 160 and 180.
                String[] relativeWidths = new String[8];
                relativeWidths[0] = "6";
                relativeWidths[1] = "1";
                relativeWidths[2] = "1";
                relativeWidths[3] = "1";
                relativeWidths[4] = "3";
                relativeWidths[5] = "8";
                relativeWidths[6] = "9";
                // The eighth column has weight 0, so it is drawn with width 0; fillMultiList never
                // fills it.
                relativeWidths[7] = "0";
                WTMultiList1.setRelativeColumnWidths(relativeWidths);
            } catch (PropertyVetoException e) {
            }
            try {
                String[] headings = new String[8];
                headings[0] = "-Site Name";
                headings[1] = "-M";
                headings[2] = "-R";
                headings[3] = "-P";
                headings[4] = "-Principal";
                headings[5] = "-URL";
                headings[6] = "-Key Generation Date";
                headings[7] = "";
                WTMultiList1.setHeadings(headings);
            } catch (PropertyVetoException e) {
            }
            try {
                // Starting pixel sizes; redrawColumns replaces them whenever the list is resized.
                String[] columnSizes = new String[8];
                columnSizes[0] = "180";
                columnSizes[1] = "30";
                columnSizes[2] = "30";
                columnSizes[3] = "30";
                columnSizes[4] = "90";
                columnSizes[5] = "240";
                columnSizes[6] = "270";
                columnSizes[7] = "0";
                WTMultiList1.setColumnSizes(columnSizes);
            } catch (PropertyVetoException e) {
            }
            try {
                WTMultiList1.setHeadingBg(new Color(230, 216, 174));
            } catch (PropertyVetoException e) {
            }
            WTMultiList1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The list spans two grid columns and ten grid rows with weight 5.0, so it takes most
            // of the extra space as the applet grows.
            add(WTMultiList1, new GridBagConstraintsD(0, 1, 2, 10, 5.0, 1.0, GridBagConstraintsD.CENTER, GridBagConstraintsD.BOTH, new Insets(0, 24, 0, 0), 0, 0));
            WTMultiList1.setBackground(Color.white);
            WTMultiList1.setFont(crossLocaleFont);
            statusBar1.setFont(crossLocaleFont);
            try {
                statusBar1.setBevelStyle(0);
            } catch (PropertyVetoException e) {
            }
            // The status bar sits in grid row 12 below the list and spans all three grid columns.
            add(statusBar1, new GridBagConstraintsD(0, 12, 3, 1, 5.0, 0.0, GridBagConstraintsD.CENTER, GridBagConstraintsD.HORIZONTAL, new Insets(16, 15, 22, 15), 0, 0));
            panel1.setFont(crossLocaleFont);
            // Ten grid rows, one for each of the ten buttons added below.
            panel1.setLayout(new GridLayout(10, 1, 0, 5));
            // The button panel takes the third grid column, anchored top-left and not stretched.
            add(panel1, new GridBagConstraintsD(2, 1, 1, 11, 0.3, 1.0, GridBagConstraintsD.NORTHWEST, GridBagConstraintsD.NONE, new Insets(0, 15, 0, 0), 12, 25));
            try {
                retrieveButton.setText("-Retrieve");
                panel1.add(retrieveButton);
                createButton.setText("-Create");
                panel1.add(createButton);
                updateButton.setText("-Update");
                panel1.add(updateButton);
                viewButton.setText("-View");
                panel1.add(viewButton);
                deleteButton.setText("-Delete");
                panel1.add(deleteButton);
                impKeyButton.setText("-Import Key");
                panel1.add(impKeyButton);
                expKeyButton.setText("-Export Key");
                panel1.add(expKeyButton);
                updKeysButton.setText("-Update Keys");
                panel1.add(updKeysButton);
                closeButton.setText("-Close");
                panel1.add(closeButton);
                helpButton.setText("-Help");
                panel1.add(helpButton);
            } catch (PropertyVetoException e) {
            }
            // One SymAction instance serves all ten buttons and dispatches by event source.
            SymAction action = new SymAction();
            closeButton.addActionListener(action);
            helpButton.addActionListener(action);
            createButton.addActionListener(action);
            SymItem item = new SymItem();
            WTMultiList1.addItemListener(item);
            deleteButton.addActionListener(action);
            updateButton.addActionListener(action);
            viewButton.addActionListener(action);
            SymMouse mouse = new SymMouse();
            WTMultiList1.addMouseListener(mouse);
            impKeyButton.addActionListener(action);
            expKeyButton.addActionListener(action);
            retrieveButton.addActionListener(action);
            updKeysButton.addActionListener(action);
            // Registered on both the list and the applet, but SymComponent reacts only to resizes
            // of the list.
            SymComponent component = new SymComponent();
            WTMultiList1.addComponentListener(component);
            addComponentListener(component);
            // localize overwrites the placeholders above and sets masterLabel, which the fill
            // below depends on.
            localize();
            initializeHelp();

            try {
                // On failure the list is never filled, so every button that needs a selected row
                // stays in its initial state.
                _infoMaster = SiteInfoMaster.reset();
            } catch (WTException ex) {
                new MessageDialog(this, true, ex.getLocalizedMessage()).show();
                return;
            }
            // Besides filling rows, this sets the button states from the current selection.
            fillMultiList();
        }
    }

    /**
     * Use the localized resource strings to set the user interface
     * strings in this applet.
     */
    private void localize() {
        // All lookups share one try, so the first missing key stops the rest: the remaining
        // buttons keep their placeholder text, and the exception message is shown in a dialog.
        try {
            /** Set the resource bundle for all labels **/
            if (_rb == null) {
                // Lookup uses the context locale, and only on the first call; later calls reuse
                // the bundle.
                _rb = ResourceBundle.getBundle(RESOURCES, WTContext.getContext().getLocale());
            }

            // Keys are entries in the SiteResource bundle; each button's text comes from its own
            // key.
            closeButton.setText(_rb.getString("4"));
            helpButton.setText(_rb.getString("3"));
            createButton.setText(_rb.getString("5"));
            updateButton.setText(_rb.getString("6"));
            viewButton.setText(_rb.getString("8"));
            deleteButton.setText(_rb.getString("7"));
            retrieveButton.setText(_rb.getString("9"));
            impKeyButton.setText(_rb.getString("10"));
            expKeyButton.setText(_rb.getString("11"));
            updKeysButton.setText(_rb.getString("12"));

            /** Font for the entire app **/
            closeButton.setFont(crossLocaleFont);
            helpButton.setFont(crossLocaleFont);
            createButton.setFont(crossLocaleFont);
            updateButton.setFont(crossLocaleFont);
            viewButton.setFont(crossLocaleFont);
            deleteButton.setFont(crossLocaleFont);
            retrieveButton.setFont(crossLocaleFont);
            impKeyButton.setFont(crossLocaleFont);
            expKeyButton.setFont(crossLocaleFont);
            updKeysButton.setFont(crossLocaleFont);

            /** Font for the applet **/
            setFont(crossLocaleFont);
            // Key 61 supplies both the label text and, below, the label's component name.
            label1.setText(_rb.getString("61"));
            label1.setFont(crossLocaleFont);
            try {
                String[] headings = new String[8];
                headings[0] = _rb.getString("15");
                headings[1] = _rb.getString("16");
                headings[2] = _rb.getString("17");
                headings[3] = _rb.getString("18");
                headings[4] = _rb.getString("37");
                headings[5] = _rb.getString("19");
                headings[6] = _rb.getString("20");
                headings[7] = "";
                WTMultiList1.setHeadings(headings);
            } catch (PropertyVetoException e) {
            }

            String[] labelNames = new String[1];
            labelNames[0] = _rb.getString("61");
            label1.setName(labelNames[0]);
            // Must match what fillMultiList appends and filterSiteName strips, which holds because
            // init calls localize before the first fill.
            masterLabel = _rb.getString("67");
        } catch (MissingResourceException e) {
            new MessageDialog(this, true, e.getLocalizedMessage()).show();
        } catch (PropertyVetoException e) {
        }
        try {
            // Runs outside the main try, so columns are redrawn even when a resource key is
            // missing.
            WTMultiList1.redrawColumns();
        } catch (PropertyVetoException e) {
        }
    }

    /**
     * Shows or hides this applet depending on the value of parameter b.
     * @param b  if true, show the applet; otherwise, hide the applet
     * @see Component#isVisible
     */
    public void setVisible(boolean b) {
        // Every show moves the applet to 50,50 before making it visible; hiding leaves its
        // position unchanged.
        if (b)
            setLocation(50, 50);
        super.setVisible(b);
    }

    /**
     * Fill the multilist with sites from the site database.
     */
    void fillMultiList() {
        // Rebuilds every row from scratch; row i follows the order in which getAllSites enumerates
        // the sites.
        WTMultiList1.clear();

        Enumeration e = _infoMaster.getAllSites();
        for(int i = 0; e.hasMoreElements(); i++) {
            SiteInfoMaster.GUISite gs = (SiteInfoMaster.GUISite)e.nextElement();
            String principalName = "";
            // A site without a linked principal shows an empty principal cell.
            WTPrincipal wtp = gs.getPrincipalFromLink();
            if (wtp != null) {
                principalName = wtp.getName();
            }
            String siteName = gs.getSiteName();
            // For example, local site "alpha" with the default label is shown as "alpha-(Master)";
            // filterSiteName turns it back into "alpha".
            if (_infoMaster.isSiteLocal(siteName))
                siteName = siteName + masterLabel;
            // Columns 1 to 3 show "+" when the flag is set and "-" when it is not.
            String masterFlag  = gs.isSiteMaster() ? "+" : "-";
            String replicaFlag = gs.isSiteReplica() ? "+" : "-";
            String prodReplPeerFlag = gs.isSiteProdReplPeer() ? "+" : "-";

            WTMultiList1.addCell(i, 0, siteName, null);
            WTMultiList1.addCell(i, 1, masterFlag, null);
            WTMultiList1.addCell(i, 2, replicaFlag, null);
            WTMultiList1.addCell(i, 3, prodReplPeerFlag, null);
            WTMultiList1.addCell(i, 4, principalName, null);
            WTMultiList1.addCell(i, 5, gs.getSiteURL(), null);
            WTMultiList1.addCell(i, 6, gs.getKeyDate(), null);
        }

        // Button states are recomputed from whatever row is selected after the refill.
        enableDisableButtons();
    }
    /**
     * The size is read before super.addNotify because the insets are known only once the peer
     * exists. On the first call only, the applet is grown by its insets and every child is shifted
     * by the left and top insets; for example, a 600 by 400 applet with 5-pixel insets becomes 610
     * by 410. The flag stops a second adjustment if the peer is created again.
     */
    public void addNotify() {
        Dimension size = getSize();
        super.addNotify();
        if (fComponentsAdjusted)
            return;
        // Adjust components according to the insets
        setSize(insets().left + insets().right + size.width, insets().top + insets().bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets().left, insets().top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    Label label1 = new Label();
    /**
     * The subclass below rescales columns to the list width whenever redrawColumns is called.
     */
    WTMultiList WTMultiList1 = new AdjustableWTMultiList();
    StatusBar statusBar1 = new StatusBar();
    Panel panel1 = new Panel();
    LabelButton retrieveButton = new LabelButton();
    LabelButton createButton = new LabelButton();
    LabelButton updateButton = new LabelButton();
    LabelButton viewButton = new LabelButton();
    LabelButton deleteButton = new LabelButton();
    LabelButton impKeyButton = new LabelButton();
    LabelButton expKeyButton = new LabelButton();
    LabelButton updKeysButton = new LabelButton();
    LabelButton closeButton = new LabelButton();
    LabelButton helpButton = new LabelButton();

    /**
     * Called from init to create the help context.
     */
    private void initializeHelp() {
        // getHelpSystem creates the help system if needed. Each button and the list are registered
        // under its help key, and the listener shows tool descriptions in the status bar. Any
        // exception here is shown in a dialog instead of stopping init.
        try {
            _helpContext = new NFHelpContext(this, getHelpSystem(), "SiteManager");
            _helpContext.addComponentHelp(closeButton, "Close");
            _helpContext.addComponentHelp(helpButton, "Help");
            _helpContext.addComponentHelp(createButton, "Create");
            _helpContext.addComponentHelp(updateButton, "Update");
            _helpContext.addComponentHelp(viewButton, "View");
            _helpContext.addComponentHelp(deleteButton, "Delete");
            _helpContext.addComponentHelp(retrieveButton, "Retrieve");
            _helpContext.addComponentHelp(impKeyButton, "Import Key");
            _helpContext.addComponentHelp(expKeyButton, "Export Key");
            _helpContext.addComponentHelp(updKeysButton, "Update Keys");
            _helpContext.addComponentHelp(WTMultiList1, "List Keys");
            PropertyChangeListener pcl = newHelpListener();
            _helpContext.addPropertyChangeListener(pcl);
        } catch (Exception ex) {
            new MessageDialog(this, true, ex.toString()).show();
        }
    }

    /**
     * Get the help context object for this applet
     */
    public HelpContext getHelpContext() {
        return _helpContext;
    }

    /**
     * Get the help system for this applet
     */
    public HelpSystem getHelpSystem() {
        // Creates the help system on the first call; later calls return the same instance.
        if (_helpSystem == null) {
            initHelpSystem();
        }
        return _helpSystem;
    }

    /**
     * Initialize the help system
     */
    private void initHelpSystem() {
        try {
            // Guard against a second creation if the method is reached again after the system
            // exists.
            if (_helpSystem != null) {

                // Already initialized, we are done
                return;
            } else {

                // Help text comes from its own bundle, separate from the one for the UI strings.
                ResourceBundle helpBundle = ResourceBundle.getBundle(
                        "wt.clients.site.SiteManagerHelpRB",
                        WTContext.getContext().getLocale());
                // After creation the help system is also stored in the context under "HelpSystem"
                // so that other components can look it up.
                _helpSystem = new NFHelpSystem("sitemanager", WTContext.getContext().getAppletContext(), WTContext.getContext().getCodeBase(), "OnlineHelp", helpBundle);

                // Make help system available to beans
                getContext().put("HelpSystem", _helpSystem);

            }
        } catch (Exception ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        }
    }

    /**
     * Provides a PropertyChangeListener object that can handle
     * future HelpContext changes.
     */
    private PropertyChangeListener newHelpListener() {
        // Runs in this applet's context. Only the "HelpContext.toolDescription" property is acted
        // on: its new value is cast to String and shown in the status bar, and any failure there
        // is printed rather than shown. The context is reset in the finally block even if the cast
        // fails.
        PropertyChangeListener pcl = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pce) {
                try {
                    setContext(true);
                    if (pce.getPropertyName().equals("HelpContext.toolDescription")) {
                        try {
                            statusBar1.setStatusText((String) pce.getNewValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    setContext(false);
                }
            }
        };

        return pcl;
    }

    /**
     * Stop help functionality.
     */
    private void stopHelp() {
        // The context is null if initializeHelp failed before assigning it, so there may be
        // nothing to stop.
        if (_helpContext != null) {
            _helpContext.stopIt();
        }
    }
    /**
     * Help button event handler.
     */
    void helpButt_MouseReleased(MouseEvent event) {
    }

    /**
     * Gets the proper context.
     */
    private WTContext getContext() {
        // Prefers the context of the thread group captured in init and falls back to the current
        // thread's context when there is no group or no context for it.
        WTContext ret = null;

        // Prefer the context of this applet's thread group, if any.
        if (_contextGroup != null) {
            ret = WTContext.getContext(_contextGroup);
        }
        if (ret == null) {
            ret = WTContext.getContext();
        }
        return ret;
    }

    /**
     * Set/reset the proper context.
     * @param set  if true, set the context; otherwise, reset the context
     */
    private void setContext(boolean set) {
        // Passing true installs the captured thread group, or this applet when none was captured;
        // passing false clears the context to null. Every handler pairs the two in try and
        // finally, so the context is cleared even when the handler throws.
        if (set) {
            if (_contextGroup != null) {
                WTContext.setContextGroup(_contextGroup);
            } else {
                WTContext.setContext(this);
            }
        } else {
            WTContext.setContext(null);
        }
    }

    /**
     * Help button event handler.
     */
    void helpButt_ActionPerformed(ActionEvent event) {
        try {
            setContext(true);
            _helpSystem.showHelp("SiteManager");
        } finally {
            setContext(false);
        }
    }

    /**
     * Matches the source by reference against each button; events from any other source are
     * ignored.
     */
    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == closeButton)
                closeButton_ActionPerformed(event);
            else if (object == helpButton)
                helpButton_ActionPerformed(event);
            else if (object == createButton)
                createButton_ActionPerformed(event);
            else if (object == deleteButton)
                deleteButton_ActionPerformed(event);
            else if (object == updateButton)
                updateButton_ActionPerformed(event);
            else if (object == viewButton)
                viewButton_ActionPerformed(event);
            else if (object == impKeyButton)
                impKeyButton_ActionPerformed(event);
            else if (object == expKeyButton)
                expKeyButton_ActionPerformed(event);
            else if (object == retrieveButton)
                retrieveButton_ActionPerformed(event);
            else if (object == updKeysButton)
                updKeysButton_ActionPerformed(event);
        }
    }

    /**
     * Close button event handler.  Close this applet window or frame.
     */
    void closeButton_ActionPerformed(ActionEvent event) {
        // Asks the hosting page to close the window by calling the script function
        // "closeAppletWindow" with no arguments; a failure is only printed to the console, and no
        // dialog is shown.
        try {
            setContext(true);
            String[] args = new String[0];
            try {
                WTJSObject.callWithoutReturnValue(this, "closeAppletWindow", args);
            } catch (WTException e) {
                // problem calling JS function
                System.out.println("Exception while calling JS function...");
                e.printStackTrace();
            }
        } finally {
            setContext(false);
        }
    }

    /**
     * Help button event handler.  Show help for this applet.
     */
    void helpButton_ActionPerformed(ActionEvent event) {
        try {
            setContext(true);
            // Shows the "SiteManager" topic; this relies on initializeHelp having created the help
            // system.
            _helpSystem.showHelp("SiteManager");
        } finally {
            setContext(false);
        }
    }

    /**
     * Create button event handler.
     */
    void createButton_ActionPerformed(ActionEvent event) {
        // The list is reloaded only when the create dialog reports a change.
        try {
            setContext(true);
            Frame parent = findParentFrame();
            // SiteCreate returns true when something changed. Only then is the list refilled. Any
            // exception, including a missing resource, is reported in a dialog.
            if (new SiteCreate(parent, _rb.getString("25"), _infoMaster, true, false).showDialog()) {
                fillMultiList();
            }
        } catch (Exception ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } finally {
            setContext(false);
        }
    }

    /**
     * Update button event handler.
     */
    void updateButton_ActionPerformed(ActionEvent event) {
        // Update shares doUpdate with a double-click on a list row; the context is set here
        // because doUpdate does not set it itself.
        try {
            setContext(true);
            doUpdate();
        } finally {
            setContext(false);
        }
    }

    /**
     * Only componentResized does any work, and only when the source is the list.
     */
    class SymComponent implements ComponentListener {
        public void componentResized(ComponentEvent event) {
            if (event.getComponent() == WTMultiList1)
                WTMultiList1_componentResized(event);
        }
        public void componentMoved(ComponentEvent event) {
        }
        public void componentShown(ComponentEvent event) {
        }
        public void componentHidden(ComponentEvent event) {
        }
    }
    /**
     * Resizing the list to its own size and then redrawing the columns makes the columns scale to
     * the new width.
     */
    void WTMultiList1_componentResized(ComponentEvent event) {
        try {
            setContext(true);
            Dimension size = WTMultiList1.getSize();
            WTMultiList1.resize(size);
            WTMultiList1.redrawColumns();
        } catch (PropertyVetoException e) {
        } finally {
            setContext(false);
        }
    }

    class SymItem implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            if (event.getSource() == WTMultiList1)
                WTMultiList1_itemStateChanged(event);
        }
    }
    /**
     * Stores the new selection and updates the buttons every time the list selection changes.
     */
    void WTMultiList1_itemStateChanged(ItemEvent event) {
        try {
            setContext(true);
            listItemSelected_ = WTMultiList1.getSelectedRow();
            enableDisableButtons();
        } finally {
            setContext(false);
        }
    }

    /**
     * Enable and disable buttons as appropriate.
     */
    private void enableDisableButtons() {
        // Reads the selection again instead of relying on listItemSelected_, because this is also
        // called right after a refill.
        listItemSelected_ = WTMultiList1.getSelectedRow();

        // With a row selected, update and view are always enabled; delete is enabled here but
        // disabled again below for the local site.
        if( listItemSelected_ >= 0 ) {
            updateButton.setEnabled( true );
            deleteButton.setEnabled( true );
            viewButton.setEnabled( true );

            // The master label must be removed first, because the master knows the local site only
            // by its plain name.
            String siteName = filterSiteName(WTMultiList1.getCellText(listItemSelected_, 0));

            boolean isLocal = _infoMaster.isSiteLocal(siteName);
            boolean isReplicaOnly = _infoMaster.isSiteReplicaOnly(siteName);

            // The local site cannot be deleted or have a key imported, but its key pair can be
            // regenerated. Other sites can import a key unless they are replica-only, and they
            // never regenerate keys.
            if( isLocal ) {
                impKeyButton.setEnabled( false );
                updKeysButton.setEnabled( true );
                deleteButton.setEnabled( false );
            } else {
                impKeyButton.setEnabled( !isReplicaOnly );
                updKeysButton.setEnabled( false );
            }

            // Export applies only to the local site, and only once it has a key, shown by a
            // non-blank date in column 6; a cell of spaces trims to length 0 and leaves export
            // disabled.
            if( !isLocal ) {
                expKeyButton.setEnabled( false );
            } else {
                // if already have key - enable the button
                int currentRowNo = listItemSelected_;
                String cellText = WTMultiList1.getCellText(currentRowNo, 6);
                if ((cellText != null) && (cellText.trim().length() >= 1)) {
                    expKeyButton.setEnabled( true );
                } else {
                    expKeyButton.setEnabled( false );
                }
            }
        } else {
            // With no selection, every button that works on a row is disabled; retrieve, create,
            // close and help are never changed here.
            updateButton.setEnabled( false );
            deleteButton.setEnabled( false );
            viewButton.setEnabled( false );
            expKeyButton.setEnabled( false );
            impKeyButton.setEnabled( false );
            updKeysButton.setEnabled( false );
        }
    }

    /**
     * Delete button event handler.
     */
    void deleteButton_ActionPerformed(ActionEvent event) {
        // Deletes only after the user confirms with OK. The master is reset before the delete and
        // again after it. On failure the error is shown and the list is refilled from the current
        // master; on success the list is refilled from the fresh master.
        try {
            setContext(true);
            String confirmMsg = _rb.getString("32");
            OkCancelDialog deleteConfirm = new OkCancelDialog(this, true, confirmMsg);
            deleteConfirm.show();
            if (deleteConfirm.getAction() == OkCancelDialog.OK) {
                try {
                    int currentRowNo = WTMultiList1.getSelectedRow();
                    String siteName = filterSiteName(WTMultiList1.getCellText(currentRowNo, 0));
                    _infoMaster = SiteInfoMaster.reset();
                    _infoMaster.deleteSite(siteName);
                    _infoMaster = SiteInfoMaster.reset();
                } catch (WTException ex) {
                    new MessageDialog(this, true, ex.getLocalizedMessage()).show();
                    // reread from db so our view of db is consistent
                    fillMultiList();
                    return;
                }
                // re-diplay list (set our local view of database)
                fillMultiList();
            }
        } finally {
            setContext(false);
        }
    }

    /**
     * View button event handler.
     */
    void viewButton_ActionPerformed(ActionEvent event) {
        try {
            setContext(true);
            // Opens the site dialog with the "27" title for the selected site; any exception is
            // shown in a dialog.
            int currentRowNo = WTMultiList1.getSelectedRow();
            String siteName = filterSiteName(WTMultiList1.getCellText(currentRowNo, 0));
            String masterSiteName = WTMultiList1.getCellText(currentRowNo, 2);
            Frame parent = findParentFrame();
            SiteCreate updateDlg = new SiteCreate(parent, _rb.getString("27"), true, _infoMaster, siteName, true);
            updateDlg.showDialog();
        } catch (Exception ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } finally {
            setContext(false);
        }
    }

    /**
     * Forwards clicks on the list to the handler below and ignores clicks from any other source.
     */
    class SymMouse extends MouseAdapter{
        public void mouseClicked(MouseEvent event) {
            if (event.getSource() == WTMultiList1)
                WTMultiList1_mouseClicked(event);
        }
    }
    /**
     * A double or later click on a selected row opens the update dialog; single clicks do nothing
     * here because selection changes go through the item listener.
     */
    void WTMultiList1_mouseClicked(MouseEvent event) {
        try {
            setContext(true);
            listItemSelected_ = WTMultiList1.getSelectedRow();
            if( listItemSelected_ >= 0 ) {
                if( event.getClickCount() >= 2 )
                    doUpdate();
            }
        } finally {
            setContext(false);
        }
    }

    /**
     * Handle update button click.
     */
    private void doUpdate() {
        // Does not set the context itself, so callers must. Because the reset happens before the
        // row is read, the dialog sees current data from the master, but the row and site name
        // still come from the list as last drawn.
        try {
            // The master is reloaded before the update dialog opens. Any failure, including a
            // reset failure, is printed and reported in a dialog.
            _infoMaster = SiteInfoMaster.reset();
            int currentRowNo = WTMultiList1.getSelectedRow();
            String siteName = filterSiteName( WTMultiList1.getCellText(currentRowNo, 0));
            String masterSiteName = WTMultiList1.getCellText(currentRowNo, 2);

            Frame parent = findParentFrame();
            if (new SiteCreate(parent, _rb.getString("26"), true, _infoMaster, siteName, false).showDialog()) {
                fillMultiList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        }
    }

    /**
     * Import button event handler.
     */
    void impKeyButton_ActionPerformed(ActionEvent event) {
        // A cancelled chooser returns without changes, and any other status besides approve is
        // reported in a dialog. On approve, the file is read into a buffer sized by available(),
        // the key is imported for the selected site, and the master is reset and the list refilled
        // so the key date updates. The name is taken from column 0 without filtering; import is
        // enabled only for non-local rows, which never carry masterLabel.
        try {
            setContext(true);
            FileAccess fileAccess = FileAccess.getFileAccess();
            JFileChooser chooser = fileAccess.newJFileChooser();
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            int status = chooser.showOpenDialog(this);

            if(status == JFileChooser.CANCEL_OPTION )
                return;

            if(status == JFileChooser.APPROVE_OPTION ) {
                File file = chooser.getSelectedFile();
                String siteName;
                byte[] data;
                try(FileInputStream fis = fileAccess.getFileInputStream(file);) {
                    int currentRowNo = WTMultiList1.getSelectedRow();
                    siteName = WTMultiList1.getCellText(currentRowNo, 0);
                    data = new byte[fis.available()];
                    fis.read(data);
                }
                // Import happens after the stream is closed, using the bytes already read into the
                // buffer.
                _infoMaster.importKey(siteName, data);
                _infoMaster = SiteInfoMaster.reset();
                fillMultiList();
                if (!fileAccess.canRead(file)) {
                    System.err.println("The selected file is not readable: " + file.getAbsolutePath());
                }
            } else {
                // Reached for chooser results other than approve or cancel, such as
                // JFileChooser.ERROR_OPTION.
                new MessageDialog(this, true, "Security Violation Exception, status is " + status).show();
            }
        } catch (WTSecurityException ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } catch (IOException ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } catch(WTException wte) {
            new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        } finally {
            setContext(false);
        }
    }

    /**
     * Export button event handler.
     */
    void expKeyButton_ActionPerformed(ActionEvent event) {
        // The selected site name is read before the context is set. Export is enabled only for the
        // local site, so the label is removed here. The key bytes from exportKey are written to
        // the chosen file; cancel returns through the finally block, which still resets the
        // context.
        int currentRowNo = WTMultiList1.getSelectedRow();
        String siteName = filterSiteName(WTMultiList1.getCellText(currentRowNo, 0));
        try {
            setContext(true);
            FileAccess fileAccess = FileAccess.getFileAccess();
            JFileChooser chooser = fileAccess.newJFileChooser();
            int status = chooser.showSaveDialog(this);
            if (status == JFileChooser.CANCEL_OPTION) {
                return;
            }
            File file = chooser.getSelectedFile();
            if (status == JFileChooser.APPROVE_OPTION ) {
                try (FileOutputStream fos = fileAccess.getFileOutputStream(file);) {
                    fos.write(_infoMaster.exportKey(siteName));
                }
                if (!fileAccess.canWrite(file)) {
                    System.err.println("Warning!! The selected file is not writable: " + chooser.getSelectedFile());
                }
            } else {
                new MessageDialog(this, true, "Security Violation Exception, status is " + status).show();
            }
        } catch (WTSecurityException ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } catch (IOException ex) {
            new MessageDialog(this, true, ex.getLocalizedMessage()).show();
        } catch(WTException wte) {
            new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        } finally {
            setContext(false);
        }
    }

    /**
     * Retrieve button event handler.
     */
    void retrieveButton_ActionPerformed(ActionEvent event) {
        // Reloads the master and refills the list; if reset fails, the previous master and rows
        // are kept and the error is shown in a dialog.
        try {
            setContext(true);
            _infoMaster = SiteInfoMaster.reset();
            fillMultiList();
        } catch (WTException wte) {
            new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        } finally {
            setContext(false);
        }
    }

    /**
     * Generate/update key pair event handler.
     */
    void updKeysButton_ActionPerformed(ActionEvent event) {
        // Shows the "63" status text and a wait cursor while generateKeyPair runs, then resets the
        // master and refills the list so the new key date appears. The status text is cleared only
        // on success, while the cursor is restored in finally in every case.
        try {
            setContext(true);
            listItemSelected_ = WTMultiList1.getSelectedRow();
            // get site name
            String siteName = filterSiteName(WTMultiList1.getCellText(listItemSelected_, 0));
            statusBar1.setStatusText(_rb.getString("63"));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _infoMaster.generateKeyPair(siteName);
            _infoMaster = SiteInfoMaster.reset();

            // re-diplay list (set our local view of database)
            fillMultiList();
            statusBar1.setStatusText("");
        } catch (WTException wte) {
            new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        } catch (PropertyVetoException pve) {
            new MessageDialog(this, true, pve.getLocalizedMessage()).show();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            setContext(false);
        }
    }

    /**
     * Chips off master label from a string.
     * @param siteDisplayName  a site name, as displayed
     * @return the site name, excluding the master label
     */
    private String filterSiteName(String siteDisplayName) {
        // Cuts the name at the first occurrence of masterLabel: "alpha-(Master)" becomes "alpha",
        // and a name without the label is returned unchanged. A null display name throws
        // NullPointerException.
        int labelIndex = siteDisplayName.indexOf(masterLabel);
        if (labelIndex == -1) {
            return siteDisplayName;
        }
        return siteDisplayName.substring(0, labelIndex);
    }

    /**
     * Disables input methods for this applet and its components.
     */
    public void dispose(){
        // Input methods are turned off and help is stopped here. No other resources are
        // released.
        ContainerUtility.enableInputMethods(this, false);
        stopHelp();
    }
    /**
     * Overrides redrawColumns so column widths scale from the relative widths to the current list
     * width.
     */
    private class AdjustableWTMultiList extends WTMultiList {
        /**
         * @override
         * Resizes columns to fill "this."
        */
        public void redrawColumns() throws PropertyVetoException {
            // The factor is the list width divided by the sum of the relative widths, but never
            // below minColumnWidth. With a width of 580 and the default sum of 29, the factor is
            // 20 and column 4, weight 3, gets 60 pixels. When the sum is 0, minColumnWidth is used
            // and every column gets width 0. Any non-numeric relative width throws
            // NumberFormatException.
            int relWidthSum = 0;
            double fctr = minColumnWidth;
            String[] relatives = getRelativeColumnWidths();
            for (int j = 0; j < relatives.length; j++)
                relWidthSum += new Integer(relatives[j]).intValue();
            if (relWidthSum != 0) {
                double testFctr = getSize().width / (double) relWidthSum;
                if (testFctr > minColumnWidth)
                    fctr = testFctr;
            }

            String[] columnSizes = new String[relatives.length];
            for (int j = 0; j < relatives.length; j++) {
                // Adding 0.5 before the int cast rounds each width to the nearest pixel, for
                // example 59.6 to 60.
                int width = (int) (fctr * new Integer(relatives[j]).intValue() + .5);
                columnSizes[j] = new Integer(width).toString();
            }
            setColumnSizes(columnSizes);
        }
    }
    /**
     * Walks up the parent chain and returns the first Frame found, or null when no ancestor is a
     * Frame; the returned frame is passed as the parent of the site dialogs.
     */
    private Frame findParentFrame() {
        for (Container c = this; c != null; c = c.getParent())
            if (c instanceof Frame)
                return (Frame) c;
        return (Frame) null;
    }
}
