/*
 * Provides an AWT panel for finding directory organizations: a choice of directory services above
 * a three-column list of matching organizations (name, distinguished name, directory service). The
 * local property wt.org.client.applet.ActiveSearch, read into passive, picks the mode: when true,
 * changing the service choice reloads the list and results are cached per service; when false, a
 * name field and Find button run a name query. On first display addNotify starts a WorkThread that
 * fills the service choice and, in passive mode, the list; setContainerRef refills them on the
 * caller's thread using the container's context providers. Listeners added with
 * addPropertyChangeListener get ORG_LIST_POPULATED after each list fill and PRINCIPAL_SELECTED
 * when the list fires an action event.
 */
package wt.clients.beans;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Choice;
import java.awt.Component;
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
import java.text.MessageFormat;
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
import wt.org.WTOrganization;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTThread;

public class FindOrgPanel extends Container
{
     /**
      * Base name of the resource bundle that localize reads labels, headings and the all-services
      * entry from, using the WTContext locale.
      */
     private static final String     RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";
    private boolean                 deletedPrincipalsVisible = false;
    /**
     * addNotify checks this before starting the background fill; it becomes true only once
     * populateLists has run.
     */
    private boolean                 listsPopulated = false;
    /**
     * Maps a service name to a Hashtable of row index to WTOrganization. Only passive mode
     * fills it, and setContainerRef clears it because the services may change.
     */
    private Hashtable               servicesTable = new Hashtable();

    /**
     * Lets setLayout take effect once; the constructor's GridBagLayout call sets it, so later
     * layout changes are ignored.
     */
    private boolean                 layoutInitialized = false;
    private LayoutManager           layout = null;
    private WTContainerRef          containerRef = null;
    /**
     * Thread group of the WTContext at construction time; initOrgList passes it to each WorkThread
     * as that thread's group.
     */
    private ThreadGroup             contextGroup = null;
    HelpSystem                      helpSystem = null;
    HelpContext                     helpContext = null;
    private                         Vector  propertyChangeListeners = null;

    /**
     * Action code for WorkThread; the only one its run method acts on, by calling populateLists.
     */
    static final int INIT_ORG_LIST = 0;

    static final String BLANK_CHOICE    = "";
    /**
     * Sentinel for the all-services entry; localize replaces it with bundle text, and that same
     * string is then shown in the choice and compared by equals in populateOrgList and
     * getContextProviders to mean every service.
     */
    private String allServices   = "xALLx";
    /**
     * Name of the service listed first and selected by default; localize and setContainerRef
     * resolve it from the container's first public context provider or from the default directory
     * service.
     */
    private String defaultService = "XDefault Service";
    /**
     * Service the list is loaded for and the key into servicesTable; populateServiceList resets it
     * to defaultService and populateOrgsAction takes it from the choice.
     */
    private String selectedService = defaultService;
    private String selectedOrg = BLANK_CHOICE;
    /**
     * Directory service names found by the last populateServiceList; with no container, an
     * all-services search passes this whole array to the new context provider.
     */
    private String[] services = null;
    private                         Frame parentFrame;
    /**
     * True when the local property is set: the list loads whenever the service changes and is
     * cached per service, and no name field or Find button is shown. False shows them and loads
     * only when Find is pressed.
     */
    private boolean passive = false;

