/*
 * Builds an AWT panel where a user picks a directory service and sees the matching groups in a
 * multi-column list. The constructor reads a client property into `passive`. When it is true, the
 * name field and Find button are left out, the groups load as soon as the service choice changes,
 * and each service's results are kept in `servicesTable`. Otherwise the Find button runs a name
 * query. When the panel is added to a parent, `addNotify` starts a `WorkThread` that fills the
 * lists. Listeners receive GROUP_LIST_POPULATED and PRINCIPAL_SELECTED property events, and
 * `init_sync` guards the listener vector, help setup and the rebuild of the service choice.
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
import java.awt.LayoutManager;
import java.awt.TextField;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.LabelButton;
import symantec.itools.awt.WrappingLabel;

import wt.clients.administrator.OrgServices;
import wt.clients.gui.MessageDialog;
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
import wt.org.WTGroup;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.workflow.work.WorkflowHelper;

public class WfFindGroupPanel extends Container
{
  private static final String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";
  private boolean deletedPrincipalsVisible = false;
  /**
   * Set by populateLists and checked in addNotify, so adding the panel to a parent again does not
   * start another population thread.
   */
  private boolean listsPopulated = false;
  /**
   * Maps a service name to a Hashtable of group name to WTGroup; filled only in passive mode and
   * emptied by setContainerRef when the container changes.
   */
  private Hashtable servicesTable = new Hashtable();
  /**
   * Lets setLayout accept only its first call, which the constructor makes.
   */
  private boolean layoutInitialized = false;
  private LayoutManager layout = null;
  private WTContainerRef containerRef = null;
  /**
   * Thread group taken from WTContext at construction; each WorkThread is created in it.
   */
  private ThreadGroup contextGroup = null;
  HelpSystem helpSystem = null;
  HelpContext helpContext = null;
  private java.util.Vector propertyChangeListeners = null;
  static final int INIT_GROUP_LIST = 0;
  static final String BLANK_CHOICE = "";
  /**
   * The choice entry meaning every service; localize replaces it with a resource string, and
   * populateGroupList and getContextProviders compare the selection to it with equals.
   */
  private String allServices = "xALLx";
  /**
   * Placeholder replaced by localize or setContainerRef with the display name of the directory
   * service resolved there.
   */
  private String defaultService = "XDefault Service";
  private String selectedService = defaultService;
  private String selectedGroup = "";
  private String[] services = null;
  private Frame parentFrame;
  private Object init_sync = new Object();
  /**
   * When true, groups are listed without a name filter and cached per service; when false, a query
   * runs only when Find is pressed.
   */
  private boolean passive = false;
  /**
   * When non-null, query results are cut down to the groups in this work item's pool for
   * selectedRole.
   */
  public wt.workflow.work.WorkItem workItem = null;
  public wt.project.Role selectedRole = null;
  /**
   * Set once in the constructor; when true the list has only the name column.
   */
  private boolean isSingleDirectoryService = false;

  /**
   * Forwards item events from serviceChoice only; other sources are ignored.
   */
  class SymItem implements java.awt.event.ItemListener {
    public void itemStateChanged(java.awt.event.ItemEvent event) {
      Object object = event.getSource();
      if (object == serviceChoice) {
        serviceChoice_ItemStateChanged(event);
      }
    }
  }

  public WfFindGroupPanel() {
    WTProperties wtp;

    // If the local properties cannot be read, the stack trace is printed and passive keeps its
    // default of false.
    try {
      wtp = WTProperties.getLocalProperties();
      passive = wtp.getProperty("wt.org.client.applet.ActiveSearch", false);
    }
    catch( java.io.IOException e) { e.printStackTrace(); }

    try {
      // Because of the override below, this first call fixes the layout and any later setLayout
      // call is ignored.
      this.setLayout(new GridBagLayout());
      this.setSize(300,200);
      serviceLabel.setText("XSource:X");
      add(serviceLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.04, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
      serviceLabel.setBounds(0,0,150,23);
      add(serviceChoice, new GridBagConstraintsD(1, 0, 3, 1, 0.96, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
      serviceChoice.setBounds(150,0,225,25);

      // In passive mode the name field and Find button are built but never added, so the field's
      // text stays empty and the query uses the match-all filter.
      if ( !passive ) {
        groupNameLabel.setText("XGroup Name:X");
        add(groupNameLabel, new GridBagConstraintsD(0, 1, 1, 1, 0.04, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        groupNameLabel.setBounds(0,30,150,25);
        add(groupNameTextField, new GridBagConstraintsD(1, 1, 1, 1, 0.96, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        groupNameTextField.setBounds(150,30,180,25);
        findGroupButton.setText("XFindX");
        add(findGroupButton, new GridBagConstraintsD(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        findGroupButton.setBounds(215,30,52,23);
      }

    } catch (java.beans.PropertyVetoException e) {
    }

    try {
     // Must run before the column sizes and headings are set, because both arrays get their length
     // from this flag.
     setSingleDirectoryServiceFlag();
      groupList.setColumnSizes(getColumnSizes());
      groupList.setHeadings(getColumnNames());
    }
    catch (java.beans.PropertyVetoException e) {}

    add(groupList, new GridBagConstraintsD(0, 4, 4, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    groupList.setBounds(0,60,300,140);

    this.contextGroup = WTContext.getContext().getThreadGroup();
    // Replaces the placeholder label texts and works out defaultService before the help context is
    // created and listeners are attached.
    localize();
    this.initializeHelp();
    SymItem item = new SymItem();
    serviceChoice.addItemListener(item);
    SymAction action = new SymAction();
    groupList.addActionListener(action);
    findGroupButton.addActionListener(action);
  }

  WrappingLabel serviceLabel = new WrappingLabel();
  WrappingLabel groupNameLabel = new WrappingLabel();
  TextField groupNameTextField = new TextField();
  symantec.itools.awt.LabelButton findGroupButton = new LabelButton();
  Choice serviceChoice = new Choice();
  WTMultiList groupList = new WTMultiList();

  /**
   * Only the first call takes effect; later layouts are dropped without notice.
   */
  public void setLayout(LayoutManager layout) {
    if(layoutInitialized) return;
    layoutInitialized = true;
    this.layout = layout;
    super.setLayout(layout);
  }


  /**
   * Population is deferred until the panel has a peer, and then it runs on a background thread so
   * addNotify returns at once.
   */
  public void addNotify() {
    super.addNotify();
    if ( !listsPopulated ) initGroupList();
  }

  public HelpSystem getHelpSystem() {
    if ( this.helpSystem == null ) initHelpSystem();
    return this.helpSystem;
  }

  public HelpContext getHelpContext() {
    return helpContext;
  }

  /**
    * Adds a <code>PropertyChangeListener</code> to the Help system
    *
    * @param listener the <code>PropertyChangeListener</code> to add
    */
  public void addHelpListener(java.beans.PropertyChangeListener listener) {
    // If the help context is null, it is created first, so listeners can always be attached.
    synchronized (init_sync) {
      if ( helpContext == null ) initializeHelp();
      helpContext.addPropertyChangeListener(listener);
    }
  }

  /**
    * Removes a <code>PropertyChangeListener</code> from the Help system
    *
    * @param listener the <code>PropertyChangeListener</code> to remove
    */
  public void removeHelpListener(java.beans.PropertyChangeListener listener) {
    synchronized (init_sync) {
      if ( helpContext != null ) helpContext.removePropertyChangeListener(listener);
    }
  }

  /**
   * Works out the default service from the container's first public context provider, or from the
   * global default when the reference is null, then converts it to a display name. It rebuilds the
   * lists on the caller's thread.
   */
  public void setContainerRef(WTContainerRef containerRef) throws WTException{
    this.containerRef = containerRef ;
    if ( containerRef != null ) {
      try {
        PrincipalSpec lookup = new PrincipalSpec(containerRef, WTGroup.class);
        lookup.setPerformLookup(false);
        lookup.setIncludeAllServices(true);
        defaultService = WTContainerHelper.service.getPublicContextProviders(lookup)[0].getPrimaryService();
      }
      catch (wt.util.WTPropertyVetoException e) { throw new WTException(e); }
    } else defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();

    defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
    // Cached group lists belong to the old container, so they are dropped before repopulating.
    servicesTable.clear();
    populateLists();
  }

  public WTContainerRef getContainerRef() { return containerRef; }

  public WTGroup getGroup(int position) { return (WTGroup)groupList.getObject(position); }
  public WTGroup getSelectedGroup()     { return (WTGroup)groupList.getSelectedObject();}
  public int getGroupCount()            { return groupList.getNumberOfRows(); }

  public void addPropertyChangeListener (PropertyChangeListener listener) {
    synchronized (init_sync) {
      // The vector is created on first use; removePropertyChangeListener sets it back to null once
      // it is empty.
      if ( propertyChangeListeners == null ) propertyChangeListeners = new Vector();
      propertyChangeListeners.addElement(listener);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    synchronized (init_sync) {
      propertyChangeListeners.removeElement(listener);
      // A null vector lets firePropertyChangeEvent skip building an event when no one is
      // listening.
      if ( propertyChangeListeners.isEmpty() ) propertyChangeListeners = null;
    }
  }

  private void initializeHelp() {
    try {
      // getHelpSystem creates the help system on first use and registers it in WTContext under
      // "HelpSystem".
      this.helpContext = new NFHelpContext(this,getHelpSystem(),"WfFindGroupPanel");
      helpContext.addComponentHelp(groupList, "groupList");
      helpContext.addComponentHelp(serviceChoice,"serviceChoice");
    }
    catch ( Exception e ) { e.printStackTrace(); }
  }

  private void initHelpSystem() {
    try {
      if ( this.helpSystem == null ) {
        this.helpSystem = new NFHelpSystem("beans", WTContext.getContext().getAppletContext(),
                                  WTContext.getContext().getCodeBase(), "OnlineHelp",
                                  ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB",
                                                           WTContext.getContext().getLocale()));
        WTContext.getContext().put("HelpSystem",this.helpSystem);
      }
    }
    catch (Exception e ) { e.printStackTrace(); }
  }

  /**
   * Population runs on a WorkThread so directory queries do not block the thread that called
   * addNotify.
   */
  private void initGroupList() {
    try {
      (new WorkThread(INIT_GROUP_LIST)).start();
    }
    catch(Throwable t) { throw t; }
  }

  /**
   * Applies the font to the labels, the choice, the button and the list heading; any exception is
   * swallowed so a font change cannot fail.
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
    catch (Exception e) {}
  }

  private void localize() {

    try {
      Font crossLocaleFont = wt.clients.util.FontUtility.getCrossLocaleFont(getFont(), WTContext.getContext().getLocale());

      // Start...Build Resource Bundle.
      ResourceBundle resources = ResourceBundle.getBundle( this.RESOURCE_BUNDLE,
                                         WTContext.getContext().getLocale());
      Object[] messageValues = new Object[1];

      allServices = resources.getString("61");

// Set Object Labels

      groupNameLabel.setText(resources.getString("86"));
      findGroupButton.setText(resources.getString("87"));

      // Uses the same resolution as setContainerRef; during construction containerRef is still
      // null, so the global default directory service is used.
      if (containerRef != null) {
        PrincipalSpec lookup = new PrincipalSpec(containerRef, WTGroup.class);
        lookup.setPerformLookup(false);
        lookup.setIncludeAllServices(true);
        defaultService = WTContainerHelper.service.getPublicContextProviders(lookup)[0].getPrimaryService();
      } else defaultService = OrganizationServicesHelper.manager.getDefaultDirectoryService();

      defaultService = OrganizationServicesHelper.manager.getDirectoryServiceName(defaultService);
      // Keeps the current selection in step with the newly resolved default.
      selectedService = defaultService;

      // The label text is message 96 formatted with the bundle's own key-96 string as its single
      // argument.
      messageValues[0] = resources.getString("96");
      serviceLabel.setText(WTMessage.getLocalizedMessage(RESOURCE_BUNDLE,
                                                         "96",
                                                         messageValues,
                                                         WTContext.getContext().getLocale()));

      try {
         groupList.setHeadings( getColumnNamesLocalized( resources ) );
      }
      catch (java.beans.PropertyVetoException e) {}
      // Runs last so the cross-locale font also reaches the relabelled components.
      setFont(crossLocaleFont);
    }
    catch(Exception e) {
      // Errors go to a modal dialog when the panel has a Frame ancestor; otherwise they are
      // printed.
      if ( getParentFrame() != null ) new MessageDialog(getParentFrame(),true,e.getLocalizedMessage()).setVisible(true);
      else e.printStackTrace();
    }
  }

  /**
   * Walks up the parent chain to the first Frame and returns null when there is none, for example
   * before the panel is added.
   */
  private Frame getParentFrame() {
    if ( this.parentFrame != null ) return this.parentFrame;
    Component component = this;
    while ( component != null && !(component instanceof Frame) ) {
      component = component.getParent();
    }
    return (Frame)component;
  }

  /**
   * The service list is always rebuilt; the group list is filled here only in passive mode,
   * because active mode waits for Find.
   */
  private void populateLists() {
    populateServiceList();
    if ( passive ) populateGroupList();
    listsPopulated = true;
  }

  /**
   * Rebuilds the choice as default service, then all services, then every other service. Names
   * equal to the default ignoring case are skipped, so services {"Ldap1","ldap2"} with default
   * "LDAP1" give LDAP1, all services, ldap2.
   */
  private void populateServiceList() {
    synchronized (init_sync) {
      serviceChoice.removeAll();
      serviceChoice.addItem(defaultService);
      serviceChoice.addItem(allServices);
      serviceChoice.select(defaultService);
      selectedService = defaultService;
      // At design time only the two fixed entries are shown and no directory call is made.
      if ( !Beans.isDesignTime() ) {
      try {
        if ( this.containerRef == null ) {
          services = OrganizationServicesHelper.manager.getDirectoryServiceNames();
        }
        else {
          // `sets` holds lower-cased names for de-duplication, while `set` keeps the first
          // spelling seen, so "Corp" followed by "CORP" yields only "Corp".
          ArrayList set = new ArrayList(3);
          ArrayList sets = new ArrayList(3);
          PrincipalSpec lookup = new PrincipalSpec(containerRef, WTGroup.class);
          lookup.setIncludeAllServices(true);
          DirectoryContextProvider[] providers = WTContainerHelper.service.getPublicContextProviders(lookup);
          for (int p=0; p < providers.length; p++) {
            String[] svcs = providers[p].getSupportingServices();
            for (int t=0; t < svcs.length; t++) {
              String svc = svcs[t].toLowerCase();
              if (!sets.contains(svc)) {
                sets.add(svc);
                set.add(svcs[t]);
              }
            }
          }
          services = (String[])set.toArray(new String[set.size()]);
        }
        if ( services != null ) {
          int length = services.length;
          for ( int i=0 ; i < length ; i++ ) {
            if ( !defaultService.equalsIgnoreCase(services[i]) ) serviceChoice.addItem(services[i]);
          }
        }
      }
      catch (Exception e) { e.printStackTrace(); }
      finally { serviceChoice.setEnabled(true); }
      }
      serviceChoice.setEnabled(true);
    }
  }

  private void populateGroupList() {
    Enumeration principals=null;

    groupList.clear();
    boolean parseTable = false;
    // Disabled during the query so the selection cannot change part-way through; it is enabled
    // again at the end.
    serviceChoice.setEnabled(false);

    if ( !Beans.isDesignTime() ) {
    groupList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Hashtable htProps = (Hashtable)servicesTable.get(selectedService);

    // A cache hit in passive mode enumerates the stored groups and sets parseTable so they are not
    // stored again. A miss registers an empty table, which is filled further down.
    if ( passive ) {
      if ( htProps != null ) {
        htProps = (Hashtable)servicesTable.get(selectedService);
        principals = htProps.elements();
        parseTable = true;
      }
      else {
        htProps = new Hashtable();
        servicesTable.put(selectedService,htProps);
      }
    }

    // Queries the directory in active mode, or in passive mode when nothing was cached for this
    // service.
    if ( principals == null || !passive ) {
      String filter = null;
      String firstName = "";
      String lastName = "";
      String startFilter = "='*";
      String endFilter = "*'";
      String name = groupNameTextField.getText();

        // Builds a wildcard match: name "eng" gives the clause "name='*eng*'", while passive mode
        // or an empty field gives "name='**'".
        if ( passive || name.length() <= 0 ) filter = startFilter + endFilter;
        else filter = startFilter + name + endFilter;

      try {
        try {
          PrincipalSpec lookup= null;
          ArrayList contextProviderList;
          // With a container, the providers come from getContextProviders. Without one, a single
          // new provider covers either all known services or only the selected one.
          if ( containerRef != null ) {
            contextProviderList = getContextProviders(containerRef, selectedService);
          }
          else {
            String[] selSvcs = (selectedService.equals(allServices)) ?
                                                                services :
                                                                new String[] {selectedService};
            contextProviderList = new ArrayList(2);
            DirectoryContextProvider dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(selSvcs,null);

            contextProviderList.add(dcp);
          }

          lookup = new PrincipalSpec(containerRef, WTGroup.class);
          // Every provider is given the same internal-group criteria, which ask for the "ALL" set.
          lookup.setInternalGroupSet("ALL");
	  DirectoryContextProvider[] contextProviders = ( DirectoryContextProvider[] ) contextProviderList.toArray( new DirectoryContextProvider[contextProviderList.size()] ) ;
	  for( int i=0; i<contextProviders.length; i++ ){
	    contextProviders[i].setInternalGroupsSearchCriteria( lookup ) ;
	  }
          principals = OrganizationServicesHelper.manager.queryPrincipals(wt.org.WTGroup.class, "name"+filter, contextProviders);

          // keep only the groups that belong to the work item's pool for the selected role
          Vector filterGroupV = new Vector(8);
          Vector poolGroupV = new Vector();
          if (workItem != null)
            poolGroupV = WorkflowHelper.service.getPoolGroupObjects(workItem,selectedRole);

          // Runs only when a work item is set. The condition passes only groups whose runtime
          // class is exactly WTGroup, and each is kept if it equals an element of the pool vector.
          while(workItem != null && principals.hasMoreElements())
          {
            WTGroup group= (WTGroup) principals.nextElement();
            if (group.getClass().isAssignableFrom(WTGroup.class))
            {
                 Enumeration tmpEnum = null;
                  if (poolGroupV != null)
                      tmpEnum = poolGroupV.elements();
                  while(tmpEnum != null && tmpEnum.hasMoreElements())
                  {
                      Object element = tmpEnum.nextElement();
                      if(element instanceof WTGroup && element.equals((WTGroup)group))
                      {
                          filterGroupV.addElement(group);
                          break;
                      }
                  }
            }
          }
          // Without a work item the unfiltered query results are kept.
          if (workItem != null)
            principals = filterGroupV.elements();
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      catch(Throwable t) { throw t; }
    }
    // Orders the groups by locale-aware collation keys before the rows are built.
    principals = new wt.util.SortedEnumeration(principals,new wt.org.PrincipalCollationKeyFactory(WTContext.getContext().getLocale())) ;
    try {
      try {
        String displayValue = "";
        String serviceValue = "";
        String serviceName = "";
        String name  = "";
        int groupCount=0;
        WTGroup group ;
        while (principals   != null && principals.hasMoreElements()) {
          group= (WTGroup)principals.nextElement();
          name = group.getName();
          String dn = group.getDn();
          // For internal groups the service name is the text inside the first parentheses of the
          // display identifier, so "Admins (Site)" gives "Site".
          if ( group.isInternal() ) {
            serviceName = group.getUniqueDisplayIdentifier();
            int openParen = serviceName.indexOf("(",0);
            serviceName = serviceName.substring(openParen+1, serviceName.indexOf(")",openParen));
          }
          // Only groups from a fresh passive query are cached; groups read back from the cache are
          // not stored again.
          if ( !parseTable && passive ) htProps.put(name, group);
          // The cell keeps the group object, which getGroup and getSelectedGroup read back by row.
          WTCell wtCell = new WTCell(this.groupList,name,group);

          groupList.addWTCellImpl(groupCount,0,wtCell);
	  String svc = OrgServices.getDirectoryServiceName( group );
	  // The service column exists only when more than one directory service is configured, which
	  // matches the headings set in the constructor.
	  if(!isSingleDirectoryService)
         groupList.addTextCell(groupCount, 1, svc );
          groupCount++;
        }
      // Selects the first row so getSelectedGroup returns a group whenever the list is not empty.
      if ( groupList.getNumberOfRows() > 0 ) groupList.selectRow(0);
      groupList.setCellFont(getFont());
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    catch(Throwable t) { throw t; }
    }

    serviceChoice.setEnabled(true);
    // Fired after every population, whether rows came from a query or the cache, or an exception
    // above left the list empty.
    this.firePropertyChangeEvent("GROUP_LIST_POPULATED",null,null);
    groupList.setCursor(Cursor.getDefaultCursor());
  }

/**
 * For the all-services entry, returns the container's public providers unchanged. Otherwise, for
 * each provider that supports the selected service (ignoring case), it returns a new provider
 * limited to that service, with the creation base, search base, scope, size limit and search
 * criteria copied over.
 */
private ArrayList getContextProviders(WTContainerRef cReference, String selectedColumn) throws WTException, WTPropertyVetoException{
    try {

      DirectoryContextProvider[] contextProvider=null;
      ArrayList contextProviderList=null;
      DirectoryContextProvider newDCP=null;
      DirectoryContextProvider oldDCP=null;
      String serviceName=null;
      String[] serviceNames=null;
      Class contextObjectClass=null;

      PrincipalSpec principalSpec = new PrincipalSpec( cReference, WTGroup.class );

      // Asks for providers across all services so that the supporting-service match below can see
      // every candidate.
      principalSpec.setIncludeAllServices(true);

      contextProvider = WTContainerHelper.service.getPublicContextProviders( principalSpec ) ;

      contextProviderList = new ArrayList(contextProvider.length);

      // all services selected: use every public context provider

      if ( selectedColumn.equals(allServices) ) {

        for (int i=0; i < contextProvider.length ; i++) {
          contextProviderList.add(contextProvider[i]);
        }

      }
      else {

        ArrayList dcpContextProviderList = new ArrayList(3);

        for ( int j=0; j < contextProvider.length; j++) {

          serviceNames = contextProvider[j].getSupportingServices();


          for (int i=0; i < serviceNames.length; i++  ) {
            if ( selectedColumn.equalsIgnoreCase(serviceNames[i])) {

              dcpContextProviderList.add(contextProvider[j]);
              // A provider is added at most once, even if it lists the service under several
              // spellings.
              break;

            }

          } //end for (int i=0; i < serviceNames.length; i++  ) {

        } // end for ( int j=0; j < contextProvider.length; j++)

        //Now take the dcpContextProviderList, and convert it back to directorycontextproviders
        int contextProviderListSize = dcpContextProviderList.size();
        for (int i=0; i < contextProviderListSize; i++ ){
          oldDCP = (DirectoryContextProvider)dcpContextProviderList.get(i);

          //get our new blank contextprovider
                  // Create a new one instead of overriding the old one
                  newDCP = OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] {selectedColumn},null);
          //copy over contents of oldDCP by pulling info out of oldDCP and putting
                  // into newDCP

                  newDCP.setCreationBase(selectedColumn, oldDCP.getCreationBase(selectedColumn));

          newDCP.setSearchBase(selectedColumn, oldDCP.getSearchBase(selectedColumn));

          newDCP.setSearchScope(selectedColumn, oldDCP.getSearchScope(selectedColumn));
          newDCP.setSizeLimit(selectedColumn, oldDCP.getSizeLimit(selectedColumn));

                  Enumeration searchCriteria = oldDCP.getSearchCriteriaClasses(selectedColumn);
                  while ( searchCriteria.hasMoreElements() ){
                    contextObjectClass = (Class)searchCriteria.nextElement();
                    newDCP.setSearchCriteria(selectedColumn, contextObjectClass, oldDCP.getSearchCriteria(selectedColumn, contextObjectClass));
                  }

                  contextProviderList.add(newDCP);
        } // end for (int i=0; i < contextProviderListSize; i++ ){


      } // end else{

      return contextProviderList;
    }
    catch (Exception e) {
      // WTException passes through unchanged; any other exception is wrapped in one.
      if (e instanceof WTException) throw (WTException) e;
      else throw new WTException(e);
	}
  }

  /**
   * In active mode a change of service only takes effect at the next Find, when
   * populateGroupsAction reads the choice.
   */
  private void serviceChoice_ItemStateChanged(java.awt.event.ItemEvent event) {
    if ( passive ) populateGroupsAction();
  }

  /**
   * Called from the AWT listeners, so the query runs on the event thread and the UI waits until it
   * finishes.
   */
  private void populateGroupsAction() {
    selectedService = serviceChoice.getSelectedItem();
    try{
      groupList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      groupList.clear();
      populateGroupList();
    }
    catch (Exception e){
      e.printStackTrace();
    }
    finally{
      // Clears the WTContext context group after each run, whether or not it succeeded.
      WTContext.setContextGroup(null);
      groupList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may add or remove
   * listeners during dispatch. A ClassCastException from one listener is printed and the loop
   * continues.
   */
  private void firePropertyChangeEvent(String label, Object oldValue, Object newValue) {
    Vector propertyChangeTargets = null;
    synchronized ( init_sync ) { if (propertyChangeListeners != null) propertyChangeTargets = (Vector)propertyChangeListeners.clone(); }
    if (propertyChangeTargets != null) {
      PropertyChangeEvent event = new PropertyChangeEvent(this,label,oldValue,newValue);
      for (int i=0; i < propertyChangeTargets.size(); i++ ) {
        try { ((PropertyChangeListener)propertyChangeTargets.elementAt(i)).propertyChange(event);}
        catch ( ClassCastException e ) { e.printStackTrace(); }
      }
    }
  }

  /**
   * A list action fires PRINCIPAL_SELECTED; a Find press runs the query.
   */
  class SymAction implements java.awt.event.ActionListener {
    public void actionPerformed(java.awt.event.ActionEvent event) {
      Object object = event.getSource();
      if (object == groupList)
        groupList_actionPerformed(event);
      if (object == findGroupButton)
        populateGroupsAction();
    }
  }

  private void groupList_actionPerformed(java.awt.event.ActionEvent event) {
    if ( event.getSource() == this.groupList ) firePropertyChangeEvent("PRINCIPAL_SELECTED",null,null);
  }

  /**
   * Background worker created in the captured context thread group; only INIT_GROUP_LIST does
   * anything, and any other action code ends the thread at once.
   */
  class WorkThread extends WTThread
  {
    int action;

    public WorkThread(int action) {
      super(contextGroup);
      this.action=action;
    }

    public void run() {
      try {
        try {
          switch (action) {
            case INIT_GROUP_LIST:
              populateLists();
              break;
            default:
              break;
          }
        }
        catch(Throwable t) { t.printStackTrace(); }
      }
      catch(Throwable t) { throw t; }
    }
  }

  /**
   * Standalone driver that shows the panel in a frame and prints help tool descriptions as they
   * change; closing the window exits the JVM.
   */
  public static void main(String args[]) {
    class DriverFrame extends Frame {
      public DriverFrame() {
        this.addWindowListener(new java.awt.event.WindowAdapter() {
          public void windowClosing(java.awt.event.WindowEvent event) {
            dispose();
            System.exit(0);
          }
        });
        // With a null layout the panel keeps the 300 by 200 size set in its constructor.
        this.setLayout(null); this.setSize(400,300);
        WfFindGroupPanel fap2 = new WfFindGroupPanel();
        fap2.addHelpListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent event) {
            try {
              if (event.getPropertyName().equals("HelpContext.toolDescription")) {
                try { System.out.println((String)event.getNewValue()); }
                catch ( Exception e ) { e.printStackTrace(); }
              }
            }
            catch ( Exception e ) { }
         };
        });
        add(fap2);
      }
    }
    DriverFrame frame = new DriverFrame();
    frame.show();
  }

  /**
   * Sets the flag only when exactly one directory service is configured; if the lookup fails it
   * stays false and both columns are shown.
   */
  private void setSingleDirectoryServiceFlag()
  {
    try
    {
      String[] list = OrganizationServicesHelper.manager.getDirectoryServiceNames();
      if ( ( list != null ) && ( list.length == 1 ) ) {
        // only one directory service configured, so the service column is not shown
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
      System.out.println("isSingleDirectoryService = " + isSingleDirectoryService);
    }
  }

  /**
   * Placeholder headings; localize replaces them with bundle keys 62 and 96.
   */
  private String[] getColumnNames() {
    String[] returnArray = null;
    int length = isSingleDirectoryService ? 1 : 2;
    returnArray = new String[length];
    returnArray[0] = "XGroup NameX";
    if (!isSingleDirectoryService)
	returnArray[1] = "XServiceX";
    return returnArray;
  }

  private String[] getColumnSizes() {
    String[] returnArray = null;
    int length = isSingleDirectoryService ? 1 : 2;
    returnArray = new String[length];
    // Two columns get widths 225 and 450; a single name column gets 400.
    if (!isSingleDirectoryService) { returnArray[0] = "225"; returnArray[1] = "450"; }
    else returnArray[0] = "400";
    return returnArray;
  }

  private String[] getColumnNamesLocalized ( ResourceBundle resources ) {
    String[] returnArray = null;
    int length = isSingleDirectoryService ? 1 : 2;
    returnArray = new String[length];
    returnArray[0] = resources.getString( "62" );
    if (!isSingleDirectoryService)
      returnArray[1] = resources.getString( "96" );
    return returnArray;
  }
}
