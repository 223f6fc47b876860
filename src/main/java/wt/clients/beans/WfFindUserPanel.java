/*
 * An AWT container that lets a user pick a directory service, type a user ID and/or full name with
 * '*' wildcards, and press Find to list matching users in a multi-column list, or, in passive
 * mode, pick or type a group to list its members. The constructor lays out the controls, localizes
 * them and wires listeners; addNotify then starts a WorkThread that fills the service and group
 * choices through populateLists. servicesTable caches, per selected service, a map from displayed
 * group key to WTGroup; the populate methods fill it and getGroupMembers reads it. Results go into
 * userList, and registered listeners receive USER_LIST_POPULATED or PRINCIPAL_SELECTED events;
 * init_sync serializes listener changes, service population and group member listing.
 */
package wt.clients.beans;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.LabelButton;

import wt.clients.administrator.OrgServices;
import wt.clients.gui.MessageDialog;
import wt.clients.util.FontUtility;
import wt.clients.util.WTCell;
import wt.clients.util.WTMultiList;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.PrincipalCollationKeyFactory;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

/**
 * Panel for finding users among the pool members of a workflow role by
 * user ID or full name, or for listing the members of a group.
 */
public class WfFindUserPanel extends java.awt.Container {

    /**
     * Base name of the bundle that localize and getColumnNamesLocalized read labels, headings and
     * messages from.
     */
    private static final String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";
    private boolean deletedPrincipalsVisible = false;
    /**
     * Set to true only at the end of populateLists; addNotify starts a new background population
     * only while it is still false.
     */
    private boolean listsPopulated = false;
    /**
     * Maps a service name exactly as shown in serviceChoice (including the allServices label) to a
     * Hashtable of group key to WTGroup. setContainerRef clears it, and an entry is removed again
     * when its group query fails, so the next selection retries the query.
     */
    private Hashtable servicesTable = new Hashtable();
    /**
     * Makes setLayout one-shot: once true, later setLayout calls return without changing the
     * layout.
     */
    private boolean layoutInitialized = false;
    private LayoutManager layout = null;
    /**
     * When null, services come from the organization manager's full list; otherwise they come from
     * the public context providers of this container.
     */
    private WTContainerRef containerRef = null;
    /**
     * Thread group captured from WTContext at construction; event handlers install it as the
     * context group around server calls, and WorkThread runs inside it.
     */
    private ThreadGroup contextGroup = null;
    HelpSystem helpSystem = null;
    HelpContext helpContext = null;
    private java.util.Vector propertyChangeListeners = null;

    /**
     * Action code for WorkThread; it is the only code its run method handles.
     */
    static final int INIT_GROUP_LIST = 1;

    /**
     * Always the first groupChoice entry; selecting it clears the user list instead of listing
     * members, and Find selects it to drop any group selection.
     */
    static final String BLANK_CHOICE = "";
    /**
     * Placeholder until localize loads the real label; when this label is the selected service,
     * queries span every name in services and group keys get a service suffix.
     */
    private String allServices = "xALLx";
    /**
     * Placeholder until localize or setContainerRef computes the real default; populateServiceList
     * always puts it first in serviceChoice.
     */
    private String defaultService = "XDefault Service";
    /**
     * Key into servicesTable and the service used to build directory providers; updated by
     * populateServiceList and by service selection.
     */
    private String selectedService = defaultService;

    private String selectedGroup = "";
    /**
     * Service names collected by populateServiceList; used as the query set when allServices is
     * selected, and null until that method succeeds.
     */
    private String[] services = null;

    /**
     * Lock shared by listener registration, help listener registration, service list population
     * and group member listing.
     */
    private Object init_sync = new Object();
    /**
     * Read from local properties; in passive mode it swaps the group choice for a free-text group
     * name field, and the cache is then filled only when Find runs.
     */
    private boolean enterGroupName = false;
    /**
     * Dialog title and message shown by getGroupMembers when a group cannot be found; localize
     * loads them, and getGroupMembers falls back to literal text if they stay empty.
     */
    String notice = "";
    String invalid_groupname = "";
    /**
     * Read from the wt.org.client.applet.ActiveSearch property; when true, the group row is added
     * and group lists are populated.
     */
    private boolean passive = false;

    // for search per role
    public Role selectedRole = null;
    /**
     * When non-null, Find takes the pool members of this work item for selectedRole instead of
     * querying directory services, then applies the same ID and name filtering.
     */
    public WorkItem workItem = null;

    //OOTB - single or multiple directory services
    private boolean isSingleDirectoryService = false;