    /**
     * Find Organization Panel constructor.
     */
    public FindOrgPanel()
    {
        super();

        try
        {
            // Reads the local property with false as its default; if reading fails the trace is
            // printed and passive stays false, giving the name-search layout.
            passive = WTProperties.getLocalProperties().getProperty("wt.org.client.applet.ActiveSearch",false);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }


        //{{INIT_CONTROLS
        try
        {
        // The first setLayout call; the override below ignores any later one, so this grid bag
        // stays the panel's layout.
        setLayout( new GridBagLayout() );

        setSize( 300, 200 );


        serviceLabel.setText( "XSource:X" );
        // Row 0 holds the source label and, spanning three columns, the service choice, which
        // takes most of the spare width (weights 0.04 against 0.96).
        add( serviceLabel, new GridBagConstraintsD( 0, 0, 1, 1, 0.04D, 0.0D,
                                GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets( 0, 0, 5, 5),
                                0,
                                0 ) );
        add( serviceChoice, new GridBagConstraintsD( 1, 0, 3, 1, 0.96D, 0.0D,
                                GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL,
                                new Insets( 0, 0, 5, 0),
                                0,
                                0 ) );
        
        // Only active mode gets row 1 with the name field and Find button; in passive mode these
        // controls exist but are never added, though setFont still styles the label and button.
        if (!passive)
       	{
	        orgNameLabel.setText( "XOrganization Name:X" );
	        add( orgNameLabel, new GridBagConstraintsD( 0, 1, 1, 1, 0.04D, 0.0D,
	                                GridBagConstraints.WEST,
	                                GridBagConstraints.HORIZONTAL,
	                                new Insets( 0, 0, 5, 5),
	                                0,
	                                0 ) );
	        add( orgNameTextField, new GridBagConstraintsD( 1, 1, 1, 1, 0.96D, 0.0D,
	                                GridBagConstraints.WEST,
	                                GridBagConstraints.HORIZONTAL,
	                                new Insets( 0, 0, 5, 5),
	                                0,
	                                0 ) );
	        findOrgButton.setText( "XFindX" );
	        add( findOrgButton, new GridBagConstraintsD( 2, 1, 1, 1, 0.0D, 0.0D,
	                                GridBagConstraints.EAST,
	                                GridBagConstraints.NONE,
	                                new Insets( 0, 0, 5, 0),
	                                0,
	                                0 ) );
	        // The grid bag layout recomputes these bounds whenever the panel is laid out.
	        findOrgButton.setBounds(215, 30, 52, 23 );
        }
        
        // Column widths for name, qualifier and directory service, in the same order as the
        // headings; a veto here is caught below and the list keeps its own widths.
        String[] sizes = new String[3];
        sizes[0]="150";
        sizes[1]="200";
        sizes[2]="600";
        orgList.setColumnSizes(sizes);
                
       	}
        catch ( PropertyVetoException e )
        {
        }

        try
        {
            // Placeholder headings; localize replaces them with bundle text right after, so these
            // remain only if localize fails before reaching its headings.
            String[] newStringArray2 = new String[3];
            newStringArray2[0]="XOrganization NameX";
            newStringArray2[1]="XQualifierX";
            newStringArray2[2]="XDirectory ServiceX";
            orgList.setHeadings(newStringArray2);        
        }
        catch ( PropertyVetoException e )
        {
        }
        
        // Row 4, across all four columns, with full weight both ways so the list takes all
        // resizing; rows 2 and 3 are empty.
        add( orgList, new GridBagConstraintsD( 0, 4, 4, 1, 1.0D, 1.0D,
                                GridBagConstraints.WEST,
                                GridBagConstraints.BOTH,
                                new Insets( 0, 0, 0, 0),
                                0,
                                0 ) );
        orgList.setBounds(0, 60, 300, 140 );

        // Captured now, on the creating thread, for the WorkThread that addNotify starts later.
        contextGroup = WTContext.getContext().getThreadGroup();
        //}}

        localize();

        // Builds the help context, creating the help system through getHelpSystem if needed; a
        // failure is printed and leaves helpContext null, which addHelpListener retries.
        initializeHelp();

        //{{REGISTER_LISTENERS
        SymItem lSymItem = new SymItem();
        // Passive mode reloads the list on a service change through this listener; active mode
        // ignores the change.
        serviceChoice.addItemListener(lSymItem);
        // One SymAction serves both the list and the Find button and dispatches by event source.
        SymAction lSymAction = new SymAction();
        orgList.addActionListener(lSymAction);
        findOrgButton.addActionListener(lSymAction);
        //}}

    }


    //{{DECLARE_CONTROLS
    Label serviceLabel = new Label();
    Label orgNameLabel = new Label();
    TextField orgNameTextField = new TextField();
    LabelButton findOrgButton = new LabelButton();
    Choice serviceChoice = new Choice();
    WTMultiList orgList = new WTMultiList();
    //}}


    /**
     * Starts populating the lists the first time the panel is displayed.
     */
    public void addNotify()
    {
        // The peer is created first; the fill then runs on a WorkThread so the directory queries
        // happen off the calling thread.
        super.addNotify();

        // listsPopulated turns true when populateLists finishes, and setContainerRef also runs
        // populateLists, so a panel given a container before display is not filled a second time
        // here.
        if (listsPopulated == false)
        {
            initOrgList();
        }

    }


