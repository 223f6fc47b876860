/*
 * Connects the host web page to workflow process template operations. Page scripts call doAction
 * with an action name and a selection string. doAction loads the selection through a privileged
 * lookup into the shared wfTemplatesHashTable, then either runs delete or MoveObject on the
 * calling thread or starts one of the inner WTThread workers. Each worker walks the shared table
 * and performs its task on every ProcessInfo entry, such as check-out, check-in, rename, copy,
 * export or externalize. Most failures are reported through Util.displayException, and most paths
 * end by calling the page's freeMe() script through showDocument. The lifecycle methods share a
 * static lock and report appletInitialized, appletStarted and appletStoped to the page the same
 * way.
 */
package wt.clients.workflow.definer;

import java.applet.Applet;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import wt.clients.gui.ChangeIdentityDialog;
import wt.clients.gui.MessageDialog;
import wt.clients.gui.MoveObjectDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.ixb.imp.IXBImportUtility;
import wt.clients.util.ContainerUtility;
import wt.clients.util.Hotlink;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshListener;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.clients.vc.CheckInTask;
import wt.clients.vc.CheckOutTask;
import wt.clients.vc.IterationHistoryTask;
import wt.clients.vc.UndoCheckoutTask;
import wt.clients.workflow.initiate.InitiateWorkflowApplet;
import wt.clients.workflow.initiate.InitiateWorkflowFrame;
import wt.httpgw.URLFactory;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.pom.UniquenessException;
import wt.security.FileAccess;
import wt.services.ServiceFactory;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.definerResource;
import wt.workflow.externalize.WfExternalizeService;

/**
 * Holds the selection, container reference, resource bundle and thread group that all inner
 * workers read. The page drives it through doAction, and it calls back into the page with
 * javascript: URLs.
 */
public class WfTemplateEditorApplet extends Applet implements RefreshListener {

    /**
     * Current selection, replaced wholesale on every doAction call. Its values are cast to
     * ProcessInfo wherever it is enumerated. Hashtable enumeration follows hash order, not
     * selection order, so multi-template operations visit entries in an unspecified sequence. It
     * is null until the first doAction call, and every worker is started only after doAction has
     * assigned it.
     */
    Hashtable wfTemplatesHashTable;

    Panel centerPanel;

    Label statusLabel;

    /**
     * Thread group of this applet's WTContext, captured in init. Workers pass it to
     * WTContext.setContextGroup so context lookups made on their own threads resolve to this
     * applet's context. It stays null when init takes the other-context warning branch.
     */
    ThreadGroup threadGroup;

    /**
     * Container reference obtained in init. It stays null if Util.getContext throws. It is passed
     * to copy, import, export, name lookup and the check-in folder lookup.
     */
    WTContainerRef context_ref = null;

    Hotlink homeLink;

    Hotlink homeLink2;

    /**
     * Plain 11-point Dialog font that init applies to the applet.
     */
    Font dialog11 = new Font("Dialog", Font.PLAIN, 11);

    /**
     * DefinerRB bundle for the context locale, loaded in init and used for titles and messages by
     * key. It stays null when init shows the other-context warning instead of initializing.
     */
    ResourceBundle rb = null;

    boolean ignoreDelete = false; // used to ignore the delete operation
                                  // executed
                                  // internally on deletion of a working copy

    private static final String WT_HOME;

    /**
     * Home page path from the wt.homepage.jsp property. HomeActionListener turns it into a URL
     * with tab=home.
     */
    private static final String WT_HOME_JSP;

    /**
     * Comes from wt.workflow.exportImportDirectory, or defaults to wt.home plus loadFiles and
     * WorkflowExportImport, each followed by File.separator. For example, wt.home "/opt/wt" on a
     * system using "/" gives "/opt/wt/loadFiles/WorkflowExportImport/". If wt.home is unset,
     * string concatenation puts "null" at the front.
     */
    private static final String EXPORT_DIR;

    private static final String CSV_SUFFIX = ".csv";

    /**
     * Static, so one lock is shared by every instance of this class in the same class loader.
     * init, start, stop and destroy of all those instances are therefore serialized against each
     * other.
     */
    private static Object initSync = new Object();

