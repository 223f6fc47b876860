package wt.inf.container;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.fc.QueryResult;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.manager.RemoteServerManager;
import wt.manager.ServerMonitors;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.AccessControllerAdapter;
import wt.pds.AttributeItemBuilder;
import wt.pds.ResultBuilder;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.TableExpression;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**

    RestrictToOrgAccessController restricts search results so that by default they are filtered
    according to the current user's organization.  If the search scope is set to the Site exchange,
    no filter is applied.

    The query adds the container (or object) id and classname of the first table expression to each
    row; the rows are then filtered in a post processing step by RestrictToOrgResultsProcessor.
**/

public class RestrictToOrgAccessController extends AccessControllerAdapter implements Serializable{

    private static final String RESOURCE = "wt.inf.container.containerResource";

    private static final String CLASSNAME = RestrictToOrgAccessController.class.getName();

    private RestrictToOrgResultsProcessor filterResultProcessor = null;
    
    /**
     * Key in the MethodContext. Only its presence matters: while it is set, getItemBuilders and
     * getFilter return null and no org filtering is applied.
     */
    protected static final Object BYPASS_CONTROLLER = new Object();
    
    public static final boolean ON_DEMAND;
    
    private static final boolean SEARCH_RESTRICT;
    
    // If true, a missing org scope is handled; SEARCH_RESTRICT_EXCEPTION_GROUND decides between logging and throwing
    private static final boolean SEARCH_RESTRICT_EXCEPTION;
    
    /**
     * When true, a missing org scope only prints a stack trace and the search runs with a null
     * scope. When false, an exception is thrown.
     */
    private static final boolean SEARCH_RESTRICT_EXCEPTION_GROUND;  
    
    /**
     * When true, a stack trace is printed whenever the client left the search scope unset or set
     * it to an unsuitable container.
     */
    private static final boolean SCOPE_NOT_SET_MSG_BEFORE;
    
    protected static boolean VERBOSE;
    
    public static final boolean VERBOSE_RESULTS;
    
    public static boolean WOD_LOCAL_SEARCH_RESTRICT;
 
    
    /**
     * Cached result of startupComplete. Once true it is never checked again.
     */
    private static boolean STARTUP_COMPLETE;
    
    static {
	    // All finals must be assigned inside the try. Any failure aborts class initialization, so
	    // the class cannot be used at all.
	    try {
		    WTProperties wtproperties = WTProperties.getLocalProperties();
	        ON_DEMAND = wtproperties.getProperty("wt.inf.container.onDemand", false);
	        SEARCH_RESTRICT = wtproperties.getProperty("wt.inf.container.localSearchRestrict", false);
	        SEARCH_RESTRICT_EXCEPTION = wtproperties.getProperty("wt.inf.container.localSearchRestrictException", true);
	        SEARCH_RESTRICT_EXCEPTION_GROUND = wtproperties.getProperty("wt.inf.container.localSearchRestrictExceptionGround", false);
	        SCOPE_NOT_SET_MSG_BEFORE = wtproperties.getProperty("wt.inf.container.localSearchScopeNotSetByClient", false);
	        VERBOSE = wtproperties.getProperty("wt.inf.container.orgRestrictedSearchDebug", false);
	        VERBOSE_RESULTS = wtproperties.getProperty("wt.inf.container.orgRestrictedSearchResultsDebug", false);

		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}

        // True only when both the on-demand and the local search restrict properties are true.
        WOD_LOCAL_SEARCH_RESTRICT = ON_DEMAND && SEARCH_RESTRICT;
        STARTUP_COMPLETE = false;
    };
   
	
    public RestrictToOrgAccessController() {
    }