    /**
     * Ensures that the layout is set only once; later calls are ignored.
     */
    public void setLayout(LayoutManager layout)
    {
        // Every call after the first returns here, so neither callers nor bean tools can replace
        // the grid bag layout; FindOrgPanelBeanInfo also hides this property.
        if (layoutInitialized)
            return;

        layoutInitialized = true;
        this.layout = layout;

        super.setLayout(layout);
    }


    /**
     * The Default HelpSystem handler.
     */
    public HelpSystem getHelpSystem()
    {
        // Lazily creates the help system; if creation fails it stays null and the next call tries
        // again.
        if (helpSystem == null)
            initHelpSystem();

        return helpSystem;
    }


    /**
     * The Default HelpContext handler.
     */
    public HelpContext getHelpContext()
    {
        // Null if initializeHelp failed in the constructor and no help listener has been added
        // since.
        return helpContext;
    }


    /**
     * Add the given PropertyChangeEvent listener.
     */
    synchronized public void addHelpListener(PropertyChangeListener listener)
    {
        // Retries help setup when the constructor's attempt left no context.
        if (helpContext == null)
            initializeHelp();

        helpContext.addPropertyChangeListener(listener);
    }


    /**
     * Remove the given PropertyChangeEvent listener.
     */
    synchronized public void removeHelpListener(PropertyChangeListener listener)
    {
        // Does nothing when no help context was ever created.
        if (helpContext != null)
            helpContext.removePropertyChangeListener(listener);
    }


    /**
     * Stores the container, resolves defaultService the same way localize does, empties the org
     * cache, then refills the choice and, in passive mode, the list on the calling thread. A veto
     * from PrincipalSpec is rethrown as a WTException.
     */
    public void setContainerRef(WTContainerRef containerRef) throws WTException
    {
        this.containerRef = containerRef;
        if(containerRef != null)
        {
            try
            {
                // Lookup is off and all services are included so the returned providers cover
                // every directory service for the container; the first provider's primary service
                // becomes the default, so the array must hold at least one provider or index 0
                // throws.
                PrincipalSpec spec = new PrincipalSpec(containerRef
                    , WTOrganization.class);
                spec.setPerformLookup(false);
                // retrieve all context providers
                spec.setIncludeAllServices(true);
                DirectoryContextProvider[] ctxProviders =
                    WTContainerHelper.service.getPublicContextProviders(spec);
                defaultService = ctxProviders[0].getPrimaryService();
            }
            catch(WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
        }
        else
        {
            // Without a container, the organization manager's default directory service is used.
            defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();
        }
        // Both branches yield a service that is converted to its directory service name, which is
        // what the choice shows and what populateServiceList compares against.
        defaultService = OrganizationServicesHelper.manager.
        getDirectoryServiceName(defaultService);
        servicesTable.clear();
        // Also sets listsPopulated, so a later first addNotify skips its background fill.
        populateLists();
    }

    public WTContainerRef getContainerRef()
    {
        return containerRef;
    }


    /**
     * Returns the organization held in the column 0 cell of the given row, for index 0 to
     * getOrgCount() minus 1; rows are in collation order, so index 0 is the first organization by
     * name sort.
     */
    public WTOrganization getOrg(int index)
    {
        return (WTOrganization)orgList.getObject(index);
    }


    /**
     * The organization behind the selected row; populateOrgList selects row 0 after each non-empty
     * fill.
     */
    public WTOrganization getSelectedOrg()
    {
        return (WTOrganization)orgList.getSelectedObject();
    }

    /**
     * Number of rows, which equals the number of organizations added by the last fill.
     */
    public int getOrgCount()
    {
        return orgList.getNumberOfRows();
    }

    /**
     * The vector is created on the first add and dropped when the last listener is removed, so
     * firePropertyChangeEvent can skip all work with a null check.
     */
    synchronized public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (propertyChangeListeners == null)
        {
            propertyChangeListeners = new Vector();
        }
        propertyChangeListeners.addElement(listener);
    }

