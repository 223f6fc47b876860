/*
 * Presents the lifecycle templates of the current container in a sortable table beside a column of
 * command buttons, and carries out each command on the rows the user selected. A button press
 * starts a WorkThread, which runs the matching method off the event thread while the glass pane
 * shows a wait cursor and absorbs mouse clicks. Most commands turn the selection into
 * LifeCycleTemplate objects through getSelectedTemplates and hand each one to a task delegate.
 * Every selection change, and several finished commands, run updateButtons, which enables buttons
 * from the user's permissions and each template's check-out state. Applet start, stop, destroy and
 * init are serialized on one static lock, and init builds nothing while an applet with a different
 * containerOid is active in the same context.
 */
package wt.clients.lifecycle.administrator;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.clients.checker.SwingLookAndFeelSetter;
import wt.clients.gui.MessageDialog;
import wt.clients.gui.MoveObjectDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.ixb.exp.IXBExportUtility;
import wt.clients.ixb.imp.IXBImportUtility;
import wt.clients.lifecycle.LifeCycleTemplateTaskDelegate;
import wt.clients.util.FontUtility;
import wt.clients.util.Hotlink;
import wt.clients.util.RefreshService;
import wt.clients.util.TableSorter;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.clients.vc.IterationHistoryTask;
import wt.clients.workflow.definer.Client;
import wt.clients.workflow.definer.SaveProgress;
import wt.fc.ModificationNotAllowedException;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.FolderHelper;
import wt.httpgw.URLFactory;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleMethodService;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.security.FileAccess;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.InstalledProperties;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;

/**
 * The session applet for the Lifecycle Administrator.
 */
public class LifeCycleAdminApplet extends JApplet  {

    /**
     * Action commands for the buttons. WorkThread.run compares them with == rather than equals.
     * That matches because ActionEvent.getActionCommand returns the same String object that was
     * passed to setActionCommand. A command built elsewhere with equal text would fall through
     * every branch and do nothing. INITIALIZE is on no button; init starts a worker with it
     * directly.
     */
    private final static String INITIALIZE = "0";
    private final static String NEW = "1";
    private final static String UPDATE = "2";
    private final static String VIEW = "3";
    private final static String CHECKOUT = "4";
    private final static String CHECKIN = "5";
    private final static String UNDO_CHECKOUT = "6";
    private final static String HISTORY = "7";
    private final static String INITIATE = "8";
    private final static String HELP = "9";
    private final static String IMPORT = "10";
    private final static String EXPORT = "11";
    private final static String COPY = "12";
    private final static String RENAME = "13";
    private final static String DELETE = "14";
    private final static String ITERATION = "15";
    public final static String PLMLINK_INSTALL_KEY = "Windchill.PLMLink";
    /**
     * String literals with equal text are one interned object, so each command needs a distinct
     * value for the == dispatch to tell them apart; MOVE continues after ITERATION's 15.
     */
    private final static String MOVE = "16";
    /**
     * Built in initialize from plain 11-point Dialog, adjusted by FontUtility for the context
     * locale, and applied to the template table.
     */
    private Font crossLocaleFont;

    /**
     * Thread group of this applet's WTContext, captured in init. Each WorkThread, and
     * moveLifeCycle as well, installs it with WTContext.setContextGroup before calling the server
     * and clears it afterwards.
     */
    ThreadGroup threadGroup;
    /**
     * Two home links, but init adds exactly one of them to the layout, chosen by an
     * installed-property check; the other is never added.
     */
    Hotlink homeLink;
    Hotlink homeLink2;
    /**
     * Progress dialog created by importFile for the duration of a server import and hidden and
     * disposed in its finally block. WorkThread.propertyChange writes text into it whenever it is
     * non-null.
     */
    SaveProgress progress = null;
    /**
     * Container reference for the current context, taken from Util.getContext. It is read in init
     * and again on every initialize call. It is passed to the import and export calls, and
     * launchCheckIn uses it when a template has no container reference of its own. If the lookup
     * in init throws, it stays null until initialize runs.
     */
    WTContainerRef context = null;

    /**
     * Static, so it is one lock for every instance of this class in the JVM: init, start, stop and
     * destroy of different instances never run at the same time. Worker threads do not take it.
     */
    private static Object initSync = new Object();
    /**
     * Switch for the console tracing in launchViewSelectedTemplates and getSelectedTemplates.
     */
    private static boolean VERBOSE = false;

    /**
     * Both paths are assigned once, in the static initializer, from the local WTProperties.
     */
    private static final String WT_HOME;
    private static final String EXPORT_DIR;

    private static final String CSV_SUFFIX = ".csv";

