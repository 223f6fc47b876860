/*
 * Lets a user pick a directory service and list the WTGroup principals found in it, in an AWT
 * container laid out with GridBagLayout. The constructor builds and localizes the controls and
 * sets up help; addNotify then starts a WorkThread that fills the service choice and, in passive
 * mode, the group list. In non-passive mode a name field and Find button drive a name-filtered
 * query; in passive mode each change of service lists every group, cached per service in
 * servicesTable. setContainerRef recomputes the default service, empties the cache and refills the
 * lists on the caller's thread. Listeners learn of results through GROUP_LIST_POPULATED and
 * PRINCIPAL_SELECTED property change events, and init_sync guards the listener vector, help setup
 * and the service list.
 */
package wt.clients.beans;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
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
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.WrappingLabel;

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
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

public class FindGroupPanel extends Container {
    static final private String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";
    /**
     * Kept in the panel's state, but nothing shown reads it.
     */
    private boolean deletedPrincipalsVisible = false;
    /**
        Whether the lists have been populated.
    */
    private boolean listsPopulated = false;
    /**
     * Per-service group cache, used only in passive mode: service display name maps to a Hashtable
     * of group name to WTGroup. setContainerRef clears it, and a failed query removes that
     * service's entry so the next selection queries again.
     */
    private Hashtable servicesTable = new Hashtable();
    /**
        Whether the layout manager has been set.
    */
    private boolean layoutInitialized = false;
    /**
        The layout manager for the panel.
    */
    private LayoutManager layout = null;
    /**
        Holds the current container
    */
    private WTContainerRef containerRef = null;
    /**
     * Thread group taken from the WTContext at construction; WorkThread starts in it, so the
     * background fill belongs to the same group as the panel's context.
     */
    private ThreadGroup contextGroup = null;
    HelpSystem helpSystem = null;
    HelpContext helpContext = null;
    private Vector propertyChangeListeners = null;
    /**
     * Action code passed to WorkThread; its run method handles only this value.
     */
    final static int INIT_GROUP_LIST = 0;
    final static String BLANK_CHOICE = "";
    /**
     * Text of the "all services" entry in serviceChoice. localize replaces it with a bundle
     * string, and both getContextProviders and populateGroupList compare selectedService against
     * it.
     */
    private String allServices = "xALLx";
    /**
     * Display name of the directory service selected by default. localize and setContainerRef
     * replace it with a name from getDirectoryServiceName.
     */
    private String defaultService = "XDefault Service";

    /**
     * Service name that populateGroupList queries and uses as its cache key. It is set when the
     * service list is rebuilt and again at each group search.
     */
    private String selectedService = defaultService;
    private String selectedGroup = BLANK_CHOICE;
    /**
     * Service names from the last populateServiceList run; a search for all services without a
     * container reference queries exactly these.
     */
    private String[] services = null;


    /**
     * Never assigned in the code shown, so getParentFrame always walks the component parents.
     */
    private Frame parentFrame ;
    /**
     * Lock shared by the listener vector, help-listener setup and the rebuild of serviceChoice.
     */
    private Object init_sync = new Object ();

    /**
     * Read from the property wt.org.client.applet.ActiveSearch, defaulting to false. When true,
     * the name field and Find button are left out, and group lists load in full when the service
     * choice changes.
     */
    private boolean passive = false;