    synchronized public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeListeners.removeElement(listener);

        // Dropping the empty vector lets firePropertyChangeEvent return at once.
        if (propertyChangeListeners.isEmpty())
        {
            propertyChangeListeners = null;
        }
    }



    /**
     * Sets up the help context for this panel.
     */
    private void initializeHelp()
    {
        try
        {
            // Help keys are FindOrgPanel for the panel and orgList and serviceChoice for those two
            // controls; the name field and Find button get no entry.
            helpContext = new NFHelpContext(this, getHelpSystem(), "FindOrgPanel");
            helpContext.addComponentHelp(orgList, "orgList");
            helpContext.addComponentHelp(serviceChoice, "serviceChoice");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * The Default HelpSystem handler.
     */
    private void initHelpSystem()
    {
        try
        {
            if (helpSystem == null)
            {
                // Builds the help system named beans under OnlineHelp at the applet code base,
                // with texts from BeansHelpRB for the context locale.
                helpSystem = new NFHelpSystem("beans",
                                              WTContext.getContext().getAppletContext(),
                                              WTContext.getContext().getCodeBase(),
                                              "OnlineHelp",
                                              ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB",
                                                                       WTContext.getContext().getLocale()));

                WTContext.getContext().put("HelpSystem", helpSystem);
            }
        }
        catch(Exception e)
        {
            // Any failure is only printed; helpSystem stays null and getHelpSystem retries on its
            // next call.
            e.printStackTrace();
        }
    }



    private void initOrgList()
    {
        // Runs populateLists on a new WTThread in the captured thread group; this method returns
        // at once, and in passive mode ORG_LIST_POPULATED signals when the list is loaded.
        WorkThread worker = new WorkThread(INIT_ORG_LIST);
        worker.start();
    }

     
    /**
     * Applies the font to each child control; the list gets only its heading font here, since
     * populateServiceList sets its cell font, and the text field is not changed. Any exception is
     * swallowed, which also skips super.setFont if a child call throws.
     */
    public void setFont(Font f )
    {              
        try
        {
            serviceLabel.setFont(f);
            serviceChoice.setFont(f);
            orgList.setHeadingFont(f);
            orgNameLabel.setFont(f);
            findOrgButton.setFont(f);
            super.setFont(f);
        }
        catch (Exception e)
        {
        }
    }   

    private void localize()
    {
        try
        {
            // Derives from the panel's current font one suited to the context locale; it is
            // applied last so the new texts are drawn with it.
            Font f = FontUtility.getCrossLocaleFont(getFont(), WTContext.getContext().getLocale());
            ResourceBundle messageResource = ResourceBundle.
                getBundle(RESOURCE_BUNDLE,WTContext.getContext().getLocale());
            Object arr[] = new Object[1];
            // From here allServices holds the localized label, which is the value later compared
            // with the selected service.
            allServices = messageResource.getString("61");

            orgNameLabel.setText(messageResource.getString("88"));
            findOrgButton.setText(messageResource.getString("89"));
            // Same resolution as setContainerRef; when called from the constructor, containerRef
            // is still null, so the default directory service is used.
            if(containerRef != null)
            {
                PrincipalSpec spec = new PrincipalSpec(containerRef
                    , WTOrganization.class);
                spec.setPerformLookup(false);
                // retrieve all context providers
                spec.setIncludeAllServices(true);
                DirectoryContextProvider[] ctxProviders =
                    WTContainerHelper.service.getPublicContextProviders(spec);
                defaultService = ctxProviders[0].getPrimaryService();
            }
            else
            {
                defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();
            }
            defaultService = OrganizationServicesHelper.manager.
                getDirectoryServiceName(defaultService);
            arr[0] = messageResource.getString("82");
            serviceLabel.setText(MessageFormat.format(messageResource.getString("82"),arr));

            try
            {
                String[] newStringArray3 = new String[3];
                newStringArray3[0] = messageResource.getString("71");
                newStringArray3[1] = messageResource.getString("92");
                newStringArray3[2] = messageResource.getString("90");
                orgList.setHeadings(newStringArray3);
            }
            catch(PropertyVetoException e)
            {
            }
            // Applied through the overriding setFont, so every relabeled control gets the
            // cross-locale font.
            setFont(f);            
        }
        catch (Exception e)
        {
            // A failure is shown in a modal dialog when the panel sits in a Frame; during
            // construction it has no parent, so the trace is printed instead.
            if(getParentFrame() != null)
            {
                new MessageDialog(getParentFrame(),true,e.getLocalizedMessage()).setVisible(true);
            }
            else
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the stored frame if set, else walks up the parent chain to the nearest Frame,
     * returning null when the panel is not inside one.
     */
    private Frame getParentFrame()
    {
        if(parentFrame != null)
        {
            return parentFrame;
        }
        Component parent = this;
        while((parent != null) && !(parent instanceof Frame))
        {
            parent = parent.getParent();
        }
        return (Frame)parent;
    }
    /**
     * Fills the service choice first because populateOrgList reads selectedService and services,
     * which that step sets.
     */
    private void populateLists()
    {
        populateServiceList();
        // Active mode leaves the list empty until Find is pressed.
        if (passive) populateOrgList();
        
        listsPopulated = true;
    }


    /**
     * Rebuilds the choice as the default service, then the all-services entry, then every other
     * known service, and resets selectedService to the default; at design time it stops after the
     * first two entries.
     */
    private synchronized void populateServiceList()
    {
        serviceChoice.setEnabled(false);
        serviceChoice.removeAll();
        serviceChoice.addItem(defaultService);
        serviceChoice.addItem(allServices);
        serviceChoice.select(defaultService);
        selectedService = defaultService;
        if(!Beans.isDesignTime())
        {
            try
            {
                if(containerRef == null)
                {
                    services = OrganizationServicesHelper.manager.
                        getDirectoryServiceNames();
                }
                else
                {
                    // Collects the supporting services of every public provider for the container,
                    // keeping the first spelling of each name and dropping later ones that differ
                    // only in case. Example: providers supporting {Ldap1, ldap1} and {Ldap2} give
                    // [Ldap1, Ldap2].
                    ArrayList serviceList = new ArrayList(3);
                    ArrayList encServiceList = new ArrayList(3);
                    PrincipalSpec spec = new PrincipalSpec(containerRef
                        , WTOrganization.class);
                    spec.setIncludeAllServices(true);
                    DirectoryContextProvider[] ctxProviders =
                        WTContainerHelper.service.getPublicContextProviders(spec);
                    for(int i = 0; i < ctxProviders.length; i++)
                    {
                        String[] assignedSvc = ctxProviders[i].getSupportingServices();
                        for(int j = 0; j < assignedSvc.length; j++)
                        {
                            String encSvcName = assignedSvc[j].toLowerCase();
                            if(!encServiceList.contains(encSvcName))
                            {
                                encServiceList.add(encSvcName);
                                serviceList.add(assignedSvc[j]);
                            }
                        }
                    }
                    services = (String[])serviceList.toArray(
                        new String[serviceList.size()]);
                }
                if(services != null)
                {
                    int length = services.length;
                    for(int i = 0; i < length; i++)
                    {
                        // The default is already first in the choice, so it is skipped here when
                        // equal ignoring case.
                        if(!defaultService.equalsIgnoreCase(services[i]))
                        {
                            serviceChoice.addItem(services[i]);
                        }
                    }
                }
                // Cells take the panel font, since setFont sets only the list's heading font.
                if(getFont() != null)
                    orgList.setCellFont(getFont());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                serviceChoice.setEnabled(true);
            }
        }
        // Also reached at design time, where the try block is skipped.
        serviceChoice.setEnabled(true);
    }

    /**
     * Loads the list for selectedService: passive mode serves a cached service from servicesTable
     * and otherwise queries and caches, while active mode always queries, filtered by the name
     * field. Rows are sorted by the locale's collation, the first row is selected, and
     * ORG_LIST_POPULATED is fired.
     */
    private void populateOrgList()
    {

        Enumeration orgs = null;
        orgList.clear();
        boolean inCache = false;

        // The choice stays disabled during the load so the service cannot change midway; it is
        // enabled again after the rows are added.
        serviceChoice.setEnabled(false);
        if(!Beans.isDesignTime())
        {
            orgList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Cache lookup keyed by the service name, which may be the all-services label.
            Hashtable hash = (Hashtable)servicesTable.get(selectedService);

            if (passive)
            {
				if (hash != null)
				{
					orgs = hash.elements();
					inCache = true;
				}
				else
				{
					// The empty table is registered before the query so the loop below fills it; a
					// failed query removes it again.
					hash = new Hashtable();
					servicesTable.put(selectedService, hash);
				}
			}

            // Queries on a cache miss in passive mode and on every call in active mode.
            if (orgs == null || !passive)
            {
	            String orgStr = orgNameTextField.getText();
	            String qry = BLANK_CHOICE;
	            // Active mode with the text abc gives the filter name='*abc*'; passive mode or an
	            // empty field gives name='*'.
	            if (!passive && orgStr.length()>0)
	                qry = "='*" + orgStr + "*'";
	            else
	                qry = "='*'";
	            try
	            {
	                try
	                {
	                    DirectoryContextProvider[] contextProviders = null;
	                    ArrayList providers = null;
	                    // first, get the context providers
	                    if(containerRef != null)
	                    {
	                        // With a container, providers come from its public providers, narrowed
	                        // to the selected service unless all services are chosen.
	                        providers = getContextProviders(containerRef
	                            , selectedService);
	                    }
	                    else
	                    {
	                        String[] inputSvcs = null;
	                        // All services means every name from populateServiceList, otherwise
	                        // just the selected one; a single provider is built for that list
	                        // either way.
	                        if(selectedService.equals(allServices))
	                        {
	                            inputSvcs = services;
	                        }
	                        else
	                        {
	                            inputSvcs = new String[1];
	                            inputSvcs[0] = selectedService;
	                        }
	                        providers = new ArrayList(2);
	                        DirectoryContextProvider contextProvider =
	                            OrganizationServicesHelper.manager.
	                            newDirectoryContextProvider(inputSvcs, null);
	                        providers.add(contextProvider);
	                    }
	                    contextProviders = (DirectoryContextProvider[])
	                        providers.toArray(new
	                        DirectoryContextProvider[providers.size()]);
	                    // If the query fails, the exception is printed and an empty list is
	                    // shown; in passive mode the service is not kept in the cache.
	                    orgs = OrganizationServicesHelper.manager.queryPrincipals(
	                            WTOrganization.class, "name" + qry, contextProviders);
	                }
	                catch(Exception e)
	                {
	                    e.printStackTrace();
	                    orgs = new Vector().elements();
	                    if (passive)
	                        servicesTable.remove(selectedService);
	                }

	            }
	            catch (Throwable e)
	            {
	                throw e;
	            }
	        }
            // Sorts by collation keys for the context locale, so cached entries, which leave the
            // Hashtable in no set order, are shown in the same order as a fresh query.
            Enumeration ePrincipals = new SortedEnumeration(orgs,new PrincipalCollationKeyFactory(WTContext.getContext().getLocale()));

            if ((ePrincipals != null))
            {
                try
                {
                    WTOrganization organization;
                    int index = 0;

                    while (ePrincipals.hasMoreElements())
                    {
                        organization = (WTOrganization) ePrincipals.nextElement();
                        String orgName = organization.getName();
                        // The distinguished name fills the qualifier column.
                        String orgQualifier = organization.getDn();

                        // Fills the cache only on the first, uncached pass in passive mode.
                        // Entries are keyed by row index, so organizations with the same name
                        // are all kept there.
                        if (!inCache && passive)
                        	hash.put(new Integer(index), organization);

                        // Column 0 holds a WTCell carrying the organization itself, which getOrg
                        // and getSelectedOrg read back.
                        orgList.addWTCellImpl(index,0,new WTCell(orgList,orgName,organization));
                        // Column 2 shows the organization's directory service name as OrgServices
                        // resolves it.
                        String svcString =  OrgServices.getDirectoryServiceName(organization);
                        orgList.addTextCell(index,1,orgQualifier);
                        orgList.addTextCell(index,2,svcString);
                        index++;
                    }
                    if(orgList.getNumberOfRows() > 0)
                    {
                        // Selecting row 0 gives getSelectedOrg a value by the time listeners hear
                        // ORG_LIST_POPULATED.
                        orgList.selectRow(0);
                    }


                } catch (Exception e) {
                    // A failure while adding rows is rethrown unchecked as WTRuntimeException, so
                    // the steps after this block do not run.
                    throw new WTRuntimeException( e);
                }
            }
            serviceChoice.setEnabled(true);
            // Fired with null old and new values, so listeners read the list themselves, for
            // example through getOrgCount and getSelectedOrg.
            firePropertyChangeEvent("ORG_LIST_POPULATED",null,null);
            orgList.setCursor(Cursor.getDefaultCursor());
        }
    }
    /**
     * Returns the providers to query for one service in a container. For the all-services entry
     * every public provider is returned unchanged; otherwise each provider supporting the service,
     * matched ignoring case, is copied into a new provider limited to that service. No match
     * yields an empty list.
     */
    private ArrayList getContextProviders(WTContainerRef container
        , String givenSvcName) throws WTException, WTPropertyVetoException
    {
        try
        {
            DirectoryContextProvider[] pubCtxProviders = null;
            PrincipalSpec spec = new PrincipalSpec(container
                , WTOrganization.class);
            // retrieve all context providers
            spec.setIncludeAllServices(true);
            pubCtxProviders = WTContainerHelper.service.getPublicContextProviders(spec);
            ArrayList requiredCtxProviders = new ArrayList(pubCtxProviders.length);
            // if all services were selected, add all context providers
            if(givenSvcName.equals(allServices))
            {
                for(int i = 0; i < pubCtxProviders.length; i++)
                {
                    requiredCtxProviders.add(pubCtxProviders[i]);
                }
            }
            else
            {
                ArrayList providerList = new ArrayList(3);
                // for every context provider, see if it has the given service
                // assigned
                for(int i = 0; i < pubCtxProviders.length; i++)
                {
                    String[] assignedServices = pubCtxProviders[i].getSupportingServices();
                    for(int j = 0; j < assignedServices.length; j++)
                    {
                        // ignore case comparisons
                        if(givenSvcName.equalsIgnoreCase(assignedServices[j]))
                        {
                            // add to providers list
                            providerList.add(pubCtxProviders[i]);
                            // Stops at the first match so a provider listing the service twice is
                            // added once.
                            break;
                        }
                    }
                }
                int size = providerList.size();
                // for every context provider
                for(int i = 0; i < size; i++)
                {
                    // create a new provider limited to the given service
                    DirectoryContextProvider oldProvider =
                        (DirectoryContextProvider)providerList.get(i);
                    // The copy carries only the given service, with the old provider's creation
                    // base, search base, scope, size limit and search criteria for it, so the
                    // query does not reach the provider's other services.
                    DirectoryContextProvider newProvider =
                        OrganizationServicesHelper.manager.newDirectoryContextProvider(
                        new String[] {givenSvcName}
                        , null);
                    newProvider.setCreationBase(
                        givenSvcName
                        , oldProvider.getCreationBase(givenSvcName));
                    newProvider.setSearchBase(
                        givenSvcName,oldProvider.getSearchBase(
                        givenSvcName));
                    newProvider.setSearchScope(
                        givenSvcName,oldProvider.getSearchScope(
                        givenSvcName));
                    newProvider.setSizeLimit(
                        givenSvcName
                        , oldProvider.getSizeLimit(givenSvcName));
                    // for every search criterion on this old ctx provider
                    // set the criterion on the new ctx provider
                    Enumeration enm = oldProvider.getSearchCriteriaClasses(givenSvcName);
                    Class qry = null;
                    while(enm.hasMoreElements())
                    {
                        qry = (Class)enm.nextElement();
                        newProvider.setSearchCriteria(
                            givenSvcName
                            , qry
                            , oldProvider.getSearchCriteria(
                            givenSvcName
                            , qry));
                    }

                    requiredCtxProviders.add(newProvider);
                }
            }
            return requiredCtxProviders;
        }
        catch(Exception e)
        {
            // A WTException passes through unchanged; anything else is wrapped in a new
            // WTException.
            if(e instanceof WTException)
            {
                throw (WTException)e;
            }
            throw new WTException(e);
        }
    }
    
    


    /**
     * In active mode a service change does not reload; the new selection is read when Find is
     * pressed.
     */
    private void serviceChoice_ItemStateChanged(ItemEvent event)
    {
        if (passive)
        	populateOrgsAction();
    }

    private void populateOrgsAction()
    {
        // Read on each call so both a service change and a Find press query the service now shown.
        selectedService = serviceChoice.getSelectedItem();
        try
        {
            // Runs on the thread delivering the event, so the query happens there; populateOrgList
            // resets the cursor itself, and the finally block resets it again if it throws.
            orgList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            orgList.clear();
            populateOrgList();
         }
        catch (Exception f)
        {
            f.printStackTrace();
        }
        finally
        {
            WTContext.setContextGroup(null);
            orgList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }



    /**
     * Fire a property change event for objects listening.
     */
    private void firePropertyChangeEvent(String name, Object oldValue, Object newValue)
    {
        // if no listeners, return
        if (propertyChangeListeners == null)
        {
            return;
        }
        Vector listeners;
        // clone listener list
        synchronized (this)
        {
            // Cloned under the same lock as add and remove, so listeners may add or remove
            // listeners during dispatch without disturbing this loop.
            listeners = (Vector) propertyChangeListeners.clone();
        }
        // fire event to all listeners
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
        for (int n = 0; n < listeners.size(); n++)
        {
            try
            {
                ((PropertyChangeListener) listeners.elementAt(n)).propertyChange(event);
            }
            catch (ClassCastException e)
            {
                // A listener of the wrong type is reported and skipped; the rest still get the
                // event.
                e.printStackTrace();
            }
        }
    }



    /**
     * Background thread for the first fill, created in the thread group captured by the panel's
     * constructor.
     */
    class WorkThread extends WTThread
    {
        int action = 0;

        public WorkThread(int action)
        {
            super(contextGroup);
            this.action = action;
        }

        public void run()
        {
            try
            {
                // Only INIT_ORG_LIST does work; any other code lets the thread end at once.
                switch (action)
                {
                    case INIT_ORG_LIST:
                        populateLists();
                        break;
                    default:
                        break;
                }
            }
            catch (Throwable f)
            {
                // Any failure, including the WTRuntimeException from populateOrgList, is printed
                // and ends the thread.
                f.printStackTrace();
            }
        }
    }



    /**
     * Standalone driver: shows the panel in a 400 by 300 frame, prints each tool description sent
     * through the help context, and exits the JVM when the window closes.
     */
    public static void main(String[] args)
    {
        class DriverFrame extends Frame
        {
            public DriverFrame()
            {
                addWindowListener( new WindowAdapter()
                {
                    public void windowClosing( WindowEvent we )
                    {
                        dispose();
                        System.exit( 0 );
                    }
                } );

                // No layout on the frame, so the panel keeps the 300 by 200 size set in its
                // constructor at its default location.
                setLayout( null );

                setSize( 400, 300 );

                FindOrgPanel bean = new FindOrgPanel();

                bean.addHelpListener( new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent event)
                    {
                        try
                        {
                            // Only the tool description property is printed; other help events are
                            // ignored.
                            if ( event.getPropertyName().equals( "HelpContext.toolDescription" ) )
                            {
                                try
                                {
                                    System.out.println( (String)event.getNewValue());
                                }
                                catch( Exception e ){ e.printStackTrace(); }

                            }
                        }
                        catch( Exception e ) {}
                    }
                } );

                add( bean );

            }
        }

        DriverFrame frame = new DriverFrame();
        frame.show();

    }

    // ACTION & ITEM HANDLERS
    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();

            // Both checks run, one per source, so a single listener serves the list and the Find
            // button.
            if( object == orgList )
                orgList_actionPerformed( event );
            if( object == findOrgButton)
                populateOrgsAction();
        }
    }

    class SymItem implements ItemListener
    {
        public void itemStateChanged(ItemEvent event)
        {
            Object object = event.getSource();

            if(object == serviceChoice)
                serviceChoice_ItemStateChanged(event);
        }
    }

    private void orgList_actionPerformed(ActionEvent event)
    {
        // Listeners receive PRINCIPAL_SELECTED with no values and read the choice through
        // getSelectedOrg.
        if(event.getSource() == orgList)
            firePropertyChangeEvent("PRINCIPAL_SELECTED",null,null);
    }
}