    /**
     * Appends two columns to every row, id first and classname second.
     * RestrictToOrgResultsProcessor.addElement reads them as aobj[0] and aobj[1] and strips them,
     * so their order must not change. A null return adds no columns.
     */
    @Override
	public Vector getItemBuilders(Vector tableexpressions, ResultBuilder resultbuilder, int groupstart) throws PersistenceException {


        if (VERBOSE){
			System.out.println("**********************************************");
            System.out.println("===> Enter RestrictToOrgAccessController.getItemBuilders()");
        }

        // during boot phase, immediate return
        if(!startupComplete()){
            if (VERBOSE){
                System.out.println("<***  Early return from getItemBuilders():  !startupComplete()");
             }
        	return null;
        }
        
        if(isBypassController()){
        	if (VERBOSE){
           	System.out.println("<***  Early return from getItemBuilders():  BYPASS_CONTROLLER");
        	}
            return null;
        }
        
        // filterResultProcessor must be non-null
        if (filterResultProcessor == null){
        	if (VERBOSE){
            	System.out.println("<***  Early return from getItemBuilders():  filterResultProcessor == null");
        	}
        	return null;
        }
        
        if (VERBOSE){
        	System.out.println("<--------------------  In getItemBuilders() on thread " + Thread.currentThread());
        }
        
        // Columns are added only when getFilter created a processor, because that processor strips
        // the first two values of each row.
        Vector vector = new Vector();
        try {
            // Only the id and classname of the first table expression in the query are injected.
            int i = 0;
            
            // Index 0 is the first table expression. The builders name the same index, so the
            // injected columns come from that table.
            TableExpression tableexpression = (TableExpression)tableexpressions.elementAt(i);
            Class theClass = tableexpression.getTableClass();

            // With no table class no attribute can be named, so no columns are added and the
            // processor that getFilter returned passes the rows on as they are.
            if(theClass == null) {
                filterResultProcessor.passThrough = true;
                filterResultProcessor = null;
                return null;
            }

            // Contained objects yield their container's id and classname, other objects their own.
            // Either way addElement builds one ObjectIdentifier from the pair.
            if (WTContained.class.isAssignableFrom(theClass)){
                AttributeItemBuilder itemBuilder = new AttributeItemBuilder(i, new ClassAttribute(theClass, "containerReference.key.id"), false);
                vector.add(itemBuilder);
                
                itemBuilder  = new AttributeItemBuilder(i, new ClassAttribute(theClass, "containerReference.key.classname"), false);
                vector.add(itemBuilder);
            }
            else{
                AttributeItemBuilder itemBuilder  = new AttributeItemBuilder(i, new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.id"), false);
                vector.add(itemBuilder);
                itemBuilder  = new AttributeItemBuilder(i, new ClassAttribute(theClass, "thePersistInfo.theObjectIdentifier.classname"), false);
                vector.add(itemBuilder);
            }
        } catch(QueryException queryexception) {
            throw new PersistenceException(queryexception);
        } catch (WTPropertyVetoException e) {
            throw new PersistenceException(e);
    	}
        if (VERBOSE){
            System.out.println("===> Exit RestrictToOrgAccessController.getItemBuilders()");
        }
        return vector;
    }

    @Override
    public FilterResultProcessor getFilter() throws WTException {

        // Cleared first so that a processor exists only if this call gets past every early return.
        // getItemBuilders relies on that to decide whether to add columns.
        filterResultProcessor = null;
        if (VERBOSE){
			System.out.println("**********************************************");
            System.out.println("===> Enter RestrictToOrgAccessController.getFilter()");
        }

        // during boot phase, immediate return
        if(!startupComplete()){
            if (VERBOSE){
            System.out.println("<***  Early return from getFilter():  !startupComplete()");
            }
        	return null;
        }
        
        if(isBypassController()){
            if (VERBOSE){
        	System.out.println("<***  Early return from getFilter():  BYPASS_CONTROLLER");
            }
            return null;
        }
        
        // Get the org ref
        try {
			// Must run before searchScopeIsExchange, which reads the scope this call may set.
			setOrgContext();
			
	        // if the search scope is the exchange, do not apply filter
	        if(searchScopeIsExchange()){
				if (VERBOSE){
					System.out.println("<***  Early return from getFilter():  searchScopeIsExchange() returned true");
				}
	        	return null;
	        }
        } catch (WTPropertyVetoException e) {
        	throw new WTException(e);
		}
                
		if (VERBOSE){
			System.out.println("===> In RestrictToOrgAccessController.getFilter()  Instantiating the filter.");
		}
        
        filterResultProcessor = new RestrictToOrgResultsProcessor();
        return filterResultProcessor;
    }
    
    
    /**
     * Returns true only when the session scope equals the exchange ref. A null scope gives false,
     * so the filter is applied.
     */
    protected static boolean searchScopeIsExchange() throws WTException {

        boolean exchangeScope = false;

        WTContainerRef orgRef = WTContainerHelper.getOrgContainerSearchScope();
        
        if(orgRef == null){
        	System.out.println("+++++++++++++++++++  searchScopeIsExchange found org ref that is null");
        } 
        
        else {
	        WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();
        
		        // if the scope retrieved from the session is the exchange, return this
		        if (orgRef.equals(exchangeRef)){
		        	exchangeScope = true;
		        }
        }
        return exchangeScope;
        
    }

    /**
     * Not complete while any started service reports no startup. An empty service list counts as
     * complete. A false result is not cached, so the next call asks the ServerMonitor again.
     */
    protected static boolean startupComplete() throws PersistenceException {
    	
    	boolean complete = true;

	        try {
				if(!STARTUP_COMPLETE){
					ServerMonitors manager = (ServerMonitors)RemoteServerManager.getDefault().getServer("ServerMonitor");
					Vector vector = manager.getServicesStarted();
					int i = vector.size();
					for(int j = 0; j < i; j++) {
						if(!manager.getServiceStats((String)vector.elementAt(j)).getStartup()) {
							complete = false;
							break;
						}
					}
				
					STARTUP_COMPLETE = complete;
				}
			} catch (RemoteException e) {
				throw new PersistenceException(e);
			}
        
        return STARTUP_COMPLETE;
    }


    /**
     * Sets the org container search scope in the search session context.
     * If the search scope is already set to an OrgContainer or ExchangeContainer, uses that;
     * a scope pointing to another container is replaced by its parent or by the current user's org.
     * Without a scope, site admins and the no user case get the exchange; other users get their org.
     * Throws persistence exception if the current user is a non site admin with no org.
     * @throws PersistenceException, WTException, WTPropertyVetoException
     */
    private void setOrgContext() throws PersistenceException, WTException, WTPropertyVetoException {
        
    	WTContainerRef orgRef = WTContainerHelper.getOrgContainerSearchScope();
        WTPrincipal currentUser = null;
    	// Remember whether bypass was already on, so the finally block clears it only if this call
    	// set it. A caller's own bypass stays in force. While it is on, queries run while
    	// resolving the org skip this controller.
    	boolean bypassController = isBypassController();
    	try {
    		setBypassController();
    		
		if(orgRef == null){
			
			try {
				currentUser = SessionHelper.getPrincipal();
			
			} catch (Throwable t) {
				if(currentUser != null){
					System.out.println("Caught Throwable in setOrgContext() (1).  currentUser: " + currentUser);
					throw new WTException(t);
				}
				
				// no user in the context: the context is set to the exchange below
				if(VERBOSE) {
					System.out.println("########  setOrgContext setting context to site for no user case");
					t.printStackTrace();
				}
			}
			
			// Only a known user who is not a site admin gets restricted to an org.
			if(currentUser != null && !WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), currentUser)){
				if(SCOPE_NOT_SET_MSG_BEFORE){
					System.out.println("@@@@  Search scope not set by client.  Stack trace follows.  currentUser: " + (currentUser == null ? "NULL" : currentUser.getName()));
					Thread.dumpStack();
				}
				orgRef = getOrgOfCurrentUser();
				
                // When exceptions are off, or SEARCH_RESTRICT_EXCEPTION_GROUND is true, a null
                // orgRef falls through and is stored as the scope. searchScopeIsExchange then
                // returns false and the filter still applies.
                if(SEARCH_RESTRICT_EXCEPTION && orgRef == null) {
                	if(SEARCH_RESTRICT_EXCEPTION_GROUND){
    					System.out.println("@@@@  Search scope not set by client, and could not be retrieved from current user.  currentUser: " + (currentUser == null ? "NULL" : currentUser.getName()));
    					Thread.dumpStack();
	        			
	        		} else {	        			
	        			throw new PersistenceException("wt.inf.container.containerResource", containerResource.WOD_NO_ORG_FOR_LOCAL_SEARCH, null);
	        		}
				}
            } else {
            	
            	// no currentUser or site admin is taken to mean allow unrestricted search
            	orgRef = WTContainerHelper.getExchangeRef();
            	if ( VERBOSE ){
            	System.out.println("********  setOrgContext returning " + orgRef.getName() + " for user: " + (currentUser == null ? "NULL" : currentUser.getName()));
            	}
            }	
        } else {
            
            // if the org ref is a class other than an OrgContainer or ExchangeContainer, then an 
            // inappropriate container ref was set somewhere 
            if(orgRef instanceof WTContainerRef){
                Class aClass = ((WTContainerRef)orgRef).getReferencedClass();
                if(aClass != OrgContainer.class && aClass != ExchangeContainer.class) {
                	
                	// A scope on another container is moved up one level. The parent is kept only
                	// if it is an OrgContainer. An ExchangeContainer parent also falls back to the
                	// user's org.
                	orgRef = orgRef.getParentRef();
                	aClass = ((WTContainerRef) orgRef).getReferencedClass();
                	
                	if(((WTContainerRef) orgRef).getReferencedClass() != OrgContainer.class){
                    	if(SCOPE_NOT_SET_MSG_BEFORE){
	                    	System.out.println("@@@@  Search scope not set correctly by client. (Set to WTContainerRef that isn't OrgContainer or or ExchangeContainer)");
	                    	Thread.dumpStack();
                    	}
	            		orgRef = getOrgOfCurrentUser();
	            		
	                    if(SEARCH_RESTRICT_EXCEPTION && orgRef == null) {
	                    	if(SEARCH_RESTRICT_EXCEPTION_GROUND){
            					System.out.println("@@@@  Search scope not set by client, and could not be retrieved from current user. Client had set to WTContainerRef that isn't OrgContainer or or ExchangeContainer");
            					Thread.dumpStack();
            	        		
            	        	} else {
            	        		
                    			throw new WTException("wt.inf.container.containerResource", containerResource.WOD_INVALID_ORG_FOR_LOCAL_SEARCH, null);
                    		}
	            		}
                	}
                }
                
            }else{
            	// A scope that is not a WTContainerRef is replaced by the current user's org.
            	if(SCOPE_NOT_SET_MSG_BEFORE){
	            	System.out.println("@@@@  Search scope not set correctly by client. (Set to something other than WTContainerRef)");
	            	Thread.dumpStack();
            	}
        		orgRef = getOrgOfCurrentUser();	        		
        		
	            if(SEARCH_RESTRICT_EXCEPTION && orgRef == null) {
	            	if(SEARCH_RESTRICT_EXCEPTION_GROUND){
    					System.out.println("@@@@  Search scope not set by client, and could not be retrieved from current user.  Client had set to something other than WTContainerRef");
    					Thread.dumpStack();
    	        		
    	        	} else {
    	        		
            			throw new WTException("wt.inf.container.containerResource", containerResource.WOD_NOT_CONTAINER_REF, null);
            		}
        		}
            }

        }
    	} finally {
    		// Restore the caller's state before the scope is stored.
    		if (bypassController == false)
    			clearBypassController();
    	}
        
