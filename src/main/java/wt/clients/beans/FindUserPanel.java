/*
 * Provides an AWT panel that finds directory users, either by user ID and full name in a chosen
 * directory service or by listing the members of a group, and shows them in a four-column list.
 * Two local properties read in the constructor decide whether the group row is shown at all and
 * whether it is a drop-down or a free-text field. addNotify starts a worker thread that fills the
 * service list and, when the group row is shown, the group list. servicesTable caches group
 * lookups per service and is shared by the list builders and getGroupMembers. SymItem and
 * SymAction route control events to private handlers, which send USER_LIST_POPULATED or
 * PRINCIPAL_SELECTED property change events with null values to registered listeners.
 */
package wt.clients.beans;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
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
import wt.org.WTUser;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

/**
 * The Find handler, the group-selection handler and the loading thread all refill the same
 * userList and share selectedService, selectedGroup and servicesTable.
 */
public class FindUserPanel extends Container {
    private static final String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";

    private boolean deletedPrincipalsVisible = false;
    /**
     * Set at the end of populateLists; addNotify starts the loading thread only while it is still
     * false, so removing and re-adding the panel does not query the directory again.
     */
    private boolean listsPopulated = false;
    /**
     * Maps a service name as shown in serviceChoice, including the allServices entry, to a
     * Hashtable of group display name to WTGroup; setContainerRef clears it because its entries
     * belong to the previous container.
     */
    private Hashtable servicesTable = new Hashtable();
    /**
     * Lets setLayout take effect only once, so the GridBagLayout installed by the constructor
     * cannot be replaced later.
     */
    private boolean layoutInitialized = false;
    private LayoutManager layout = null;
    /**
     * When null, services come from the default directory service and the full list of directory
     * service names; otherwise they come from the container's public context providers.
     */
    private WTContainerRef containerRef = null;
    /**
     * Captured once in the constructor; handlers install it as the WTContext group around
     * directory calls and reset it to null afterwards, and WorkThread runs inside it.
     */
    private ThreadGroup contextGroup = null;

    HelpSystem helpSystem = null;
    HelpContext helpContext = null;

    private Vector propertyChangeListeners = null;

    /**
     * Action code understood by WorkThread.run; it is the only case handled there.
     */
    static final int INIT_GROUP_LIST =1;

    /**
     * First entry of groupChoice; selecting it clears the user list instead of loading members,
     * and it is also written into the text fields to empty them.
     */
    static final String BLANK_CHOICE = "";

    /**
     * Entry in serviceChoice that means every service; localize replaces this placeholder with the
     * localized text, and each comparison against it decides whether the whole services array is
     * searched.
     */
    private String allServices = "xALLx";
    /**
     * Placeholder until localize or setContainerRef resolve the display name of the default
     * service; populateServiceList always puts it first in serviceChoice.
     */
    private String defaultService = "XDefault Service";
    private String selectedService = defaultService;
    private String selectedGroup = BLANK_CHOICE;
    /**
     * Null until populateServiceList runs; used as the provider service list whenever allServices
     * is selected.
     */
    private String[] services = null;

    /**
     * Guards the listener vector, help listener setup and getGroupMembers. firePropertyChangeEvent
     * also locks on it while copying the listener vector.
     */
    private Object init_sync = new Object();

    /**
     * From a local property; when true the group row is a text field and a typed group name is
     * resolved on Find instead of picked from groupChoice.
     */
    private boolean enterGroupName = false;
    String notice = "";
    String invalid_groupname = "";
    /**
     * From a local property; when false the group row is not added to the panel and no group list
     * is loaded.
     */
    private boolean passive = false;

    /**
     * Reads both properties before building the layout because the group row depends on them; if
     * reading fails both stay false and the panel shows only service, name, ID and the list.
     */
    public FindUserPanel() {
        try {
            {
                WTProperties localProperties = WTProperties.getLocalProperties();
                enterGroupName = WTProperties.getLocalProperties().getProperty("wt.clients.bean.findUser.enterGroupName", false);
                passive = localProperties.getProperty("wt.org.client.applet.ActiveSearch", false);
             }

        }catch(java.io.IOException e) {
             e.printStackTrace();
        }
        try {
            // This first call installs the layout; the setLayout override ignores every later
            // call.
            setLayout(new GridBagLayout());
            setSize(300,200);

            // userNameLabel
            userNameLabel.setText("XUser Name:X");
            add(userNameLabel,new GridBagConstraintsD(0, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));

            // serviceLabel
            serviceLabel.setText("XSource:X");
            add(serviceLabel,new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));

            // userIdLabel
            userIdLabel.setText("XUser ID:X");
            add(userIdLabel,new GridBagConstraintsD(0, 2, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));

            // userNameTextField
            add(userNameTextField,new GridBagConstraintsD(1, 1, 2, 1, 1.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 0), 0, 0));

