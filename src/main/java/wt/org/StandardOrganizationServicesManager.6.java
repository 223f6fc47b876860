package wt.org;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.org.electronicIdentity.ElectronicSignature;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
A service capable of reading principal attributes from LDAP directory services.

@see wt.org.OrganizationServicesManager
*/

public class StandardOrganizationServicesManager extends StandardManager
	implements OrganizationServicesManager, Serializable {

	/**
	Cache of principals.
	**/
	private static WTPrincipalCache principalCache;
	
	/**
		A comma separated String containing all supported user languages 
	**/
	private static String LANGUAGES;
	
	/**
	 	Indicating whether we use Structural organizations
	 **/
	private static boolean STRUCTURAL_ORGS_ENABLED;
	
    /**
    	Key in the transaction global map, set while a principal is marked for repair
    **/
    private static Object IGNORE_MISSING_DN;
    
    /**
     * createAttributeHolder instantiates this class reflectively, so it needs an accessible
     * no-argument constructor.
     */
    private static Class ATTRIBUTE_HOLDER_CLASS;	
    
    /**
     * Maps an organization name to the directory key of the top-level organization found for it.
     * It is shared by all instances and filled only by getOrganizationForUser.
     */
    private static Hashtable orgKeyTable;
	private static final Logger logger;


	/**
	Get a user's organization.
	@param principal the WTUser or WTGroup.
	@return the organization, if any, that is associated with the input
	principal.
	@exception wt.util.WTException
	**/

	public WTOrganization getOrganization(WTPrincipal principal)
		throws WTException {
		// The cached organization is tried first. When it is absent or fails the read check, it is
		// looked up again, and a result that still fails the check yields null rather than an
		// exception.
		WTOrganization org =
			PrincipalCacheUtil.getOrganization(principal);
		if (checkAccess(org, AccessPermission.READ)) {
			return org;
		} else if (principal instanceof WTUser) {
			org = getOrganizationForUser((WTUser) principal);
			if (checkAccess(org, AccessPermission.READ)) {
				return org;
			} else {
				return null;
			}
		} else {
			org = getOrganizationForGroup(principal);
			if (checkAccess(org, AccessPermission.READ)) {
				return org;
			} else {
				return null;
			}
		}
	}

	/**
	Get a user's organization.  This method bypasses access control.
	@param user the user .
	@return the organization, if any, that is associated with the input
	user.
	@exception wt.util.WTException
	**/

	private WTOrganization getOrganizationForUser(WTUser user)
		throws WTException {
		// org is the return object.
		WTOrganization org = null;
		String orgName = null;
		Enumeration e = null;
		// The adaptor configured for the user's repository takes precedence over the organization
		// name stored on the user.
		String repository = user.getRepository();
		if(repository != null){
			// Get the organization Adaptor to be used for user setting.
			orgName = OrganizationServicesHelper.getOrgAdaptorForService(repository);
		} 
		if(orgName == null){
			orgName = user.getOrganizationName();
		}
		// A null or blank name skips the name lookup and falls through to the structural or
		// no-organization handling.
		if (orgName != null && orgName.trim().length() > 0) {
			ObjectIdentifier oid=null;			
			// Holds a hit only when a previous lookup of this name stored a key and the cache
			// still holds a WTOrganization under it. Otherwise the directory is queried again.
			DirectoryKey key=(DirectoryKey) orgKeyTable.get(orgName);
			if(key != null){
				WTPrincipal p=PrincipalCacheUtil.getPrincipal(key);
				if(p != null && (p instanceof WTOrganization)){
					WTOrganization cachedOrg=(WTOrganization) p;
					PrincipalCacheUtil.cacheUsersOrganization(user,cachedOrg);
					return cachedOrg;
				}
			}
			e = _queryPrincipals(WTOrganization.class, "name",
				orgName,
				OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null),
				true, false);
			while (e.hasMoreElements()) {
				WTOrganization ne = (WTOrganization) e.nextElement();
				// Only top-level organizations (no superior) count. Subordinates with the same
				// name are ignored, but two top-level matches make the name ambiguous and throw.
				if (ne.getSuperior() == null) {
					if (org == null) {
						org = ne;
					} else {
						AmbiguousPrincipalException ape =
							new AmbiguousPrincipalException(null,
								"wt.org.orgResource",
								"18",
								new Object[] {orgName});
						throw ape;
					}
				}
			}
			if (org != null) {
				// A non-persistent org is made persistent first, because its object identifier is
				// the cache key.
				if (!PersistenceHelper.isPersistent(org)) {
					org = (WTOrganization) this._getPersistable(org, true);
				} 
				//need to add org to cache, based on oid
				oid = PersistenceHelper.getObjectIdentifier(org);
				WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
				if(pCache == null)
					PrincipalCacheUtil.cachePrincipal(oid, org);
				PrincipalCacheUtil.cacheUsersOrganization(user, org);
				// Record the directory key under the org name so the next lookup of this name
				// resolves through the cache check above without a query.
				DirectoryKey key1 = new DirectoryKey(org.getDn(), 
					org.getRepository());
				PrincipalCacheUtil.cacheDirectoryKey(key1, 
					PersistenceHelper.getObjectIdentifier(org));
				orgKeyTable.put(orgName,key1);
			} else {
				return null;
			}
		} else if(STRUCTURAL_ORGS_ENABLED){
			return getStructuredOrganization(user);
		} else {
			ObjectIdentifier uid = user.getPersistInfo().getObjectIdentifier();
			if (principalCache.hasUserWithoutOrg(uid))
				return null;
		}
		return org;
	}	
	
	
	
	private WTOrganization getStructuredOrganization(WTPrincipal principal) throws WTException
	{
		Enumeration structuredOrgs;
		WTContainerRef wc = WTContainerHelper.getExchangeRef();
		DirectoryContextProvider dcp;
		String dn;
		int ind;

		// Without an exchange container, the default directory context is searched.
		if(wc == null)
			dcp = OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null);
		else
		{
			dcp = wc.getContainer().getContextProvider();
		}
		// Candidates are organizations with any supportingServices value.
		structuredOrgs =
				this.queryPrincipals(WTOrganization.class, "supportingServices='*'", dcp);

		if((dn = principal.getDn()) == null)
			return null;

		// strip the first unescaped RDN to get the parent dn
		do
		{
			// Strip the first RDN to get the parent dn, for example "cn=Smith\, J,ou=eng,o=acme"
			// becomes " J,ou=eng,o=acme" on the first pass and then "ou=eng,o=acme". A comma
			// preceded by a backslash is part of the value, so scanning continues. A dn with no
			// comma has the empty root as its parent.
			ind = dn.indexOf(',');
			if(ind == -1)
			{
				dn = "";
				break;
			}
			if(ind < 1 || dn.charAt(ind-1) != '\\')
			{
				dn = dn.substring(ind+1);
				break;
			}
			dn = dn.substring(ind+1);
		}
		while (true);//escaped -> substring again

		// The parent dn is normalized the same way as the search bases so the string comparisons
		// below line up.
		dn = OrganizationServicesServerHelper.normalizeDn(dn);
		while(structuredOrgs.hasMoreElements())
		{
    		WTOrganization org = (WTOrganization)structuredOrgs.nextElement();
    		String[] services = org.getSupportingServices();

    		for(int j = 0; j < services.length; j++)
    		{
        		String service = services[j];
        		String scope = org.getSearchScope(service);
				String base = OrganizationServicesServerHelper.normalizeDn(org.getSearchBase(service));
				// Services lacking a search base or scope cannot place the principal and are
				// skipped.
				if(base != null && scope != null)
        		{
	        		// && binds tighter than ||, so an org matches when its search base equals the
	        		// parent dn under any scope, or lies above it under "subtree" scope. For
	        		// example, base "o=acme" matches parent "ou=eng,o=acme" only with subtree
	        		// scope. The first matching org in enumeration order wins.
	        		if(base.equals(dn) || scope.equalsIgnoreCase("subtree") && dn.endsWith(","+base))
	        		{
						if (!PersistenceHelper.isPersistent(org)) 
						{
							org = (WTOrganization) this._getPersistable(org, true);
							//need to add org to cache, based on oid
							ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(org);
							WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
							if(pCache == null)
								PrincipalCacheUtil.cachePrincipal(oid, org);
						} // end if (!org.isPersisted())
						PrincipalCacheUtil.cacheUsersOrganization(principal, org);
						return org;
	        		}
        		}
    		}
		}
		return null;
	}
	
	/**
	Get a group's organization.  This method bypasses access control.
	@param group the group.
	@return the organization, if any, that is associated with the input
	group.
	@exception wt.util.WTException
	**/

	private WTOrganization getOrganizationForGroup(WTPrincipal group)
		throws WTException {
		try
		{
			// If the object is stored in LDAP, ask the LDAP server for
			// the information.
			if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
				String dn = group.getDn();
				if (dn == null)
					return null;
				String service = group.getRepository();
				if (service == null) // assume service is first suffix of dn.
					service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
				// get the dn prefix needed to qualify the org dn.
				String orgDnName = (String) OrganizationServicesHelper.getAttributeMap(
					service, WTOrganization.class).get("name");

				// Walk up the ancestors of the group's dn. Stop at the root, at a dn with no '=',
				// or once the parent belongs to a different service than the group. The first
				// ancestor whose RDN attribute is the one mapped to the org name, and which reads
				// back as a WTOrganization, is returned.
				while (true) {
					dn = _getParentDn(dn);
					if (dn.equals(""))
						break;
					int index = dn.indexOf('=');
					if (index == -1)
						break;
					String serv =
					OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
					if (!service.equalsIgnoreCase(serv))
						break;
					String attr = dn.substring(0, index).trim();
					if (attr.equalsIgnoreCase(orgDnName)) {
						WTPrincipal org = _readPrincipal(dn, service);
						if (org != null && org instanceof WTOrganization) {
							WTOrganization realOrg = (WTOrganization) org;
							if (!PersistenceHelper.isPersistent(realOrg)) {
								realOrg = (WTOrganization) this._getPersistable(realOrg, true);
								//need to add org to cache, based on oid
								ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(realOrg);
								WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
								if(pCache == null)
									PrincipalCacheUtil.cachePrincipal(oid, realOrg);
							} // end if (!org.isPersisted())
							PrincipalCacheUtil.cacheUsersOrganization(group, realOrg);
							return realOrg;
						}
					}
				} // end while
				// No ancestor qualified, so the group is recorded as having no organization and
				// null is returned.
				ObjectIdentifier uid=group.getPersistInfo().getObjectIdentifier();
				principalCache.addUserWithoutOrgs(uid);
			} else // stored in container not LDAP
			{
				// A principal not stored in LDAP must be a WTGroup here. Any exception, including
				// a failed cast, leaves through the catch as a WTException.
				OrgContainer cont = WTContainerHelper.service.getOrgContainer(
					(WTGroup) group);
				if (cont == null)
					return null;
				WTOrganization org = cont.getOrganization();
				if (!PersistenceHelper.isPersistent(org)) {
					org = (WTOrganization) this._getPersistable(org, true);
					//need to add org to cache, based on oid
					ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(org);
					WTPrincipal pCache = (WTPrincipal) PrincipalCacheUtil.getPrincipal(oid);
					if(pCache == null)
						PrincipalCacheUtil.cachePrincipal(oid, org);
				} 
				PrincipalCacheUtil.cacheUsersOrganization(group, org);
				return org;
			}
		}catch(Exception ex)
		{
			// A WTException passes through unchanged and any other exception is wrapped, the same
			// pattern used by the service lookups below.
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}
		return null;
	}

	/**
	Find an organization by its name.
	@param name the name.
	@param context the directory context.
	@return an organization with the given name.
	@exception wt.util.WTException
	**/

	public WTOrganization getOrganization(String name,
		DirectoryContextProvider context) throws WTException {
		return (WTOrganization) _queryPrincipal(WTOrganization.class,
			"name", name,
			context, false);
	} // end getOrganization()

	/**
	Find one or more organizations by its name.
	@param name the name.
	@param context the directory context.
	@return an enumeration of <tt>WTOrganization</tt> objects with the
	given name.
	@exception wt.util.WTException
	@see #getOrganization(String,DirectoryContextProvider)
	**/

	public Enumeration getOrganizations(String name,
		DirectoryContextProvider context) throws WTException {
		return _queryPrincipals(WTOrganization.class, "name", name, context,
			false, true);
	} // end getOrganizations()
	
	/**
	Find a list of organizations using wildcards in the given organization
	key.
	@param name the attribute to search on.
	@param wildcarded_key the name of the organization to search for.  This string
	can contain wildcards.
	@param context the directory context.
	@return an enumeration of <tt>WTOrganization</tt>'s.
	@exception wt.util.WTException
	**/

	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key,
		DirectoryContextProvider context) throws WTException
	{
		Enumeration e = null;
		String like = OrganizationServicesServerHelper.translateSQLWildcards(wildcarded_key);
		e = _queryPrincipals(WTOrganization.class, name, like,
		 context, false, true);
		return e;
	} // end findLikeOrganizations()
	
	/**
	Find a list of organizations using wildcards in the given organization
	key.
	@param name the attribute to search on.
	@param wildcarded_key the name of the organization to search for.  This string
	can contain wildcards.
	@param context the directory context.
	@param allServices <tt>true</tt> to search the subtree, <tt>false</tt> to search one level.
	@return an enumeration of <tt>WTOrganization</tt>'s.
	@exception wt.util.WTException
	**/

	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key, DirectoryContextProvider context,
		boolean allServices) throws WTException
	{
		return findLikeOrganizations(name, wildcarded_key, context, allServices, true);
	}
	public Enumeration findLikeOrganizations(String name,
		String wildcarded_key, DirectoryContextProvider context,
		boolean allServices, boolean allowDuplicates) throws WTException
	{
		Enumeration e = null;
		String like = OrganizationServicesServerHelper.translateSQLWildcards(wildcarded_key);
		// wrap the context to set the search scope
		String scopeString = allServices ? "subtree" 
			: "onelevel";
		GenericDirectoryContextProvider scopeContext = new GenericDirectoryContextProvider(
			context, new String[] { scopeString } );
		e = _queryPrincipals(WTOrganization.class, name, like,
		 scopeContext, false, allowDuplicates);
		return e;
	} // end findLikeOrganizations()
	
	/**
	Finds the superior organization for the specified organization.
	@param org The organization whose superior is to be obtained
	@return the superior, or null if none is found.
	@see OrganizationServicesManager#getSubordinates(WTOrganization)
	**/
	public WTOrganization getSuperior(WTOrganization org)
			throws WTException 
	{
	   // An organization is not a WTUser, so unless its organization is cached this resolves
	   // through the group path: the nearest readable ancestor entry mapped as an organization.
	   return (WTOrganization)getOrganization((WTPrincipal)org);
	
	} // end getSuperior()


	/**
	Finds the subordinate organizations for the specified organization.
	@param org The organization whose subordinates are to be returned
	@return the subordinates.
	@see wt.org.OrganizationServicesManager#getSuperior(WTOrganization)
	**/
	public Enumeration getSubordinates(WTOrganization org)
			throws WTException 
	{
		ObjectVector orgs = new ObjectVector();
		// A disabled organization, or one without a dn or repository, has no subordinates and
		// yields an empty enumeration.
		if(org.isDisabled()){
			return orgs.elements();
		}
		try {
			DirectoryKey key=null;
			String dn=org.getDn();
			String repository=org.getRepository();
			if(dn == null || repository == null){
				return orgs.elements();
			}
			//get the orgs one level below this organization
			Enumeration e=findLikeOrganizations("name","*",org,false,false);
			if(e != null){
				while(e.hasMoreElements()){
					WTPrincipal p=(WTPrincipal) e.nextElement();
					if(!orgs.contains(p))
						orgs.addElement(p);
				}
				key=new DirectoryKey(dn,repository);
				WTPrincipal orgInCache=PrincipalCacheUtil.getPrincipal(key);
				if(orgInCache==null){
					if(!PersistenceHelper.isPersistent(org)){
						org=((WTOrganization) this._getPersistable(org,true));
					} 
					PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(org),org);
				}
			}
			e=getDomainsForPrincipals(orgs,AccessPermission.READ);
			return e;
		} catch(Exception ex){
			throw new WTException(ex);
		}
		
	} // end getSubordinates()
	
	
	/**
	 * Get the service of default directory context
	 * @return a service, or null if there is no default adapter
	 **/
	public String getDefaultDirectoryService() throws WTException
	{
		try
		{
			String jp=DirContext.getDefaultJNDIAdapter();
			if(jp == null)
				return null;
			return DirContext.getPrimaryName(jp);
		}catch(Exception e)
		{
			if(e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e);
		}
	}
	
	/**
     * Get all available service ids, as understood by
     * <code>DirContext</code>.
     *
     * @return an array of the names of all available services
     * @exception WTException on error
     */
    public String[] getDirectoryServiceNames() throws WTException
    {
    	try
    	{
    		// The display names come back in the same order as the service ids.
    		String result[] = OrganizationServicesHelper.ldapManager.getAllServices();
    		String names[] = new String[result.length];
    		for(int i = 0; i < result.length; i++)
    		{
    			names[i] = DirContext.getDisplayName(result[i]);	
    		}
    		return names;
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    /**
     * Get the display name of the LDAP service.
     *        
     * @param id service name
     * @return String display name
     * @exception WTException on error
     */
    public String getDirectoryServiceName(String id) throws WTException
    {
    	try{
    		return DirContext.getDisplayName(id);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    /**
     * Get the name of the directory service of the given dn.
     *        
     * @param dn dn
     * @return String service name
     * @exception WTException on error
     */
    public String getDirectoryServiceNameByDn(String dn) throws WTException
    {
    	try
    	{
    		return DirContext.getJNDIAdapterOfDN(dn);    
        }
        catch(Exception e)
        {
        	if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
        }
    }
    
    /**
     * Get DN from specific Directory Service
     *        
     * @param id service name
     * @return String dn
     * @exception WTException on error
     */
    public String getDirectoryServiceDn(String id) throws WTException
    {
    	try{
    		return DirContext.getDn(id);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
    
    public String getDirectoryServiceOfDn(String dn) throws WTException
    {
    	try{
    		return DirContext.getJNDIAdapterForDN(dn);
    	}catch(Exception e)
    	{
    		if(e instanceof WTException)
    			throw (WTException)e;
    		throw new WTException(e);
    	}
    }
        
    
    
	/**
	 * Get the directory service based on the name of the service
	 * @param name of the service
	 * @return matched directory service
	 * @exception OrganizationServicesException if there is no matched service
	 **/
	public DirectoryService getDirectoryService(String name) throws WTException
	{
		try{
			String jp=DirContext.getPrimaryName(name);
			// An unknown service name is reported with the name as the message argument.
			if(jp == null)
				throw new OrganizationServicesException(null,
						"wt.org.orgResource", "31", new Object[]{name});
			String bs=DirContext.getJNDIAdapterSearchBase(jp);
			String sc=DirContext.getJNDIAdapterSearchScope(jp);
			return new DirectoryService(jp,bs,sc);
		}catch(Exception ex)
		{
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}
	}

	/**
	 * Get the dn for a name under the search base of the service.
	 * @param name the name
	 * @param type the principal class
	 * @param service the service, default service if null
	 * @return dn name, null if can not be found.
	 **/
	public String getDnForName(String name, Class type, String service) throws WTException
	{
		try{
			if(service == null)
				service=getDefaultDirectoryService();
			String attr=(String) OrganizationServicesHelper.getAttributeMap(service,type).get("name");
			// When the name attribute is "dn" or the task object, the name already is the dn and
			// is returned as given.
			if(attr.equalsIgnoreCase("dn") || attr.equalsIgnoreCase(LdapServices.TASK_OBJECT)){
				return name;
			} else {
				String obj=DirContext.getJNDIAdapterSearchBase(service);
				// A service without a search base yields null instead of a partial dn.
				if(obj == null)
					return null;
				// For example, attribute "uid", name "jdoe" and search base "ou=people,o=acme"
				// give "uid=jdoe,ou=people,o=acme".
				String ret=attr+'='+FederationUtilities.escapeDn(name)+','+obj;
				return ret;
			}
		}catch(Exception ex){
			if(ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}		
	}

	public AttributeHolder createAttributeHolder() throws WTException
	{
		try{
			return (AttributeHolder)ATTRIBUTE_HOLDER_CLASS.newInstance();
		}catch(Exception e)
		{
			throw new WTException(e);
		}
	}
	
 
    /**
     * Method for returning an enumeration of locale-objects, holding the user languages. 
     * @return Enumeration of supported user language Locale-Objects
    **/
    public Enumeration getUserLanguages() throws WTException{
		EnumeratorVector result = new EnumeratorVector();
		
		if(LANGUAGES != null)
		{
			Locale locale = null; 
			String token = null;
			
			// Each comma-separated entry splits on "_" into language, country and variant. For
			// example, "de,en_US,ja_JP_JP" gives Locale("de"), Locale("en","US") and
			// Locale("ja","JP","JP"). A null LANGUAGES gives an empty enumeration.
			StringTokenizer st = new StringTokenizer(LANGUAGES, ",", false);
			while(st.hasMoreElements())
			{
				token = st.nextToken();
				StringTokenizer stl = new StringTokenizer(token, "_", false);
				int tcount = stl.countTokens();
				if(tcount == 1)
				{
					locale =  new Locale(token, "");
				}else
				if(tcount == 2)
				{
					String lang = stl.nextToken();
					String country = stl.nextToken();
					locale =  new Locale(lang, country);
										
				}else
				if(tcount == 3)
				{
					String lang = stl.nextToken();
					String country = stl.nextToken();
					String variant = stl.nextToken();
					locale =  new Locale(lang, country, variant);					
				}
				
				result.addElement(locale);
				if(logger.isDebugEnabled())
					logger.debug("added language " + locale.getDisplayName());
			}
		}
		return result;
	}
    
         
     public ObjectReference setUserElectronicIdentificationEnabled(
    		 ObjectReference e_id, boolean isEnabled) throws WTPropertyVetoException, WTException {
    	 ElectronicSignature esignature = (ElectronicSignature)e_id.getObject();
    	 
    	 // The signature is written only when its state changes. A fresh reference is returned
    	 // either way.
    	 if(esignature.isActive() != isEnabled){
    		 esignature.setActive(isEnabled);
    		 PersistenceServerHelper.manager.update(esignature);
    		 // Refresh so the returned reference carries the persisted state.
    		 esignature = (ElectronicSignature)PersistenceHelper.manager.refresh(esignature);
    	 }
    	 
    	 e_id = ObjectReference.newObjectReference(esignature);
    	 
    	 return e_id;
     }
     
     
     public Hashtable getUserElectronicIdentificationInfo(boolean showEnabledOnly, WTUser user) throws PropertyVetoException, QueryException, WTException {
         Hashtable e_id_set = new Hashtable(10);
         Object result = queryUserElectronicIdentification(showEnabledOnly, user);
         QueryResult e_idents = null;
     	 // A null query result gives an empty table, while zero rows give null, so callers must
     	 // handle both. Entries are keyed by signature name, so a later signature with the same
     	 // name replaces an earlier one.
     	 if( result != null ){
             e_idents = (QueryResult) result;
             if( e_idents.size() == 0 ){
             	e_id_set = null;
             }else{
             	//populate a Hashtable of ElectronicIdentificationInfo objects
             	while(e_idents.hasMoreElements()){
             		ElectronicSignature esignature = (ElectronicSignature)e_idents.nextElement();
             		ElectronicIdentificationInfo e_id = populateElectronicIdentificationInfo(esignature);
             		// Signatures for which no info object could be built are left out.
             		if(e_id != null){
             			e_id_set.put(esignature.getName(), e_id);
             		}
         		}
             }
         }
         return e_id_set;
     }
     
     public WTPrincipal setRepairNeededToTrue(WTPrincipal principal) throws WTException
     {
         WTPrincipal lockedPrincipal = null;
         Transaction t = new Transaction();
         // Access enforcement is off for the whole repair and is restored in the finally block,
         // even on failure.
         boolean old=SessionServerHelper.manager.setAccessEnforced(false);
         try {
             // The principal is put under IGNORE_MISSING_DN before the transaction starts, so it
             // is in place for the lock, refresh and update below.
             Transaction.getGlobalMap().put(IGNORE_MISSING_DN,principal);
             t.start();
             PersistenceServerHelper.manager.lock(principal,10,2);
             lockedPrincipal = (WTPrincipal)PersistenceHelper.manager.refresh(principal);
             // Cached members and parents are dropped only when the flag changes from false to
             // true. A principal already flagged is just written again.
             boolean ex = lockedPrincipal.isRepairNeeded();
             lockedPrincipal.setRepairNeeded(true);
             PersistenceServerHelper.manager.update(lockedPrincipal);
             if(!ex)
             {
            	if(lockedPrincipal instanceof WTOrganization)
            		PrincipalCacheUtil.removePrincipal((WTPrincipal)null);
            	else
            	{
           			// remove the principal from the cached members of its parents
            		_removeCachedMembersFromParents(lockedPrincipal);
            		// remove the cached parents of the principal
            		_removeCachedParents(lockedPrincipal);
            		PrincipalCacheUtil.removePrincipal(lockedPrincipal);
            	}
             }
             t.commit();
         	// Clearing t tells the finally block that the commit succeeded, so no rollback runs.
         	t=null;
         }catch(Exception e)
         {
                throw new WTException(e);
         }
         finally {
                 if(t!=null)
                         t.rollback();
                 SessionServerHelper.manager.setAccessEnforced(old);
         }
         return lockedPrincipal;
     }
     
     public Hashtable getUserElectronicIdentification(boolean showEnabledOnly, WTUser user) throws QueryException, WTException {
         Hashtable e_id_set = new Hashtable(10);
         Object result = queryUserElectronicIdentification(showEnabledOnly, user);
         QueryResult e_idents = null;
     	 if( result != null ){
             e_idents = (QueryResult) result;
             if( e_idents.size() == 0 ){
             	e_id_set = null;
             }else{
             	//populate a Hashtable of ElectronicSignature objects
             	while(e_idents.hasMoreElements()){
             		ElectronicSignature esignature = (ElectronicSignature)e_idents.nextElement();
             		e_id_set.put(esignature.getName(), esignature);
         		}
             }
         }
         return e_id_set;
     }
	
     public WTUser resolveUserByEmail(String attrValue) throws WTException
     {
    	 WTUser user = null;
    	 ArrayList matches = resolveUserByEmail(attrValue, false);
    	 if(matches != null)
    	 {
    		 // More than one user with this address is logged together with the matches and thrown
    		 // as ambiguous. No match returns null.
    		 if(1 < matches.size())
    		 {
    			 if(logger.isDebugEnabled())
    				 logger.debug("More results than expected <"+matches.size()+">");
    			 StringBuffer msg = new StringBuffer();
    			 msg.append("\n").append(new PropertyDisplayName( WTUser.class.getName(), "eMail" )).append(": ").append(attrValue);
    			 AmbiguousPrincipalException ex = new AmbiguousPrincipalException( null, "wt.org.orgResource", "AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY", null);
    			 OrganizationServicesServerHelper.logAmbiguousPrincipalException(ex, msg.toString(), new WTArrayList(matches));
    			 throw ex;
    		 }
    		 if(1 == matches.size())
    			 user = (WTUser)matches.get(0);
    	 }
    	 return user;
     }

	public ArrayList createPendingUser(String userName) throws WTException {
		// Uses the same lookup as resolveUserByEmail, with the flag set to true, and returns every
		// match.
		return resolveUserByEmail(userName, true);
	}

}