    static {
        // Runs once at class load. All three final fields must be assigned inside this try, and
        // any failure is rethrown below.
        try {
            WTProperties props = WTProperties.getLocalProperties();
            WT_HOME = props.getProperty("wt.home");
            WT_HOME_JSP = props.getProperty("wt.homepage.jsp");
            // The second argument is only the default. An explicit property value replaces the
            // whole computed path.
            EXPORT_DIR = props.getProperty("wt.workflow.exportImportDirectory",
                    (WT_HOME + File.separator + "loadFiles"
                            + File.separator
                            + "WorkflowExportImport" + File.separator));
        } catch (Throwable t) {
            System.err.println(
                    "Error initializing " + WfTemplateEditorApplet.class
                            .getName());
            t.printStackTrace(System.err);
            // Rethrowing as ExceptionInInitializerError makes class initialization fail, so the
            // class cannot be used with unassigned static finals.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Starts the WTContext bound to this applet before the superclass start, then tells the page
     * the applet is running.
     */
    public void start() {
        synchronized (initSync) {
            // Must run before anything else in start so later work on this applet finds a started
            // context.
            WTContext.getContext(this).start();

            super.start();
            try {
                // showDocument with a javascript: URL is how the applet calls a function in the
                // host page. Any exception is only printed, so start still completes.
                getAppletContext().showDocument(new URL("javascript:appletStarted()"));
                System.out.println("WfTemplateEditorApplet=> sending javascript call to appletStarted");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the context and notifies the page. Before that, it lets an open process navigator
     * frame finish prompting.
     */
    public void stop() {
        synchronized (initSync) {
            // frame is set only by NewThread after a create task launches. Until then stop skips
            // this step.
            if (frame != null) {
                frame.exitPrompting();
            }
            WTContext.getContext(this).stop();
            super.stop();
            try {
                getAppletContext().showDocument(new URL("javascript:appletStoped()"));
                System.out.println("WfTemplateEditorApplet=> sending javascript call to appletStoped");
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Releases this applet's WTContext before the superclass destroy, under the same lock as the
     * other lifecycle methods. Unlike the others, it sends no page notification.
     */
    public void destroy() {
        synchronized (initSync) {
            WTContext.getContext(this).destroy(this);
            super.destroy();
        }
    }

    /**
     * Initializes the applet's context, thread group, container reference, bundle and font. It
     * refuses to do so when a context applet with a different containerOid parameter is already
     * registered. The page is told initialization finished in either case.
     */
    public void init() {
        synchronized (initSync) {
            // This is the applet already registered in the current WTContext, which may be a
            // different applet from this one.
            Applet applet = WTContext.getContext().getApplet();
            if ((applet != null) && applet.getParameter("containerOid") != null
                    && !applet.getParameter("containerOid")
                    .equals(getParameter("containerOid"))) {
                // Picks the third "/"-separated token of the other applet's boot_class, or the
                // last token if there are fewer than three. For "a/b/c/d", cnt is 1, 2 and 3 on
                // the first three tokens, so the loop breaks with "c". For "a/b" it ends with "b".
                int cnt = 1;
                String adminName = " ";
                StringTokenizer tokenizer = new StringTokenizer(
                        applet.getParameter("boot_class"), "/");
                while (tokenizer.hasMoreTokens()) {
                    adminName = tokenizer.nextToken();
                    if ((cnt++) == 3) {
                        break;
                    }
                }
                MessageDialog dialog = new MessageDialog(this, "Warning", true,
                        adminName
                                + " administrator is opened in another context. Please finish the work and close it before start this window.");
                dialog.setVisible(true);
            } else {

                // WTContext.init must come first, because getThreadGroup and getLocale below read
                // the context it registers.
                WTContext.init(this);
                threadGroup = WTContext.getContext().getThreadGroup();

                try {
                    // A failure here is shown to the user, but init continues with context_ref
                    // still null.
                    context_ref = Util.getContext();
                } catch (wt.util.WTException we) {
                    Util.displayException(this, we);
                }
                // The bundle follows the context locale, so WTContext.init must already have run.
                rb = ResourceBundle.getBundle(
                        "wt.clients.workflow.definer.DefinerRB",
                        WTContext.getContext().getLocale());
                setFont(dialog11);

                validate();
            }
        }

        // Runs outside the lock and after both branches, so the page is notified even when
        // initialization was refused.
        try {
            getAppletContext().showDocument(new URL("javascript:appletInitialized()"));
            System.out.println("WfTemplateEditorApplet=> sending javascript call to appletInitialized");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Navigator frame returned by the create-task delegate. It is written on a NewThread worker
     * and read by stop.
     */
    private ProcessNavigatorFrame frame = null;

    /**
     * Launches the create task for a new process template. It ignores the selection table and does
     * not set the context group.
     */
    class NewThread extends wt.util.WTThread {

        public void run() {
            try {
                // The factory picks the delegate by class. A null result skips the launch but
                // still reaches the finally block.
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(WfProcessTemplate.class);
                if (taskDelegate != null) {
                    taskDelegate.setParentApplet(WfTemplateEditorApplet.this);
                    taskDelegate.launchCreateTask();
                    // The cast assumes the factory returned a WfProcessTemplateTaskDelegate. The
                    // frame is kept so stop can call exitPrompting on it.
                    frame = ((WfProcessTemplateTaskDelegate) taskDelegate)
                            .getProcessNavigatorFrame();
                }
            } catch (WTException e) {
                Util.displayException(WfTemplateEditorApplet.this, e);
            } finally {
                try {
                    getAppletContext()
                            .showDocument(new URL("javascript:freeMe()"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens an editor for each selected template. A template that is neither a working copy nor
     * local is checked out first, and its working copy is edited. Working copies, and local
     * templates that are not working copies, are edited as stored.
     */
    class UpdateThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);

            // With an empty selection no delegate is created, but the context group is still reset
            // and freeMe() is still sent.
            if (wfTemplatesHashTable.size() > 0) {
                // One delegate serves every entry. setObject replaces its target before each
                // launch.
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(WfProcessTemplate.class);
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    try {
                        ProcessInfo wfT = (ProcessInfo) wfTemplates
                                .nextElement();
                        WfProcessTemplate wfTemplate = null;
                        // Trace: an entry with isWorkingCopy false and isLocal false goes through
                        // check-out. Any other combination leaves wfTemplate null, so the stored
                        // object is edited.
                        if (!wfT.isWorkingCopy()) {
                            if (!wfT.isLocal()) // process template is not
                            // checked-out and needs to be checked out
                            {
                                CheckOutTask task = new CheckOutTask(
                                        WfTemplateEditorApplet.this, null,
                                        CheckInOutTaskLogic.getCheckoutFolder());

                                task.setCheckoutItem(wfT.getWfProcessTemplate());
                                task.checkout();
                                // Looks up the working copy that the check-out just created, using
                                // the original template.
                                wfTemplate = (WfProcessTemplate) wt.vc.wip.WorkInProgressHelper.service
                                        .workingCopyOf(
                                                wfT.getWfProcessTemplate());
                            }
                        }
                        // A null wfTemplate means no check-out happened in this iteration, so the
                        // selected object itself is edited.
                        if (wfTemplate == null) {
                            taskDelegate.setObject(wfT.getWfProcessTemplate());
                        } else {
                            taskDelegate.setObject(wfTemplate);
                        }
                        taskDelegate.setParentApplet(WfTemplateEditorApplet.this);
                        taskDelegate.launchUpdateTask();
                    } catch (WTException e) {
                        Util.displayException(WfTemplateEditorApplet.this, e);
                    }
                }
            }
            // Clears the thread's context group only after every update task has launched.
            WTContext.setContextGroup(null);

            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a view task for each selected template with one shared delegate. It is also started by
     * a double-click in TableMouseListener, where it uses whatever selection the last doAction
     * loaded.
     */
    public class ViewThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);

            if (wfTemplatesHashTable.size() > 0) {
                TaskDelegate taskDelegate = TaskDelegateFactory
                        .instantiateTaskDelegate(WfProcessTemplate.class);
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    try {
                        taskDelegate.setObject(
                                ((ProcessInfo) wfTemplates.nextElement())
                                        .getWfProcessTemplate());
                        taskDelegate.setParentApplet(WfTemplateEditorApplet.this);
                        taskDelegate.launchViewTask();
                    } catch (WTException e) {
                        Util.displayException(WfTemplateEditorApplet.this, e);
                    }
                }
            }
            WTContext.setContextGroup(null);

            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the caller's thread, not a worker. It launches a delete task for every selected
     * entry, and each entry's failure is shown separately.
     */
    void delete() {
        WTContext.setContextGroup(threadGroup);

        // An empty table skips the loop. The context group is still reset and freeMe() is still
        // sent.
        if (wfTemplatesHashTable.size() > 0) {
            TaskDelegate taskDelegate = TaskDelegateFactory
                    .instantiateTaskDelegate(WfProcessTemplate.class);
            Enumeration wfTemplates = wfTemplatesHashTable.elements();
            int selectedIndex = -1;
            while (wfTemplates.hasMoreElements()) {
                try {
                    ProcessInfo wfTemplate = (ProcessInfo) wfTemplates
                            .nextElement();
                    // Raises ignoreDelete only for working-copy entries. It stays set during that
                    // entry's launchDeleteTask call.
                    if (wfTemplate.isWorkingCopy()) {
                        ignoreDelete = true;
                    }
                    taskDelegate.setObject(wfTemplate.getWfProcessTemplate());
                    taskDelegate.setParentApplet(WfTemplateEditorApplet.this);
                    taskDelegate.launchDeleteTask();
                    // Clears the flag after each successful launch so the next entry starts from
                    // false.
                    ignoreDelete = false;
                } catch (WTException ex) {
                    Util.displayException(this, ex);
                }
            }
        }

        WTContext.setContextGroup(null);

        try {
            getAppletContext()
                    .showDocument(new URL("javascript:freeMe()"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal identity-change dialog for the master of each selected template, one entry at
     * a time. After the dialog closes, it copies the master's resulting name into the selection
     * entry.
     */
    class RenameThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);

            ChangeIdentityDialog dlg;
            WfProcessTemplateMaster master = null;
            if (wfTemplatesHashTable.size() == 0) {
                return;
            }
            Enumeration wfTemplates = wfTemplatesHashTable.elements();
            while (wfTemplates.hasMoreElements()) {
                try {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    // Identity changes apply to the master, so the master is passed as both the
                    // selected and the identified object.
                    master = (WfProcessTemplateMaster) wfT.getWfProcessTemplate()
                            .getMaster();
                    dlg = new ChangeIdentityDialog(
                            Util.getParentFrame(WfTemplateEditorApplet.this),
                            true);
                    dlg.setParentApplet(WfTemplateEditorApplet.this);
                    dlg.setParentFrame(
                            Util.getParentFrame(WfTemplateEditorApplet.this));
                    dlg.setSelectedObject(master);
                    dlg.setIdentifiedObject(master);
                    // The dialog is modal (true is passed above), so show() blocks this worker
                    // until the user closes it.
                    dlg.show();
                    // Reads the name back from the dialog's identified object so the ProcessInfo
                    // entry carries the name now on the master.
                    wfT.setName(
                            ((WfProcessTemplateMaster) dlg.getIdentifiedObject())
                                    .getName());
                } catch (WTException ex) {
                    Util.displayException(WfTemplateEditorApplet.this, ex);
                }
            }
            WTContext.setContextGroup(null);
            try {
                getAppletContext().showDocument(
                        new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks out every selected template into the folder from
     * CheckInOutTaskLogic.getCheckoutFolder. Failures are shown per entry, and this worker does
     * not set the context group.
     */
    class CheckoutThread extends wt.util.WTThread {

        public void run() {
            if (wfTemplatesHashTable.size() > 0) {
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    try {
                        ProcessInfo wfT = (ProcessInfo) wfTemplates
                                .nextElement();
                        // A new task is built for each entry, with this applet as parent and the
                        // shared check-out folder.
                        CheckOutTask task = new CheckOutTask(
                                WfTemplateEditorApplet.this, null,
                                CheckInOutTaskLogic.getCheckoutFolder());
                        task.setCheckoutItem(wfT.getWfProcessTemplate());
                        task.checkout();
                    } catch (WTException e) {
                        Util.displayException(WfTemplateEditorApplet.this, e);
                    }
                }
            }
            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks in every selected template into the user system folder of this applet's container.
     * Both WTException and the IOException that property loading can throw are shown per entry.
     */
    class CheckinThread extends wt.util.WTThread {

        public void run() {
            if (wfTemplatesHashTable.size() > 0) {
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    try {
                        String domain = WTProperties.getLocalProperties()
                                .getProperty("wt.admin.systemDomain", "System");
                        ProcessInfo wfT = (ProcessInfo) wfTemplates
                                .nextElement();
                        CheckInTask task = new CheckInTask(
                                WfTemplateEditorApplet.this, null);
                        task.setCheckinItem(wfT.getWfProcessTemplate());
                        // The folder is looked up again for each entry from context_ref.
                        task.setCheckInFolder(wt.clients.lifecycle.administrator.Util.getUserSystemFolder(
                                WfTemplateEditorApplet.this.context_ref));
                        task.checkin();
                    } catch (WTException e) {
                        Util.displayException(WfTemplateEditorApplet.this, e);
                    } catch (IOException e) {
                        Util.displayException(WfTemplateEditorApplet.this, e);
                    }
                }
            }
            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes the check-out of each selected template. The loop has no exception handling of its
     * own.
     */
    class UndoCheckoutThread extends wt.util.WTThread {

        public void run() {
            if (wfTemplatesHashTable.size() > 0) {
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    UndoCheckoutTask task = new UndoCheckoutTask(
                            WfTemplateEditorApplet.this, null,
                            wfT.getWfProcessTemplate());
                    // Each entry gets its own task, built with the stored template.
                    task.undoCheckout();
                }
            }
            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the iteration history of each selected template, one task per entry, then sends
     * freeMe().
     */
    class HistoryThread extends wt.util.WTThread {

        public void run() {
            if (wfTemplatesHashTable.size() > 0) {
                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    IterationHistoryTask task = new IterationHistoryTask(
                            WfTemplateEditorApplet.this, null,
                            wfT.getWfProcessTemplate());
                    task.iterationHistory();
                }
            }
            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each selected template, offers to roll back the latest iteration when it has a
     * predecessor, then broadcasts the now-latest iteration. A template with only one iteration is
     * deleted through the delegate instead. One try wraps the whole loop, so the first exception
     * stops the remaining entries.
     */
    class DeleteIterationThread extends wt.util.WTThread {

        public void run() {
            try {
                if (wfTemplatesHashTable.size() > 0) {
                    String title = rb.getString("258");
                    Enumeration wfTemplates = wfTemplatesHashTable.elements();
                    while (wfTemplates.hasMoreElements()) {
                        ProcessInfo wfT = (ProcessInfo) wfTemplates
                                .nextElement();
                        WfProcessTemplate temp = wfT.getWfProcessTemplate();
                        // Works from the latest iteration, not the selected object, so the
                        // predecessor test applies to the newest state.
                        Iterated latest = VersionControlHelper
                                .getLatestIteration(temp);
                        // Check to see if table is at latest iteration now,
                        // that is, are there multiple iterations
                        if (VersionControlHelper.hasPredecessor(latest)) {
                            String message = WTMessage.getLocalizedMessage(
                                    "wt.clients.workflow.definer.DefinerRB",
                                    DefinerRB.ITERATION_QUESTION, new Object[] {
                                            IdentityFactory
                                                    .getDisplayIdentifier(
                                                            temp) });
                            // YES_NO_OPTION dialog parented to the applet. The title text comes
                            // from the bundle loaded in init.
                            int answer = JOptionPane
                                    .showConfirmDialog(WfTemplateEditorApplet.this,
                                            message, title,
                                            JOptionPane.YES_NO_OPTION);
                            // Any other answer than YES_OPTION, including closing the
                            // dialog, keeps the iteration. A refresh is still sent with the latest
                            // iteration either way.
                            if (answer == JOptionPane.YES_OPTION) {
                                // The predecessor is fetched right before rollback, and rollback
                                // receives both the latest iteration and that predecessor.
                                Iterated pred = VersionControlHelper.service
                                        .predecessorOf(latest);
                                VersionControlHelper.service.rollback(latest,
                                        pred);
                            }
                            // Reloaded from the master so the refresh carries the latest iteration
                            // as it is after the dialog. That iteration is the rolled-back one or
                            // the unchanged one.
                            WfProcessTemplate newLatestIteration = WfDefinerHelper.service
                                    .getLatestIteration(
                                            (WfProcessTemplateMaster) temp
                                                    .getMaster());
                            // The event source is this worker thread, not the applet. The type
                            // code 1 is passed through to RefreshService listeners unchanged.
                            RefreshEvent event = new RefreshEvent(this,
                                    1, newLatestIteration);
                            RefreshService refreshService = RefreshService
                                    .getRefreshService();
                            refreshService.dispatchRefresh(event);
                        } else {
                            // Reached when the latest iteration has no predecessor, so the whole
                            // template is deleted through a delete task.
                            TaskDelegate taskDelegate = TaskDelegateFactory
                                    .instantiateTaskDelegate(WfProcessTemplate.class);
                            taskDelegate.setObject(temp);
                            taskDelegate.setParentApplet(WfTemplateEditorApplet.this);
                            taskDelegate.launchDeleteTask();
                        }
                    } // while
                }
            } catch (VersionControlException ex) {
                // Each catch only shows the error. The finally block below still sends freeMe().
                Util.displayException(WfTemplateEditorApplet.this, ex);
            } catch (WTPropertyVetoException e) {
                Util.displayException(WfTemplateEditorApplet.this, e);
            } catch (WTException we) {
                Util.displayException(WfTemplateEditorApplet.this, we);
            } finally {
                try {
                    getAppletContext()
                            .showDocument(new URL("javascript:freeMe()"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens an initiate-workflow frame for the first enabled entry met in hash order. Disabled
     * entries are skipped, and if none is enabled no frame opens.
     */
    class InitiateThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);

            InitiateWorkflowApplet applet;

            Enumeration wfTemplates = wfTemplatesHashTable.elements();
            while (wfTemplates.hasMoreElements()) {
                try {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    // Only enabled templates can be initiated. Others fall through to the next
                    // entry.
                    if (wfT.isEnabled()) {
                        applet = new InitiateWorkflowApplet(
                                WfTemplateEditorApplet.this);
                        InitiateWorkflowFrame frame = new InitiateWorkflowFrame(
                                wfT.getWfProcessTemplate(), applet,
                                WfTemplateEditorApplet.this);
                        frame.setSize(750, 600);
                        frame.repaint();
                        // Stops after the first frame, so at most one process is offered per call
                        // even with several entries selected.
                        break;
                    }
                } catch (Exception ex) {
                    Util.displayException(WfTemplateEditorApplet.this, ex);
                }
            } // while
            WTContext.setContextGroup(null);

            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the user save a copy of each selected template under a new name in this applet's
     * container. The copy is broadcast through RefreshService. Name clashes, blank names and other
     * errors are shown per entry, and the loop continues.
     */
    class SaveAsThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);

            SaveProgress pro = null;
            String key;
            // With nothing selected the worker returns here, before the remaining steps of run.
            if (wfTemplatesHashTable.size() == 0) {
                return;
            }
            Enumeration wfTemplates = wfTemplatesHashTable.elements();
            while (wfTemplates.hasMoreElements()) {
                try {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    WfProcessTemplate template = wfT.getWfProcessTemplate();
                    String title = WTMessage.getLocalizedMessage(
                            "wt.workflow.definer.definerResource", definerResource.SAVE_COPY_OF,
                            null) + ((WfTemplateObject) template).getName();
                    SaveAsDialog dialog = new SaveAsDialog(
                            Util.getParentFrame(WfTemplateEditorApplet.this),
                            title);
                    dialog.setTitle(WTMessage.getLocalizedMessage(
                            "wt.clients.workflow.definer.DefinerRB",
                            DefinerRB.SAVE_PROCESS_AS, new Object[] {
                                    ((WfTemplateObject) template).getName() }));
                    dialog.show();
                    // When the dialog closes without saving, this entry is skipped.
                    if (dialog.isSave()) {
                        key = dialog.getNewName();
                        // The lookup is scoped to context_ref. A non-null result means the name is
                        // taken, and that is raised as the ALREADY_EXISTS message.
                        WfProcessTemplate existingTemplate = WfDefinerHelper.service
                                .getProcessDefinition(key,
                                        WfTemplateEditorApplet.this.context_ref,
                                        false);
                        if (existingTemplate != null) {
                            throw new WTException(WTMessage.getLocalizedMessage(
                                    "wt.clients.workflow.definer.DefinerRB",
                                    DefinerRB.ALREADY_EXISTS, null));
                        } else {
                            dialog.dispose();
                            // A blank name, such as "   ", is signaled by throwing
                            // NullPointerException, which the catch below turns into the
                            // REQUIRED_NAME message. A null name reaches the same catch when
                            // trim() is called on it.
                            if (key.trim().equals("")) {
                                throw new NullPointerException();
                            } else {
                                Object[] args = { key };
                                // The progress dialog is created lazily. It is disposed and
                                // cleared after each successful copy, so the next entry gets a new
                                // one.
                                if (pro == null) {
                                    pro = new SaveProgress(
                                            Util.getParentFrame(
                                                    WfTemplateEditorApplet.this),
                                            false);
                                }
                                pro.show();
                                pro.setProgressText(
                                        WTMessage.getLocalizedMessage(
                                                "wt.clients.workflow.definer.DefinerRB",
                                                DefinerRB.COPYING_TO, args));
                                // The server copies the template under the new name into this
                                // applet's container.
                                WfTemplateObject copy = WfDefinerHelper.service
                                        .copyTemplateObject(template, key,
                                                WfTemplateEditorApplet.this.context_ref);
                                // Type 0 with the new copy as payload, sent from this worker
                                // thread so listeners can pick up the new template.
                                RefreshEvent event = new RefreshEvent(this,
                                        0, copy);
                                RefreshService refreshService = RefreshService
                                        .getRefreshService();
                                refreshService.dispatchRefresh(event);
                                pro.dispose();
                                pro = null;
                            }
                        }
                    }
                } catch (NullPointerException npe) {
                    // Closes any progress dialog left open by a failure before the error is shown.
                    if (pro != null) {
                        pro.dispose();
                    }
                    WTException wte = new WTException(
                            "wt.clients.workflow.definer.DefinerRB",
                            DefinerRB.REQUIRED_NAME, null);
                    Util.displayException(WfTemplateEditorApplet.this, wte);
                } catch (WTException we) {
                    if (pro != null) {
                        pro.dispose();
                    }
                    // Walks down the nested throwables. Each step moves to the nested throwable of
                    // the current WTException. A non-WTException ends the walk with t null, and
                    // reaching a UniquenessException stops it with t set.
                    Throwable t = we.getNestedThrowable();
                    while (t != null) {
                        if (t instanceof WTException) {
                            t = ((WTException) t).getNestedThrowable();
                        } else {
                            t = null;
                        }
                        if (t instanceof UniquenessException) {
                            break;
                        }
                    }
                    // A uniqueness violation from the server is shown with the same ALREADY_EXISTS
                    // message as the name check above. Any other error is shown as received.
                    if (t != null && t instanceof UniquenessException) {
                        we = new WTException(
                                "wt.clients.workflow.definer.DefinerRB",
                                DefinerRB.ALREADY_EXISTS, null);
                        Util.displayException(WfTemplateEditorApplet.this,
                                we);
                    } else {
                        Util.displayException(WfTemplateEditorApplet.this, we);
                    }
                }
            }
            WTContext.setContextGroup(null);

            try {
                getAppletContext()
                        .showDocument(new URL("javascript:freeMe()"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Imports a .jar or .zip package the user picks from disk, streaming its content to the server
     * with a progress dialog. An unsupported extension or any failure is shown, and the finally
     * block always closes the progress dialog and sends freeMe().
     */
    class ImportThread extends wt.util.WTThread implements PropertyChangeListener {

        /**
         * Created only after a valid file is chosen. The finally block and propertyChange read it.
         */
        SaveProgress pro = null;

        public void run() {

            try {
                WTContext.setContextGroup(threadGroup);

                // import from a selected disk package
                FileAccess fileAccess = FileAccess.getFileAccess(Util
                        .getParentFrame(WfTemplateEditorApplet.this));
                FileDialog wnd = fileAccess.newFileDialog(Util
                        .getParentFrame(WfTemplateEditorApplet.this));
                wnd.setTitle(rb.getString("224a"));
                wnd.setMode(FileDialog.LOAD);
                wnd.setFile("*.jar;*.zip");
                fileAccess.FileDialog_show(wnd);
                String dir = wnd.getDirectory();
                String file = wnd.getFile();
                // A cancelled dialog returns null for both parts, so nothing is imported, but the
                // dialog is still disposed below.
                if (dir != null && file != null) {
                    String filePath = dir + file; // full file name to import
                    // The extension is everything after the last dot. For "C:\pkgs\wf.ZIP" it is
                    // "ZIP", which matches case-insensitively. With no dot, lastIndexOf gives -1,
                    // so the whole path becomes the extension and is rejected.
                    String ext = filePath.substring(filePath.lastIndexOf(".")
                            + 1, filePath.length());
                    if (new String("zip").equalsIgnoreCase(ext)
                            || new String("jar").equalsIgnoreCase(ext)) {
                        // Bare file name after the last File.separator. For example,
                        // "/home/u/wf.jar" gives "wf.jar". It is passed to the streamer along with
                        // the input stream.
                        String fileName = filePath.substring(filePath
                                .lastIndexOf(File.separator) + 1, filePath
                                .length());

                        IXBImportUtility ixbImportUtility = new IXBImportUtility();
                        // The content streamer wraps a local input stream. The literal third
                        // argument is passed to IXBStreamer unchanged.
                        IXBStreamer contentStreamer = new IXBStreamer(
                                ixbImportUtility
                                        .getFileInputStream(filePath),
                                fileName, "stream_to_server");

                        IXBExpImpStatus impStatus = null;

                        IXBStreamer summaryReadStreamer = null;
                        // Fixed import options: objects are not left checked out, the latest
                        // iteration is checked in, and locked iterations are not overwritten. The
                        // summary and both mapping streamers are null.
                        Boolean isCheckedOut = new Boolean(false);
                        Boolean checkinLatest = new Boolean(true);
                        Boolean overWriteLockedIterations = new Boolean(
                                false);
                        IXBStreamer mappingReaderStreamer = null;
                        IXBStreamer mappingWriterStreamer = null;
                        // For objects that already exist, the literal "PickExistingObject" is
                        // passed to importTemplates unchanged.
                        String actionForExisting = "PickExistingObject";

                        pro = new SaveProgress(Util
                                .getParentFrame(WfTemplateEditorApplet.this),
                                false);
                        pro.setTitle(rb.getString("224"));
                        pro.setSize(400, 150);
                        pro.setVisible(true);
                        pro.setProgressText(rb.getString("224b"));
                        // Blocks this worker until the server returns a status. The context locale
                        // is passed for server messages.
                        impStatus = Client.importTemplates(
                                WfTemplateEditorApplet.this.context_ref,
                                summaryReadStreamer, contentStreamer,
                                isCheckedOut, "", overWriteLockedIterations,
                                checkinLatest, actionForExisting,
                                mappingReaderStreamer,
                                mappingWriterStreamer,
                                WTContext.getContext().getLocale());
                        addPropertyChangeListener(this);
                        // A false outcome is shown as the bundle message for key 224c. No
                        // exception is thrown here.
                        if (!impStatus.getOutcome()) {
                            Util.displayException(
                                    WfTemplateEditorApplet.this,
                                    new WTException(rb.getString("224c")));
                        }
                    } else {
                        // Any extension other than zip or jar is rejected. The outer catch shows
                        // the message.
                        throw new WTException(rb.getString("225b"));
                    }

                }
                wnd.dispose();
                WTContext.setContextGroup(null);
            } catch (Exception ex) {
                Util.displayException(WfTemplateEditorApplet.this, ex);
            } finally {// to ensure progress is closed
                // Runs on success and on failure, so the progress dialog never outlives the
                // worker.
                if (pro != null) {
                    pro.setVisible(false);
                    pro.dispose();
                }
                try {
                    getAppletContext().showDocument(
                            new URL("javascript:freeMe()"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Shows each reported new value as the progress text. pro must be non-null when events
         * arrive.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            pro.setProgressText(evt.getNewValue().toString());
        }
    }

    /**
     * Exports every selected template to a .jar or .zip file the user names, after normalizing a
     * Windows drive prefix. Both the normal path and the catch send freeMe().
     */
    class ExportThread extends wt.util.WTThread {

        public void run() {
            try {
                // The context is captured before the context group is set. The chosen path is
                // later stored in it.
                WTContext context = WTContext.getContext();
                WTContext.setContextGroup(threadGroup);

                // The OID list gets one entry per ProcessInfo. An empty selection skips the whole
                // export.
                if (wfTemplatesHashTable.size() > 0) { // list of Oids to be
                                                       // exported
                    Vector oidList = new Vector();
                    Enumeration wfTemplates = wfTemplatesHashTable.elements();
                    while (wfTemplates.hasMoreElements()) {
                        oidList.add(
                                ((ProcessInfo) wfTemplates.nextElement())
                                        .getOid());
                    }
                    if (oidList.size() > 0) {
                        // save the package to a file on the disk
                        FileAccess fileAccess = FileAccess.getFileAccess(Util
                                .getParentFrame(WfTemplateEditorApplet.this));
                        FileDialog wnd = fileAccess.newFileDialog(Util
                                .getParentFrame(WfTemplateEditorApplet.this));
                        wnd.setTitle(rb.getString("23"));
                        wnd.setMode(FileDialog.SAVE);
                        wnd.setFile("*.jar;*.zip");
                        fileAccess.FileDialog_show(wnd);
                        String dir = wnd.getDirectory();
                        String file = wnd.getFile();
                        // Messages from this bundle come from the export/import client resources,
                        // not from rb.
                        if (dir != null && file != null) {
                            ResourceBundle bundle = ResourceBundle
                                    .getBundle(
                                            "wt.clients.ixb.ixbResource",
                                            WTContext.getContext()
                                                    .getLocale());
                            String filePath = dir + file;
                            String ext = filePath.substring(filePath
                                    .lastIndexOf(".") + 1, filePath.length());
                            // Same extension rule as import: the text after the last dot must be
                            // zip or jar, ignoring case.
                            if (new String("zip").equalsIgnoreCase(ext)
                                    || new String("jar")
                                    .equalsIgnoreCase(ext)) {
                                if (filePath == null
                                        || filePath.equals("")) {
                                    throw new wt.util.WTException(
                                            bundle.getString("117"));
                                }
                                // insert a "/" after a drive letter that is
                                // not followed by a separator
                                if (filePath.indexOf(":") == 1
                                        && filePath.length() > 2
                                        && filePath.charAt(2) != '\\'
                                        && filePath.charAt(2) != '/') {
                                    // For example, "C:temp\wf.zip" becomes "C:/temp\wf.zip", while
                                    // "C:\wf.zip" and "C:/wf.zip" are left unchanged.
                                    String drive = filePath.substring(0, 2);
                                    String rest = filePath.substring(2);
                                    filePath = drive + "/" + rest;
                                }
                                // The target path is stored in the context under
                                // user.client_save_as_file before the export call.
                                context.put("user.client_save_as_file",
                                        filePath);
                                ObjectExportParameters oeParams = new ObjectExportParameters(
                                        filePath);
                                // Runs the export on the selected OIDs into the container. A false
                                // outcome is shown with the bundle message for key 225a.
                                IXBExpImpStatus expStatus = Client.exportObjects(
                                        WfTemplateEditorApplet.this.context_ref,
                                        oidList, oeParams);
                                boolean done = expStatus.getOutcome();
                                if (!done) {
                                    Util.displayException(
                                            Util.getParentFrame(
                                                    WfTemplateEditorApplet.this),
                                            new WTException(rb
                                                    .getString("225a")));
                                }
                            } else {
                                throw new WTException(rb.getString("225b"));
                            }
                        } // else no file selected
                    }
                }
                WTContext.setContextGroup(null);
                try {
                    getAppletContext().showDocument(
                            new URL("javascript:freeMe()"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                // Any error, including the rejected extension, is shown here, and freeMe() is
                // still sent.
                Util.displayException(WfTemplateEditorApplet.this, ex);
                try {
                    getAppletContext().showDocument(new URL("javascript:freeMe()"));
                } catch (MalformedURLException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * For each selected template, asks for a destination and options and checks preconditions on
     * the server. It then externalizes the template, or a fresh working copy of it, and shows a
     * status message chosen from the returned map. Each entry has its own catch, which only prints
     * the stack trace.
     */
    class ExternalizeThread extends wt.util.WTThread {

        public void run() {
            WTContext.setContextGroup(threadGroup);
            SaveProgress pro = null;

            if (wfTemplatesHashTable.size() == 0) {
                return;
            }
            Enumeration wfTemplates = wfTemplatesHashTable.elements();
            while (wfTemplates.hasMoreElements()) {
                try {
                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();

                    WfProcessTemplate template = wfT.getWfProcessTemplate();

                    // A new dialog is built per entry with an empty title argument. Its text field
                    // and check boxes are read after it closes.
                    ExternalizeExpDialog dialog = new ExternalizeExpDialog(Util
                            .getParentFrame(WfTemplateEditorApplet.this), "");

                    try { //wiping out javasript:busyMe() call
                        //let externalize dialog to open
                        getAppletContext()
                                .showDocument(new URL("javascript:freeMe()"));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // show() returns once the user closes the dialog. The fields below are then
                    // read from it.
                    dialog.show();

                    // Only a confirmed dialog proceeds. Otherwise the entry is skipped without
                    // further page calls.
                    if (dialog.isExternalize()) { //applying javasript:busyMe()
                        try {
                            getAppletContext()
                                    .showDocument(new URL("javascript:busyMe()"));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        // Folder path from the text field. The latest-only, all-iterations and
                        // checkout-first choices come from the dialog's check boxes.
                        String destinationFolderpath = dialog.packageNameTextField.getText();
                        boolean extLatestIt = dialog.extLatestIterations.isSelected();
                        boolean extAllIt = dialog.extAllIterations.isSelected();
                        boolean checkoutBeforeExt = dialog.checkoutBeforeExtern.isSelected();

                        System.out.println(extLatestIt + " " + extAllIt + " " + checkoutBeforeExt);
                        WfExternalizeService service = ServiceFactory.getService(WfExternalizeService.class);
                        HashMap<String, String> extStatus = new HashMap<>();

                        //checks for the pre-conditions of the template depending whether extLatestIt or extAllIt
                        boolean failedPreCondition = service.validatePreconditionsForExtern(template, destinationFolderpath, extAllIt);

                        // A true result means the preconditions failed. A message dialog is shown,
                        // and continue moves on to the next entry without externalizing.
                        if (failedPreCondition) {
                            OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                                    rb.getString("391"),
                                    false,
                                    rb.getString("392"));

                            try { //wiping out javasript:busyMe() call
                                //let externalize msg dialog to open
                                getAppletContext()
                                        .showDocument(new URL("javascript:freeMe()"));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            msg.show();
                            // Moves to the next selected entry. freeMe() was already sent above.
                            continue;
                        }

                        // The status key is "WFExtExp_" plus the object id of the externalized
                        // object. For an id of 12345 it is "WFExtExp_12345". The status display
                        // methods look up that key in the returned map.
                        String key = "";
                        if (checkoutBeforeExt == true) {
                            // Sets the static isClosed flag and calls the page's
                            // workflowEditorClosed() before the check-out.
                            setClosed(checkoutBeforeExt);
                            CheckOutTask task = new CheckOutTask(null, null,
                                    CheckInOutTaskLogic.getCheckoutFolder());
                            task.setCheckoutItem(wfT.getWfProcessTemplate());
                            task.checkout();
                            // After check-out, the working copy is the object that gets
                            // externalized and whose id forms the key.
                            WfProcessTemplate workingCopy = (WfProcessTemplate) CheckInOutTaskLogic.getWorkingCopy(wfT.getWfProcessTemplate());

                            key = "WFExtExp_" + workingCopy.getPersistInfo().getObjectIdentifier().getId();
                            extStatus = service.executeExtern(workingCopy, extLatestIt, extAllIt, destinationFolderpath);

                        } else {
                            key = "WFExtExp_" + template.getPersistInfo().getObjectIdentifier().getId();
                            extStatus = service.executeExtern(template, extLatestIt, extAllIt, destinationFolderpath);
                        }
                        // Sent after externalization returns, so the page is released before the
                        // status dialog appears.
                        try { //wiping out javasript:busyMe() call
                            //external operation done , now message dialog will be displayed
                            getAppletContext()
                                    .showDocument(new URL("javascript:freeMe()"));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        // A null map shows no message and only dumps the current stack to standard
                        // error.
                        if (extStatus == null) {
                            Thread.dumpStack();
                        } else {
                            System.out.println("Externalize status = " + extStatus);
                            // Exactly one of the two iteration options must be selected for a
                            // message to appear. With both or neither selected, no status dialog
                            // is shown.
                            if (extLatestIt && !extAllIt) {
                                showStatusMessageExtLatestIteration(extStatus, key);
                            }

                            if (!extLatestIt && extAllIt) {
                                showStatusMessageExtAllIterations(extStatus, key);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Only prints the stack trace. No dialog is shown and no freeMe() is sent for
                    // this entry.
                    ex.printStackTrace();
                    if (pro != null) {
                        pro.dispose();
                    }
                }
            }
            WTContext.setContextGroup(null);
        }
    }

    /**
     * Shows the WfAdminHelp topic with this applet's context group set. The finally block clears
     * the group even if showing help throws.
     */
    private void showHelp() {
        try {
            WTContext.setContextGroup(threadGroup);
            Util.showHelp("WfAdminHelp");
        } finally {
            WTContext.setContextGroup(null);
        }
    }

    // Moves the selected template to another folder; only a single selection is handled
    public void MoveObject() {

        // Runs on the caller's thread with the applet's context group. It opens the modal move
        // dialog only when exactly one template is selected.
        WTContext.setContextGroup(threadGroup);
        if (wfTemplatesHashTable.size() == 0) {
            return;
        }
        // The loop below runs at most once, because this branch requires a single entry.
        if (wfTemplatesHashTable.size() == 1) {
            try {

                Enumeration wfTemplates = wfTemplatesHashTable.elements();
                while (wfTemplates.hasMoreElements()) {

                    ProcessInfo wfT = (ProcessInfo) wfTemplates.nextElement();
                    WfProcessTemplate template = wfT.getWfProcessTemplate();
                    MoveObjectDialog dlg = new MoveObjectDialog(Util
                            .getParentFrame(WfTemplateEditorApplet.this), true);
                    dlg.setParentApplet(WfTemplateEditorApplet.this);
                    dlg.setParentFrame(Util
                            .getParentFrame(WfTemplateEditorApplet.this));
                    dlg.setSelectedObject(template);
                    // The move panel must be added before the modal show(), which blocks until the
                    // dialog closes.
                    dlg.addMoveObjectPanel();
                    dlg.show();
                }
            } catch (Exception ex) {
                Util.displayException(WfTemplateEditorApplet.this, ex);
            }
        } else {
            // With more than one entry nothing is moved. The context group is still reset and
            // freeMe() is still sent below.
            if (wfTemplatesHashTable.size() > 1) {
            }
        }

        WTContext.setContextGroup(null);
        try {
            getAppletContext()
                    .showDocument(new URL("javascript:freeMe()"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns a double-click into a ViewThread on the current selection table. Single clicks are
     * ignored.
     */
    class TableMouseListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {

            // The click count must be exactly 2. A triple click reports a count of 3 and does not
            // open views.
            if ((e.getClickCount() == 2) && (e.getID() == MouseEvent.MOUSE_CLICKED)) {
                new ViewThread().start();
            }
        }

    }

    /**
     * Opens the home page with tab=home, either in the applet set through setCurrentApplet or,
     * when none is set, through the current WTContext.
     */
    class HomeActionListener implements ActionListener {

        /**
         * Null until setCurrentApplet is called, which makes actionPerformed use WTContext
         * instead.
         */
        private Applet currentApplet = null;

        public void setCurrentApplet(Applet currentApplet) {
            this.currentApplet = currentApplet;
        }

        /**
         * Failures to build or show the URL are shown to the user and are not rethrown.
         */
        public void actionPerformed(ActionEvent ev) {
            try {
                URLFactory urlFactory = new URLFactory();
                HashMap paramMap = new HashMap();
                paramMap.put("tab", "home");
                // URLFactory turns the home page path and the single tab parameter into an
                // absolute URL.
                URL url = urlFactory.getURL(WT_HOME_JSP, paramMap);
                if (currentApplet != null) {
                    currentApplet.getAppletContext().showDocument(url);
                } else {
                    WTContext.getContext().showDocument(url);
                }
            } catch (Exception ex) {
                Util.displayException(WfTemplateEditorApplet.this, ex);
            }
        }
    }

    public void refreshObject(RefreshEvent event) {
    }

    /**
     * Switches off input methods for this container's components before the superclass removes the
     * peer.
     */
    public void removeNotify() {
        ContainerUtility.enableInputMethods(this, false);
        super.removeNotify();
    }

    /**
     * Wraps the object in a RefreshEvent with this applet as source and the given type, and sends
     * it through the shared RefreshService.
     */
    private void dispatchRefreshEvent(Object object, int etype) {
        RefreshEvent event = new RefreshEvent(this, etype, object);
        RefreshService refreshService = RefreshService.getRefreshService();
        refreshService.dispatchRefresh(event);
    }

    /**
     * Chooses one status dialog from the result of a latest-iteration externalization.
     * externalizeKey must be present in a non-empty map, because its value is read with
     * equalsIgnoreCase. Exact matches are tried first, then substring tests in a fixed order. A
     * value matching none of them shows nothing.
     */
    public void showStatusMessageExtLatestIteration(HashMap<String, String> result, String externalizeKey) {
        if (!result.isEmpty()) {
            Iterator iterator = result.keySet().iterator();
            int arraySize = result.keySet().size();
            int emptyExpressions = 0;
            // For NO_EXPRESSIONS the whole map is counted. With all 3 of 3 values equal to
            // NO_EXPRESSIONS, the count equals the size and key 393 is shown. With only 2 of 3,
            // key 396 is shown instead.
            if (result.get(externalizeKey).equalsIgnoreCase("NO_EXPRESSIONS")) {
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    if (result.get(key).equalsIgnoreCase("NO_EXPRESSIONS")) {
                        emptyExpressions = emptyExpressions + 1;
                    }
                }
                if (arraySize == emptyExpressions) {
                    OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                            rb.getString("391"),
                            false,
                            rb.getString("393"));
                    msg.show();
                } else {
                    OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                            rb.getString("391"),
                            false,
                            rb.getString("396"));
                    msg.show();
                }
            } else if (result.get(externalizeKey).equalsIgnoreCase("NO_MODIFICATION")) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("394"));

                msg.show();
            } else if (result.get(externalizeKey).equalsIgnoreCase("SUCCESS")) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("396"));

                msg.show();
            } else if (result.get(externalizeKey).equalsIgnoreCase("SOME_MODIFICATION")) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("395"));

                msg.show();
            } else if (result.get(externalizeKey).contains("SUCCESS_")) {
                // Reached only when the value is not exactly "SUCCESS", "NO_MODIFICATION" or
                // "SOME_MODIFICATION" in any case. For example, "SUCCESS_x" lands here, and the
                // contains test is case-sensitive.
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("406"));

                msg.show();
            } else if (result.get(externalizeKey).contains("SOME_MODIFICATION_")) {
                // The message text is the value from its last "SOME_MODIFICATION_" onward. For
                // example, "x SOME_MODIFICATION_y" shows "SOME_MODIFICATION_y".
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        result.get(externalizeKey).substring(result.get(externalizeKey).lastIndexOf("SOME_MODIFICATION_")));

                msg.show();
            } else if (result.get(externalizeKey).contains("FAILURE")) {
                // Failure uses a different title key from the other branches. It is checked last,
                // so a value that also contains "SUCCESS_" or "SOME_MODIFICATION_" gets those
                // messages instead.
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("182"),
                        false,
                        rb.getString("407"));

                msg.show();
            }
        }

    }

    /**
     * Chooses one status dialog for an all-iterations externalization by counting status values
     * across the whole map. Precedence is: all NO_EXPRESSIONS, then all NO_MODIFICATION, then no
     * compile-error and no failure values, then any compile-error value, then any failure value.
     */
    public void showStatusMessageExtAllIterations(HashMap<String, String> result, String externalizeKey) {


        if (!result.isEmpty()) {
            // Counting runs over a shallow copy, so the caller's map is only read.
            HashMap<String, String> temp1 = (HashMap<String, String>) result.clone();

            boolean noExprExist4AllIterFlag = false;
            int noExprExist4AllIterCount = 0;

            boolean noModification4AllIterFlag = false;
            int noModification4AllIterCount = 0;

            boolean success4AllIterFlag = false;
            int success4AllIterCount = 0;

            boolean compileError4AllIterFlag = false;
            int compileError4AllIterCount = 0;

            boolean failure4AllIterFlag = false;
            int failure4AllIterCount = 0;

            // Every value is tested against each category independently, so one value can raise
            // several counts.
            for (String key : temp1.keySet()) {
                String value = temp1.get(key);
                if (value.equalsIgnoreCase("NO_EXPRESSIONS")) {
                    noExprExist4AllIterCount++;
                }

                if (value.equalsIgnoreCase("NO_MODIFICATION")) {
                    noModification4AllIterCount++;
                }
                // "SOME_MODIFICATION_x" adds to both the success count and the compile-error
                // count. Only the compile-error count affects which dialog appears.
                if (value.equalsIgnoreCase("SUCCESS")) {
                    success4AllIterCount++;
                } else if (value.contains("SOME_MODIFICATION_")) {
                    success4AllIterCount++;
                }

                // "SUCCESS_x" counts as a compile error here because it contains "SUCCESS_", while
                // an exact "SUCCESS" does not contain that text.
                if (value.contains("SUCCESS_")) {
                    compileError4AllIterCount++;
                } else if (value.contains("SOME_MODIFICATION_")) {
                    compileError4AllIterCount++;
                }

                if (value.contains("FAILURE")) {
                    failure4AllIterCount++;
                }
            }
            System.out.println("temp1.size() = " + temp1.size());
            System.out.println("noExpressionsCount = " + noExprExist4AllIterCount);
            System.out.println("noModificationsCount = " + noModification4AllIterCount);
            System.out.println("successCount = " + success4AllIterCount);
            System.out.println("compileErrorCount = " + compileError4AllIterCount);
            System.out.println("failureCount = " + failure4AllIterCount);

            // The all-equal tests compare against the copy's size. For {SUCCESS, NO_MODIFICATION},
            // the no-modification count is 1 of 2, so that flag stays false.
            if (noExprExist4AllIterCount == temp1.size()) {
                noExprExist4AllIterFlag = true;
            }

            if (noModification4AllIterCount == temp1.size()) {
                noModification4AllIterFlag = true;
            }

            // For {SUCCESS, NO_MODIFICATION}, both counts are 0, so this flag is set and key 396
            // is shown. For {SUCCESS_a, FAILURE}, the compile-error count is 1, so key 406 is
            // shown, because compile errors are checked before failures.
            if ((compileError4AllIterCount == 0) && (failure4AllIterCount == 0)) {
                success4AllIterFlag = true;
            }

            if (compileError4AllIterCount > 0) {
                compileError4AllIterFlag = true;
            }

            if (failure4AllIterCount > 0) {
                failure4AllIterFlag = true;
            }

            System.out.println("noExpressionsFlag = " + noExprExist4AllIterFlag);
            System.out.println("compileErrorFlag = " + compileError4AllIterFlag);
            System.out.println("successFlag = " + success4AllIterFlag);
            System.out.println("failureFlag = " + failure4AllIterFlag);

            // Only the first set flag in this chain produces a dialog.
            if (noExprExist4AllIterFlag) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("405"));

                msg.show();
            } else if (noModification4AllIterFlag) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("394"));

                msg.show();
            } else if (success4AllIterFlag) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("396"));

                msg.show();
            } else if (compileError4AllIterFlag) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("391"),
                        false,
                        rb.getString("406"));

                msg.show();
            } else if (failure4AllIterFlag) {
                OkCancelDialog msg = new OkCancelDialog(WfTemplateEditorApplet.this,
                        rb.getString("182"),
                        false,
                        rb.getString("407"));

                msg.show();
            }
        }

    }

    /**
     * Returns the applet registered in the current WTContext, which need not be this instance.
     */
    public Applet getTargetApplet() {

        return WTContext.getContext().getApplet();
    }

    /**
     * Public and static, so one value is shared by every instance in the class loader.
     * ExternalizeThread sets it when externalizing with check-out.
     */
    public static boolean isClosed = false;

    public static boolean isClosed() {
        return isClosed;
    }

    /**
     * Setting true also calls the page's workflowEditorClosed() through the current context.
     * Setting false only updates the flag.
     */
    public static void setClosed(boolean isClosed) {
        WfTemplateEditorApplet.isClosed = isClosed;
        if (isClosed) {
            try {
                WTContext.getContext().showDocument(new URL("javascript:workflowEditorClosed()"));
                System.out.println("WfTemplateEditorApplet=> sending javascript call to workflowEditorClosed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the selection lookup inside AccessController.doPrivileged. Permission checks then stop
     * at this code's protection domain instead of including less-privileged callers such as page
     * script.
     */
    public Hashtable getSelectedWfTemplates(String selectedWfTemplates) throws WTException {
        System.out.println(">> IN getSelectedWfTemplates " + selectedWfTemplates);
        WfTemplatesAction action = new WfTemplatesAction(selectedWfTemplates);
        try {
            // A checked exception thrown by the action arrives wrapped in
            // PrivilegedActionException. It is caught here together with any runtime failure.
            Hashtable wfTemplatesTable = (Hashtable) AccessController.doPrivileged(action);
            System.out.println(">> OUT getSelectedWfTemplates " + selectedWfTemplates);
            return wfTemplatesTable;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Every failure is rethrown as a WTException wrapping the caught exception. doAction
            // then falls back to an empty table.
            throw new WTException(ex);
        }

    }


    /**
     * Privileged action that converts the page's selection string into the Hashtable of selected
     * templates through Client.
     */
    private class WfTemplatesAction implements PrivilegedExceptionAction<Hashtable> {

        private String selectedWfTemplatesStr;

        public WfTemplatesAction(String selectedWfTemplatesStr) {
            this.selectedWfTemplatesStr = selectedWfTemplatesStr;
        }

        /**
         * Runs with the permissions granted by doPrivileged in getSelectedWfTemplates. Its result
         * is returned to that method as received.
         */
        @Override
        public Hashtable run() throws Exception {
            System.out.println(">>>> IN WfTemplatesAction.run " + this.selectedWfTemplatesStr);
            // The string is passed to Client.getSelectedWfTemplates as received, with no parsing
            // here.
            Hashtable selectedWfTemplates = Client.getSelectedWfTemplates(this.selectedWfTemplatesStr);
            System.out.println(">>>> OUT WfTemplatesAction.run " + this.selectedWfTemplatesStr);
            return selectedWfTemplates;
        }
    }

    /**
     * Entry point for page scripts: reloads the selection into wfTemplatesHashTable, then runs the
     * named action. Matching is case-insensitive, and an unknown action name does nothing. If
     * loading the selection fails, the error is only printed and the action runs on an empty
     * selection. Nothing happens at all when the context has no applet.
     */
    public void doAction(String actionName, String selectedWfTemplates) {
        // Most actions start a worker thread and return at once. delete and MoveObject instead run
        // to completion on the caller's thread.
        if (WTContext.getContext().getApplet() != null) {
            try {
                // The field is replaced before any worker starts. A worker reads the field when it
                // runs, so an overlapping call can make an earlier worker see the newer selection.
                wfTemplatesHashTable = getSelectedWfTemplates(selectedWfTemplates);
            } catch (Exception e) {
                System.out.println(e);
                wfTemplatesHashTable = new Hashtable();
            }

            // The action name must not be null, because equalsIgnoreCase is called on it.
            if (actionName.equalsIgnoreCase("initiateWfProcessTemplate")) {
                new InitiateThread().start();
            } else if (actionName.equalsIgnoreCase("newWfProcessTemplate")) {
                new NewThread().start();
            } else if (actionName.equalsIgnoreCase("editWfProcessTemplate")) {
                new UpdateThread().start();
            } else if (actionName.equalsIgnoreCase("viewWfProcessTemplate")) {
                new ViewThread().start();
            } else if (actionName.equalsIgnoreCase("deleteWfProcessTemplate")) {
                // Runs synchronously, so this doAction call does not return until every delete
                // task has been launched.
                delete();
            } else if (actionName.equalsIgnoreCase("renameWfProcessTemplate")) {
                new RenameThread().start();
            } else if (actionName.equalsIgnoreCase("moveWfProcessTemplate")) {
                MoveObject();
            } else if (actionName.equalsIgnoreCase("saveasWfProcessTemplate")) {
                new SaveAsThread().start();
            } else if (actionName.equalsIgnoreCase("checkoutWfProcessTemplate")) {
                new CheckoutThread().start();
            } else if (actionName.equalsIgnoreCase("checkinWfProcessTemplate")) {
                new CheckinThread().start();
            } else if (actionName.equalsIgnoreCase("undoCheckoutWfProcessTemplate")) {
                new UndoCheckoutThread().start();
            } else if (actionName.equalsIgnoreCase("iterationHistoryOfWfProcessTemplate")) {
                new HistoryThread().start();
            } else if (actionName.equalsIgnoreCase("deleteLatestIterationOfWfProcessTemplate")) {
                new DeleteIterationThread().start();
            } else if (actionName.equalsIgnoreCase("importWfProcessTemplate")) {
                new ImportThread().start();
            } else if (actionName.equalsIgnoreCase("exportWfProcessTemplate")) {
                new ExportThread().start();
            } else if (actionName.equalsIgnoreCase("externalizeExprOfWfProcessTemplate")) {
                new ExternalizeThread().start();
            }

        }
    }

}