            // userIdTextField
            add(userIdTextField,new GridBagConstraintsD(1, 2, 2, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 0), 0, 0));

            // groupLabel
            if (passive) {
                groupLabel.setText("XGroupX:");
                add(groupLabel,new GridBagConstraintsD(0, 3, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(0, 0, 5, 5), 0, 0));
            }

            // groupChoice
            if (enterGroupName) {
                if (passive)
                   add(groupNameTextField,new GridBagConstraintsD(1, 3, 3, 1, 1.0, 0.0
                                       ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 0), 0, 0));
            }else{
                 if (passive)
                     add(groupChoice,new GridBagConstraintsD(1, 3, 3, 1, 1.0, 0.0
                                       ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 0), 0, 0));
            }

            // findButton
            findButton.setText("XFindX");
            add(findButton,new GridBagConstraintsD(3, 1, 1, 2, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 5, 5, 0), 0, 0));

            // Column widths follow the same order as the headings set below: full name, user ID,
            // qualifier (the user's DN) and service.
            userList.setColumnSizes(new String [] { "150", "75", "150", "600"} );
        }catch (PropertyVetoException e){}
        try {
            userList.setHeadings(new String[] { "XFull NameX", "XUser IDX", "XQualifierX", "XServiceX" });
        }catch (PropertyVetoException pve){}
        add(userList,new GridBagConstraintsD(0, 4, 4, 1, 1.0, 1.0
                    ,GridBagConstraints.WEST, GridBagConstraints.BOTH,new Insets(0, 0, 0, 0), 0, 0));
        userList.setBounds(0,116,300,84);
        // serviceChoice
        add(serviceChoice,new GridBagConstraintsD(1, 0, 3, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(0, 0, 5, 0), 0, 0));
        serviceChoice.setBounds(60,0,200,25);
        // Taken from the current WTContext so later event handlers and the loading thread make
        // directory calls in the same context.
        contextGroup = WTContext.getContext().getThreadGroup();
        // Replaces the placeholder texts and resolves defaultService and selectedService;
        // containerRef is still null here, so the default directory service is used.
        localize();
        initializeHelp();
        // One listener instance serves both drop-downs and dispatches by event source; the same
        // holds for SymAction with the button and the list.
        SymItem lSymItem = new SymItem();
        groupChoice.addItemListener(lSymItem);
        serviceChoice.addItemListener(lSymItem);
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
     * Only the first call reaches Container.setLayout; any later call returns without changing
     * anything.
     */
    public void setLayout(LayoutManager layout) {

        if (layoutInitialized)
            return;

        layoutInitialized = true;
        this.layout = layout;
        super.setLayout(layout);
    }
    /**
     * Resolves the default service from the primary service of the first public context provider
     * of the container, or from the default directory service when the reference is null, then
     * drops cached groups and rebuilds the lists synchronously on the calling thread.
     */
    public void setContainerRef(WTContainerRef containerRef)
    throws WTException {
        this.containerRef = containerRef;

        if (containerRef != null) {
            try {
                PrincipalSpec sp = new PrincipalSpec(containerRef, WTUser.class);
                sp.setPerformLookup(false);
                sp.setIncludeAllServices(true);

                DirectoryContextProvider[] ctxArray = WTContainerHelper.service.getPublicContextProviders(sp);
                defaultService = ctxArray[0].getPrimaryService();
            }catch (WTPropertyVetoException wte) {
                // The veto exception from PrincipalSpec setters is wrapped so callers only handle
                // WTException.
                throw new WTException(wte);
           }

        } else
            defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();

        // Converts the service to its directory service name, the form shown in serviceChoice and
        // used as the servicesTable key.
        defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);

        servicesTable.clear();
        // populateServiceList also resets selectedService to the new defaultService before any
        // group list is built.
        populateLists();
    }
    public WTContainerRef getContainerRef()
    {
        return containerRef;
    }

    /**
     * Returns the user object stored in column 0 of row i; rows are added with a WTCell holding
     * the WTUser.
     */
    public WTUser getUser(int i)
    {
        return (WTUser)userList.getObject(i);

    }
    /**
     * Returns the user of the selected row; Find and group loading select row 0 whenever any rows
     * were added.
     */
    public WTUser getSelectedUser()
    {
        return (WTUser)userList.getSelectedObject();

    }
    public int getUserCount()
    {
        return userList.getNumberOfRows();

    }
    /**
     * Loading runs on WorkThread so the directory queries do not block the caller that adds the
     * panel.
     */
    public void addNotify() {

        super.addNotify();
        // lists only need to be loaded once, not on every add/remove
        if (!listsPopulated)
            initGroupList();
    }

    /**
     * The listener vector is created lazily under init_sync, the same lock firePropertyChangeEvent
     * takes when copying it.
     */
    public void addPropertyChangeListener(PropertyChangeListener newListener) {

        synchronized (init_sync) {
            if (propertyChangeListeners == null) {
                propertyChangeListeners = new Vector();
            }
            propertyChangeListeners.addElement(newListener);
        }
    }

    /**
     * Creates the help system on first request; initializeHelp calls this while building the help
     * context.
     */
    public HelpSystem getHelpSystem() {

        if (helpSystem == null)
            initHelpSystem();

        return helpSystem;
    }

    public HelpContext getHelpContext() {
        return helpContext;
    }

    /**
     * Builds the help context first if it does not exist yet, so the listener always has a context
     * to attach to.
     */
    public void addHelpListener(PropertyChangeListener listener) {

        synchronized (init_sync) {
            if (helpContext == null)
                initializeHelp();

            helpContext.addPropertyChangeListener(listener);
        }
    }

    public void removeHelpListener(PropertyChangeListener listener) {

        synchronized (init_sync) {
            if (helpContext != null)
                helpContext.removePropertyChangeListener(listener);
        }
    }

    /**
     * The vector is set back to null once empty, which makes firePropertyChangeEvent skip event
     * creation entirely.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {

        synchronized (init_sync) {
            propertyChangeListeners.removeElement(listener);

            if (propertyChangeListeners.isEmpty())
                propertyChangeListeners = null;
        }
    }

    /**
     * Applies the font to each child control rather than to the container; any exception from a
     * child is ignored so the remaining controls may keep their old font.
     */
    public void setFont(Font f) {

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

        } catch (Exception ex) {}// Just catch it

    }

    /**
     * Looks up every label, button text and heading in the BeansRB bundle for the context locale
     * and resolves the default service in the same way as setContainerRef. Any exception stops the
     * remaining steps and is printed, leaving the placeholder texts that were not yet replaced.
     */
    private void localize() {

        try {
            Font f = FontUtility.getCrossLocaleFont(getFont(), WTContext.getContext().getLocale());
            Locale curLocale = WTContext.getContext().getLocale();
            ResourceBundle messages = ResourceBundle.getBundle(RESOURCE_BUNDLE, curLocale);
            // This one-element array is reused as the single message argument for each formatted
            // label below.
            Object[] args = { messages.getString("62") };

            groupLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "11", args, curLocale));
            allServices = messages.getString("61");

            if (containerRef != null) {
                PrincipalSpec sp = new PrincipalSpec(containerRef, WTUser.class);
                sp.setPerformLookup(false);
                sp.setIncludeAllServices(true);

                DirectoryContextProvider[] ctxArray = WTContainerHelper.service.getPublicContextProviders(sp);
                defaultService = ctxArray[0].getPrimaryService();

            } else
                defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();

            defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
            // Keeps the current selection in step with the first entry populateServiceList will
            // add.
            selectedService = defaultService;

            args[0] = messages.getString("82");
            serviceLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "82", args, curLocale));

            args[0] = messages.getString("83");
            userNameLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "83", args, curLocale));

            args[0] = messages.getString("91");
            userIdLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "91", args, curLocale));

            try {
                findButton.setText(messages.getString("41"));

                userList.setHeadings(new String[] { messages.getString("83"),
                                                    messages.getString("91"),
                                                    messages.getString("92"),
                                                    messages.getString("90")                                                             });
            } catch (PropertyVetoException pve) {}

            // Applies the cross-locale font computed from the panel's own font to all child
            // controls.
            setFont(f);
            // getGroupMembers falls back to fixed English text for notice and invalid_groupname
            // only when these localized values are not set.
            notice=messages.getString("84");
                invalid_groupname=messages.getString("85");

        }catch (Exception ex){ ex.printStackTrace(); }
    }

    /**
     * Only starts the worker thread and returns; the lists are filled asynchronously and
     * listsPopulated turns true when the thread finishes.
     */
    private void initGroupList() {

        WorkThread lWorkThread = null;

        try {
            lWorkThread = new WorkThread(INIT_GROUP_LIST);
            lWorkThread.start();
        } finally {
            lWorkThread = null;
        }
    }

    /**
     * Services must be loaded first because populateGroupList reads selectedService, set there,
     * and the services array when allServices is selected.
     */
    private void populateLists() {
        populateServiceList();

        if (passive)
           populateGroupList();

        listsPopulated = true;
    }

    /**
     * Fills serviceChoice with the default service, then the "all" entry, then each remaining
     * service. Controls are disabled while loading and re-enabled in finally even if the lookup
     * fails. Existing items are removed first, so calling this again, for example from
     * setContainerRef, rebuilds the entries.
     */
    private void populateServiceList() {

        // All entry controls are disabled while the lists are rebuilt so no search starts against
        // a half-filled service list.
        serviceChoice.setEnabled(false);
        findButton.setEnabled(false);
        groupChoice.setEnabled(false);
        groupNameTextField.setEnabled(false);
        serviceChoice.removeAll();
        // The default service comes first and the all-services entry second, ahead of the
        // remaining services added below.
        serviceChoice.addItem(defaultService);
        serviceChoice.addItem(allServices);
        serviceChoice.select(defaultService);
        selectedService = defaultService;

        // In a GUI builder only the two fixed entries appear, and the controls are left disabled
        // because this return skips the finally block's enabling code only if it is outside the
        // try, which it is.
        if (Beans.isDesignTime())
            return;

        try {
            if (containerRef == null){
                services = OrganizationServicesHelper.manager.getDirectoryServiceNames();
            }else{
                // Collects the supporting services of every public provider, keeping only the
                // first spelling of each name compared case-insensitively; for example Ldap, LDAP
                // and Other keep Ldap and Other.
                ArrayList serviceArrey = new ArrayList(3);
                ArrayList<String> BreakoutArrey = new ArrayList(3);

                String tmpStr = "";
                PrincipalSpec sp = null;

                sp = new PrincipalSpec(containerRef, WTUser.class);
                sp.setIncludeAllServices(true);
                DirectoryContextProvider[] ctxArray = WTContainerHelper.service.getPublicContextProviders(sp);

                for (int i = 0; i < ctxArray.length; i++) {
                    String[] supportingServices = ctxArray[i].getSupportingServices();
                    int suppSerAmount = supportingServices.length;
                    for (int j = 0; j < suppSerAmount; j++) {
                        // service names are compared case-insensitively
                        tmpStr=supportingServices[j].toLowerCase();

                        if (!BreakoutArrey.contains(tmpStr)){
                            BreakoutArrey.add(tmpStr);
                            serviceArrey.add(supportingServices[j]);
                        }

                    }
                }

                services = (String[])serviceArrey.toArray(new String[serviceArrey.size()]);
           }

           // The default service is skipped, ignoring case, because it is already the first entry.
           if (services != null) {
                int len = services.length;
                for (int i=0; i < len; i++) {
                       if (defaultService.equalsIgnoreCase(services[i])) continue;
                       serviceChoice.addItem(services[i]);
                }
           }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
                serviceChoice.setEnabled(true);
                findButton.setEnabled(true);
                groupChoice.setEnabled(true);
                groupNameTextField.setEnabled(true);
        }
    }

    /**
     * Rebuilds groupChoice for selectedService, using the cached group table when one exists and
     * otherwise querying the directory and filling the cache while adding entries. Controls are
     * disabled while it runs, and query failures leave only the blank entry.
     */
    private void populateGroupList() {

		Enumeration groups = null;
		groupChoice.removeAll();
		groupChoice.addItem(BLANK_CHOICE);
		boolean cached = false;

		serviceChoice.setEnabled(false);
		findButton.setEnabled(false);
		groupChoice.setEnabled(false);

		if (!Beans.isDesignTime()) {
			// The table is registered before the query runs and removed again if the query
			// fails, so a later visit to that service queries again.
			Hashtable groupsTable = (Hashtable)servicesTable.get(selectedService);

			if (groupsTable != null) {
				cached = true;
				// Hashtable.elements has no defined order, so cached groups are sorted again on
				// later visits.
				groups = new SortedEnumeration(groupsTable.elements(),
				new CollationKeyFactory(WTContext.getContext().getLocale()));
			} else {
				groupsTable = new Hashtable();
				servicesTable.put(selectedService, groupsTable);
			}
			// groups == null means it hasen't been loaded and cached yet

			if (groups == null) {
				try {
					DirectoryContextProvider ctx = null;
					ArrayList ctxArray = null;
					if (containerRef != null) {
						// With a container, providers are the container's providers narrowed to
						// the selected service, or all of them for allServices.
						ctxArray = getContextProviders(containerRef, selectedService, WTGroup.class);
					} else {
						// Without a container a single provider is built over either the whole
						// services array or just the selected service.
						String[] providerServices =
						(selectedService.equals(allServices)) ? services : new String[] {
							selectedService
						};
						ctxArray = new ArrayList(2);
						ctx =
						OrganizationServicesHelper.manager.newDirectoryContextProvider(providerServices,
						null);
						ctxArray.add(ctx);
					}
					// Requests every group; the filter matches any name.
					groups =
					OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class,
					"name='*'", (DirectoryContextProvider[])ctxArray.toArray(new DirectoryContextProvider[ctxArray.size()]));

					Vector v = new Vector(8);
					while (groups.hasMoreElements()) {
						WTGroup aGroup = (WTGroup)groups.nextElement();
						// isAssignableFrom(WTGroup.class) is true only when the object's class is
						// WTGroup itself or a supertype of it, so instances of WTGroup subclasses
						// are left out.
						if (aGroup.getClass().isAssignableFrom(WTGroup.class)) {
							v.addElement(aGroup);
						}
					}
					groups =
					new SortedEnumeration(v.elements(),
					new CollationKeyFactory(WTContext.getContext().getLocale()));

				} catch (Exception e) {
					// Catch it and display user list empty
					e.printStackTrace();
					servicesTable.remove(selectedService);
				}
			}
			try {
				WTGroup group = null;
				while (groups != null && groups.hasMoreElements()) {
					group = (WTGroup)groups.nextElement();
					String nm = group.getName();
					// With allServices the display name gets the service appended, for example
					// group Eng from service corp becomes Eng(corp); this display name is also the
					// cache key getGroupMembers looks up.
					if (selectedService.equals(allServices)) {
						// append service name
						String serviceName = OrgServices.getDirectoryServiceName(group);
						nm += "(" + serviceName + ")";
					}

					// A cached enumeration comes from groupsTable itself, so entries are only put
					// while filling a fresh table.
					if (!cached) {
						groupsTable.put(nm, group);

					}
					groupChoice.addItem(nm);

				}
				groupChoice.select(BLANK_CHOICE);

			} catch (Exception e) {
				// Catch it and display user list empty
				e.printStackTrace();
			}
		}
		serviceChoice.setEnabled(true);
		findButton.setEnabled(true);
		groupChoice.setEnabled(true);
    }

 /**
  * Builds the same per-service group cache as populateGroupList, so getGroupMembers can resolve a
  * typed group name, but adds no group names to groupChoice, which keeps only the blank entry. A
  * cached table is enumerated without sorting since nothing is displayed from it.
  */
 private void populateGroupList_ForEnteredGroupName() {

		Enumeration groups = null;
		groupChoice.removeAll();
		groupChoice.addItem(BLANK_CHOICE);
		boolean cached = false;

		serviceChoice.setEnabled(false);
		findButton.setEnabled(false);
		groupChoice.setEnabled(false);

		if (!Beans.isDesignTime()) {
			Hashtable groupsTable = (Hashtable)servicesTable.get(selectedService);

			if (groupsTable != null) {
				cached = true;
				groups = groupsTable.elements();
			} else {
				groupsTable = new Hashtable();
				servicesTable.put(selectedService, groupsTable);
			}
			// groups == null means it hasen't been loaded and cached yet

			if (groups == null) {
				try {
					DirectoryContextProvider ctx = null;
					ArrayList ctxArray = null;
					if (containerRef != null) {
						ctxArray = getContextProviders(containerRef, selectedService, WTGroup.class);
					} else {
						String[] providerServices =
						(selectedService.equals(allServices)) ? services : new String[] {
							selectedService
						};
						ctxArray = new ArrayList(2);
						ctx =
						OrganizationServicesHelper.manager.newDirectoryContextProvider(providerServices,
						null);
						ctxArray.add(ctx);
					}
					groups =
					OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class,
					"name='*'", (DirectoryContextProvider[])ctxArray.toArray(new DirectoryContextProvider[ctxArray.size()]));

					Vector v = new Vector(8);
					while (groups.hasMoreElements()) {
						WTGroup aGroup = (WTGroup)groups.nextElement();
						if (aGroup.getClass().isAssignableFrom(WTGroup.class)) {
							v.addElement(aGroup);
						}
					}
					groups =
					new SortedEnumeration(v.elements(),
					new CollationKeyFactory(WTContext.getContext().getLocale()));

				} catch (Exception e) {
					// Catch it and display user list empty
					e.printStackTrace();
					servicesTable.remove(selectedService);
				}
			}
			try {
				WTGroup group = null;
				while (groups != null && groups.hasMoreElements()) {
					group = (WTGroup)groups.nextElement();
					String nm = group.getName();
					if (selectedService.equals(allServices)) {
						// append service name
						String serviceName = OrgServices.getDirectoryServiceName(group);
						nm += "(" + serviceName + ")";
					}

					if (!cached) {
						groupsTable.put(nm, group);

					}

				}

			} catch (Exception e) {
				// Catch it and display user list empty
				e.printStackTrace();
			}
		}
		serviceChoice.setEnabled(true);
		findButton.setEnabled(true);
		groupChoice.setEnabled(true);
 }

    /**
     * For allServices returns every public provider of the container unchanged. Otherwise, for
     * each provider supporting the service (compared ignoring case), builds a new single-service
     * provider copying that service's creation base, search base, scope, size limit and search
     * criteria, so queries run against just that service. Any failure surfaces as WTException.
     */
    private ArrayList getContextProviders(WTContainerRef containerRef, String service, Class userOrGroup)
    throws WTException, WTPropertyVetoException
    {
        try {
            PrincipalSpec sp = new PrincipalSpec(containerRef, userOrGroup);
            sp.setIncludeAllServices(true);
            DirectoryContextProvider[] ctxArray = WTContainerHelper.service.getPublicContextProviders(sp);
            ArrayList list = new ArrayList(ctxArray.length);

            if (service.equals(allServices)) {
                for (int i=0;i<ctxArray.length;i++) {
                    list.add(ctxArray[i]);
                }
            } else {
                ArrayList<DirectoryContextProvider> ctxArray2 = new ArrayList<DirectoryContextProvider>(3);
                for (int i=0; i<ctxArray.length; i++) {
                    boolean added = false;

                    String[] supportingServices = ctxArray[i].getSupportingServices();
                    int serCounts = supportingServices.length;
                    // The loop stops at the first match, so a provider is added once even if it
                    // lists the service more than once.
                    for (int k=0; !added && k<serCounts; k++) {
                        if (service.equalsIgnoreCase(supportingServices[k])) {
                           ctxArray2.add(ctxArray[i]);
                           added = true;
                        }
                    }
                }

                for (int i = 0, size = ctxArray2.size(); i < size; i++) {
                    DirectoryContextProvider temp = ((DirectoryContextProvider) ctxArray2.get(i));
                    DirectoryContextProvider ctxTmp = OrganizationServicesHelper.manager.newDirectoryContextProvider(
                                      new String[] { service }, null);

                    ctxTmp.setCreationBase(service, temp.getCreationBase(service));
                    ctxTmp.setSearchBase(service, temp.getSearchBase(service));
                    ctxTmp.setSearchScope(service, temp.getSearchScope(service));
                    ctxTmp.setSizeLimit(service ,temp.getSizeLimit(service));

                    Enumeration criteriaClasses = temp.getSearchCriteriaClasses(service);
                    while (criteriaClasses.hasMoreElements()) {
                       Class criteriaClass = (Class) criteriaClasses.nextElement();
                       ctxTmp.setSearchCriteria(service, criteriaClass, temp.getSearchCriteria(service, criteriaClass));
                        }

                    list.add(ctxTmp);
                }
            }
            return list;

        } catch (Exception fe) {
            if (fe instanceof WTException)
                throw (WTException) fe;
            else
                throw new WTException(fe);
        }
    }

    /**
     * Set by the Find handler around its reset of groupChoice to the blank entry; if a group event
     * arrives while it is set and the blank is selected, the group handler returns without
     * touching the list.
     */
    private boolean from_find = false;

    /**
     * On a selection, stores the chosen group name; the blank entry clears the list, any other
     * entry loads that group's members from the cache within contextGroup and notifies listeners.
     */
    private void groupChoice_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        if (from_find) {
            from_find = false;
            if (groupChoice.getSelectedItem().equals(BLANK_CHOICE))
                return;
        }
        if (event.getStateChange() == ItemEvent.SELECTED) {
            selectedGroup = groupChoice.getSelectedItem();

            try {
                userList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if (!groupChoice.getSelectedItem().equals(BLANK_CHOICE)) {
                    WTContext.setContextGroup(contextGroup);
                    getGroupMembers();
                    firePropertyChangeEvent("USER_LIST_POPULATED", null, null);

                } else {
                    userList.clear();
                }

            } catch(Exception e) {
                e.printStackTrace();

            } finally {
                // Resets the context group even when member loading fails, so later calls on this
                // thread do not keep the panel's group.
                WTContext.setContextGroup(null);
                userList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Clears the list and disables the controls, then either lists members of a typed group, when
     * a group name is typed and both ID and name are empty, or queries users with a filter built
     * from the ID and name fields. Results fill the four columns sorted by principal collation;
     * errors show a message dialog.
     */
    private void findButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        SortedEnumeration sortedUsers = null;
        Enumeration users = null;
        boolean groupPathFired = false;
        userList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // enable(boolean) is the deprecated Component form of setEnabled.
        findButton.enable(false);
        serviceChoice.enable(false);
        groupChoice.enable(false);
        groupNameTextField.enable(false);

        try {
            WTContext.setContextGroup(contextGroup);
            userList.clear();
            from_find = true;
            // Resetting the group selection programmatically fires no item event, so from_find is
            // cleared again right after it.
            groupChoice.select(BLANK_CHOICE);
            from_find = false;
            DirectoryContextProvider ctxt = null;
            String userId = userIdTextField.getText();
            String userName = userNameTextField.getText();
            String groupName = groupNameTextField.getText();

            // When the group text field is not in the layout its text stays empty, so this is
            // false and the user query path is taken.
            boolean enter_GroupName = (groupName !=null && !groupName.equals(""))?true:false;
            boolean enter_User = ((userId != null && !userId.equals("")) || (userName != null && !userName.equals("")))? true:false;

            // On the group path the cache for the selected service is built first, and users stays
            // null, so the loop below adds nothing and the rows come from getGroupMembers.
            if (!enter_User && enter_GroupName){
               //get group memder
               if (enter_GroupName) {
                   selectedGroup = groupName;
                   populateGroupList_ForEnteredGroupName();
                   getGroupMembers();
                   firePropertyChangeEvent("USER_LIST_POPULATED", null, null);
                   groupPathFired = true;
               }
            }else{
                   ArrayList ctxArray = null;
                   // Provider services are chosen as in populateGroupList's no-container branch;
                   // containerRef is not consulted here.
                   String[] providerServices = (selectedService.equals(allServices)) ? services : new String[] { selectedService };
                   ctxArray = new ArrayList(2);
                   ctxt = OrganizationServicesHelper.manager.newDirectoryContextProvider(providerServices, null);
                   ctxArray.add(ctxt);
                   StringBuffer filter = new StringBuffer(64);

                   // Field values are inserted as typed into the filter. Example: ID jdoe and name
                   // John* give name='jdoe'&fullName='John*'; with only the name, just the
                   // fullName clause appears.
                   if (userId != null && !userId.equals("")) {
                       filter.append("name");
                       filter.append("=");
                       filter.append("'");
                       filter.append(userId);
                       filter.append("'");
                   }
                   if (userName != null && !userName.equals("")) {
                       if (filter.length() > 0)
                           filter.append('&');
                       filter.append("fullName");
                       filter.append("=");
                       filter.append("'");
                       filter.append(userName);
                       filter.append("'");
                   }

                   // Both fields empty gives name='*', which returns every user the providers can
                   // find.
                   if (filter.length() < 1) {
                       filter.append("name");
                       filter.append("=");
                       filter.append("'*'");
                   }
                   users = OrganizationServicesHelper.manager.queryPrincipals(WTUser.class, filter.toString(),
                   (DirectoryContextProvider[])ctxArray.toArray(new DirectoryContextProvider[ctxArray.size()]));
              }
              if (users != null)
                  sortedUsers = new SortedEnumeration(users, new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));

              WTUser user = null;
              String un, fn, ds;
              for (int i = 0; sortedUsers != null && sortedUsers.hasMoreElements(); i++) {
                  user = (WTUser)sortedUsers.nextElement();
                  un = user.getName();
                  fn = user.getFullName();

                  // Column 0 stores the user object inside a WTCell so getUser and getSelectedUser
                  // can return it; the other columns hold ID, DN and service name.
                  userList.addWTCellImpl(i,0,new WTCell(userList,fn,user));
                  userList.addTextCell(i,1,un);
                  ds = OrgServices.getDirectoryServiceName(user);
                  userList.addTextCell(i,2,user.getDn());
                  userList.addTextCell(i,3,ds);

              }

              if (userList.getNumberOfRows() > 0)
                 userList.selectRow(0);
        }catch(Exception e) {
             // Just catch it here and user list will display empty
             e.printStackTrace();
             // The message comes from the exception's localized message.
             MessageDialog dblg = null;
             Container parent = getParent();
             // A Frame parent owns the dialog directly; any other parent uses the panel itself.
             if (parent instanceof Frame)
                 dblg = new MessageDialog((Frame)parent, true, e.getLocalizedMessage());
             else
                 dblg = new MessageDialog(this, notice, true, e.getLocalizedMessage());
             dblg.setVisible(true);

        }finally {
            userList.setCursor(Cursor.getDefaultCursor());
            WTContext.setContextGroup(null);
        }

        // Controls are re-enabled after the try block, so an error that escapes the catch, such as
        // one thrown by the dialog, leaves them disabled.
        findButton.enable(true);
        serviceChoice.enable(true);
        groupChoice.enable(true);
        groupNameTextField.enable(true);
        userList.setCursor(Cursor.getDefaultCursor());

        // Fires after every Find, including failed ones, unless the group path above has
        // already notified listeners.
        if (!groupPathFired)
            firePropertyChangeEvent("USER_LIST_POPULATED", null, null);
    }

    /**
     * Copies the listener vector under init_sync and calls the copies outside the lock, so a
     * listener can add or remove listeners while being notified. A ClassCastException from one
     * listener is printed and the rest are still called.
     */
    private void firePropertyChangeEvent(String eventName, Object oldObject, Object newObject) {

        Vector listeners = null;

        synchronized (init_sync) {
            if (propertyChangeListeners != null)
                listeners = (Vector)propertyChangeListeners.clone();
        }

        if (listeners != null) {

            PropertyChangeEvent event = new PropertyChangeEvent(this, eventName, oldObject, newObject);

            for (int i = 0; i < listeners.size(); i++) {
                try {
                    PropertyChangeListener listener = (PropertyChangeListener)listeners.elementAt(i);
                    listener.propertyChange(event);

                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears both search fields and the list, finds the WTGroup cached under selectedService and
     * selectedGroup, and fills the list with its members sorted by principal collation; an unknown
     * name shows a modal notice and returns. It runs while holding init_sync, including while that
     * dialog is open.
     */
    private void getGroupMembers() throws Exception {

        synchronized (init_sync) {
            WTUser usr = null;
            WTGroup group = null;
            userIdTextField.setText(BLANK_CHOICE);
            userNameTextField.setText(BLANK_CHOICE);
            userList.clear();


            // No table is cached for selectedService when its group query failed.
            Hashtable groupsTable = (Hashtable)servicesTable.get(selectedService);
            // selectedGroup must match the cache key exactly, including the appended service name
            // when allServices is selected.
            group = groupsTable == null ? null : (WTGroup)groupsTable.get(selectedGroup);
            // These fixed texts are used only when localize did not set the localized values.
            if (notice.equals(""))
                notice = "Notice";
            if (invalid_groupname.equals(""))
                invalid_groupname = "The entered group name does not exist. If 'All' service is selected, please enter group name in format: group name (specific service name).";
             if (group == null){// no group cached under the selected name

               new MessageDialog(this,notice, true, invalid_groupname).setVisible(true);
               return;
             }


            SortedEnumeration sortedUsers = null;
            int i = 0;
            Enumeration members = group.members();
            sortedUsers = new SortedEnumeration(members, new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));
            for (i=0; sortedUsers.hasMoreElements(); i++) {
                usr = (WTUser)sortedUsers.nextElement();
                String un = usr.getName();
                String fn = usr.getFullName();
                String ds = null;

                userList.addWTCellImpl(i,0, new WTCell(userList, fn, usr));
                userList.addTextCell(i,1,un);
                ds = OrgServices.getDirectoryServiceName(usr);
                userList.addTextCell(i,2, usr.getDn());
                userList.addTextCell(i,3,ds);

            }

            // Selecting the first row makes getSelectedUser return a user right after loading.
            if (userList.getNumberOfRows() > 0) {
               userList.selectRow(0);
            }
        }
    }

    /**
     * Action events from the list are passed to listeners as PRINCIPAL_SELECTED; listeners read
     * the user through getSelectedUser.
     */
    private void userList_actionPerformed(ActionEvent e) {

        if (e.getSource() == userList) {
           firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
    }

    /**
     * Records the newly selected service and clears the list. In passive mode with a drop-down,
     * the group list is rebuilt for that service, from the cache when present, and reset to the
     * blank entry; in text-field mode only the list is cleared.
     */
    private void serviceChoice_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        if (event.getStateChange() == ItemEvent.SELECTED) {
           userList.clear();
           selectedService = serviceChoice.getSelectedItem();
           if (passive){
               if (!enterGroupName)
                 populateGroupList();

               try {
                   userList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                   userList.clear();
                   if (!enterGroupName)
                      groupChoice.select(BLANK_CHOICE);

               } catch(Exception e) {
                  e.printStackTrace();

               } finally {
                    // The context group is reset here although this handler never sets it.
                    WTContext.setContextGroup(null);
                    userList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               }
           }
        }
    }

    /**
     * Creates the help context over the help system, obtained lazily through getHelpSystem, and
     * registers a help key for each main control.
     */
    private void initializeHelp() {
        try {
            helpContext = new NFHelpContext(this, getHelpSystem(), "FindUserPanel");

            helpContext.addComponentHelp(userList, "userList");
            helpContext.addComponentHelp(serviceChoice, "serviceChoice");
            helpContext.addComponentHelp(userNameTextField, "userNameTextField");
            helpContext.addComponentHelp(userIdTextField, "userIdTextField");
            helpContext.addComponentHelp(groupChoice, "groupChoice");
            helpContext.addComponentHelp(findButton, "findButton");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the help system from the applet context, code base and the BeansHelpRB bundle for the
     * context locale, and publishes it in WTContext under HelpSystem; failures are printed and
     * leave it null.
     */
    private void initHelpSystem() {

        try {
            if (helpSystem == null) {
                helpSystem = new NFHelpSystem("beans", WTContext.getContext().getAppletContext(),
                                              WTContext.getContext().getCodeBase(), "OnlineHelp",
                                              ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB",
                                              WTContext.getContext().getLocale()));

                WTContext.getContext().put("HelpSystem", helpSystem);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches item events by source to the group or service handler; events from any other
     * source are ignored.
     */
    class SymItem implements ItemListener {
        public void itemStateChanged(ItemEvent event) {

            Object object = event.getSource();

            if (object == groupChoice)
                groupChoice_ItemStateChanged(event);
            else if (object == serviceChoice)
                serviceChoice_ItemStateChanged(event);
        }
    }

    /**
     * Dispatches action events by source to the Find handler or the list handler.
     */
    class SymAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {

            Object object = event.getSource();
            if (object == findButton)
                findButton_ActionPerformed(event);
            else if (object == userList)
                userList_actionPerformed(event);
            }
    }


    /**
     * Runs in the panel's captured thread group so directory calls from populateLists see the same
     * WTContext.
     */
    class WorkThread extends WTThread
    {
        int action;

        public WorkThread(int action) {
            super(FindUserPanel.this.contextGroup);

            this.action = action;
        }

        /**
         * Only INIT_GROUP_LIST does work; failures are printed and groupChoice is re-enabled in
         * every case.
         */
        public void run() {

            switch (action) {
                case INIT_GROUP_LIST:
                    try {
                        groupChoice.setEnabled(false);
                        populateLists();

                    } catch(Throwable t) {
                        t.printStackTrace();

                    } finally {
                        groupChoice.setEnabled(true);
                    }
                    break;
                default:
            }
        }
    }

    // Test driver showing the panel in a frame
    static public void main(String[] args) {

        // Frame that hosts one panel and exits the JVM when its window is closed.
        class DriverFrame extends Frame {
            public DriverFrame() {

                addWindowListener(new WindowAdapter() {
                   public void windowClosing(WindowEvent e)
                    {
                      dispose();

                      System.exit(0);
                    }
                });

                setLayout(new BorderLayout());
                setSize(400,300);

                add(new FindUserPanel());
            }
        }

        (new DriverFrame()).show();
    }
}