    /**
     * Properties are read first because passive and enterGroupName decide which group controls get
     * added to the grid. Lists are not populated here; that waits for addNotify, so building the
     * panel needs no directory query beyond the ones localize and setSingleDirectoryServiceFlag
     * make.
     */
    public WfFindUserPanel() {
        try {
            WTProperties properties;
            // If the properties cannot be read, both flags keep their default false, so the group
            // row is left out and only user search remains.
            properties = WTProperties.getLocalProperties();
           enterGroupName = WTProperties.getLocalProperties().getProperty("wt.clients.bean.findUser.enterGroupName", false);
            passive = properties.getProperty("wt.org.client.applet.ActiveSearch", false);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        try {
            // Setting the layout manager
            this.setLayout(new java.awt.GridBagLayout());
            this.setSize(300, 200);
            // userNameLabel
            userNameLabel.setText("XUser Name:X");
            this.add(userNameLabel, new com.symantec.itools.awt.GridBagConstraintsD(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));
            // serviceLabel
            serviceLabel.setText("XSource:X");
            this.add(serviceLabel, new com.symantec.itools.awt.GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));
            //userIdLabel
            userIdLabel.setText("XUser ID:X");
            this.add(userIdLabel, new com.symantec.itools.awt.GridBagConstraintsD(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));
            // userNameTextField
            this.add(userNameTextField, new com.symantec.itools.awt.GridBagConstraintsD(1, 1, 2, 1, 1.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 0), 0, 0));
            //userIdTextField
            this.add(userIdTextField, new com.symantec.itools.awt.GridBagConstraintsD(1, 2, 2, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 0), 0, 0));
            //groupLabel
            if (passive) {
                // Group label and its input occupy grid row 3 and exist only in passive mode;
                // otherwise row 3 stays empty and the list sits below the ID row.
                groupLabel.setText("XGroupX:");
                this.add(groupLabel, new com.symantec.itools.awt.GridBagConstraintsD(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 5, 5), 0, 0));
                //groupChoice or groupNameTextField.  groupNameTextField will be available if flag is set
                if (enterGroupName) {
                    // Both group components are always created and have listeners; the flag only
                    // decides which one is placed in the layout.
                    this.add(groupNameTextField, new com.symantec.itools.awt.GridBagConstraintsD(1, 3, 3, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 0), 0, 0));
                } else {
                    this.add(groupChoice, new com.symantec.itools.awt.GridBagConstraintsD(1, 3, 3, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 0), 0, 0));
                }
            }
            // findButton
            findButton.setText("XFindX");
            // The Find button spans rows 1 and 2 in column 3, beside the name and ID fields.
            this.add(findButton, new com.symantec.itools.awt.GridBagConstraintsD(3, 1, 1, 2, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 5, 5, 0), 0, 0));
        } catch (java.beans.PropertyVetoException e) {
        }

        //Checking for how many directory service. OOTB - if only one
        try {
            // Must run before the column sizes and headings are set, since both arrays have 2 or 3
            // entries depending on this flag.
            setSingleDirectoryServiceFlag();
            userList.setColumnSizes(getColumnSizes());
            userList.setHeadings(getColumnNames());
        } catch (java.beans.PropertyVetoException e) {
        }

        // Adding userList (@see WTMultiList)
        this.add(userList, new com.symantec.itools.awt.GridBagConstraintsD(0, 4, 4, 1, 1.0, 1.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        userList.setBounds(0, 116, 300, 84);

        //serviceChoice
        this.add(serviceChoice, new com.symantec.itools.awt.GridBagConstraintsD(1, 0, 3, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 5, 0), 0, 0));
        serviceChoice.setBounds(60, 0, 200, 25);

        // Captured on the constructing thread so later event handlers and the worker thread can
        // reinstall the same context.
        contextGroup = WTContext.getContext().getThreadGroup();

        // Besides labels, localize computes defaultService, selectedService and allServices, which
        // populateServiceList later relies on.
        localize();

        initializeHelp();

        // One listener instance serves both choices and dispatches on the event source.
        SymItem lSymItem = new SymItem();
        groupChoice.addItemListener(lSymItem);
        serviceChoice.addItemListener(lSymItem);

        // Find button and list actions share one dispatcher that checks the source.
        SymAction lSymAction = new SymAction();
        findButton.addActionListener(lSymAction);
        userList.addActionListener(lSymAction);
    }

    Label userNameLabel = new Label();
    Label serviceLabel = new Label();
    Label userIdLabel = new Label();

    TextField userNameTextField = new TextField();
    TextField userIdTextField = new TextField();

    Label groupLabel = new Label();

    Choice groupChoice = new Choice();
    TextField groupNameTextField = new TextField();

    LabelButton findButton = new LabelButton();

    WTMultiList userList = new WTMultiList();

    Choice serviceChoice = new Choice();

    /**
     * Sets the LayoutManager for this container. Only the first call takes
     * effect; later calls are ignored.
     * @param mgr LayoutManager to use for this Container
     */
    public void setLayout(LayoutManager mgr) {
        // The constructor calls this first with GridBagLayout, so any later call returns here and
        // the grid constraints stay valid.
        if (layoutInitialized)
            return;
        layoutInitialized = true;

        layout = mgr;
        super.setLayout(mgr);
    }

    /**
     * Sets the parent container reference for this panel. The default
     * service is recomputed and the lists are repopulated with applicable
     * services for the new parent container reference.
     * @see #populateServiceList
     */
    public void setContainerRef(WTContainerRef aContainerRef) throws WTException {
        // Recomputes the default service for the new container before repopulating, because
        // populateServiceList puts defaultService at the top of the choice.
        containerRef = aContainerRef;

        // Without a container the manager's default directory service is used; with one, the
        // primary service of the first public context provider becomes the default.
        if (containerRef == null) {
            defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();
        } else {
            try {
                PrincipalSpec lSpec = new PrincipalSpec(containerRef, WTUser.class);
                lSpec.setPerformLookup(false);
                lSpec.setIncludeAllServices(true);

                DirectoryContextProvider[] lOOTBProviders = WTContainerHelper.service.getPublicContextProviders(lSpec);
                defaultService = lOOTBProviders[0].getPrimaryService();
            } catch (WTPropertyVetoException e) {
                // The property veto is wrapped so callers only handle WTException.
                throw new WTException(e);
            }
        }

        // Converted to the directory service name form, which is the text serviceChoice shows and
        // servicesTable uses as keys.
        defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
        // Cached group maps were built from the previous container's providers, so they are
        // dropped before populateLists runs synchronously on the calling thread.
        servicesTable.clear();
        populateLists();
    }

    /**
     * Returns the parent container reference
     */
    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    /**
     * Returns the user specified by the index.
     * @param index index of the user to return
     */
    public WTUser getUser(int index) {
        // Each row this class adds carries the WTUser as the object of its first cell, so the cast
        // matches those rows.
        return (WTUser) userList.getObject(index);
    }

    /**
     * Returns the user selected in the list of principals
     */
    public WTUser getSelectedUser() {
        // Returns the object of the selected row as a WTUser; listeners typically call this after
        // PRINCIPAL_SELECTED.
        return (WTUser) userList.getSelectedObject();
    }

    /**
     * Returns number of users found and displayed in the list
     */
    public int getUserCount() {
        // Rows are added only for WTUser entries, so this counts users shown, not every principal
        // returned.
        return userList.getNumberOfRows();
    }

    /**
     * Calls superclass addNotify. If the lists have not been populated yet,
     * it starts a background thread to populate them.
     */
    public void addNotify() {
        // The superclass call comes first so the native peer exists before the worker starts
        // updating the choices.
        super.addNotify();
        if (!listsPopulated)
            initGroupList();
    }

    /**
     * A property change listener for propertyChangeListeners
     * A utility method. Guarded by init_sync.
     * @param listener a PropertyChangeListener to be added to propertyChangeListeners
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        // The vector is created lazily; adding the same listener twice stores it twice, so it
        // receives each event twice.
        synchronized (init_sync) {
            if (propertyChangeListeners == null) {
                propertyChangeListeners = new java.util.Vector();
            }

            // Add the listener.
            propertyChangeListeners.addElement(listener);
        }
    }

    /**
     * Returns an instance of HelpSystem
     */
    public HelpSystem getHelpSystem() {
        // Created on first request; if initHelpSystem fails it stays null and the next call tries
        // again.
        if (helpSystem == null) {
            initHelpSystem();
        }

        return helpSystem;
    }

    /**
     * Returns an instance of HelpContext
     */
    public HelpContext getHelpContext() {
        return helpContext;
    }

    /**
     * A property change listener for help Context listeners
     * A utility method.
     * @param listener a PropertyChangeListener to be added to Help listeners
     */
    public void addHelpListener(java.beans.PropertyChangeListener listener) {
        synchronized (init_sync) {
            // Builds the help context on demand when it does not exist yet before attaching the
            // listener.
            if (helpContext == null) {
                initializeHelp();
            }

            helpContext.addPropertyChangeListener(listener);
        }
    }

    /**
     * A property change listener removal for help Context listeners
     * A utility method.
     * @param listener a PropertyChangeListener to be removed from Help listeners
     */
    public void removeHelpListener(java.beans.PropertyChangeListener listener) {
        synchronized (init_sync) {
            // Nothing to remove if no help context was ever created.
            if (helpContext != null) {
                helpContext.removePropertyChangeListener(listener);
            }
        }
    }

    /**
     * A property change listener removal for propertyChangeListeners
     * A utility method.
     * @param listener a PropertyChangeListener to be removed from propertyChangeListeners
     */
    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        synchronized (init_sync) {
            // No listener was ever added, so there is nothing to remove.
            if (propertyChangeListeners == null) {
                return;
            }
            propertyChangeListeners.removeElement(listener);
            // Resetting to null when empty lets firePropertyChangeEvent skip event creation
            // entirely.
            if (propertyChangeListeners.isEmpty()) {
                propertyChangeListeners = null;
            }
        }
    }

    /**
     * Standalone driver that shows the panel in a 400 by 300 frame; closing the window exits the
     * JVM.
     */
    static public void main(String args[]) {
        class DriverFrame extends Frame {
            public DriverFrame() {
                this.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        dispose();
                        System.exit(0);
                    }
                });
                setLayout(new BorderLayout());
                setSize(400, 300);
                add(new WfFindUserPanel());
            }
        }
        new DriverFrame().show();
    }

    /**
     * Pushes the font to each listed child, including the list's heading and cell fonts; any
     * exception stops the remaining calls and is swallowed.
     */
    public void setFont(java.awt.Font f) {
        try {
            userNameLabel.setFont(f);
            serviceLabel.setFont(f);
            userIdLabel.setFont(f);
            userNameTextField.setFont(f);
            userIdTextField.setFont(f);
            groupLabel.setFont(f);
            findButton.setFont(f);
            userList.setFont(f);
            userList.setHeadingFont(f);
            userList.setCellFont(f);
            serviceChoice.setFont(f);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once from the constructor, while containerRef is still null, so here the default
     * service always comes from the manager. Any exception is printed and stops the remaining
     * steps, leaving later labels with their placeholder text.
     */
    private void localize() {
        try {
            Font font = getFont();
            java.util.Locale viewLocale = WTContext.getContext().getLocale();

            // Adjusts the current font so it can render text in the view locale before it is
            // applied to the children.
            font = FontUtility.getCrossLocaleFont(font, viewLocale);
            java.util.ResourceBundle resources = java.util.ResourceBundle.getBundle(RESOURCE_BUNDLE, viewLocale);

            Object[] args = {resources.getString("62")};
            // The group label text is a message pattern filled with one argument taken from
            // another bundle entry.
            groupLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "11", args, viewLocale));

            // Replaces the placeholder with the localized label before populateServiceList adds it
            // as the second service entry.
            allServices = resources.getString("61");

            if (containerRef == null) {
                defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();
            } else {
                PrincipalSpec lSpec = new PrincipalSpec(containerRef, WTUser.class);
                lSpec.setPerformLookup(false);
                lSpec.setIncludeAllServices(true);

                DirectoryContextProvider[] lOOTBProviders = WTContainerHelper.service.getPublicContextProviders(lSpec);
                defaultService = lOOTBProviders[0].getPrimaryService();
            }

            // Converted to the directory service name form so it matches the entries later added
            // to serviceChoice.
            defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
            // Keeps the selected service in step with the freshly computed default.
            selectedService = defaultService;

            args[0] = resources.getString("96");
            serviceLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "96", args, viewLocale));

            args[0] = resources.getString("83");
            userNameLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "83", args, viewLocale));

            args[0] = resources.getString("91");
            userIdLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "91", args, viewLocale));

            try {
                findButton.setText(((ResourceBundle) resources).getString("41"));
                // Headings are rebuilt with the same 2 or 3 columns chosen by
                // setSingleDirectoryServiceFlag.
                userList.setHeadings(getColumnNamesLocalized(resources));
            } catch (PropertyVetoException e1) {
            }

            // Applied after the texts are set, so the cross-locale font covers the localized
            // labels.
            setFont(font);

            // Loaded for the not-found dialog in getGroupMembers.
            notice = resources.getString("84");
            invalid_groupname = resources.getString("85");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the worker thread that populates the lists.
     */
    private void initGroupList() {
        try {
            // Each call starts a separate thread; population does not run on the event thread that
            // called addNotify.
            new WorkThread(INIT_GROUP_LIST).start();
        } finally {
        }
    }

    /**
     * Populates the service list and, in passive mode, the group list.
     * Called from the background worker thread and from setContainerRef.
     */
    private void populateLists() {
        // The service list is filled first because populateGroupList reads selectedService and
        // services, both set by populateServiceList.
        populateServiceList();
        if (passive) {
            populateGroupList();
        }
        // Set even when the populate steps printed errors, so addNotify will not retry after a
        // completed run.
        listsPopulated = true;
    }

    /**
     * Populate the Services list
     *
     */
    private void populateServiceList() {
        // The whole rebuild holds init_sync, so getGroupMembers and listener registration wait
        // until the choice is complete.
        synchronized (init_sync) {
            // Disable gui during lengthy operation
            serviceChoice.setEnabled(false);
            // Controls are disabled and the choice emptied while the list is rebuilt; the default
            // service and the all-services label always become the first two entries.
            serviceChoice.removeAll();
            findButton.setEnabled(false);
            groupChoice.setEnabled(false);
            groupNameTextField.setEnabled(false);

            serviceChoice.addItem(defaultService);
            // add the "ALL" service choice
            serviceChoice.addItem(allServices);

            // Resets the selection to the default service, discarding any earlier choice.
            serviceChoice.select(defaultService);
            selectedService = defaultService;

            // At design time no directory query is made and the finally block that re-enables the
            // controls is never reached.
            if (!Beans.isDesignTime()) {
                try {
                    if (containerRef == null) {
                        // Without a container every configured directory service name is offered.
                        services = OrganizationServicesHelper.manager.getDirectoryServiceNames();
                    } else {
                        // Collects the services supported by the container's public providers,
                        // dropping case-insensitive duplicates and keeping the first spelling
                        // seen; providers listing "Svc" and "svc" yield one entry, "Svc".
                        ArrayList<String> targetServicesList = new ArrayList(3);
                        ArrayList<String> targetServicesListLC = new ArrayList(3);

                        PrincipalSpec lSpec = new PrincipalSpec(containerRef, WTUser.class);
                        lSpec.setIncludeAllServices(true);

                        //public context providers --
                        DirectoryContextProvider[] lOOTBProviders = WTContainerHelper.service.getPublicContextProviders(lSpec);
                        int size = lOOTBProviders.length;

                        // collect the supported services, ignoring case duplicates
                        for (int i = 0; i < size; i++) {
                            String[] prvdSupportedServices = lOOTBProviders[i].getSupportingServices();
                            int prvdSupServicesLen = prvdSupportedServices.length;

                            for (int j = 0; j < prvdSupServicesLen; j++) {
                                String serviceVal = prvdSupportedServices[j].toLowerCase();
                                if (!targetServicesListLC.contains(serviceVal)) {
                                    targetServicesListLC.add(serviceVal);
                                    targetServicesList.add(prvdSupportedServices[j]);
                                }
                            }
                        }
                        
                        int servicesLen = targetServicesList.size();
                        // Copied into an array in the order first seen, which is the order they
                        // appear in the choice.
                        services = new String[servicesLen];
                        for (int s = 0; s < servicesLen; s++) {
                            services[s] = targetServicesList.get(s);
                        }
                    }

                    if (services != null) {
                        int len = services.length;
                        for (int i = 0; i < len; i++)
                        {
                            // The default is skipped case-insensitively because it already sits at
                            // the top; services {A, B} with default "a" give the entries a,
                            // all-services, B.
                            if (!defaultService.equalsIgnoreCase(services[i]))
                            {
                                serviceChoice.addItem(services[i]);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // On failure the choice keeps only the default and all-services entries, and
                    // services keeps whatever value it held before.
                    ex.printStackTrace();
                } finally {
                    // Enable disabled controls
                    serviceChoice.setEnabled(true);
                    findButton.setEnabled(true);
                    groupChoice.setEnabled(true);
                    groupNameTextField.setEnabled(true);
                }
            }
        }
    }

    /**
     * Populate the group list for the given service
     *
     */
    private void populateGroupList() {
        // Runs on the worker thread during initial population and on the event thread when the
        // service changes; it is not guarded by init_sync.
        Enumeration groups = null;

        // The list is rebuilt from scratch with the blank entry first, so no group is active after
        // a refresh.
        groupChoice.removeAll();
        // Always add the blank choice, so we don't have to add it elsewhere
        groupChoice.addItem(BLANK_CHOICE);
        boolean serviceMapFound = false;

        // Disable gui during lengthy operation
        serviceChoice.setEnabled(false);
        findButton.setEnabled(false);
        groupChoice.setEnabled(false);

        if (!Beans.isDesignTime()) {
            // On a cache hit the groups come from the Hashtable's own enumeration, without the
            // sorting applied after a fresh query, and serviceMapFound stops them being stored
            // again.
            Hashtable serviceMap = (Hashtable) servicesTable.get(selectedService);
            if (serviceMap != null) {
                groups = serviceMap.elements();
                serviceMapFound = true;
            } else {
                // An empty map is stored before querying so the loop below can fill it; if the
                // query fails the entry is removed again.
                serviceMap = new Hashtable();
                servicesTable.put(selectedService, serviceMap);
            }

            if (groups == null) {
                try {
                    // Retrieve the group objects if we haven't yet.   
                    DirectoryContextProvider[] providers = null;

                    // With a container, providers come from getContextProviders for the selected
                    // service; without one, a single ad hoc provider over the selected service, or
                    // over every name in services, is used.
                    if (containerRef != null) {
                        ArrayList contextProviders = getContextProviders(containerRef, selectedService, WTGroup.class);
                        providers = (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]);
                    }

                    else {
                        String[] aServices = null;
                        if (selectedService.equals(allServices))
                            aServices = services;
                        else
                            aServices = new String[]{selectedService};

                        ArrayList contextProviders = new ArrayList(2);
                        DirectoryContextProvider adhoc = OrganizationServicesHelper.manager.newDirectoryContextProvider(aServices, null);
                        contextProviders.add(adhoc);
                        providers = (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]);
                    }

                    // A name wildcard expression that matches every group name in the chosen
                    // providers.
                    String targetexp = "name='*'";

                    Vector vec_grp = null;
                    groups = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, targetexp, providers);

                    // Keep only plain WTGroup instances and sort them
                    vec_grp = new Vector(8);

                    while (groups.hasMoreElements()) {
                        WTGroup gr = (WTGroup) groups.nextElement();
                        Class actualPrincipalclass = gr.getClass();
                        // isAssignableFrom on the group's actual class is true only when that
                        // class is WTGroup itself, so subclasses of WTGroup returned by the query
                        // are left out.
                        if (actualPrincipalclass.isAssignableFrom(WTGroup.class)) {
                            vec_grp.addElement(gr);
                        }
                    }

                    // Sorted with a collation key factory for the context locale, so the choice
                    // lists groups in locale order.
                    groups = new SortedEnumeration(vec_grp.elements(), new CollationKeyFactory(WTContext.getContext().getLocale()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    servicesTable.remove(selectedService);
                } finally {
                }
            }

            try {

                while (groups != null && groups.hasMoreElements()) {
                    WTGroup group = (WTGroup) groups.nextElement();
                    // Add it to the map so we Don't perform the query again
                    // The key is the group's name, plus its service when all services are selected

                    String groupKey = group.getName();
                    // Under all services the key gets a service suffix, so group "Eng" from
                    // service "svc1" is stored and shown as "Eng(svc1)"; typed group names must
                    // use this form to be found.
                    if (selectedService.equals(allServices)) {
                        String directoryServiceName = OrgServices.getDirectoryServiceName(group);
                        groupKey = groupKey + "(" + directoryServiceName + ")";
                    }
                    if (!serviceMapFound) {
                        // Keys are Hashtable keys, so two groups with the same key leave only the
                        // later one in the map, although both appear in the choice.
                        serviceMap.put(groupKey, group);
                    }

                    // Add a displayable entry in the list
                    groupChoice.addItem(groupKey);
                }

                // Leaves the blank entry selected so no group members are shown until the user
                // picks one.
                groupChoice.select(BLANK_CHOICE);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
            }
        }

        // Controls are re-enabled even after an error; the group name text field is not touched
        // here.
        serviceChoice.setEnabled(true);
        findButton.setEnabled(true);
        groupChoice.setEnabled(true);
    }

    /**
     * Same query and caching as populateGroupList, but groupChoice is left holding only the blank
     * entry; its purpose is to fill servicesTable so getGroupMembers can look up a typed group
     * name.
     */
    private void populateGroupList_ForEnteredGroupName() {
        Enumeration groups = null;

        groupChoice.removeAll();
        // Always add the blank choice, so we don't have to add it elsewhere
        groupChoice.addItem(BLANK_CHOICE);
        boolean serviceMapFound = false;

        // Disable gui during lengthy operation
        serviceChoice.setEnabled(false);
        findButton.setEnabled(false);
        groupChoice.setEnabled(false);

        if (!Beans.isDesignTime()) {
            // A cached map for this service makes the query unnecessary, and serviceMapFound keeps
            // the loop from writing it again.
            Hashtable serviceMap = (Hashtable) servicesTable.get(selectedService);
            if (serviceMap != null) {
                groups = serviceMap.elements();
                serviceMapFound = true;
            } else {
                serviceMap = new Hashtable();
                servicesTable.put(selectedService, serviceMap);
            }

            if (groups == null) {
                try {
                    // Retrieve the group objects if we haven't yet.
                    DirectoryContextProvider[] providers = null;

                    // Provider selection mirrors populateGroupList: filtered providers per
                    // container, or one ad hoc provider over the selected service or all services.
                    if (containerRef != null) {
                        ArrayList contextProviders = getContextProviders(containerRef, selectedService, WTGroup.class);
                        providers = (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]);
                    } else {
                        String[] aServices = null;
                        if (selectedService.equals(allServices))
                            aServices = services;
                        else
                            aServices = new String[]{selectedService};

                        ArrayList contextProviders = new ArrayList(2);
                        DirectoryContextProvider adhoc = OrganizationServicesHelper.manager.newDirectoryContextProvider(aServices, null);
                        contextProviders.add(adhoc);
                        providers = (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]);
                    }

                    String targetexp = "name='*'";

                    Vector vec_grp = null;
                    groups = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, targetexp, providers);

                    // Keep only plain WTGroup instances and sort them
                    vec_grp = new Vector(8);

                    while (groups.hasMoreElements()) {
                        WTGroup gr = (WTGroup) groups.nextElement();
                        Class actualPrincipalclass = gr.getClass();
                        // Only instances whose class is exactly WTGroup are kept, matching the
                        // filter used for the choice.
                        if (actualPrincipalclass.isAssignableFrom(WTGroup.class)) {
                            vec_grp.addElement(gr);
                        }
                    }

                    groups = new SortedEnumeration(vec_grp.elements(), new CollationKeyFactory(WTContext.getContext().getLocale()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    servicesTable.remove(selectedService);
                } finally {
                }
            }

            try {
                // Only fills the cache; keys use the same name and optional service suffix that
                // getGroupMembers expects.
                while (groups != null && groups.hasMoreElements()) {
                    WTGroup group = (WTGroup) groups.nextElement();
                    // Add it to the map so we Don't perform the query again
                    // The key is the group's name, plus its service when all services are selected

                    String groupKey = group.getName();
                    if (selectedService.equals(allServices)) {
                        String directoryServiceName = OrgServices.getDirectoryServiceName(group);
                        groupKey = groupKey + "(" + directoryServiceName + ")";
                    }
                    if (!serviceMapFound) {
                        serviceMap.put(groupKey, group);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
            }
        }
        // Controls are re-enabled even after an error so Find can be used again.
        serviceChoice.setEnabled(true);
        findButton.setEnabled(true);
        groupChoice.setEnabled(true);
    }

    /**
     * A utility method to return the DirectoryContextProviders
     * queried for principals belonging to the given service in the
     * given container.
     *
     * @param aContainerRef - container reference.
     * @param aserviceName - Directory Service name.
     * @param objectClass - target principal object query for.
     * @exception WTException - is thrown if a foundation error occurs.
     * @exception WTPropertyVetoException if an error occurs.
     * @return ArrayList containing the DirectoryContextProvider instances for the target service.
     */
    private ArrayList getContextProviders(WTContainerRef aContainerRef, String aserviceName, Class objectClass) throws WTException, WTPropertyVetoException
    {
        // With the all-services label every public provider is returned as is; otherwise each
        // provider supporting the service is replaced by an ad hoc provider restricted to that one
        // service.
        try {
            DirectoryContextProvider[] plugins = null;

            PrincipalSpec lSpec = new PrincipalSpec(aContainerRef, objectClass);
            lSpec.setIncludeAllServices(true);

            //public context providers --
            plugins = WTContainerHelper.service.getPublicContextProviders(lSpec);
            int pluginsLen = plugins.length;

            ArrayList list = new ArrayList(pluginsLen);

            // String comparison with the localized label; a service literally named like it would
            // also take this branch.
            if (aserviceName.equals(allServices)) {
                for (int i = 0; i < pluginsLen; i++) {
                    list.add(plugins[i]);
                }
            } else {
                // Keep the providers that support the specified service
                ArrayList<DirectoryContextProvider> supportingProviders = null;
                supportingProviders = new ArrayList(3);

                int pvderLen = plugins.length;


                // A provider is added at most once because the inner loop stops at its first
                // case-insensitive match; if none support the service, the result is empty.
                for (int i = 0; i < pvderLen; i++) {
                    String[] spProviders = plugins[i].getSupportingServices();
                    int spProvidersLen = spProviders.length;

                    for (int j = 0; j < spProvidersLen; j++) {

                        if (aserviceName.equalsIgnoreCase(spProviders[j])) {
                            //this provider supports this service
                            supportingProviders.add(plugins[i]);
                            break;  //inner j-loop
                        }
                    }
                }

                // a specific service was selected: build an ad hoc provider for it
                // from each supporting provider
                int spproviderSize = supportingProviders.size();
                // Two supporting providers yield two ad hoc providers, each limited to the one
                // service name but copying the original's settings for it.
                for (int i = 0; i < spproviderSize; i++) {
                    DirectoryContextProvider oldplugin = supportingProviders.get(i);
                    String[] superservice = new String[]{aserviceName};
                    DirectoryContextProvider adhocplugin = OrganizationServicesHelper.manager.newDirectoryContextProvider(superservice, null);

                    // Creation base, search base, scope, size limit and each per-class search
                    // criterion are copied so the narrowed provider searches where the original
                    // did.
                    adhocplugin.setCreationBase(aserviceName, oldplugin.getCreationBase(aserviceName));
                    adhocplugin.setSearchBase(aserviceName, oldplugin.getSearchBase(aserviceName));
                    adhocplugin.setSearchScope(aserviceName, oldplugin.getSearchScope(aserviceName));
                    adhocplugin.setSizeLimit(aserviceName, oldplugin.getSizeLimit(aserviceName));
                    Enumeration criterias = oldplugin.getSearchCriteriaClasses(aserviceName);
                    while (criterias.hasMoreElements()) {
                        Class criteriaclass = (Class) criterias.nextElement();
                        adhocplugin.setSearchCriteria(aserviceName, criteriaclass, oldplugin.getSearchCriteria(aserviceName, criteriaclass));
                    }
                    list.add(adhocplugin);
                }
            }

            return list;
        } catch (Exception e) {
            if (e instanceof WTException)
                throw (WTException) e;
            else
                throw new WTException(e);
        }
    }

    /**
     * One-shot flag set by Find just before it selects the blank entry; the next group item event
     * consumes it and, if the blank entry is selected, does nothing more.
     */
    private boolean from_find = false;

    private void groupChoice_ItemStateChanged(java.awt.event.ItemEvent event) {

        // if function called from find button and group is not selected, return
        if (from_find == true) {
            from_find = false;
            if (groupChoice.getSelectedItem().equals(BLANK_CHOICE)) {
                return;
            }
        }

        // to access the selected item
        if (event.getStateChange() == ItemEvent.SELECTED) {
            // The displayed key, possibly with a service suffix, is what getGroupMembers looks up
            // in the service's cached map.
            selectedGroup = groupChoice.getSelectedItem();
            try {
                userList.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                // A blank selection clears the list, otherwise the group members are shown
                if (!groupChoice.getSelectedItem().equals(BLANK_CHOICE)) {
                    // The captured context group is installed for the server calls and reset to
                    // null in finally.
                    WTContext.setContextGroup(contextGroup);
                    getGroupMembers();
                    // Fired only when members were listed; choosing the blank entry just clears
                    // the list.
                    firePropertyChangeEvent("USER_LIST_POPULATED", null, null);

                }
                else {
                    userList.clear();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                WTContext.setContextGroup(null);
                userList.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Clears the list, then either lists a typed group's members or gathers candidate users and
     * filters them by ID and full name, sorts them and fills the rows. Controls stay disabled for
     * the whole call, which runs on the event thread.
     */
    private void findButton_ActionPerformed(ActionEvent sourceActionEvent) {
        Enumeration pmemEnum = null;
        userList.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        findButton.enable(false);
        serviceChoice.enable(false);
        groupChoice.enable(false);
        groupNameTextField.enable(false);

        // Retrieve users on the basis of the user name, user ID or group name.
        try {
            // Installed so the server calls below run with the panel's context; reset to null in
            // finally.
            WTContext.setContextGroup(contextGroup);
            userList.clear();
            // Marks the programmatic blank selection so the group listener ignores it when it sees
            // the blank entry.
            from_find = true;
            groupChoice.select(BLANK_CHOICE);


            ArrayList contextProviders = null;
            Vector pMemVec = null;

            String theUserId = userIdTextField.getText();
            String theUserName = userNameTextField.getText();
            // The group name field is read even when it is not in the layout; it is then empty and
            // this path is never chosen.
            String theGroupName = groupNameTextField.getText();
            boolean isGroupEntered = false;
            boolean isaUserEntered = false;

            if (theGroupName != null && !theGroupName.equals("")) {
                // A group name counts only when no user ID or name is entered; any user criterion
                // takes precedence.
                isGroupEntered = true;
            }
            if ((theUserId != null && !theUserId.equals("")) || (theUserName != null && !theUserName.equals("")))
                isaUserEntered = true;

            // Only a group name was entered: list the members of that group.
            if (!isaUserEntered && isGroupEntered)
            {
                // The typed text must equal a cached key exactly, including the service suffix
                // under all services, since Hashtable lookup is case-sensitive.
                selectedGroup = theGroupName;
                populateGroupList_ForEnteredGroupName();
                getGroupMembers();
                firePropertyChangeEvent("USER_LIST_POPULATED", null, null);
            }
            else
            {
                // The ad hoc provider spans every collected service when all services is selected,
                // otherwise just the selected one.
                String[] aServices = null;
                if (selectedService.equals(allServices))
                    aServices = services;
                else
                    aServices = new String[]{selectedService};

                contextProviders = new ArrayList(2);
                DirectoryContextProvider adhoc = OrganizationServicesHelper.manager.newDirectoryContextProvider(aServices, null);
                contextProviders.add(adhoc);


                // Builds the directory query text; ID "jd*" with name "John*" gives
                // name='jd*'&fullName='John*', and with neither entered it becomes name='*',
                // matching every user.
                StringBuffer query_txt = new StringBuffer(64);

                String aUserID = theUserId;
                if (aUserID != null && !aUserID.equals(""))
                {
                    query_txt.append("name");
                    query_txt.append("='");
                    query_txt.append(aUserID);
                    query_txt.append("'");
                }

                String aUserName = theUserName;
                if (aUserName != null && !aUserName.equals(""))
                {
                    if (query_txt.length() > 0)
                        query_txt.append('&');
                    query_txt.append("fullName");
                    query_txt.append("='");
                    query_txt.append(aUserName);
                    query_txt.append("'");
                }

                if (query_txt.length() < 1) {
                    query_txt.append("name");
                    query_txt.append("='*'");
                }

                //Getting all pool members first. Irrespective of user or group.
                if (workItem != null)
                    pMemVec = WorkflowHelper.service.getPoolMembers(workItem, selectedRole);
                else
                {
                    // Directory results are wrapped as principal references so both branches hand
                    // the same kind of vector to the filter below; the query text is used only
                    // here, when no work item is set.
                    pMemVec = new Vector();
                    Enumeration found = OrganizationServicesHelper.manager.queryPrincipals(WTUser.class, query_txt.toString(),
                            (DirectoryContextProvider[]) contextProviders.toArray(new DirectoryContextProvider[contextProviders.size()]));
                    while (found.hasMoreElements())
                        pMemVec.addElement(WTPrincipalReference.newWTPrincipalReference((WTUser) found.nextElement()));
                }

                if (pMemVec != null)
                {
                    Enumeration pMemEnum = pMemVec.elements();

                    pmemEnum = pMemEnum;
                }
            }

            // Filter the pool members on the entered user ID and/or user name
            if ((theUserId != null && theUserId.length() > 0) || (theUserName != null && theUserName.length() > 0)) {
                // The entered values are matched again in memory, case-insensitively, because pool
                // members from a work item are not filtered by any query.
                try {

                    Enumeration tmpEnum = null;
                    tmpEnum = pMemVec.elements();
                    Vector vecWithUserIdFilter = new Vector();
                    Vector vecWithUserNameFilter = new Vector();
                    Vector vecWithFilterApplied = new Vector();

                    String pattern = "";
                    String shortWcard = "";
                    String fullString = theUserId;
                    String anothercopy = fullString;
                    if (theUserId != null && theUserId.length() > 0) {
                        // Any '*' in the ID selects the wildcard branch; with no '*' the match is
                        // an exact case-insensitive comparison of the user name.
                        int firstStar = theUserId.indexOf('*');
                        int lastStar = theUserId.lastIndexOf('*');
                        //first filter check according to userId
                        if ((firstStar != -1 && firstStar > 0) ||
                            (firstStar == 0 && fullString.length() > 0)) {
                            // The ID is split into a prefix before the first '*', a suffix after
                            // the last '*', and the middle; "jo*n*th" gives prefix "jo", middle
                            // "n*" and suffix "th". "*" alone gives all three empty, so every user
                            // matches.
                            pattern = fullString.substring(0, firstStar); //string before first occurence of wild card
                            shortWcard = fullString.substring(firstStar + 1); //String after first occurence
                            int idx = shortWcard.lastIndexOf('*'); //index of last occurence of wild card
                            String terminatesWith = shortWcard.substring(idx + 1);
                            String shortName = shortWcard.substring(0, idx + 1);

                            // Beginning - filter out each user with matching criterion. userId matching
                            WTPrincipalReference curPPRef;
                            Object curP;
                            while (tmpEnum.hasMoreElements()) {
                                curPPRef = (WTPrincipalReference) tmpEnum.nextElement();
                                curP = curPPRef.getObject();
                                if (curP instanceof WTUser) {
                                    // User names and the pattern pieces are lower-cased so the
                                    // comparison ignores case.
                                    String pName = ((WTUser)curP).getName();
                                    if(pName != null){
                                        pName = pName.toLowerCase();
                                    }
                                    if(pattern != null){
                                        pattern = pattern.toLowerCase();
                                    }
                                    if(shortName != null){
                                        shortName = shortName.toLowerCase();
                                    }
                                    if(terminatesWith != null){
                                        terminatesWith = terminatesWith.toLowerCase();
                                    }
                                    // A user matches when the name starts with the prefix, ends
                                    // with the suffix and contains the middle pieces in order;
                                    // "john smith" matches "jo*n*th".
                                    if (pName.startsWith(pattern) && pName.endsWith(terminatesWith) && containsPattern(shortName, pName)) {
                                        vecWithUserIdFilter.add(curPPRef);
                                    }
                                }
                            }

                            // End - userId matching
                        }
                        else if (firstStar == -1) {
                            // No wildcard: only users whose name equals the typed ID, ignoring
                            // case, are kept.
                            WTPrincipalReference curPPRef;
                            Object curP;
                            while (tmpEnum.hasMoreElements()) {
                                curPPRef = (WTPrincipalReference) tmpEnum.nextElement();
                                curP = curPPRef.getObject();
                                if (curP instanceof WTUser) {
                                    if(((WTUser) curP).getName().equalsIgnoreCase(anothercopy))
                                        vecWithUserIdFilter.add(curPPRef);
                                }
                            }
                        }
                        else if (firstStar == 0 && anothercopy.length() == 1) {
                            while (tmpEnum.hasMoreElements()) {
                                WTPrincipalReference curPPRef =
                                        (WTPrincipalReference) tmpEnum.nextElement();
                                if (curPPRef.getObject() instanceof WTUser) {
                                    vecWithUserIdFilter.add(curPPRef);
                                }
                            }
                        }
                    }
                    //userIdFilter end
                    tmpEnum = pMemVec.elements();
                    if (theUserName != null && theUserName.length() > 0) {
                        pattern = "";
                        shortWcard = "";
                        fullString = theUserName;
                        anothercopy = fullString;
                        int firstStar = theUserName.indexOf('*');
                        int lastStar = theUserName.lastIndexOf('*');
                        //second filter check according to userName
                        if ((firstStar != -1 && firstStar > 0) ||
                            (firstStar == 0 && fullString.length() > 0)) {
                            // Same split as for the ID, applied to the full name.
                            pattern = fullString.substring(0, firstStar); //string before first occurence of wild card
                            shortWcard = fullString.substring(firstStar + 1); //String after first occurence
                            int idx = shortWcard.lastIndexOf('*'); //index of last occurence of wild card
                            String terminatesWith = shortWcard.substring(idx + 1);
                            String shortName = shortWcard.substring(0, idx + 1);

                            // Beginning - filter out each user with matching criterion. userName matching
                            WTPrincipalReference curPPRef;
                            Object curP;
                            while (tmpEnum.hasMoreElements()) {
                                curPPRef = (WTPrincipalReference) tmpEnum.nextElement();
                                curP = curPPRef.getObject();
                                if (curP instanceof WTUser) {
                                    String pName = ((WTUser) curP).getFullName();

                                    if(pName != null){
                                        pName = pName.toLowerCase();
                                    }
                                    if(pattern != null)
                                    {
                                        pattern = pattern.toLowerCase();
                                    }
                                    if (shortName != null) {
                                        shortName = shortName.toLowerCase();
                                    }
                                    if (terminatesWith != null) {
                                        terminatesWith = terminatesWith.toLowerCase();
                                    }

                                    // Users without a full name never match a wildcard name
                                    // filter.
                                    if (pName != null && pName.startsWith(pattern) && pName.endsWith(terminatesWith) && containsPattern(shortName, pName)) {
                                        vecWithUserNameFilter.add(curPPRef);
                                    }
                                }
                            }

                            // End - userName matching
                        }
                        else if (firstStar == -1) {
                            while (tmpEnum.hasMoreElements()) {
                                WTPrincipalReference curPPRef = (WTPrincipalReference) tmpEnum.nextElement();
                                Object curP;
                                curP = curPPRef.getObject();
                                if (curP instanceof WTUser) {
                                    // Exact full-name match ignoring case; a null full name never
                                    // matches.
                                    if(anothercopy.equalsIgnoreCase(((WTUser) curP).getFullName()))
                                        vecWithUserNameFilter.add(curPPRef);
                                }
                            }

                        }
                        else if (firstStar == 0 && anothercopy.length() == 1) {
                            WTPrincipalReference curPPRef;
                            while (tmpEnum.hasMoreElements()) {
                                curPPRef = (WTPrincipalReference) tmpEnum.nextElement();
                                if (curPPRef.getObject() instanceof WTUser) {
                                    vecWithUserNameFilter.add(curPPRef);
                                }
                            }
                        }
                    }
                    //userNameFilter end


                    Enumeration objIDvec;
                    Enumeration objNamevec;
                    // The results of the two filters are combined according to which fields were
                    // filled.
                    objIDvec = vecWithUserIdFilter.elements();
                    WTPrincipalReference objId;

                    // Both entered: keep the users matching both filters
                    if (theUserId != null && theUserId.length() > 0 &&
                        theUserName != null && theUserName.length() > 0) {
                        // Both fields entered keeps their intersection by reference equality; ID
                        // matches {A, B} and name matches {B, C} give {B}.
                        while (objIDvec.hasMoreElements()) {
                            objId = (WTPrincipalReference) objIDvec.nextElement();
                            objNamevec = vecWithUserNameFilter.elements();
                            while (objNamevec.hasMoreElements()) {
                                if (objId.equals((WTPrincipalReference) objNamevec.nextElement())) {
                                    vecWithFilterApplied.add(objId);
                                }
                            }
                        }
                    }
                    // Only an ID entered: the ID filter's result is used directly.
                    if (theUserId != null && theUserId.length() > 0 && (theUserName == null || theUserName.length() <= 0)) {
                        vecWithFilterApplied = vecWithUserIdFilter;
                    }
                    // Only a name entered: the name filter's result is used directly.
                    if (theUserName != null && theUserName.length() > 0 && (theUserId == null || theUserId.length() <= 0)) {
                        vecWithFilterApplied = vecWithUserNameFilter;
                    }
                    // Replaces the unfiltered pool-member enumeration with the filtered one. If
                    // the filtering throws, no pool members are listed.
                    pmemEnum = vecWithFilterApplied.elements();
                } catch (Exception e) {
                    e.printStackTrace();
                    // With a null enumeration nothing is sorted and the list stays empty.
                    pmemEnum = null;
                }
            }


            SortedEnumeration sortedEnum = null;
            if (pmemEnum != null)
                sortedEnum = new SortedEnumeration(pmemEnum, new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));
            int cntRows = 0;
            while (sortedEnum != null && sortedEnum.hasMoreElements()) {
                WTPrincipalReference pMemRef = (WTPrincipalReference) sortedEnum.nextElement();
                // Non-user references are skipped, so cntRows counts only filled rows and keeps
                // row indices contiguous.
                if (pMemRef.getObject() instanceof WTUser) {
                    WTUser usr = (WTUser) pMemRef.getObject();
                    String uId = usr.getName();
                    String uName = usr.getFullName();
                    // Column 0 holds the full name with the user as the cell's object, column 1
                    // the user ID, and column 2 the service only when more than one service
                    // exists, matching the headings.
                    userList.addWTCellImpl(cntRows, 0, new WTCell(userList, uName, usr));

                    userList.addTextCell(cntRows, 1, uId);
                    String srv = OrgServices.getDirectoryServiceName(usr);
                    if(!isSingleDirectoryService){
                        userList.addTextCell(cntRows, 2, srv);
                    }
                    cntRows += 1;
                }
            }
            if(userList.getNumberOfRows() > 0) {
                // The first row is preselected so getSelectedUser returns a user without a click.
                userList.selectRow(0);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // The modal dialog is parented to the enclosing Frame, or to none when the panel is
            // not inside one.
            MessageDialog msg = new
                    MessageDialog((Frame)javax.swing.SwingUtilities.getAncestorOfClass(Frame.class, this),
                          true,
                          exc.getLocalizedMessage()
                    );
            msg.setVisible(true);
        }
        finally {
            userList.setCursor(java.awt.Cursor.getDefaultCursor());
            WTContext.setContextGroup(null);
        }

        // Controls are re-enabled after the finally block, so a failure shown in the dialog still
        // leaves the panel usable.
        findButton.enable(true);
        serviceChoice.enable(true);
        groupChoice.enable(true);
        groupNameTextField.enable(true);



        userList.setCursor(java.awt.Cursor.getDefaultCursor());
        // Fired on every run, even on failure; the group-name path already fired it once, so
        // listeners receive it twice there.
        firePropertyChangeEvent("USER_LIST_POPULATED", null, null);

    }


    /**
     * Returns true if the '*'-separated parts of the pattern appear in the
     * given string in order.
     */
    public boolean containsPattern(String pattern, String wholeString) {

        // Splits on '*' and finds each piece after the end of the previous match; "n*t" in
        // "johnsmith" finds "n" at 3, leaves "smith", then finds "t". Trailing empty pieces are
        // dropped by split, and an empty pattern matches any string.
        String[] tokens = pattern.split("\\*");
        int index;
        for (String token : tokens) {
            index = wholeString.indexOf(token);
            if (index == -1) {
                return false;
            } else
                wholeString = wholeString.substring(index + token.length());

        }
        return true;
    }


    /**
     * Fires property changed events to all propertyChangeListeners.
     * @param propertyName name of the property to fire event for
     * @param oldValue Old value of the property.
     * @param newValue New value of the property.
     */
    private void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        // Without listeners no event object is created.
        if (propertyChangeListeners != null) {
            // Fire a PropertyChangeEvent to each PropertyChangeListener. Clone
            // the vector, in case propertyChangeListeners is being reset during
            // this method.
            Vector targets;

            synchronized (this) {
                // Listeners are notified from a copy, so additions or removals during dispatch
                // affect only later events.
                targets = (Vector) propertyChangeListeners.clone();

            }

            PropertyChangeEvent evt = null;
            // Old and new values are both null and listeners are called directly, so every call
            // delivers the event regardless of values.
            evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);

            for (int i = 0; i < targets.size(); i++) {
                try {
                    PropertyChangeListener listener = (PropertyChangeListener) targets.elementAt(i);
                    // Fire the evt to the listener.
                    listener.propertyChange(evt);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Lists the members of the selected group.
    private void getGroupMembers() throws Exception
    {
        // Runs under init_sync so it cannot interleave with a service list rebuild; it reads only
        // the cache, so the populate methods must have filled it for the selected service first.
        synchronized (init_sync) {

            // Initializing the userIdfield & displayNameField
            userIdTextField.setText("");
            userNameTextField.setText("");

            userList.clear();

            String aSelGroup = selectedGroup;
            // A service whose group query failed has no cached map, so no group is found.
            Hashtable serviceTab = (Hashtable) servicesTable.get(selectedService);
            // The lookup uses the displayed key, so under all services the name needs its service
            // suffix.
            WTGroup wtGrp = serviceTab == null ? null : (WTGroup) serviceTab.get(aSelGroup);

            // These literal strings are used only when localize() did not load values into
            // notice and invalid_groupname.
            if (notice == null || notice.length() == 0)
                notice = "Notice";
            if (invalid_groupname == null || invalid_groupname.length() == 0)
                invalid_groupname = "The entered group name does not exist. If 'All' service is selected, please enter group name in format: group name (specific service name).";

            if (wtGrp == null) {
                // A modal notice is shown and the list stays empty when the group is unknown.
                MessageDialog alert = new MessageDialog(this, notice, true, invalid_groupname);
                alert.setVisible(true);
                return;
            }

            // Members are sorted with the principal collation factory for the context locale.
            SortedEnumeration sortedEnum = new SortedEnumeration(wtGrp.members(), new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));


            int cntRows = 0;
            while (sortedEnum.hasMoreElements()) {
                // Only WTUser members fill rows; nested groups among the members are skipped.
                Object member = sortedEnum.nextElement();
                if (!(member instanceof WTUser))
                    continue;
                WTUser usr = (WTUser) member;
                String uId = usr.getName();
                String uName = usr.getFullName();

                // Rows use the same three-column layout as Find results, omitting the service
                // column when only one service exists.
                userList.addWTCellImpl(cntRows, 0, new WTCell(userList, uName, usr));

                userList.addTextCell(cntRows, 1, uId);
                String srv = OrgServices.getDirectoryServiceName(usr);
                if(!isSingleDirectoryService)
                {
                    userList.addTextCell(cntRows, 2, srv);
                }
                cntRows += 1;
            }
            if(userList.getNumberOfRows() > 0) {
                // The first member is preselected so getSelectedUser has a value immediately.
                userList.selectRow(0);
            }
        }
    }

    private void userList_actionPerformed(java.awt.event.ActionEvent event) {
        if (event.getSource() == userList)
        {
            // Notifies listeners that a list entry was activated; they can then read
            // getSelectedUser.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
    }

    /**
     * Service selection listener. Clears the user list and, in passive mode,
     * repopulates the group list for the selected service.
     */
    private void serviceChoice_ItemStateChanged(java.awt.event.ItemEvent event) {

        // to access the selected item
        if (event.getStateChange() == ItemEvent.SELECTED) {
            // Results from the previous service are cleared before the selection changes.
            userList.clear();
            selectedService = serviceChoice.getSelectedItem();

            if (passive) {
                if (!enterGroupName) {
                    // Only the choice mode refreshes groups here; in text mode the cache for the
                    // new service is filled when Find runs.
                    populateGroupList();
                }

                try {
                    userList.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                    userList.clear();
                    if (!enterGroupName) {
                        // Keeps the group choice on the blank entry after the refresh so no member
                        // list is implied.
                        groupChoice.select(BLANK_CHOICE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    WTContext.setContextGroup(null);
                    userList.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                }
            }
        }
    }

    /**
     * Create our HelpContext for the user list, service choice and for
     * the find fields and find button. This is the recommended method of
     * assigning help to custom Java bean components.
     */
    private void initializeHelp() {
        try {
            // The help context is tied to this panel and to the lazily created help system;
            // component keys link each control to its help topic.
            helpContext = new NFHelpContext(this, getHelpSystem(), "WfFindUserPanel");

            helpContext.addComponentHelp(userList, "userList");
            helpContext.addComponentHelp(serviceChoice, "serviceChoice");
            helpContext.addComponentHelp(userNameTextField, "userNameTextField");
            helpContext.addComponentHelp(userIdTextField, "userIdTextField");
            helpContext.addComponentHelp(groupChoice, "groupChoice");
            helpContext.addComponentHelp(findButton, "findButton");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the HelpSystem instance field.
     * @see #getHelpSystem
     * @see wt.help.HelpSystem
     */
    private void initHelpSystem() {
        try {
            if (helpSystem == null) {
                // The help system is built from the beans help jar and the OnlineHelp folder,
                // using the applet context, code base and a help bundle for the context locale.
                final String helpJarFile = "beans";
                final String resourceFolder = "OnlineHelp";

                helpSystem = new NFHelpSystem(
                        helpJarFile,
                        WTContext.getContext().getAppletContext(),
                        WTContext.getContext().getCodeBase(),
                        resourceFolder,
                        ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB", WTContext.getContext().getLocale())
                );

                // Stored in the shared context under "HelpSystem"; on any failure helpSystem stays
                // null.
                WTContext.getContext().put("HelpSystem", helpSystem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item listener for this WfFindUserPanel
     */
    class SymItem implements java.awt.event.ItemListener {
        /**
         * Routes each item event by source to the group or service handler.
         */
        public void itemStateChanged(java.awt.event.ItemEvent event) {
            Object object = event.getSource();
            if (object == groupChoice)
                groupChoice_ItemStateChanged(event);
            else if (object == serviceChoice)
                serviceChoice_ItemStateChanged(event);
        }
    }

    /**
     * Action listener for this WfFindUserPanel
     */
    class SymAction implements java.awt.event.ActionListener {
        /**
         * Routes actions from the Find button and the user list to their handlers.
         */
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            if (object == findButton)
                findButton_ActionPerformed(event);
            else if (object == userList)
                userList_actionPerformed(event);
        }
    }

    /**
     * Background worker to run initializing code in the background.
     */
    class WorkThread extends WTThread {
        int action;

        public WorkThread(int action) {
            // Runs inside the captured context group so server calls made during population use
            // the panel's context.
            super(contextGroup);
            this.action = action;
        }

        public void run() {
            switch (action) {
                // group list initialization action code.
                case INIT_GROUP_LIST:
                    // The group choice is disabled for the whole population and re-enabled in
                    // finally even if a Throwable escapes populateLists, which is then printed.
                    try {
                        // Prevent selection prior to initialization
                        groupChoice.setEnabled(false);
                        populateLists();
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    } finally {
                        // Enable selection after group list is ready.
                        groupChoice.setEnabled(true);
                    }
                    break;
            }
        }
    }

    /**
     * Method to account for multiple directory services.
     */
    private void setSingleDirectoryServiceFlag() {
        try
        {
            // Exactly one configured service sets the flag; null, an empty array or several names
            // leave it false, and a failed query also leaves it false. It uses the manager's
            // global list, not the container's providers.
            String[] dSvcs = OrganizationServicesHelper.manager.getDirectoryServiceNames();
            if(dSvcs != null && dSvcs.length == 1)
            {
                isSingleDirectoryService = true;
            }
        }
        catch(WTException e)
        {
            System.out.println("Unable to find directory services..");
            e.printStackTrace();
        }
        finally
        {
            // Prints the resulting flag on every run, including after a failure.
            System.out.println("isSingleDirectoryService = " + isSingleDirectoryService);
        }
    }

    /**
     * Method to return only those number of columns depending upon number of directory services.
     * Mainly used in case of OOTB - in cases of one directory service
     */
    private String[] getColumnNames()
    {
        // Two columns when only one service exists, three otherwise; row filling writes column 2
        // only in the three-column case, so both must agree.
        int colsLen;
        if(isSingleDirectoryService)
            colsLen = 2;
        else
            colsLen = 3;
        String[] tmpStr = new String[colsLen];

        // Placeholder headings that localize replaces with bundle texts.
        tmpStr[0] = "XFull NameX";
        tmpStr[1] = "XUser IDX";
        if(!isSingleDirectoryService)
        {
            tmpStr[2] = "XServiceX";
        }
        return tmpStr;
    }

    private String[] getColumnSizes()
    {
        // Widths parallel the column names; with one service the user ID column widens from 150 to
        // 450 to take up the service column's room.
        int colsLen;
        if(isSingleDirectoryService)
            colsLen = 2;
        else
            colsLen = 3;
        String[] tmpStr = new String[colsLen];
        if(!isSingleDirectoryService){
            tmpStr[0] = "225";
            tmpStr[1] = "150";
            tmpStr[2] = "600";

        }
        else{
            tmpStr[0] = "225";
            tmpStr[1] = "450";
        }
        return tmpStr;
    }

    private String[] getColumnNamesLocalized(ResourceBundle resources)
    {
        // Reuses the bundle keys of the name, ID and source labels as column headings, in the same
        // order as getColumnNames.
        int colsLen;
        if(isSingleDirectoryService)
            colsLen = 2;
        else
            colsLen = 3;
        String[] tmpStr = new String[colsLen];



                tmpStr[0] = resources.getString("83");
                tmpStr[1] = resources.getString("91");
                if (!isSingleDirectoryService) {
                    tmpStr[2] = resources.getString("96");

                }

        return tmpStr;
    }

}