    static {
        // When the directory property is absent, the default is wt.home followed by loadFiles and
        // LifeCycleExportImport, with a trailing separator. With wt.home set to /wt on a host
        // whose separator is /, EXPORT_DIR becomes /wt/loadFiles/LifeCycleExportImport/. A missing
        // wt.home is concatenated as the text null.
        try {
            WTProperties wtproperties;
            wtproperties = WTProperties.getLocalProperties();
            WT_HOME = wtproperties.getProperty("wt.home"); //$NON-NLS-1$
            EXPORT_DIR = wtproperties.getProperty("wt.lifecycle.exportImportDirectory", //$NON-NLS-1$
                    WT_HOME + File.separator + "loadFiles" + File.separator //$NON-NLS-1$
                    + "LifeCycleExportImport" + File.separator); //$NON-NLS-1$
        } catch (Throwable e) {
            // Any failure is printed and rethrown as ExceptionInInitializerError, so the class
            // fails to load and any later use of it gets NoClassDefFoundError.
            System.err.println("Error initializing " + LifeCycleAdminApplet.class.getName()); //$NON-NLS-1$
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The glass pane is prepared once here; setBusy only shows or hides it later. Because it has a
     * wait cursor and a mouse listener, while it is visible the wait cursor covers the applet and
     * mouse presses land on the glass pane rather than on the table and buttons beneath it. Key
     * events are not intercepted this way.
     */
    public LifeCycleAdminApplet() {
        Component glassPane = getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        glassPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // nothing to do; this prevents mouse actions from seeping
                // into GUI elements underneath the glass pane.
            }
        });
    }

    /**
     * start, stop and destroy each notify this applet's WTContext first and then the superclass.
     * They hold initSync so they cannot interleave with init of any instance.
     */
    @Override
    public void start() {
        synchronized (initSync) {
            WTContext.getContext(this).start();
            super.start();
        }
    }

    @Override
    public void stop() {
        synchronized (initSync) {
            WTContext.getContext(this).stop();
            super.stop();
        }
    }

    /**
     * destroy hands the applet itself to its context's destroy before the superclass destroy runs.
     */
    @Override
    public void destroy() {
        synchronized (initSync) {
            WTContext.getContext(this).destroy(this);
            super.destroy();
        }
    }

    /**
     * The initialization method.
     */
    @Override
    public void init() {
        // All of init runs under initSync, so a second instance's init waits until this one has
        // finished building its interface.
        synchronized (initSync) {
            // When the context already holds an applet whose containerOid parameter differs from
            // this one's, init only shows a warning and returns. This applet is then left without
            // a table, buttons or worker.
            Applet activeApplet = WTContext.getContext().getApplet();
            if ((activeApplet != null)
                    && !activeApplet.getParameter("containerOid").equals(getParameter("containerOid"))) { //$NON-NLS-1$ //$NON-NLS-2$
                // Builds the name shown in the warning from the other applet's boot_class
                // parameter. The loop stops on the third slash-separated token, or ends on the
                // last one when there are fewer. For a/b/c/d it reads a, b, then c and breaks,
                // giving c. For a/b it gives b. With no tokens, s stays a single space.
                StringTokenizer stringtokenizer = new StringTokenizer(activeApplet.getParameter("boot_class"), "/"); //$NON-NLS-1$ //$NON-NLS-2$
                int counter = 1;
                String s = " "; //$NON-NLS-1$
                for (; stringtokenizer.hasMoreTokens(); ) {
                    s = stringtokenizer.nextToken();
                    if (counter++ == 3)
                        break;
                }
                MessageDialog messagedialog = new MessageDialog(this, "Warning", true, //$NON-NLS-1$
                        s + " administrator is opened in another context. Please finish the work " //$NON-NLS-1$
                        + "and close it before start this window."); //$NON-NLS-1$
                messagedialog.setVisible(true);
                return;
            }

            this.getRootPane().putClientProperty("defeatSystemEventQueueCheck", //$NON-NLS-1$
                                                 Boolean.TRUE);
            // Registers this applet with WTContext before anything asks for its context; the
            // thread group read right after is the one every worker installs.
            WTContext.init(this);
            WTContext context = WTContext.getContext(this);
            this.threadGroup = WTContext.getContext().getThreadGroup();
            //try to get the container oid from the context
            context.getParameter("containerOid"); //$NON-NLS-1$

            try {
                // A failure in the look-and-feel setup or the context lookup is only printed, so
                // the interface is still built. A null context here is looked up again by
                // initialize.
                SwingLookAndFeelSetter.setLookAndFeel(this);

                new ReferenceFactory();
                this.context = Util.getContext();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The table model is loaded on a worker started before any button exists, so loading
            // runs alongside the rest of init. initialize then swaps the status label out of the
            // viewport for the table, so the label is what the user sees until loading completes.
            WorkThread workThread = new WorkThread(INITIALIZE);
            workThread.start();

            ButtonListener buttonListener = new ButtonListener();
            GridBagLayout gridBagLayout = new GridBagLayout();
            this.getContentPane().setLayout(gridBagLayout);
            // The scroll pane fills column 0 across fourteen rows and takes all spare width and
            // height. The buttons stack in column 1 from row 0 to row 14, and the home link sits
            // in row 15.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 14;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagLayout.setConstraints(scrollPane, gridBagConstraints);
            getContentPane().add(scrollPane);

            templateTable.setNextFocusableComponent(newButton);
            scrollPane.setRequestFocusEnabled(false);

            ResourceBundle resources =
                    ResourceBundle.getBundle(
                            "wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                            WTContext.getContext().getLocale());
            // The status label, with its text from bundle key 20, fills the viewport until
            // initialize replaces it with the table.
            statusLabel.setHorizontalAlignment(JLabel.CENTER);
            statusLabel.setText(resources.getString("20"));
            scrollPane.getViewport().add(statusLabel);

            // Every button is created with fixed text that localize() overwrites from the resource
            // bundle at the end of init. New starts enabled. Like Import and Help, updateButtons
            // never touches it, so it stays enabled whatever is selected.
            newButton = new JButton("XCreateX"); //$NON-NLS-1$
            newButton.setEnabled(true);
            newButton.setActionCommand(NEW);
            newButton.setNextFocusableComponent(updateButton);
            newButton.setToolTipText(resources.getString("105"));
            newButton.setSelected(true);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0, 5, 0, 5);
            gridBagLayout.setConstraints(newButton, gridBagConstraints);
            getContentPane().add(newButton);
            newButton.addActionListener(buttonListener);

            updateButton = new JButton("XUpdateX"); //$NON-NLS-1$
            // Update, and each selection-dependent button below it, starts disabled. updateButtons
            // enables them once rows are selected and its permission and state checks pass.
            updateButton.setEnabled(false);
            updateButton.setActionCommand(UPDATE);
            updateButton.setNextFocusableComponent(viewButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(updateButton, gridBagConstraints);
            getContentPane().add(updateButton);
            updateButton.addActionListener(buttonListener);

            viewButton = new JButton("XViewX"); //$NON-NLS-1$
            viewButton.setEnabled(false);
            viewButton.setActionCommand(VIEW);
            viewButton.setNextFocusableComponent(deleteButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(viewButton, gridBagConstraints);
            getContentPane().add(viewButton);
            viewButton.addActionListener(buttonListener);

            deleteButton = new JButton("XDeleteX"); //$NON-NLS-1$
            deleteButton.setEnabled(false);
            deleteButton.setActionCommand(DELETE);
            deleteButton.setNextFocusableComponent(renameButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(deleteButton, gridBagConstraints);
            getContentPane().add(deleteButton);
            deleteButton.addActionListener(buttonListener);

            renameButton = new JButton("XRenameX"); //$NON-NLS-1$
            renameButton.setEnabled(false);
            renameButton.setActionCommand(RENAME);
            renameButton.setNextFocusableComponent(moveButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 4;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // A top inset of 15 instead of 5 opens a gap above this button. Move, Check Out,
            // Import and Help use the same gap, which separates the column into groups.
            gridBagConstraints.insets = new Insets(15, 5, 0, 5);
            gridBagLayout.setConstraints(renameButton, gridBagConstraints);
            getContentPane().add(renameButton);
            renameButton.addActionListener(buttonListener);

            moveButton = new JButton("XMoveX"); //$NON-NLS-1$
            moveButton.setEnabled(false);
            moveButton.setActionCommand(MOVE);
            moveButton.setNextFocusableComponent(saveAsButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 5;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(15, 5, 0, 5);
            gridBagLayout.setConstraints(moveButton, gridBagConstraints);
            getContentPane().add(moveButton);
            moveButton.addActionListener(buttonListener);

            saveAsButton = new JButton("XSave AsX"); //$NON-NLS-1$
            saveAsButton.setEnabled(false);
            saveAsButton.setActionCommand(COPY);
            saveAsButton.setNextFocusableComponent(checkOutButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 6;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.SOUTH;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(saveAsButton, gridBagConstraints);
            getContentPane().add(saveAsButton);
            saveAsButton.addActionListener(buttonListener);

            checkOutButton = new JButton("XCheckOutX"); //$NON-NLS-1$
            checkOutButton.setEnabled(false);
            checkOutButton.setActionCommand(CHECKOUT);
            checkOutButton.setNextFocusableComponent(checkInButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 7;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(15, 5, 0, 5);
            gridBagLayout.setConstraints(checkOutButton, gridBagConstraints);
            getContentPane().add(checkOutButton);
            checkOutButton.addActionListener(buttonListener);

            checkInButton = new JButton("XCheckInX"); //$NON-NLS-1$
            checkInButton.setEnabled(false);
            checkInButton.setActionCommand(CHECKIN);
            checkInButton.setNextFocusableComponent(undoCheckOutButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 8;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(checkInButton, gridBagConstraints);
            getContentPane().add(checkInButton);
            checkInButton.addActionListener(buttonListener);

            undoCheckOutButton = new JButton("XUndo CheckoutX"); //$NON-NLS-1$
            undoCheckOutButton.setEnabled(false);
            undoCheckOutButton.setActionCommand(UNDO_CHECKOUT);
            undoCheckOutButton.setNextFocusableComponent(historyButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 9;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(undoCheckOutButton, gridBagConstraints);
            getContentPane().add(undoCheckOutButton);
            undoCheckOutButton.addActionListener(buttonListener);

            historyButton = new JButton("XIteration HistoryX"); //$NON-NLS-1$
            historyButton.setEnabled(false);
            historyButton.setActionCommand(HISTORY);
            historyButton.setNextFocusableComponent(importButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 10;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(historyButton, gridBagConstraints);
            getContentPane().add(historyButton);
            historyButton.addActionListener(buttonListener);

            deleteLatestIterationButton = new JButton("XDelete Latest IterationX"); //$NON-NLS-1$
            deleteLatestIterationButton.setEnabled(false);
            deleteLatestIterationButton.setActionCommand(ITERATION);
            deleteLatestIterationButton.setNextFocusableComponent(importButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 11;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(deleteLatestIterationButton, gridBagConstraints);
            getContentPane().add(deleteLatestIterationButton);
            deleteLatestIterationButton.addActionListener(buttonListener);

            // Import is never disabled, here or in updateButtons; importFile reads no selection.
            importButton = new JButton("XImportX"); //$NON-NLS-1$
            importButton.setActionCommand(IMPORT);
            importButton.setNextFocusableComponent(exportButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 12;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(15, 5, 0, 5);
            gridBagLayout.setConstraints(importButton, gridBagConstraints);
            getContentPane().add(importButton);
            importButton.addActionListener(buttonListener);

            exportButton = new JButton("XExportX"); //$NON-NLS-1$
            // Export starts disabled; updateButtons ties it to MODIFY permission on the selected
            // templates.
            exportButton.setEnabled(false);
            exportButton.setActionCommand(EXPORT);
            exportButton.setNextFocusableComponent(helpButton);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 13;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(5, 5, 0, 5);
            gridBagLayout.setConstraints(exportButton, gridBagConstraints);
            getContentPane().add(exportButton);
            exportButton.addActionListener(buttonListener);

            helpButton = new JButton("XHelpX"); //$NON-NLS-1$
            helpButton.setActionCommand(HELP);
            helpButton.setNextFocusableComponent(templateTable);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 14;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.SOUTH;
            // Help closes the column with 15 pixels above and 5 below.
            gridBagConstraints.insets = new Insets(15, 5, 5, 5);
            gridBagLayout.setConstraints(helpButton, gridBagConstraints);
            getContentPane().add(helpButton);
            helpButton.addActionListener(buttonListener);
            homeLink = new Hotlink();
            homeLink2 = new Hotlink();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 15;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(0, 0, 0, 0);
            // The home-link label comes from the utility bundle in the applet's own locale, while
            // the other bundles here use the WTContext locale.
            final ResourceBundle resource = ResourceBundle.getBundle("wt.clients.util.UtilRB",
                                                                     this.getLocale()); //$NON-NLS-1$
            // The listener receives this applet so it can open the home page through the applet
            // context.
            HomeActionListener homeActionListener = new HomeActionListener();
            homeActionListener.setCurrentApplet(this);
            // Exactly one home link is added. homeLink2 gets label key 37 when the named installed
            // property is present; otherwise homeLink gets key 26. Both use the same listener.
            if (InstalledProperties.isInstalled("Windchill.PDMLink")) { //$NON-NLS-1$
                homeLink2.setLabel(resource.getString("37"));
                homeLink2.addActionListener(homeActionListener);
                gridBagLayout.setConstraints(homeLink2, gridBagConstraints);
                getContentPane().add(homeLink2);
            }
            else {
                homeLink.setLabel(resource.getString("26"));
                homeLink.addActionListener(homeActionListener);
                gridBagLayout.setConstraints(homeLink, gridBagConstraints);
                getContentPane().add(homeLink);
            }

            // add accelerator keys
            SymKey symKey = new SymKey();
            // One SymKey instance serves the table and the buttons. It routes each key press by
            // its source and only moves focus.
            templateTable.addKeyListener(symKey);

            helpButton.addKeyListener(symKey);

            newButton.addKeyListener(symKey);

            updateButton.addKeyListener(symKey);

            viewButton.addKeyListener(symKey);

            deleteButton.addKeyListener(symKey);

            renameButton.addKeyListener(symKey);

            moveButton.addKeyListener(symKey);

            saveAsButton.addKeyListener(symKey);

            checkOutButton.addKeyListener(symKey);

            checkInButton.addKeyListener(symKey);

            undoCheckOutButton.addKeyListener(symKey);

            historyButton.addKeyListener(symKey);

            deleteLatestIterationButton.addKeyListener(symKey);

            importButton.addKeyListener(symKey);

            exportButton.addKeyListener(symKey);

            // localize values
            localize();
        } // synchronized initSync block
    }

    /******************** Inner Classes ********************/
    class WorkThread extends WTThread implements PropertyChangeListener {
        /**
         * The command constant of the button that started this worker, compared by reference in
         * run.
         */
        String action;

        /**
         * The thread is created for this applet and listens to its own property changes. Progress
         * text fired on it therefore reaches propertyChange, and from there the import progress
         * dialog.
         */
        public WorkThread(String action) {
            super(LifeCycleAdminApplet.this);
            this.action = action;
            this.addPropertyChangeListener(this);
        }

        /**
         * Dispatches on the command while the context group and busy state are set. The create,
         * update, check-out, check-in and undo-check-out branches call updateButtons afterwards,
         * since those actions change check-out state or the template set. Several branches then
         * request focus on a button. A command that matches no branch does nothing but still
         * toggles the busy state.
         */
        @Override
        public void run() {
            try {
                WTContext.setContextGroup(threadGroup);
                setBusy(true);
                // INITIALIZE builds the table model and installs the table and its listeners.
                // Nothing is selected yet, so no button update follows.
                if (action == INITIALIZE) {
                    initialize();
                }
                else if (action == NEW) {
                    launchNewLCTemplate();
                    updateButtons();
                }
                else if (action == UPDATE) {
                    launchUpdateSelectedTemplates();
                    updateButtons();
                }
                else if (action == VIEW) {
                    launchViewSelectedTemplates();
                }
                else if (action == CHECKOUT) {
                    launchCheckOut();
                    updateButtons();
                    viewButton.requestFocus();
                }
                else if (action == CHECKIN) {
                    launchCheckIn();
                    updateButtons();
                    checkInButton.requestFocus();
                }
                else if (action == UNDO_CHECKOUT) {
                    launchUndoCheckOut();
                    updateButtons();
                    undoCheckOutButton.requestFocus();
                }
                else if (action == HISTORY) {
                    launchIterationHistory();
                    historyButton.requestFocus();
                }
                else if (action == ITERATION) {
                    deleteLatestIteration();
                    deleteLatestIterationButton.requestFocus();
                }
                else if (action == INITIATE) {
                    initiateSelectedTemplates();
                }
                else if (action == HELP) {
                    showHelp();
                    helpButton.requestFocus();
                }
                else if (action == IMPORT) {
                    importFile();
                    importButton.requestFocus();
                }
                else if (action == EXPORT) {
                    exportFile();
                    exportButton.requestFocus();
                }
                else if (action == COPY) {
                    saveAsLifeCycle();
                    saveAsButton.requestFocus();
                }
                else if (action == DELETE) {
                    LaunchDeleteLifeCycle();
                    deleteButton.requestFocus();
                }
                else if (action == RENAME) {
                    renameLifeCycle();
                }
                else if (action == MOVE) {
                    moveLifeCycle();
                }
            }
            catch (Exception e) {
                // Any Exception from an action is shown in a dialog owned by the applet, and the
                // worker thread then ends normally.
                Util.displayException(LifeCycleAdminApplet.this, e);
            }
            finally {
                // The finally block clears the context group and hides the glass pane even when
                // the action throws, so a failed command does not leave the applet blocked.
                WTContext.setContextGroup(null);
                setBusy(false);
            }
        } // run


        /**
         * This method is called when a progress bar is used and the progress
         * bar text is updated.
         */
        public void propertyChange(PropertyChangeEvent event) {
            // Forwards text only while an import has created the progress dialog, showing the
            // event's new value in its string form.
            if (progress != null) {
                progress.setProgressText(event.getNewValue().toString());
            }
        }
    } // WorkThread

    /**
     * Shows or hides the glass pane prepared in the constructor. That turns the wait cursor and
     * the mouse blocking over the whole applet on or off.
     */
    private void setBusy(boolean busy) {
        getGlassPane().setVisible(busy);
    }

    /***************** Support Methods *****************/
    private void initialize() {
        // The first build of the table installs the mouse and selection listeners.
        initialize(true);
    }

    /**
     * Builds a fresh ProcessTableModel, wraps it in a TableSorter and installs it on the same
     * JTable, replacing the previous model. importFile calls this with false to reload after an
     * import. The table keeps its earlier listeners, so passing true again would register second
     * copies and run each handler twice.
     */
    private void initialize(boolean setListener) {
        context = Util.getContext();
        this.setCursor(Cursor.getDefaultCursor());
        ProcessTableModel tableModel = new ProcessTableModel();
        TableSorter sorter = new TableSorter(tableModel);
        templateTable.setModel(sorter);
        // Header clicks go to the sorter, which reorders the view rows. getSelectedTemplates
        // allows for this by reading names through the JTable's view indexes.
        sorter.addMouseListenerToHeaderInTable(templateTable);
        templateTable.setShowGrid(false);
        // With auto-resize off, the columns keep the widths set below, and the scroll pane scrolls
        // horizontally when they are wider than the viewport.
        templateTable.setAutoResizeMode(templateTable.AUTO_RESIZE_OFF);
        crossLocaleFont = FontUtility
                .getCrossLocaleFont(new Font("Dialog", Font.PLAIN, 11), WTContext.getContext(this)
                        .getLocale()); //$NON-NLS-1$
        templateTable.setFont(crossLocaleFont);
        if (setListener) {
            templateTable.addMouseListener(new TableMouseListener());
        }
        TableColumnModel columnModel = templateTable.getColumnModel();
        // Columns 0 and 1 are pinned to 20 pixels by equal preferred, minimum and maximum widths,
        // and columns 4 and 5 are fitted to their headers. getSelectedTemplates also reads columns
        // 2 and 6, so the model needs at least seven columns.
        TableColumn tableColumn = columnModel.getColumn(0);
        tableColumn.setPreferredWidth(20); //set column width
        tableColumn.setMaxWidth(20);
        tableColumn.setMinWidth(20);
        tableColumn = columnModel.getColumn(1);
        tableColumn.setPreferredWidth(20); //set column width
        tableColumn.setMaxWidth(20);
        tableColumn.setMinWidth(20);
        tableColumn = columnModel.getColumn(4);
        // sizeWidthToFit fits the column to its header cell; copying that width into the preferred
        // width keeps it when the table lays out again.
        tableColumn.sizeWidthToFit();
        tableColumn.setPreferredWidth(tableColumn.getWidth());
        tableColumn = columnModel.getColumn(5);
        tableColumn.sizeWidthToFit();
        tableColumn.setPreferredWidth(tableColumn.getWidth());
        // The selection listener, like the mouse listener, is added only when setListener is true.
        if (setListener) {
            templateTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
        }
        templateTable.setEditingRow(0);

        // Clearing the viewport drops the status label, or the table from an earlier call, before
        // the table is added; revalidate then lays the scroll pane out again.
        scrollPane.getViewport().removeAll();
        scrollPane.getViewport().add(templateTable);
        scrollPane.revalidate();
    }

    /**
     * No template exists yet, so the delegate is looked up by class rather than by object. A null
     * delegate means no create task opens and no message appears. Only TaskDelegateException is
     * handled here; unchecked exceptions reach WorkThread.run.
     */
    private void launchNewLCTemplate() {
        try {
            TaskDelegate taskDelegate =
                    TaskDelegateFactory.instantiateTaskDelegate(LifeCycleTemplate.class);
            if (taskDelegate != null) {
                taskDelegate.setParentApplet(this);
                taskDelegate.setParentFrame(Util.getParentFrame(this));
                ((LifeCycleTemplateTaskDelegate) taskDelegate).launchCreateTask();
            }
        }
        catch (TaskDelegateException taskDelegateException) {
            taskDelegateException.printStackTrace();
            Util.displayException(this, taskDelegateException);
        }
    }

    /**
     * For each selected template, picks the object to edit and opens the update task on it. Each
     * template has its own try, so one failure shows a message and the loop moves on. A template
     * without MODIFY access is skipped with an error. A template checked out by someone else is
     * only viewed, after confirmation. A template outside the user's personal cabinet that is not
     * a working copy is checked out first, and the update task then receives its working copy.
     */
    private void launchUpdateSelectedTemplates() {

        Enumeration selectedTemplates = getSelectedTemplates();
        while (selectedTemplates.hasMoreElements()) {
            try {
                // Set once this template has been opened in the view task, which makes the update
                // path below skip it.
                boolean checkOutDone = false;
                LifeCycleTemplate template =
                        (LifeCycleTemplate) selectedTemplates.nextElement();
                if (AccessControlHelper.manager.hasAccess(template, AccessPermission.MODIFY) == false) {
                    ResourceBundle resources =
                            ResourceBundle.getBundle(
                                    "wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                                    WTContext.getContext().getLocale());
                    Util.displayException(this, new WTException(resources
                            .getString("102")));
                    // continue moves on to the next selected template; the finally block still
                    // resets the cursor.
                    continue;
                }
                else if (CheckInOutTaskLogic.isCheckedOutByOther(template)) {
                    // If the user declines the confirmation, break leaves the while loop, so later
                    // selected templates are not processed either.
                    if (!confirmAction(WTMessage.getLocalizedMessage(
                            "wt.clients.folderexplorer.FolderExplorerRB", "43", //$NON-NLS-1$ //$NON-NLS-2$
                            new Object[] {template.getName()}, this.getLocale()))) {
                        break;
                    }
                    TaskDelegate taskDelegate = TaskDelegateFactory
                            .instantiateTaskDelegate(template);
                    if (taskDelegate != null) {
                        taskDelegate.setParentApplet(this);
                        taskDelegate.setObject(template);
                        checkOutDone = true;
                        taskDelegate.launchViewTask();
                    }
                }
                else if (CheckInOutTaskLogic.isCheckedOutByUser(template) &&
                    !CheckInOutTaskLogic.isWorkingCopy(template)) {
                    // For the user's own check-out, the original is replaced by its working copy
                    // so that the update goes to the editable object.
                    template = (LifeCycleTemplate) CheckInOutTaskLogic.getWorkingCopy(template);
                }

                if (!checkOutDone) {
                    // A template whose cabinet name equals the current user's personal cabinet
                    // name counts as already editable and skips the check-out below. The
                    // comparison is by name only.
                    WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
                    String strCurrentUserCabinetName = (FolderHelper.service
                            .getPersonalCabinet(currentUser)).getName();
                    boolean templateInPersonalCabinet = false;
                    templateInPersonalCabinet = template.getCabinetName().equals(
                            strCurrentUserCabinetName);

                    if (!templateInPersonalCabinet &&
                        !CheckInOutTaskLogic.isWorkingCopy(template)) {
                        TaskDelegate taskDelegate =
                                TaskDelegateFactory.instantiateTaskDelegate(template);
                        if (taskDelegate != null) {
                            taskDelegate.setParentApplet(this);
                            taskDelegate.setObject(template);
                            taskDelegate.setParentFrame(Util.getParentFrame(this));
                            ((LifeCycleTemplateTaskDelegate) taskDelegate).launchCheckOutTask();
                        }
                        // After the check-out task, the latest iteration is read again through the
                        // master rather than reusing the object held before. If that iteration is
                        // not a working copy, its working copy is taken.
                        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) template.getMaster();
                        template = LifeCycleHelper.service.getLatestIteration(master);

                        if (!CheckInOutTaskLogic.isWorkingCopy(template)) {
                            template = (LifeCycleTemplate)
                                    CheckInOutTaskLogic.getWorkingCopy(template);
                        }
                        // Broadcasts a refresh for the working copy, with this applet as source
                        // and code 1, before the update task opens on it.
                        RefreshService.getRefreshService().dispatchRefresh(LifeCycleAdminApplet.this, 1,
                                                                           template);
                        taskDelegate.setObject(template);
                    }
                    // This delegate is made for the template as possibly replaced above, and its
                    // update task is the one launched.
                    TaskDelegate taskDelegate = TaskDelegateFactory
                            .instantiateTaskDelegate(template);
                    if (taskDelegate != null) {
                        taskDelegate.setParentApplet(this);
                        taskDelegate.setParentFrame(Util.getParentFrame(this));
                        taskDelegate.setObject(template);
                        ((LifeCycleTemplateTaskDelegate) taskDelegate).launchUpdateTask();
                    }
                }
            }
            catch (ModificationNotAllowedException modificationNotAllowedException) {
                // These three exception types get messages from the folder explorer bundle, keys
                // 101, 102 and 103, shown through the Throwable form of Util.displayException. Any
                // other WTException is shown as it is.
                ResourceBundle folderExplorerResource =
                        ResourceBundle.getBundle(
                                "wt.clients.folderexplorer.FolderExplorerRB", //$NON-NLS-1$
                                this.getLocale());
                Util.displayException((Throwable) modificationNotAllowedException,
                                      folderExplorerResource
                                      .getString("101"));
            }
            catch (NotAuthorizedException notAuthorizedException) {
                ResourceBundle folderExplorerResource =
                        ResourceBundle.getBundle(
                                "wt.clients.folderexplorer.FolderExplorerRB", //$NON-NLS-1$
                                this.getLocale());
                Util.displayException((Throwable) notAuthorizedException,
                                      folderExplorerResource
                                      .getString("102"));
            }
            catch (ObjectNoLongerExistsException objectNoLongerExistsException) {
                ResourceBundle folderExplorerResource =
                        ResourceBundle.getBundle(
                                "wt.clients.folderexplorer.FolderExplorerRB", //$NON-NLS-1$
                                this.getLocale());
                Util.displayException((Throwable) objectNoLongerExistsException,
                                      folderExplorerResource.getString("103"));
            }
            catch (WTException wte) {
                Util.displayException(this, wte);
            }
            finally {
                // Runs once per template, whatever the outcome.
                this.setCursor(Cursor.getDefaultCursor());
            }
        } // while
    }

    /**
     * Opens the view task for each selected template, with no access or check-out checks. A
     * double-click on the table also arrives here, through a VIEW worker.
     */
    private void launchViewSelectedTemplates() {
        Enumeration selectedTemplates = getSelectedTemplates();
        while (selectedTemplates.hasMoreElements()) {
            try {
                LifeCycleTemplate template =
                        (LifeCycleTemplate) selectedTemplates.nextElement();
                if (VERBOSE) {
                    System.out.println("View LCT: " + template.getName());
                }
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(template);
                if (taskDelegate != null) {
                    taskDelegate.setParentApplet(this);
                    taskDelegate.setObject(template);
                    taskDelegate.launchViewTask();
                }
            }
            catch (WTException wte) {
                Util.displayException(this, wte);
            }
        }
    }

    /**
     * Hands each selected template to its delegate's delete task. A failure for one template is
     * shown and the loop goes on; the cursor is reset in finally.
     */
    private void LaunchDeleteLifeCycle() {
        Enumeration selectedTemplates = getSelectedTemplates();
        try {
            while (selectedTemplates.hasMoreElements()) {
                LifeCycleTemplate template =
                        (LifeCycleTemplate) selectedTemplates.nextElement();
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(template);
                if (taskDelegate != null) {
                    taskDelegate.setParentApplet(this);
                    taskDelegate.setObject(template);
                    try {
                        taskDelegate.launchDeleteTask();
                    }
                    catch (TaskDelegateException taskDelegateException) {
                        Util.displayException(this, taskDelegateException);
                    }
                    catch (WTException wte) {
                        Util.displayException(this, wte);
                    }
                }
            }
        }
        finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Rename is offered only for templates that nobody has checked out. A checked-out template
     * gets the message under key 122, and the loop continues with the next one.
     */
    private void renameLifeCycle() {
        Enumeration selectedTemplates = getSelectedTemplates();
        while (selectedTemplates.hasMoreElements()) {
            try {
                LifeCycleTemplate template =
                        (LifeCycleTemplate) selectedTemplates.nextElement();
                if (!CheckInOutTaskLogic.isCheckedOut(template)) {
                    TaskDelegate taskDelegate = TaskDelegateFactory
                            .instantiateTaskDelegate(template);
                    if (taskDelegate != null) {
                        taskDelegate.setParentApplet(this);
                        taskDelegate.setObject(template);
                        ((LifeCycleTemplateTaskDelegate) taskDelegate).launchRenameTask();
                    }
                }
                else {
                    ResourceBundle resources =
                            ResourceBundle.getBundle(
                                    "wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                                    WTContext.getContext().getLocale());
                    Util.displayException(this, new WTException(resources
                            .getString("122")));
                }
            }
            catch (ObjectNoLongerExistsException objectnolongerexistsexception) {
                Util.displayException(this, objectnolongerexistsexception);
                objectnolongerexistsexception.printStackTrace();

            }
            catch (WTException wte) {
                Util.displayException(this, wte);
            }
        }
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Opens a MoveObjectDialog for each selected template in turn. It sets the busy state and
     * context group itself, the same state WorkThread.run already holds around it. updateButtons
     * turns Move off when it sees more than one selected row, so the loop normally handles one
     * template.
     */
    private void moveLifeCycle() {
        setBusy(true);
        WTContext.setContextGroup(threadGroup);

        Enumeration selectedTemplates = getSelectedTemplates();
        while (selectedTemplates.hasMoreElements()) {
            LifeCycleTemplate template =
                    (LifeCycleTemplate) selectedTemplates.nextElement();
            MoveObjectDialog moveObjectDialog = new MoveObjectDialog(
                    Util.getParentFrame(this), true);
            moveObjectDialog.setParentApplet(this);
            moveObjectDialog.setParentFrame(Util.getParentFrame(this));
            moveObjectDialog.setSelectedObject(template);
            // The panel is added only after the parent and the selected object are set, and then
            // the dialog is shown.
            moveObjectDialog.addMoveObjectPanel();
            moveObjectDialog.show();
        }

        // Clears the context group and hides the glass pane; WorkThread.run repeats both in its
        // finally.
        WTContext.setContextGroup(null);
        setBusy(false);
    }
    /**
     * Launches the save-as task for each selected template. Nothing is caught here, so a runtime
     * failure ends the loop and is reported by WorkThread.run, while finally still restores the
     * cursor.
     */
    private void saveAsLifeCycle() {
        Enumeration selectedTemplates = getSelectedTemplates();
        try {
            while (selectedTemplates.hasMoreElements()) {
                LifeCycleTemplate template =
                        (LifeCycleTemplate) selectedTemplates.nextElement();
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(template);
                if (taskDelegate != null) {
                    taskDelegate.setParentApplet(this);
                    taskDelegate.setObject(template);
                    ((LifeCycleTemplateTaskDelegate) taskDelegate).launchSaveAsTask();
                }
            }
        }
        finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Checks out each selected template that is not already checked out; templates that are
     * checked out are skipped without a message. After each check-out, the latest iteration is
     * re-read through the master and replaced by its working copy where needed. It is then
     * broadcast with refresh code 0.
     */
    private void launchCheckOut() {
        Enumeration selectedTemplates = getSelectedTemplates();
        try {
            while (selectedTemplates.hasMoreElements()) {
                try {
                    LifeCycleTemplate template =
                            (LifeCycleTemplate) selectedTemplates.nextElement();
                    if (!CheckInOutTaskLogic.isCheckedOut(template)) {
                        TaskDelegate taskDelegate = TaskDelegateFactory.instantiateTaskDelegate(template);
                        if (taskDelegate != null) {

                            taskDelegate.setParentApplet(this);
                            taskDelegate.setObject(template);

                            ((LifeCycleTemplateTaskDelegate) taskDelegate).launchCheckOutTask();
                            LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) template.getMaster();
                            LifeCycleTemplate newTemplate = LifeCycleHelper.service.getLatestIteration(master);
                            if (!CheckInOutTaskLogic.isWorkingCopy(newTemplate)) {
                                newTemplate = (LifeCycleTemplate)
                                        CheckInOutTaskLogic.getWorkingCopy(newTemplate);
                            }
                            RefreshService.getRefreshService().dispatchRefresh(LifeCycleAdminApplet.this, 0, newTemplate);
                        }
                    }
                }
                catch (ObjectNoLongerExistsException objectnolongerexistsexception) {
                    Util.displayException(this, objectnolongerexistsexception);
                    objectnolongerexistsexception.printStackTrace();

                }
                catch (WTException wte) {
                    Util.displayException(this, wte);
                }
            }
        }
        finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Checks in each selected template. The task gets the template's own container reference when
     * present, otherwise the applet's context, otherwise the form without a container. Errors are
     * reported per template and the loop continues.
     */
    private void launchCheckIn() {
        Enumeration selectedTemplates = getSelectedTemplates();
        try {
            while (selectedTemplates.hasMoreElements()) {
                try {
                    LifeCycleTemplate template =
                            (LifeCycleTemplate) selectedTemplates.nextElement();
                    // The null test is on the delegate, so a template without a delegate is
                    // skipped and the remaining templates are still checked in.
                    TaskDelegate taskDelegate = TaskDelegateFactory
                            .instantiateTaskDelegate(template);
                    if (taskDelegate != null) {
                        taskDelegate.setParentApplet(this);
                        taskDelegate.setObject(template);
                        if (template.getContainerReference() != null) {
                            ((LifeCycleTemplateTaskDelegate) taskDelegate)
                                    .launchCheckInTask(template.getContainerReference());
                        }
                        else if (context != null) {
                            ((LifeCycleTemplateTaskDelegate) taskDelegate).launchCheckInTask(context);
                        }
                        else {
                            ((LifeCycleTemplateTaskDelegate) taskDelegate).launchCheckInTask();
                        }
                    }
                }
                catch (ObjectNoLongerExistsException objectnolongerexistsexception) {
                        Util.displayException(this, objectnolongerexistsexception);
                        objectnolongerexistsexception.printStackTrace();

                    }
                    catch (TaskDelegateException taskDelegateException) {
                        Util.displayException(this, taskDelegateException);
                    }
                    catch (ModificationNotAllowedException
                            modificationNotAllowedException) {
                        Util.displayException(this, modificationNotAllowedException);
                    }
                    catch (WTException wte) {
                        Util.displayException(this, wte);
                    }
                }
            }
            finally {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Undoes the check-out of each selected template through its delegate. Failures are
         * reported per template and the loop goes on.
         */
        private void launchUndoCheckOut() {
            Enumeration selectedTemplates = getSelectedTemplates();
            try {
                while (selectedTemplates.hasMoreElements()) {
                    try {
                        LifeCycleTemplate template =
                                (LifeCycleTemplate) selectedTemplates.nextElement();
                        TaskDelegate taskDelegate = TaskDelegateFactory
                                .instantiateTaskDelegate(template);
                        if (taskDelegate != null) {
                            taskDelegate.setParentApplet(this);
                            taskDelegate.setObject(template);
                            ((LifeCycleTemplateTaskDelegate) taskDelegate)
                                    .launchUndoCheckOutTask();
                        }
                    }
                    catch (ObjectNoLongerExistsException objectnolongerexistsexception) {
                        Util.displayException(this, objectnolongerexistsexception);
                        objectnolongerexistsexception.printStackTrace();

                    }
                    catch (TaskDelegateException taskDelegateException) {
                        Util.displayException(this, taskDelegateException);
                    }
                    catch (WTException wte) {
                        Util.displayException(this, wte);
                    }
                }
            }
            finally {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Shows the iteration history of each selected template that is Iterated. The frame comes
         * from getParentFrame, which walks this applet's parents.
         */
        private void launchIterationHistory() {
            Enumeration selectedTemplates = getSelectedTemplates();
            try {
                while (selectedTemplates.hasMoreElements()) {
                    LifeCycleTemplate template =
                            (LifeCycleTemplate) selectedTemplates.nextElement();
                    if (template != null && template instanceof Iterated) {
                        new IterationHistoryTask(this, this.getParentFrame(), template)
                                .iterationHistory();
                    }
                }
            }
            finally {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Removes the newest iteration of each selected template. When the latest iteration has no
         * predecessor it is the only one, so the template goes to the ordinary delete task
         * instead. Otherwise a yes/no dialog asks first. Only yes calls deleteLatestLCIteration,
         * but a refresh for the master's latest iteration is sent whatever the answer. The first
         * exception of the caught types ends the loop and is shown.
         */
        private void deleteLatestIteration() {
            try {
                // show progress cursor
                setBusy(true);

                Enumeration selectedTemplates = getSelectedTemplates();
                ResourceBundle resources =
                        ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                                                 this.getLocale());
                LifeCycleMethodService service = (LifeCycleMethodService) ServiceFactory
                        .getService(LifeCycleMethodService.class);
                String title = resources.getString("113");
                while (selectedTemplates.hasMoreElements()) {
                    LifeCycleTemplate template =
                            (LifeCycleTemplate) selectedTemplates.nextElement();
                    Iterated iterated = (Iterated)
                        VersionControlHelper.getLatestIteration((Iterated) template);
                    if (!VersionControlHelper.hasPredecessor(iterated)) {
                        TaskDelegate taskDelegate =
                            TaskDelegateFactory.instantiateTaskDelegate(template);
                        if (taskDelegate != null) {
                            taskDelegate.setParentApplet(this);
                            taskDelegate.setObject(template);
                            taskDelegate.launchDeleteTask();
                        }
                    }
                    else {
                        String question = WTMessage.getLocalizedMessage(
                            "wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                            "DELETE_LATEST_ITERATION_QUESTION", //$NON-NLS-1$
                            new Object[] {IdentityFactory.getDisplayIdentifier(template)});
                        // UIManager entries are global defaults, so these localized yes/no labels
                        // also apply to later standard option panes in the same JVM.
                        UIManager.put("OptionPane.yesButtonText", resources.getString("37"));
                        UIManager.put("OptionPane.noButtonText", resources.getString("38"));
                        if (JOptionPane.showConfirmDialog(
                            this, question, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            service.deleteLatestLCIteration(iterated, template);
                        }
                        LifeCycleTemplate latestIteration = LifeCycleHelper.service.getLatestIteration(
                            (LifeCycleTemplateMaster) template.getMaster());
                        // Both the refresh source and its payload are the latest iteration read
                        // after the delete or the refusal.
                        RefreshService.getRefreshService().dispatchRefresh(latestIteration, 1, latestIteration);
                    }

                }
            }
            catch (VersionControlException e) {
                Util.displayException(this, e);
            }
            catch (WTPropertyVetoException e) {
                Util.displayException(this, e);
            }
            catch (WTException e) {
                Util.displayException(this, e);
            }
        }

        /**
         * Starts the create task once per selected template. Each delegate is looked up by class
         * and has the template set as its object. With an empty selection nothing is launched.
         */
        private void initiateSelectedTemplates() {
            Enumeration selectedTemplates = getSelectedTemplates();

            try {
                if (selectedTemplates == null) {
                    TaskDelegate taskDelegate = TaskDelegateFactory
                            .instantiateTaskDelegate(LifeCycleTemplate.class);
                    if (taskDelegate != null) {
                        taskDelegate.setParentApplet(this);
                        taskDelegate.launchCreateTask();
                    }
                }
                else {
                    while (selectedTemplates.hasMoreElements()) {
                        LifeCycleTemplate template =
                                (LifeCycleTemplate) selectedTemplates.nextElement();
                        TaskDelegate taskDelegate = TaskDelegateFactory
                                .instantiateTaskDelegate(LifeCycleTemplate.class);
                        if (taskDelegate != null) {
                            taskDelegate.setParentApplet(this);
                            taskDelegate.setObject(template);
                            taskDelegate.launchCreateTask();
                        }
                    }
                }
            }
            catch (WTException wte) {
                Util.displayException(this, wte);
            }
            finally {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Imports templates from a chosen jar or zip file. The path must end in zip or jar, in any
         * letter case. For C:\t\lc.ZIP the text after the last dot is ZIP, which passes. A name
         * with no dot makes lastIndexOf return -1, so the whole path becomes the extension and is
         * rejected. Whether the import succeeds, fails or is cancelled, finally hides the progress
         * dialog and reloads the table.
         */
        private void importFile() {
            try {
                this.setBusy(true);

                ResourceBundle resource =
                        ResourceBundle.getBundle(
                                "wt.clients.lifecycle.administrator.LifeCycleAdminRB", this //$NON-NLS-1$
                                .getLocale());
                FileDialog fileDialog = null;
                FileAccess fileAccess = FileAccess.getFileAccess(Util.getParentFrame(this));
                fileDialog = fileAccess.newFileDialog(Util
                        .getParentFrame(this));
                fileDialog.setTitle(resource.getString("46b"));
                fileDialog.setMode(FileDialog.LOAD);
                // The file field starts with the jar and zip patterns. A cancelled dialog returns
                // a null directory or file, and then nothing is imported.
                fileDialog.setFile("*.jar;*.zip"); //$NON-NLS-1$
                fileAccess.FileDialog_show(fileDialog);
                String directory = fileDialog.getDirectory();
                String fileName = fileDialog.getFile();
                if ((directory != null) && (fileName != null)) {
                    String fullFilePath = directory + fileName;
                    // A path containing workflow anywhere, in any letter case, is refused when the
                    // named installed property is present.
                    if (fullFilePath.toLowerCase().indexOf("workflow") != -1 //$NON-NLS-1$
                        && InstalledProperties.isInstalled("Windchill.ProI")) {
                        throw new WTException(
                            "Pro/INTRALINK does not support workflow import/export.");
                    }

                    String extension = fullFilePath.substring(
                            fullFilePath.lastIndexOf(".") + 1, //$NON-NLS-1$
                            fullFilePath.length());

                    if (!(new String("zip").equalsIgnoreCase(extension))
                        && !(new String("jar").equalsIgnoreCase(extension))) {
                        throw new WTException(resource.getString("47b"));
                    }

                    // The streamed file's name is everything after the last platform separator in
                    // the full path.
                    String xmlFileName =
                            fullFilePath.substring(
                                    fullFilePath.lastIndexOf(File.separator) + 1,
                                    fullFilePath.length());

                    IXBImportUtility impUtil = new IXBImportUtility();
                    IXBStreamer mainFileStreamer = new IXBStreamer(impUtil.
                            getFileInputStream(fullFilePath),
                            xmlFileName, "stream_to_server"); //$NON-NLS-1$

                    IXBStreamer secondaryFileStreamer = null;
                    // Fixed options for the server import: no edge-client import, all versions, no
                    // multiple imports, no secondary, repository or classification streams, and
                    // PickExistingObject as the import option.
                    Boolean edgeClientImport = new Boolean(false);
                    Boolean allVersionsImport = new Boolean(true);
                    Boolean allowMultipleImports = new Boolean(false);
                    IXBStreamer repositoryMetaStreamer = null;
                    IXBStreamer clsfnMetaStreamer = null;
                    String importOption = "PickExistingObject"; //$NON-NLS-1$


                    // The progress dialog is shown before the server call, and propertyChange
                    // keeps its text current while the worker runs.
                    progress = new SaveProgress(Util.getParentFrame(this), false);
                    progress.setTitle(resource.getString("46"));
                    progress.setSize(400, 150);
                    progress.setVisible(true);
                    progress.setProgressText(resource.getString("46a"));

                    //
                    // check the access at the server and import the Template
                    //
                    IXBExpImpStatus status = Client.validateAndImportTemplates(context, secondaryFileStreamer, mainFileStreamer, edgeClientImport,
                                 "", allowMultipleImports, allVersionsImport, importOption, repositoryMetaStreamer, clsfnMetaStreamer,
                                 WTContext.getContext().getLocale());

                    //
                    // check if the import was successful or not
                    //
                    if (!status.getOutcome()) {
                        // A failed import is searched for a checkedOutMsgValue entry. The first
                        // such entry's first message, localized to the applet locale, replaces the
                        // generic failure text, and the search stops there.
                        String key = "";
                        String value = "";
                        boolean checkedOutFlag = false;
                        Map aMap = status.getDetailedStatus();
                        if (aMap != null) {
                            for (Iterator it = aMap.entrySet().iterator();
                                      it.hasNext();) {
                                Map.Entry mapEntry = (Map.Entry) it.next();
                                key = (String) mapEntry.getKey();
                                List listElements = (List) mapEntry.getValue();
                                if (key.equals("checkedOutMsgValue")) { //$NON-NLS-1$
                                    LocalizableMessage message = (LocalizableMessage) listElements.get(0);
                                    value = message.getLocalizedMessage(this.getLocale());
                                    System.out.println("Value in Applet::" + value);
                                    checkedOutFlag = true;
                                    break;
                                }
                            } // for loop

                        } // if aMap != null
                        if (checkedOutFlag) {
                            Util.displayException(this, new WTException(value));
                        } //checked out flag true
                        else {
                            Util.displayException(this, new WTException(resource.getString("46c")));
                        }
                    }
                }
                fileDialog.dispose();
            }
            catch (Exception e) {
                Util.displayException(this, e);
                // The catch hides the glass pane straight away; the finally block hides it again
                // and reloads the table.
                this.setBusy(false);
            }
            finally {
                if (progress != null) {
                    progress.setVisible(false);
                    progress.dispose();
                }
                // initialize(false) reloads the model without adding listeners again, so templates
                // brought in by the import show up in the table.
                initialize(false);
                this.setBusy(false);
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Exports the selected templates to a chosen jar or zip file. Their IXB object ids are
         * collected first, and with no selection no dialog opens. As on import, the name must end
         * in zip or jar. An existing file needs explicit consent to be overwritten. The server
         * export then runs with the applet's context and the final path.
         */
        private void exportFile() {
            try {
                this.setBusy(true);
                ResourceBundle resource = ResourceBundle
                        .getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                                   this.getLocale());
                FileDialog fileDialog = null;
                Enumeration selectedTemplates = getSelectedTemplates();

                Vector v = new Vector(3);
                while (selectedTemplates.hasMoreElements()) {
                    LifeCycleTemplate template =
                            (LifeCycleTemplate) selectedTemplates.nextElement();
                    // Each selected template is identified to the export by its IXB object id.
                    v.addElement(IXBHelper.service.getObjectId(template));
                }
                if (!v.isEmpty()) {
                    FileAccess fileAccess = FileAccess.getFileAccess(Util.getParentFrame(this));
                    fileDialog = fileAccess.newFileDialog(Util.getParentFrame(this));
                    fileDialog.setTitle(resource.getString("46b"));
                    fileDialog.setMode(FileDialog.SAVE);
                    fileDialog.setFile("*.jar;*.zip"); //$NON-NLS-1$

                    fileAccess.FileDialog_show(fileDialog);
                    String directory = fileDialog.getDirectory();
                    String fileName = fileDialog.getFile();
                    if ((directory != null) && (fileName != null)) {
                    ResourceBundle ixbResource =
                                ResourceBundle.getBundle(
                                        "wt.clients.ixb.ixbResource",
                                        WTContext.getContext().getLocale()); //$NON-NLS-1$

                        String fullPath = directory + fileName;
                        if (fullPath == null || fullPath.equals("")) { //$NON-NLS-1$
                            throw new WTException(ixbResource.getString("117"));
                        }

                        String extension = fullPath.substring(
                                fullPath.lastIndexOf(".") + 1, //$NON-NLS-1$
                                fullPath.length());

                        if (!(new String("zip").equalsIgnoreCase(extension))
                            && !(new String("jar").equalsIgnoreCase(extension))) {
                            throw new WTException(resource.getString("47b"));
                        }

                        // Convert the fullPath into expected format by server
                        String tokenizedPath = "";
                        String driveName = "";
                        String pathString = "";
                        // A drive-letter path whose colon is not followed by a separator gets a
                        // slash inserted: C:lc.zip becomes C:/lc.zip, while C:\x\lc.zip and
                        // /tmp/lc.zip are left as they are.
                        if ((fullPath.indexOf(":")) == 1 && fullPath.charAt(2) != '\\' &&
                            fullPath.charAt(2) != '/') {
                            driveName = fullPath.substring(0, 2);
                            pathString = fullPath.substring(2);
                            tokenizedPath = driveName + "/" + pathString;
                            fullPath = tokenizedPath;
                        }

                        // done checking
                        IXBExportUtility xbu = new IXBExportUtility();
                        // When the target exists, a warning offers two localized options. Any
                        // answer other than the first option, including closing the dialog,
                        // returns before exporting. That return skips the setBusy(false) below,
                        // and WorkThread.run hides the glass pane in its finally.
                        if (xbu.doesFileExist(fullPath)) {
                            String[] options = new String[2];
                            options[0] = ixbResource.getString("70");
                            options[1] = ixbResource.getString("71");

                    JOptionPane pane =
                              new JOptionPane(fullPath + ixbResource.getString("68"), // file exists - want to overwrite
                                              JOptionPane.WARNING_MESSAGE,
                                              JOptionPane.YES_NO_OPTION,
                                              null, options, options[0]);

                    pane.createDialog(Util.getParentFrame(this),
                                        ixbResource.getString("69")).show();
                            if (!options[0].equals(pane.getValue())) {
                                return;
                    }
                        }


                        // The final path is stored in the WTContext under
                        // user.client_save_as_file, and ObjectExportParameters is then built from
                        // the same path.
                        WTContext.getContext().put("user.client_save_as_file",
                                                   fullPath);
                        ObjectExportParameters oepar = new ObjectExportParameters(fullPath);


                        IXBExpImpStatus status = Client.exportObjects(context, v, oepar);

                        // A failed outcome is reported with bundle key 47a, in a dialog owned by
                        // the parent frame.
                        if (!status.getOutcome()) {
                            Util.displayException(Util.getParentFrame(this),
                                                  new WTException(
                                    resource.getString("47a")));
                }
            }
                }
                this.setBusy(false);
            }
            catch (Exception e) {
                Util.displayException(this, e);
                this.setBusy(false);
            }
            finally {
                this.setCursor(Cursor.getDefaultCursor());
            }
        }

        private void showHelp() {
            // Opens the help entry named MainHelp through Util.
            Util.showHelp("MainHelp"); //$NON-NLS-1$
        }

        /**
         * Turns the selected view rows into LifeCycleTemplate objects, in selection order. Each
         * row's template name comes from column 2 and its container name from column 6, read
         * through the JTable, so sorting is allowed for. The template is then fetched from the
         * model by name and context. The result is never null: with no selection, or after a
         * WTException or ArrayIndexOutOfBoundsException, the templates found so far are returned.
         */
        private Enumeration getSelectedTemplates() {
            if (VERBOSE) {
                System.out.println("=> getSelectedTemplates - IN");
            }
            Vector vt = new Vector(); // create empty vector to hold lifecycle
                                      // templates
            vt.removeAllElements(); // remove elements if any - test if necessary
            try {
                int[] rows = templateTable.getSelectedRows();
                if (rows.length > 0) {
                    ProcessTableModel tableModel = getProcessTableModel();
                    int numRows = tableModel.getRowCount();
                    String strTemplateName = "";
                    String strContainerName = "";
                    WTContainerRef containerRef = null;

                    for (int i = 0; i < rows.length; i++) {
                        // get the template name from model
                        strTemplateName = ((String)
                                           templateTable.getValueAt(rows[i], 2));

                        // get the container name from model
                        strContainerName = ((String)
                                            templateTable.getValueAt(rows[i], 6));

                        // Scans the model rows for the first context whose name matches, ignoring
                        // case. For contexts Site and Org1 and container name org1, the scan stops
                        // at row 1. If no row matches, containerRef keeps the context of the last
                        // model row.
                        for (int j = 0; j < numRows; j++) {
                            // get the context
                            containerRef = tableModel.getContext(j);
                            if (strContainerName.
                                equalsIgnoreCase(containerRef.getName())) {
                                break;
                            }
                        }

                        if (VERBOSE) {
                            System.out.println("=> get template at row - " + i);
                            System.out.println("=>    template name - " +
                                               strTemplateName);
                            System.out.println("=>    container name - " +
                                               containerRef.getName());
                        }

                        // get the lifecycle template from the table model
                        LifeCycleTemplate aTemplate = tableModel.getTemplate(
                                strTemplateName, containerRef);

                        vt.addElement(aTemplate);
                    }
                    if (VERBOSE) {
                        System.out.println("   getSelectedTemplates - OUT");
                    }
                    return vt.elements();
                }
            }
            catch (WTException wte) {
                return vt.elements();
            }
            catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
                return vt.elements();
            }
            if (VERBOSE) {
                System.out.println("=> getSelectedTemplates - OUT");
            }
            return vt.elements();

        }

        /**
         * Assumes the table model is the TableSorter installed by initialize, wrapping a
         * ProcessTableModel. Called before initialize has run, the cast would throw
         * ClassCastException.
         */
        private ProcessTableModel getProcessTableModel() {
            return (ProcessTableModel)
                   (((TableSorter) templateTable.getModel()).getModel());
        }

        /**
         * Localize all text here.
         */
        protected void localize() {
            // Sets every button's text from the lifecycle administrator bundle; setLabel is the
            // deprecated alias of setText. A missing key throws at that point, so the remaining
            // buttons keep their initial text, and the error is shown in a dialog.
            try {
                ResourceBundle resource = ResourceBundle.
                                          getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB", //$NON-NLS-1$
                                                    this.getLocale());
                newButton.setLabel(resource.
                                   getString("35"));
                viewButton.setLabel(resource.getString("24"));
                updateButton.setLabel(resource.getString("36"));
                helpButton.setLabel(resource.getString("30"));
                //localize new Buttons
                checkOutButton.setLabel(resource.
                        getString("40"));
                undoCheckOutButton.setLabel(resource.
                        getString("41"));
                checkInButton.setLabel(resource.
                        getString("42"));
                historyButton.setLabel(resource.
                        getString("45"));
                importButton.setLabel(resource.
                        getString("46"));
                exportButton.setLabel(resource.
                        getString("47"));
                saveAsButton.setLabel(resource.getString("9"));
                deleteButton.setLabel(resource.getString("34"));
                renameButton.setLabel(resource.getString("16"));
                deleteLatestIterationButton.setLabel(resource.
                                getString("113"));
                moveButton.setLabel(resource.getString("135"));

            }
            catch (Exception ex) {
                Util.displayException(this, ex);
            }
        }

        /**
         * Get the parent Frame of this Applet.
         *
         * @return the parent Frame of this Applet
         */
        protected Frame getParentFrame() {
            // Walks up the parent chain until it finds a Frame, so the applet must sit inside one.
            // If the chain ran out first, getParent would yield null and the next step would throw
            // NullPointerException.
            Component component = this.getParent();
            //traverse upward thru the parents until a Frame instance is found
            for (; !(component instanceof Frame); component =
                         component.getParent()) {
                ;
            }
            return (Frame) component;
        }

        /**
         * Shows an OK/Cancel dialog with the message and returns true only when the dialog's
         * action is OK.
         */
        private boolean confirmAction(String message) {
            OkCancelDialog areUCheckingInBox =
                    new OkCancelDialog(this, true, message);
            areUCheckingInBox.show();

            if (areUCheckingInBox.getAction() == OkCancelDialog.OK) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Recomputes which buttons are enabled for the current selection. With no row selected,
         * every selection-dependent button is disabled and the method returns. Otherwise each
         * selected template, refreshed from the server, can turn the check-out buttons on, and a
         * later template does not turn them off again. The permission flags accumulate the same
         * way: selecting one modifiable and one read-only template still enables Update, Export
         * and Rename. It runs on the event thread from the selection listener, and on workers
         * after commands.
         */
        public void updateButtons() {
            boolean modifyPerm = false;
            boolean deletePerm = false;
            boolean createPerm = false;
            boolean checkedOut = false;
            boolean templateInPersonalCabinet = false;
            boolean workingCopy = false;
            boolean checkedOutByOther = false;
            boolean movable = false;

            // The focus chain is redirected to Import, and from Export to Help, so that Tab skips
            // the buttons being disabled.
            if (this.templateTable.getSelectedRows().length == 0) {
                updateButton.setNextFocusableComponent(importButton);
                updateButton.setEnabled(false);
                viewButton.setNextFocusableComponent(importButton);
                viewButton.setEnabled(false);
                historyButton.setNextFocusableComponent(importButton);
                historyButton.setEnabled(false);
                checkOutButton.setNextFocusableComponent(importButton);
                checkOutButton.setEnabled(false);
                checkInButton.setNextFocusableComponent(importButton);
                checkInButton.setEnabled(false);
                undoCheckOutButton.setNextFocusableComponent(importButton);
                undoCheckOutButton.setEnabled(false);
                exportButton.setNextFocusableComponent(helpButton);
                exportButton.setEnabled(false);
                saveAsButton.setNextFocusableComponent(importButton);
                saveAsButton.setEnabled(false);
                renameButton.setNextFocusableComponent(importButton);
                renameButton.setEnabled(false);
                deleteButton.setNextFocusableComponent(importButton);
                deleteButton.setEnabled(false);
                deleteLatestIterationButton.setNextFocusableComponent(importButton);
                deleteLatestIterationButton.setEnabled(false);
                moveButton.setNextFocusableComponent(importButton);
                moveButton.setEnabled(false);

                return;
            }
            else {
                // Reset before the loop so check-in, check-out and undo reflect only the current
                // selection; the remaining buttons are set inside the loop.
                checkOutButton.setNextFocusableComponent(historyButton);
                checkOutButton.setEnabled(false);
                checkInButton.setNextFocusableComponent(historyButton);
                checkInButton.setEnabled(false);
                undoCheckOutButton.setNextFocusableComponent(historyButton);
                undoCheckOutButton.setEnabled(false);
            }
            WTPrincipal currentUser = null;
            String strtemplateCabinet = "";
            Enumeration selectedTemplates = getSelectedTemplates();

            while (selectedTemplates.hasMoreElements()) {
                try {
                    currentUser = SessionHelper.manager.getPrincipal();
                    String strCurrentUserCabinetName = (FolderHelper.service
                            .getPersonalCabinet(currentUser)).getName();
                    LifeCycleTemplate template = (LifeCycleTemplate)
                                                 selectedTemplates.nextElement();
                    strtemplateCabinet = template.getCabinetName();
                    // The cabinet name is read before the refresh, while the access and check-out
                    // tests use the refreshed object.
                    template = (LifeCycleTemplate) PersistenceHelper.manager
                            .refresh(template);
                    if (AccessControlHelper.manager.hasAccess(template,
                            AccessPermission.MODIFY)) {
                        modifyPerm = true;
                    }
                    if (AccessControlHelper.manager.hasAccess(template,
                            AccessPermission.DELETE)) {
                        deletePerm = true;
                    }
                    // Create permission depends on the user and the current context, not on the
                    // template, so it comes out the same for every template in the loop.
                    if (LifeCycleHelper.service.canCreateLifeCycleTemplate((WTUser)currentUser,Util.getContext())) {
                        createPerm = true;
                    }
                    updateButton.setEnabled(modifyPerm);
                    viewButton.setEnabled(true);
                    historyButton.setEnabled(true);
                    exportButton.setEnabled(modifyPerm);
                    saveAsButton.setEnabled(createPerm);
                    renameButton.setEnabled(modifyPerm);
                    deleteButton.setEnabled(deletePerm);

                    // Personal-cabinet membership is decided by comparing cabinet names, as in
                    // launchUpdateSelectedTemplates.
                    templateInPersonalCabinet = strtemplateCabinet.equals(strCurrentUserCabinetName);

                    workingCopy = CheckInOutTaskLogic.isWorkingCopy(template);
                    checkedOut = CheckInOutTaskLogic.isCheckedOut(template);
                    movable = !checkedOut;

                    if (CheckInOutTaskLogic.isCheckedOutByOther(template)) {
                        checkedOutByOther = true;
                    }
                    // Delete Latest Iteration is set again for each template, so the last template
                    // examined decides. It is enabled only for a template that is not checked out
                    // and lies outside the personal cabinet, while modifyPerm is true.
                    if (!checkedOut && !templateInPersonalCabinet) {

                        if (modifyPerm) {
                            this.deleteLatestIterationButton.setEnabled(true);
                        }
                        else if (!modifyPerm) {
                            this.deleteLatestIterationButton.setEnabled(false);
                        }
                    }
                    else {
                        this.deleteLatestIterationButton.setEnabled(false);
                    }

                    // Undo is enabled, given MODIFY permission, for a working copy in the user's
                    // personal cabinet, or once any examined template is checked out by someone
                    // else.
                    if (!undoCheckOutButton.isEnabled() && modifyPerm &&
                        ((workingCopy && templateInPersonalCabinet) || checkedOutByOther)) {

                        undoCheckOutButton.setEnabled(true);
                    }

                    // The condition holds whenever the template's cabinet is the user's personal
                    // cabinet. Such a template is then not offered for moving.
                    if (!checkInButton.isEnabled() && (templateInPersonalCabinet || (workingCopy && templateInPersonalCabinet))) {
                        checkInButton.setEnabled(true);
                        movable = false;
                    }

                    // Check Out is offered for a template with MODIFY permission that is neither a
                    // working copy nor checked out, and that lies outside the personal cabinet.
                    if (!checkOutButton.isEnabled() && modifyPerm && !workingCopy &&
                        !checkedOut && !templateInPersonalCabinet) {

                        checkOutButton.setEnabled(true);
                    }
                    // once check in, check out and undo check out are all enabled,
                    // the remaining templates are not examined
                    if (!checkInButton.isEnabled() || !checkOutButton.isEnabled() || !undoCheckOutButton.isEnabled()) {
                        // Move stays enabled only if the template is not checked out, did not
                        // enable Check In, has at least one container reference from
                        // MoveObjectDialog, and exactly one row is selected. When the loop stops
                        // early, Move keeps its previous state.
                        if ((MoveObjectDialog.getContainerReferences(
                               template.getContainerReference()).size() == 0) ||
                               (templateTable.getSelectedRows().length>1)) {
                           movable = false;
                       }
                       moveButton.setEnabled(movable);
                    }
                    else {
                        break;
                    }
                }
                catch (
                            WTException wte
                            ) {
                    // A WTException for one template is shown, and the loop continues with the
                    // next.
                    Util.displayException(this, wte);
                }
            }
            this.setCursor(Cursor.getDefaultCursor());
        }


        /**
         * Inner class implements ListSelectionListener interface to monitor
         * selections from the template table.
         */
        class TableSelectionListener implements ListSelectionListener {

            /**
             * Invoked when the selection in the template table changes.
             */
            public void valueChanged(ListSelectionEvent e) {
                // The context is set to this applet for the duration of updateButtons, which calls
                // the server on the event thread, and cleared in finally. The listener reacts to
                // every selection event, including those fired while a drag is still adjusting.
                try {
                    //set context for thread
                    WTContext.setContext(LifeCycleAdminApplet.this);
                    updateButtons();
                }
                finally {
                    WTContext.setContext(null);
                }
            }
        }

/******************** Event Handlers *****************/

        class TableMouseListener extends MouseAdapter {

            /**
             * Invoked when an object on this table has been clicked on.
             */
            public void mouseClicked(MouseEvent e) {
                // A double click opens the selected templates read-only on a VIEW worker, just as
                // the View button does.
                if ((e.getClickCount() == 2) && (e.getID() ==
                        MouseEvent.MOUSE_CLICKED)) {
                    WorkThread updateThread = new WorkThread(VIEW);
                    updateThread.start();

                }
            }

        }
//TableMouseListener

/**
 * Listener for the event of the command.
 */
        class ButtonListener implements ActionListener {
            /**
             * Each press starts a new worker for the button's action command. While one runs, the
             * visible glass pane keeps mouse clicks from reaching the buttons.
             */
            public void actionPerformed(ActionEvent e) {
                WorkThread workThread = new WorkThread(e.getActionCommand());
                workThread.start();
            }
        }

        class HomeActionListener implements ActionListener {

            // Field to hold the applet we are currently running from
            private Applet currentApplet = null;

            public void setCurrentApplet(Applet applet) {
                currentApplet = applet;
            }

            /**
             * Builds the home page URL from the wt.homepage.jsp property with tab=home. It is
             * opened through the applet context when an applet was set, otherwise through
             * WTContext. Any failure is shown in a dialog.
             */
            public void actionPerformed(ActionEvent ae) {
                try {
                    String homePageUrl =
                            WTProperties.getLocalProperties().getProperty(
                                            "wt.homepage.jsp"); //$NON-NLS-1$
                    URLFactory urlFactory = new URLFactory();
                    HashMap queryParams = new HashMap();
                    queryParams.put("tab", "home"); //$NON-NLS-1$ //$NON-NLS-2$
                    URL homePageUrlObj = urlFactory.getURL(homePageUrl, queryParams);

                    // Check to see if we are running in the context of an applet or not
                    if (currentApplet != null) {
                        currentApplet.getAppletContext().showDocument(
                                homePageUrlObj);
                    }
                    else {
                        WTContext.getContext().showDocument(homePageUrlObj);
                    }
                }
                catch (Exception e) {
                    Util.displayException(LifeCycleAdminApplet.this, e);
                }
            }
        }


//**************************** KEY HANDLING ****************************//

        /**
         * Inner class for handling key events.  This provides accelerator
         * key functionality.
         */
        class SymKey extends KeyAdapter {
            /**
             * Invoked when a key is pressed.
             */
            public void keyPressed(KeyEvent event) {
                // Routes each key press by its source to a handler that only moves focus. Up and
                // Down step through the button column, and Tab goes from the table to New and from
                // Help back to the table. No handler runs a command.
                Object object = event.getSource();
                if (object == templateTable) {
                    templateTable_keyPressed(event);
                }
                else if (object == helpButton) {
                    helpButton_keyPressed(event);
                }
                else if (object == newButton) {
                    newButton_keyPressed(event);
                }
                else if (object == updateButton) {
                    updateButton_keyPressed(event);
                }
                else if (object == viewButton) {
                    viewButton_keyPressed(event);
                }
                else if (object == deleteButton) {
                    deleteButton_keyPressed(event);
                }
                else if (object == renameButton) {
                    renameButton_keyPressed(event);
                }
                else if (object == saveAsButton) {
                    saveAsButton_keyPressed(event);
                }
                else if (object == checkOutButton) {
                    checkOutButton_keyPressed(event);
                }
                else if (object == checkInButton) {
                    checkInButton_keyPressed(event);
                }
                else if (object == undoCheckOutButton) {
                    undoCheckOutButton_keyPressed(event);
                }
                else if (object == historyButton) {
                    historyButton_keyPressed(event);
                }
                else if (object == deleteLatestIterationButton) {
                    deleteLatestIterationButton_keyPressed(event);
                }
                else if (object == importButton) {
                    importButton_keyPressed(event);
                }
                else if (object == exportButton) {
                    exportButton_keyPressed(event);
                }
            }
        } // End of symkey

        void templateTable_keyPressed(KeyEvent event) {
            // Tab from the table moves focus to New. Exceptions from requestFocus are ignored here
            // and in the other key handlers, so a key press never shows an error.
            try {
                if (event.getKeyCode() == KeyEvent.VK_TAB) {
                    newButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Help wraps around: Tab and Down return to the table, and Up goes to Export.
         */
        void helpButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_TAB) {
                    templateTable.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    templateTable.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    exportButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * New is the top of the column: Up goes to the table, and Down or Tab go to Update.
         */
        void newButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    updateButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_TAB) {
                    updateButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    templateTable.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void updateButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    viewButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    newButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Down from View goes to Delete, following the layout order rather than the order of the
         * command constants.
         */
        void viewButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    deleteButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    updateButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void deleteButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    renameButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    viewButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void renameButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    saveAsButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    deleteButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }


        void saveAsButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    checkOutButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                     renameButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }


        /**
         * Check Out, Check In and Undo Checkout follow each other in the arrow chain, matching
         * layout rows 7 to 9.
         */
        void checkOutButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    checkInButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    saveAsButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void checkInButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    undoCheckOutButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    checkOutButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void undoCheckOutButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    historyButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    checkInButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void historyButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    deleteLatestIterationButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    undoCheckOutButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Down from Delete Latest Iteration leads on to Import, at the top of the next group.
         */
        void deleteLatestIterationButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    importButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    historyButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        void importButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    exportButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    deleteLatestIterationButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Down from Export goes to Help, whose own Down returns to the table and closes the loop.
         */
        void exportButton_keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    helpButton.requestFocus();
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    importButton.requestFocus();
                }
            }
            catch (Exception e) {
            }
        }

//-----------------------  VARIABLE DECLARATIONS SECTION -----------------------
        JTable templateTable = new JTable();
        /**
         * init replaces each button object created here with a new instance before laying it out.
         * The table, scroll pane and status label created here are the ones shown.
         */
        JButton newButton = new JButton();
        JButton updateButton = new JButton();
        JButton viewButton = new JButton();
        JButton checkOutButton = new JButton();
        JButton checkInButton = new JButton();
        JButton undoCheckOutButton = new JButton();
        JButton helpButton = new JButton();
        JButton historyButton = new JButton();
        JButton exportButton = new JButton();
        JButton importButton = new JButton();
        JButton saveAsButton = new JButton();
        JButton renameButton = new JButton();
        JButton deleteButton = new JButton();
        JButton deleteLatestIterationButton = new JButton();
        /**
         * Its viewport shows statusLabel first, then the table once initialize has run.
         */
        JScrollPane scrollPane = new JScrollPane();
        JLabel statusLabel = new JLabel();
        /**
         * init creates a new instance for this field and gives it the MOVE command.
         */
        JButton moveButton = new JButton();

    } // LifeCycleAdminApplet

//-----------------------------------------------------------------------------
// end of LifeCycleAdminApplet class
//-----------------------------------------------------------------------------