    /**
     * The order matters: passive must be known before layout, because it decides whether row 1 is
     * added. localize overwrites the label, button and heading texts set here.
     */
    public FindGroupPanel() {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            // A failure to read local properties only prints its trace, and passive stays false.
            passive=wtproperties.getProperty("wt.org.client.applet.ActiveSearch",false);
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        try {
            // setLayout is overridden to accept a layout only once, so this GridBagLayout stays in
            // place for the panel's lifetime.
            setLayout(new GridBagLayout());
            setSize(300,200);
            serviceLabel.setText("XSource:X");
            // Row 0 holds the source label and the service choice, which spans three columns. The
            // setBounds calls that follow give initial sizes, which the GridBagLayout recomputes
            // at layout time.
            add(serviceLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.04, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
            serviceLabel.setBounds(0,0,60,23);
            add(serviceChoice, new GridBagConstraintsD(1, 0, 3, 1, 0.96, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            serviceChoice.setBounds(60,0,225,25);
            // Row 1, holding the name label, text field and Find button, exists only in
            // non-passive mode.
            if(!passive)
            {
                groupNameLabel.setText("XGroup Name:X");
                add(groupNameLabel, new GridBagConstraintsD(0, 1, 1, 1, 0.04, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
                groupNameLabel.setBounds(0,30,60,25);
                add(groupNameTextField, new GridBagConstraintsD(1, 1, 1, 1, 0.96, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
                groupNameTextField.setBounds(60,30,180,25);
                findGroupButton.setText("XFindX");
                add(findGroupButton, new GridBagConstraintsD(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
                findGroupButton.setBounds(215,30,52,23);
            }
            // Widths of the three list columns, in pixels.
            String columnSizes[]={
                "150",
                "200",
                "600"
            };
            groupList.setColumnSizes(columnSizes);
        }

        catch (PropertyVetoException propertyvetoexception) {
        }
        // A vetoed heading change is ignored, and the list keeps whatever headings it had.
        try{
            String headings[]={
                "XGroup NameX",
                "XDirectory ServiceX",
                "XDistinguished NameX",
            };
            groupList.setHeadings(headings);
        }
        catch (PropertyVetoException propertyvetoexception) {
        }
        // The group list fills row 4 across all four columns, with weight 1.0 in both directions,
        // so it takes up all extra space.
        add(groupList, new GridBagConstraintsD(0, 4, 4, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        groupList.setBounds(0,60,300,140);
        contextGroup = WTContext.getContext().getThreadGroup();
        // localize runs inside the constructor, when containerRef is still null, so it always
        // takes the directory manager's default service.
        localize();
        initializeHelp();
        // serviceChoice gets item events, and groupList and findGroupButton share one action
        // listener that dispatches on the event source.
        SymItem lSymItem = new SymItem();
        serviceChoice.addItemListener(lSymItem);
        SymAction lSymAction = new SymAction();
        groupList.addActionListener(lSymAction);
        findGroupButton.addActionListener(lSymAction);
    }

    WrappingLabel serviceLabel = new WrappingLabel();
    WrappingLabel groupNameLabel = new WrappingLabel();
    java.awt.TextField groupNameTextField = new java.awt.TextField();
    symantec.itools.awt.LabelButton findGroupButton = new symantec.itools.awt.LabelButton();
    java.awt.Choice serviceChoice = new java.awt.Choice();
    WTMultiList groupList = new WTMultiList();

    /**
        Sets the layout manager for this panel.  Can only be used once.
    */
    public void setLayout(LayoutManager layout) {
        // A second call returns before reaching super.setLayout, so a later layout passed in is
        // silently ignored.
        if (layoutInitialized) return;
        layoutInitialized = true;
        this.layout = layout;
        super.setLayout(layout);
    }

    /**
        Adds the notification for initializing the group list. This call takes
        place after beanification
    */
    public void addNotify() {
        // Runs once the panel has a native peer. listsPopulated becomes true only after
        // populateLists finishes, on the worker thread.
        super.addNotify();
        if (!listsPopulated) {
            initGroupList();
        }
    }

    /**
        Retrieves the application help system.
        @return the help system.
    */
     public HelpSystem getHelpSystem() {
         // Builds the help system lazily. If initHelpSystem fails it prints the error, and null is
         // returned.
         if (helpSystem == null) {
             initHelpSystem();
         }
         return helpSystem;
     }

    /**
        Retrieves the help context for the group finder panel
        @return the help context.
    */
    public HelpContext getHelpContext() {
        return helpContext;
    }

    /**
        Adds a help listener to this panel.  The listener will receive help events whenever
        the user requests context sensitive help with the panel.
        @param listener - the listener to add.
    */
    public void addHelpListener(PropertyChangeListener listener) {
        // Retries initializeHelp when an earlier attempt left helpContext null, for example
        // because help setup threw.
        synchronized(init_sync) {
            if (helpContext == null) {
                initializeHelp();
            }
            helpContext.addPropertyChangeListener(listener);
        }
    }

    /**
        Removes a help listener from this panel.
        @param listener - the listener to remove.
    */
    public void removeHelpListener(PropertyChangeListener listener) {
        // Does nothing when help was never initialized.
        synchronized(init_sync) {
            if (helpContext != null) {
                helpContext.removePropertyChangeListener(listener);
            }
        }
    }

    /**
        Sets the container reference for this panel and repopulates the lists.
        @param ref - The container reference.
        @see wt.clients.beans.FindGroupPanel#getContainerRef
    */
    public void setContainerRef(WTContainerRef ref)
        throws WTException{
        // A non-null reference takes its default service from the first public context provider
        // found for the container. A null one uses the directory manager's default service. Either
        // way the name is turned into its display form before the lists are rebuilt.
        containerRef=ref;
        if(containerRef!=null){
            try{
                PrincipalSpec spec=new PrincipalSpec(ref,WTGroup.class);
                spec.setPerformLookup(false);
                spec.setIncludeAllServices(true);
                // Throws ArrayIndexOutOfBoundsException, not WTException, if the container has no
                // public context providers.
                defaultService=WTContainerHelper.service.getPublicContextProviders(spec)[0].getPrimaryService();
            }
            catch(WTPropertyVetoException wtpropertyvetoexception){
                throw new WTException(wtpropertyvetoexception);
            }
        }
        else{
            defaultService=OrganizationServicesHelper.manager.getDefaultDirectoryService();
        }
        defaultService=OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
        // The cache is cleared before refilling, because groups cached for the previous container
        // must not be shown for the new one.
        servicesTable.clear();
        // Unlike addNotify, this refills the lists on the calling thread.
        populateLists();
    }

    /**
        Returns the container reference for this panel.
        @see wt.clients.beans.FindGroupPanel#setContainerRef
    */
    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    /**
        Returns the current group at the index
        @param rowIndex - the row index of the desired group.
        @return the group at the specified index
    */
    public WTGroup getGroup(int rowIndex) {
        // rowIndex is a row of groupList, and the row's object is the WTGroup stored in its
        // first-column cell by populateGroupList.
        return (WTGroup)groupList.getObject(rowIndex);
    }

    /**
        Returns the selected group
        @return the selected group
    */
    public WTGroup getSelectedGroup() {
        // Returns the WTGroup behind the selected row. populateGroupList selects row 0 whenever it
        // adds any rows.
        return (WTGroup)(groupList.getSelectedObject());
    }

    /**
        Returns the number of groups in the list
        @return the number of rows in the group list
    */
    public int getGroupCount() {
        return groupList.getNumberOfRows();
    }

    /**
    Adds a new property change listener receiver.
    @param listener - the receiver.
*/
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The vector is created lazily on the first add, and the same listener added twice is kept
        // twice.
        synchronized(init_sync) {
            if (propertyChangeListeners == null) {
                propertyChangeListeners = new java.util.Vector();
            }
            propertyChangeListeners.addElement(listener);
        }
    }

    /**
        Removes an property change listener from the receivers Vector of listeners.
        @param listener - the receiver to be removed.
    */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removes one occurrence and sets the vector to null once it is empty, which is how
        // firePropertyChangeEvent knows there is no one to notify.
        synchronized (init_sync) {
            propertyChangeListeners.removeElement(listener);
            if (propertyChangeListeners.isEmpty()) {
                propertyChangeListeners = null;
            }
        }
    }

    /**
     * Registers the panel and two of its controls under help IDs with a context that uses the
     * shared help system. Any failure is printed and leaves helpContext unchanged.
     */
    private void initializeHelp() {
        try {
            helpContext = new NFHelpContext(this, getHelpSystem(), "FindGroupPanel");
            helpContext.addComponentHelp(groupList, "groupList");
            helpContext.addComponentHelp(serviceChoice, "serviceChoice");
        }
        catch (Exception exception) {
           exception.printStackTrace();
        }
    }

    private void initHelpSystem() {
        try {
            if (helpSystem == null) {
                // The help system is also stored in WTContext under "HelpSystem", so other code
                // using the same context can find it.
                helpSystem = new NFHelpSystem("beans", WTContext.getContext().getAppletContext(), WTContext.getContext().getCodeBase(),
                    "OnlineHelp", ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB", WTContext.getContext().getLocale()));
                WTContext.getContext().put("HelpSystem", helpSystem);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
        Populates the lists in a stand alone thread
    */
    private void initGroupList() {
        (new WorkThread(INIT_GROUP_LIST)).start();
    }

    /**
     * The font is also set on the service label, service choice, name label, Find button and
     * group-list headings; any exception is swallowed.
     */
    public void setFont(Font font) {
        try {
            serviceLabel.setFont(font);
            serviceChoice.setFont(font);
            groupNameLabel.setFont(font);
            findGroupButton.setFont(font);
            groupList.setHeadingFont(font);
            super.setFont(font);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Replaces the texts set in the constructor with strings from the locale's BeansRB bundle,
     * recomputes defaultService, and sets a font suited to the locale. Any failure stops at the
     * step that failed and is reported by getParentFrame's dialog, or else as a printed trace.
     */
    private void localize() {
        try {
            Font loadFont = FontUtility.getCrossLocaleFont(this.getFont(), WTContext.getContext().getLocale());

            ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, WTContext.getContext().getLocale());
            Object[] args = new Object[1];

            // allServices changes here, so code comparing against it must run after localize.
            allServices = bundle.getString( "61" );
            groupNameLabel.setText( bundle.getString( "86" ) );
            findGroupButton.setText( bundle.getString( "87" ) );
            if(containerRef!=null){
                PrincipalSpec spec=new PrincipalSpec(containerRef,WTGroup.class);
                spec.setPerformLookup(false);
                spec.setIncludeAllServices(true);
                defaultService= WTContainerHelper.service.getPublicContextProviders( spec )[0].getPrimaryService();
            }
            else{
                defaultService=OrganizationServicesHelper.manager.getDefaultDirectoryService();
            }
            defaultService=OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
            // The label text is the bundle message for key 82, formatted with the plain bundle
            // string for the same key as its single argument.
            args[0] = bundle.getString("82");
            serviceLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE, "82", args, WTContext.getContext().getLocale()));

            try {
                String[] headings = new String[3];
                headings[0] = bundle.getString( "62" );
                headings[1] = bundle.getString( "92" );
                headings[2] = bundle.getString( "90" );
                groupList.setHeadings ( headings );
            }
            catch ( PropertyVetoException propertyvetoexception ) {
            }
            // Applied last, so the chosen font reaches every control styled by setFont.
            setFont(loadFont);
        }
        catch ( Exception e ) {
            if (getParentFrame() != null) {
                MessageDialog md = new MessageDialog ( getParentFrame (), true, e.getLocalizedMessage() );
                md.setVisible ( true );
            }
            else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the cached parentFrame if one is set, otherwise the nearest Frame among this panel and
     * its parents; it returns null when the panel is not inside a Frame.
     */
    private Frame getParentFrame()
	{
		if(parentFrame != null)
			return parentFrame;
		for(Component c = this; c != null; c = c.getParent())
			{
				if(c instanceof Frame)
                {
                    return (Frame)c;
                }
			}
		return null;
	}

    /**
     * populateServiceList must run first, because populateGroupList uses the selectedService and
     * services it sets. In non-passive mode no groups are loaded until Find is pressed.
     */
    private void populateLists() {
        populateServiceList();
        if(passive){
            populateGroupList();
        }
        listsPopulated = true;
    }

    /**
     * The choice is always rebuilt in this order: defaultService, then allServices, then every
     * other known service. For example, default "Alpha" with services ["alpha", "Beta"] gives
     * Alpha, the all-services entry, and Beta.
     */
    private void populateServiceList(){
        synchronized(init_sync){
            serviceChoice.removeAll();
            serviceChoice.addItem(defaultService);
            serviceChoice.addItem(allServices);
            serviceChoice.select(defaultService);
            selectedService=defaultService;
            // At design time only the default and all-services entries are added.
            if (!Beans.isDesignTime()) {
                try {
                    // Without a container, every directory service name is listed. With one, the
                    // names come from the services supported by the container's public context
                    // providers.
                    if(containerRef==null){
                        services=OrganizationServicesHelper.manager.getDirectoryServiceNames();
                    }
                    else{
                        // lowerCaseNames holds lowercased names only so that duplicates are detected
                        // without regard to case; serviceNames keeps the first spelling seen for
                        // display.
                        ArrayList serviceNames = new ArrayList(3);
                        // For example, providers supporting ["Alpha", "ALPHA", "Beta"] give
                        // serviceNames ["Alpha", "Beta"].
                        ArrayList lowerCaseNames = new ArrayList(3);
                        PrincipalSpec principalspec = new PrincipalSpec(containerRef, WTGroup.class);
                        principalspec.setIncludeAllServices(true);
                        DirectoryContextProvider providers[] = WTContainerHelper.service.getPublicContextProviders(principalspec);
                        for(int i = 0; i < providers.length; i++){
                            String [] pas = providers[i].getSupportingServices();
                            for( int j = 0; j < pas.length; j++ ) {
                                String lowerCaseName = pas[j].toLowerCase();
                                if(!lowerCaseNames.contains(lowerCaseName)){
                                    lowerCaseNames.add(lowerCaseName);
                                    serviceNames.add(pas[j]);
                                }
                            }
                        }
                        services=(String [])serviceNames.toArray(new String [serviceNames.size()]);
                    }


                    if(services!=null){
                        int j=services.length;
                        for(int i=0;i<j;i++){//returns all the services we need to populate

                            // Skips the default service, which is already first in the list,
                            // comparing without regard to case.
                            if(!defaultService.equalsIgnoreCase(services[i])){
                                serviceChoice.addItem(services[i]);
                            }

                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally{
                    serviceChoice.setEnabled(true);
                }
            }
            serviceChoice.setEnabled(true);
        }
    }

    /**
     * Clears the list, then fills it with groups for selectedService, taken from the cache or from
     * a directory query, and sorted by a locale collation key. Column 0 holds a cell carrying the
     * WTGroup, and columns 1 and 2 take text. The service choice is disabled while the method
     * runs.
     */
    private void populateGroupList()
    {
        Enumeration enumeration = null;
        groupList.clear();
        boolean fromCache = false;
        String groupName = null;
        serviceChoice.setEnabled(false);
        if(!Beans.isDesignTime())
        {
            groupList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The cache is read here but is only used, or created empty, in passive mode.
            Hashtable hashtable = (Hashtable)servicesTable.get(selectedService);
            if(passive)
            {
                if(hashtable != null)
                {
                    enumeration = hashtable.elements();
                    fromCache = true;
                } else
                {
                    // An empty table is stored before the query runs, and the sorted-row loop
                    // below fills it with the results.
                    hashtable = new Hashtable();
                    servicesTable.put(selectedService, hashtable);
                }
            }
            if(enumeration == null || !passive)
            {
                String searchText = groupNameTextField.getText();
                String nameFilter = "";
                // Builds the name criterion, for example text "eng" gives name='*eng*'. Empty
                // text, or passive mode, gives name='*', which matches every name.
                if(!passive && searchText.length() > 0)
                {
                    nameFilter = "='*" + searchText + "*'";
                } else
                {
                    nameFilter = "='*'";
                }
                try
                {
                    ArrayList providerList = null;
                    if(containerRef != null)
                    {
                        providerList = getContextProviders(containerRef, selectedService);
                    } else
                    {
                        // Without a container, one provider is made for the selected service, or
                        // for every name in services when all services is selected.
                        String searchServices[] = selectedService.equals(allServices) ? services : new String[] {
                            selectedService
                        };
                        providerList = new ArrayList(2);
                        providerList.add(OrganizationServicesHelper.manager.newDirectoryContextProvider(searchServices, null));
                    }
                    // Each provider is given the same internal-group criteria, with the group set
                    // "ALL".
                    PrincipalSpec principalspec = new PrincipalSpec(containerRef, WTGroup.class);
                    principalspec.setInternalGroupSet("ALL");
                    DirectoryContextProvider providers[] = (DirectoryContextProvider[])providerList.toArray(new DirectoryContextProvider[providerList.size()]);
                    for(int j = 0; j < providers.length; j++)
                    {
                        providers[j].setInternalGroupsSearchCriteria(principalspec);
                    }

                    enumeration = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, "name" + nameFilter, providers);
                    Vector groups = new Vector(8);
                    while(enumeration.hasMoreElements())
                    {
                        WTGroup wtgroup = (WTGroup)enumeration.nextElement();
                        // True only when the result's class is exactly WTGroup, so instances of
                        // WTGroup subclasses are left out.
                        if(wtgroup.getClass().isAssignableFrom(WTGroup.class))
                        {
                            groups.addElement(wtgroup);
                        }
                    }
                    enumeration = groups.elements();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    enumeration = new Vector().elements();
                    // Removing the cache entry created above makes the next passive selection of
                    // this service query again, rather than show an empty cached list.
                    if(passive)
                    {
                        servicesTable.remove(selectedService);
                    }
                }
            }
            // If the query threw, enumeration is empty here, so the list stays empty.
            Enumeration sortedGroups = new SortedEnumeration(enumeration, new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));
            try
            {
                int row = 0;
                // An exception anywhere in this loop stops filling, but rows already added stay in
                // the list.
                for(; sortedGroups != null && sortedGroups.hasMoreElements(); row++)
                {
                    WTGroup group = (WTGroup)sortedGroups.nextElement();
                    groupName = group.getName();
                    String dnColumn = group.getDn();
                    // For internal groups, column 1 shows the text between the first "(" and the
                    // next ")" of the display identifier. For example, "Admins (Site)" has "(" at
                    // 7 and ")" at 12, so substring(8, 12) gives "Site".
                    if(group.isInternal())
                    {
                        String displayIdentifier = group.getUniqueDisplayIdentifier();
                        int openIndex = displayIdentifier.indexOf("(", 0);
                        int closeIndex = displayIdentifier.indexOf(")", openIndex);
                        dnColumn = displayIdentifier.substring(openIndex + 1, closeIndex);
                    }
                    // cache freshly queried groups for later lookups of this service
                    if(!fromCache && passive)
                    {
                        // Groups are keyed by name, so of several groups sharing a name only the
                        // last one stays in the cache.
                        hashtable.put(groupName, group);
                    }
                    groupList.addWTCellImpl(row, 0, new WTCell(groupList, groupName, group));
                    String serviceName = OrgServices.getDirectoryServiceName(group);
                    groupList.addTextCell(row, 1, dnColumn);
                    groupList.addTextCell(row, 2, serviceName);
                }
                // The first row is selected so that getSelectedGroup has a result after any
                // non-empty load.
                if(groupList.getNumberOfRows() > 0){
                    groupList.selectRow(0);
                }
                groupList.setCellFont(getFont());
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
        serviceChoice.setEnabled(true);
        // Fired on every call, including at design time and after a failed query, so listeners can
        // rely on it to mark the end of each attempt.
        firePropertyChangeEvent("GROUP_LIST_POPULATED", null, null);
        groupList.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns the container's public providers unchanged for the all-services entry. For any other
     * service it returns one new single-service provider per public provider that supports
     * serviceName, compared without regard to case. That provider copies the service's creation
     * base, search base, scope, size limit and search criteria. The list is empty when no provider
     * supports the service, and any non-WTException failure is wrapped in a WTException.
     */
    private ArrayList getContextProviders(WTContainerRef containerref, String serviceName)
        throws WTException, WTPropertyVetoException
    {
        try
        {
            DirectoryContextProvider publicProviders[] = null;
            PrincipalSpec principalspec = new PrincipalSpec(containerref, WTGroup.class);
            principalspec.setIncludeAllServices(true);
            publicProviders = WTContainerHelper.service.getPublicContextProviders(principalspec);
            // With "all services" every provider is returned as is. Otherwise, for each provider
            // that supports service serviceName, a new single-service provider is built that copies only
            // that service's bases, scope, size limit and search criteria.
            ArrayList providers = new ArrayList(publicProviders.length);
            if(serviceName.equals(allServices))
            {
                for(int i = 0; i < publicProviders.length; i++)
                {
                    providers.add(publicProviders[i]);
                }

            } else
            {
                ArrayList supportingProviders = new ArrayList(3);
                for(int j = 0; j < publicProviders.length; j++)
                {
                    String supportedServices[] = publicProviders[j].getSupportingServices();
                    for(int k = 0; k < supportedServices.length; k++)
                    {
                        if(!serviceName.equalsIgnoreCase(supportedServices[k]))
                        {
                            continue;
                        }
                        supportingProviders.add(publicProviders[j]);
                        // The break adds a provider at most once, even if it lists the service in
                        // more than one spelling.
                        break;
                    }

                }

                int count = supportingProviders.size();
                for(int index = 0; index < count; index++)
                {
                    DirectoryContextProvider provider = (DirectoryContextProvider)supportingProviders.get(index);
                    DirectoryContextProvider singleServiceProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] {
                        serviceName
                    }, null);
                    singleServiceProvider.setCreationBase(serviceName, provider.getCreationBase(serviceName));
                    singleServiceProvider.setSearchBase(serviceName, provider.getSearchBase(serviceName));
                    singleServiceProvider.setSearchScope(serviceName, provider.getSearchScope(serviceName));
                    singleServiceProvider.setSizeLimit(serviceName, provider.getSizeLimit(serviceName));
                    // Search criteria are copied one class at a time, because a provider holds
                    // them per service and per criteria class.
                    Enumeration enumeration = provider.getSearchCriteriaClasses(serviceName);
                    while(enumeration.hasMoreElements())
                    {
                        Class criteriaClass = (Class)enumeration.nextElement();
                        singleServiceProvider.setSearchCriteria(serviceName, criteriaClass, provider.getSearchCriteria(serviceName, criteriaClass));
                    }

                    providers.add(singleServiceProvider);
                }

            }
            return providers;
        }
        catch(Exception exception)
        {
            if(exception instanceof WTException)
            {
                throw (WTException)exception;
            } else
            {
                throw new WTException(exception);
            }
        }
    }

    /**
     * Only passive mode reacts to a new service selection; non-passive mode waits for the Find
     * button.
     */
    private void serviceChoice_ItemStateChanged(ItemEvent itemevent)
    {
        if(passive)
        {
            populateGroupsAction();
            return;
        }
    }

    /**
     * Shared by a service change in passive mode and the Find button. It reads the current choice
     * into selectedService, reloads the group list, prints any failure, and always resets the
     * cursor.
     */
    private void populateGroupsAction()
    {
        selectedService = serviceChoice.getSelectedItem();
        try {
            groupList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            groupList.clear();
            populateGroupList();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            WTContext.setContextGroup(null);
            groupList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The listener vector is cloned under the lock, so listeners may add or remove listeners while
     * being notified. The event is built once and sent to each copied listener in order. A
     * ClassCastException from one listener is printed, and the rest are still notified.
     */
    private void firePropertyChangeEvent(String propertyName, Object oldValue,
        Object newValue) {
        Vector targets;
        synchronized (init_sync) {
            if (propertyChangeListeners == null) return;
            targets = (Vector)propertyChangeListeners.clone();
        }
        PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName,
                                      oldValue, newValue);
        for (int i = 0; i < targets.size(); i++) {
            try {
                PropertyChangeListener target = (PropertyChangeListener)targets.
                    elementAt(i);
                target.propertyChange(evt);
            }
            catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Background thread that runs an action code in the panel's saved thread group. A Throwable
     * from the action is printed, and it does not propagate.
     */
    class WorkThread extends WTThread
    {
        int action;
        public WorkThread(int action) {
            super(contextGroup);
            this.action = action;
        }

        public void run() {
            try {
                switch (action) {
                    case INIT_GROUP_LIST:
                        populateLists();
                        break;
                }
            }
            catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Any action event from groupList produces a PRINCIPAL_SELECTED event with null values;
     * listeners read the choice through getSelectedGroup.
     */
    private void groupList_actionPerformed(ActionEvent actionevent){
        if(actionevent.getSource()==groupList){
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
    }

    /**
     * Sends item events to serviceChoice_ItemStateChanged only when serviceChoice is their source.
     */
    class SymItem implements ItemListener
    {
        public void itemStateChanged(ItemEvent itemevent)
        {
            Object source = itemevent.getSource();
            if(source == serviceChoice)
            {
                serviceChoice_ItemStateChanged(itemevent);
            }
        }
    }

    /**
     * This internal class implements the ActionListener interface
     * and is attached to all relevant controls, so that we can figure out
     * which Class generated the event and then act accordingly.
     *
     */
    class SymAction implements ActionListener
    {
        /**
         * The two checks are independent; a source matching neither is ignored.
         */
        public void actionPerformed(ActionEvent actionevent)
        {
            Object source = actionevent.getSource();
            if(source == groupList) {
                groupList_actionPerformed(actionevent);
            }
            if(source == findGroupButton){
                populateGroupsAction();
            }
        }
    }

    /**
     * Opens a 400 by 300 frame holding one panel, with a null layout, and prints each help tool
     * description the panel reports. Closing the window ends the program.
     */
    public static void main(String args[]) {
        class DriverFrame extends Frame {
            public DriverFrame() {
                addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent evt) {
                        dispose();
                        System.exit(0);
                    }
                });
                setLayout(null);
                setSize(400,300);
                FindGroupPanel temp = new FindGroupPanel();
                // Only changes to HelpContext.toolDescription are printed; any other exception in
                // the handler is swallowed.
                temp.addHelpListener(new PropertyChangeListener(){
                    public void propertyChange(PropertyChangeEvent changeevent){
                        try{
                            String propertyName = changeevent.getPropertyName();
                            if(propertyName.equals("HelpContext.toolDescription")){
                                try{
                                    System.out.println((String)changeevent.getNewValue());
                                }
                                catch(Exception ectetc){
                                    ectetc.printStackTrace();
                                }
                            }
                        }
                        catch(Exception ectetc){
                        }
                    }
                });
                add(temp);
            }
        }
        (new DriverFrame()).show();
    }

}