        // Runs after bypass is restored. orgRef may be null here if the user's org could not be
        // found and no exception was thrown.
        WTContainerHelper.setOrgContainerSearchScope(orgRef);
        
    }

    
    /**
     * Determines the org container of the current user.
     * If there is no user in the context, the exchange is returned.
     * A user with no org gets the exchange if a site admin; otherwise a PersistenceException is thrown.
     * If the user's org has no org container, the org is taken from the user's app containers.
     * @return WTContainerRef for user's org
     * @throws WTException, WTPropertyVetoException
     */      
    private WTContainerRef getOrgOfCurrentUser() throws WTPropertyVetoException, WTException {
        
    	// If the principal cannot be read, the exchange is returned.
    	WTPrincipal currentUser = null;
    	WTContainerRef orgRef = null;
		try {
			currentUser = SessionHelper.getPrincipal();
		} catch (Throwable t) {
			// if there is no user in the context, setting the search scope to the exchange
			if(currentUser == null){
				orgRef = WTContainerHelper.getExchangeRef();
				if(VERBOSE) {
					System.out.println("########  getOrgOfCurrentUser returning " + orgRef.getName() + " for no user case");
				}
    			return orgRef;

    		} else {
				System.out.println("Caught Throwable in getOrgOfCurrentUser() (1).  currentUser: " + currentUser);
				throw new WTException(t);   				
			}
		} 
		
		// A user with no organization gets the exchange only as a site admin. Any other such user
		// gets an exception.
		if(currentUser.getOrganization() == null){
			
			if(WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.getPrincipal())){
		    	orgRef = WTContainerHelper.getExchangeRef();
 			if ( VERBOSE ){
            	System.out.println("########  getOrgOfCurrentUser returning " + orgRef.getName() + " for user with no org that is site admin");
            	}
		    	return WTContainerHelper.getExchangeRef();

			} else {
				throw new PersistenceException("wt.inf.container.containerResource", containerResource.WOD_NO_ORG_FOR_USER, null);
			}
		}

		// An org with no org container falls back to the user's app containers. That lookup throws
		// when there are none or they belong to different containers.
		orgRef = WTContainerHelper.service.getOrgContainerRef(currentUser.getOrganization());
		if(orgRef == null){
			orgRef = getOrgFromAppContainers(currentUser);
		}
       	return orgRef;
    	
    }

    
    
    /** 
     * Retrieve the container for an unaffiliated org on demand user
     * based on the membership at site or an app container.
     * 
     * Use with caution!
     * 
    * @param currentUser
    * @return WTContainerRef 
    * @throws WTException
    */
    protected static WTContainerRef getOrgForUnaffiliatedOnDemandUser(WTPrincipal currentUser) throws WTException, WTPropertyVetoException {
    	
    	// Bypass is set for the duration, as in setOrgContext, and restored only if this call set
    	// it.
    	WTContainerRef orgRef = null;
        boolean bypassController = isBypassController();
    	try {
    		setBypassController();
    		WTOrganization organization = currentUser.getOrganization();
	    	WTContainerRef tempOrgRef = WTContainerHelper.service.getOrgContainerRef(organization);
	    		
			if(tempOrgRef != null){
				orgRef = tempOrgRef;
				
			} else { 

				// site admins, and any user before startup is complete, get the exchange
    			if(WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), currentUser) || !startupComplete()) {
    				orgRef = WTContainerHelper.getExchangeRef();

 
    			} else {
    				orgRef = getOrgFromAppContainers(currentUser);
    			}
			}

    	} finally {
    		if (bypassController == false)
    			clearBypassController();
    	}
    	
		if(VERBOSE){
			System.out.println("########  getOrgForUnaffiliatedOnDemandUser returning " + (orgRef == null ? "null" : orgRef.getName())  + " for user " + currentUser.getName());
		}
    	return orgRef;
    	
    }

    
    
    
    /**
     * Retrieve the container reference shared by all containers the user is an effective member of.
     * Throws a PersistenceException if there are no such containers or if they do not all share
     * the same container reference.
     * 
     * @param currentUser
     * @return WTContainerRef of retrieved container
     * @throws PersistenceException, WTException, WTPropertyVetoException
     */      
	private static WTContainerRef getOrgFromAppContainers(WTPrincipal currentUser) throws WTException, WTPropertyVetoException {
		
		WTContainerRef orgRef = null;
    	WTContainerRef tempOrgRef = null;
    	QueryResult qr = null;
		// The array has one slot per descendant. Slots for abstract or non-persistable descendants
		// stay null.
		ClassInfo actcls = WTIntrospector.getClassInfo(ContainerTeamManaged.class);			
		ClassInfo[] ci = actcls.getDescendentInfos();
		Class[] containerClasses = new Class[ci.length];
		for (int i=0;i<ci.length;i++)
		{
			ClassInfo cinfo = ci[i];
			if (cinfo.isConcrete()&&cinfo.isPersistable()) {
				Class cinfoClass = cinfo.getConcreteClass();
				containerClasses[i] = cinfoClass;		
			}
		}
		ContainerSpec spec = new ContainerSpec(containerClasses);
		spec.setUser(WTPrincipalReference.newWTPrincipalReference(currentUser));
		spec.setMembershipState(256);
		qr = WTContainerHelper.service.getContainers(spec);
		int size = qr.size();
		if(size == 0) {
			throw new PersistenceException("wt.inf.container.containerResource", containerResource.WOD_SUPPLIER_NOT_INVITED, null);
        }
		else {
			// Containers A and B both under org X give X. If B were under org Y, an exception is
			// thrown.
			for(int i = 0; i < size; i++) {
				WTContainedIdentified containedIdentified = (WTContainedIdentified)qr.nextElement();
				tempOrgRef = containedIdentified.getContainerReference();
				if(i==0){
					orgRef = tempOrgRef;
				}
				else if(!tempOrgRef.equals(orgRef)){				
					// all containers must share the same container reference
					throw new PersistenceException("wt.inf.container.containerResource", containerResource.WOD_MULTIPLE_ORG_USER, null);
				}
			}
		}
		
		return orgRef;
    }
        
    /**
     * Stored in the current MethodContext. The value itself is never read.
     */
    public static void setBypassController(){
    	MethodContext mc = MethodContext.getContext();
    	mc.put(BYPASS_CONTROLLER, "TRUE");
    }
    
    public static void clearBypassController(){
    	MethodContext.getContext().remove(BYPASS_CONTROLLER);
    }
    
    public static boolean isBypassController(){
    	return (MethodContext.getContext().get(BYPASS_CONTROLLER) != null);
    }
}
