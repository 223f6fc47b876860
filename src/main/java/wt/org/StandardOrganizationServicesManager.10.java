package wt.org;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.naming.NameNotFoundException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The default implementation of the OrganizationServicesManager.
 */

public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager,
        Serializable
{
    private static final String DISABLED_USER_PATTERN;
    private static final Logger logger;

    private static boolean FIRST_MATCH_WINS; 

    private class WhereToken
    {
        public WhereToken(int type, String value)
        {
            this.type = type;
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public boolean isOperand()
        {
            return type == 1;
        }

        private String value;

        private final int type;
    }
    private static DirectoryKey adminDirKey;
    

    /*
     * (non-Javadoc)
     * 
     * @see wt.org.OrganizationServicesManager#getPrincipalByDN(java.lang.String,
     *      java.lang.String, boolean)
     */
    @Override
    public WTPrincipal getPrincipalByDN(String principalDn, String repository, boolean findOrCreate) throws WTException
    {
        // Returns null for a null or empty DN. A principal without READ access also comes back as
        // null, so the caller cannot tell it from a missing one.
        logger.debug("getPrincipalByDN " + principalDn + " for service : " + repository);
        if (principalDn == null || principalDn.isEmpty())
        {
            return null;
        }

        WTPrincipal resultPrincipal = null;
        DirectoryKey directoryKey = null;

        //Before searching any principal determine the service , if request is to search using Service Name, then do
        // searching on provided service
        if (repository == null)
        {
           repository = OrganizationServicesHelper.ldapManager.getServiceForDn(principalDn);
        }
        logger.debug("service after checking among registered services is : " + repository);

        if (repository != null)
        {
            // Check if we have the principal referenced with DirectoryKey in cache
            directoryKey = new DirectoryKey(principalDn, repository);
            resultPrincipal = PrincipalCacheUtil.getPrincipal(directoryKey);
        }

        if (resultPrincipal == null)
        {
            // get the principal
            resultPrincipal = _readPrincipal(principalDn, repository, false);

            if (resultPrincipal != null)
            {
                // If principal is non-persistable or transient create one in persistable domain
                if (!PersistenceHelper.isPersistent(resultPrincipal))
                {
                    WTPrincipal persistablePrincipal = _getPersistable(resultPrincipal, findOrCreate);

                    // If persistable object is not found return transient object
                    if (persistablePrincipal == null)
                    {
                        return resultPrincipal;
                    }

                    resultPrincipal = persistablePrincipal;
                }

                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultPrincipal);

                // Update cache of principal is not present
                if (PrincipalCacheUtil.getPrincipal(oid) == null)
                {
                    PrincipalCacheUtil.cachePrincipal(oid, resultPrincipal);
                }

                // Update directory key if not present in cache
                if (directoryKey != null && PrincipalCacheUtil.getPrincipal(directoryKey) == null)
                {
                    PrincipalCacheUtil.cacheDirectoryKey(directoryKey, oid);
                }
            }
        }

        // If principal is not null, then check if read permission is granted for the principal
        if ((resultPrincipal != null) && (_hasAccess(resultPrincipal, AccessPermission.READ) == false))
        {
            resultPrincipal = null;
        }

        return resultPrincipal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see wt.org.OrganizationServicesManager#findRolePrincipalsRepresentingGroupInContext(wt.inf.container.WTContainerRef, wt.org.WTGroup)
     */
    @Override
    public Set<WTRolePrincipal> findRolePrincipalsRepresentingGroupInContext(WTContainerRef wtcontainerref, WTGroup group) throws WTException
    {
        return RolesHelper.findRolePrincipalsRepresentingGroupInContext(wtcontainerref, group);
    }

    /**
     * Returns the group's members resolved from their stored object ids. A null or empty id set
     * gives an empty enumeration.
     */
    protected Enumeration getMembersFromMembershipLink(WTGroup group)
    throws WTException {
        Enumeration result;        
        Set memberOids = MembershipLinkServerHelper.getMemberOids(group);
    
        if (memberOids != null && !memberOids.isEmpty()) {                        
            Vector persistables = new Vector(memberOids.size());            
            WTCollection memberReferences = new WTHashSet();
            for (Iterator iter = memberOids.iterator(); iter.hasNext();) {
                memberReferences.add(WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier)
                                                                                  iter.next()));
            }
            persistables.addAll(inflatedMembers(memberReferences));
            result = persistables.elements();            
        }        
        else {
            result = Collections.emptyEnumeration();
        }
        
        return result;
    }
    
    /**
     * Returns each group mapped to its member references, found through MembershipLink rows where
     * the group is role A. A group with no links is absent from the map rather than mapped to an
     * empty set. An empty input returns an empty map without querying. Every group must already be
     * persisted, since its object id is read.
     */
    protected Map<WTGroup, Set<WTPrincipalReference>> getMembersFromMembershipLink(Set<WTGroup> groups)
    throws WTException {
        Map<WTGroup, Set<WTPrincipalReference>> groupToMembers = new HashMap<WTGroup, Set<WTPrincipalReference>>(); 
       
        if (groups.size() == 0) {                        
            return groupToMembers;            
        }
        else {
            Map groupsById = new HashMap();
            long[] groupIds = new long[groups.size()];
            int i = 0;
            
            for (WTGroup group: groups) {
                // Keys of groupsById are Long, and the lookup below also uses a Long. Changing
                // either side to another numeric type makes get return null for every row.
                Long rid = group.getPersistInfo().getObjectIdentifier().getId();
                
                groupIds[i++] = rid;
                groupsById.put(rid, group);
            }
            
            QuerySpec spec = new QuerySpec();      
            int position = spec.appendClassList(MembershipLink.class, false);
    
            spec.appendSelectAttribute("roleAObjectRef.key.id", position, false);
            spec.appendSelectAttribute("roleBObjectRef.key.id", position, false);
            spec.appendSelectAttribute("roleBObjectRef.key.classname", position, false);
            
            ClassAttribute roleAId =
                new ClassAttribute(MembershipLink.class, "roleAObjectRef.key.id");
            
            // The int array selects class position 0, which is the MembershipLink entry appended
            // above.
            spec.appendWhere(new SearchCondition(roleAId,
                                                 "IN", 
                                                 new ArrayExpression(groupIds)),
                             new int[] {0});
                                              
            QueryResult result = PersistenceServerHelper.manager.query(spec);    
            
            Vector persistables = new Vector(result.size());            
            WTCollection membersByRef = new WTHashSet();
                
            try {
                while (result.hasMoreElements()) {
                    Object[] row = (Object[]) result.nextElement();
                    // Raw selected columns arrive as BigDecimal. The classname column rebuilds the
                    // member's ObjectIdentifier, and an unknown class name surfaces as a
                    // WTException.
                    Long groupId = ((BigDecimal) row[0]).longValue();
                    Long memberId = ((BigDecimal) row[1]).longValue();

                    Class type = Class.forName((String) row[2]);
                    WTPrincipalReference memberByRef = WTPrincipalReference.newWTPrincipalReference(
                                                                      ObjectIdentifier.
                                                                      newObjectIdentifier(type, memberId)
                                               );
                    // Accumulate into a flat set for later inflation
                    membersByRef.add(memberByRef);

                    // Add into the map of groupToMembers
                    WTGroup group = (WTGroup) groupsById.get(groupId);
                    
                    Set<WTPrincipalReference> members = groupToMembers.get(group);
                    
                    if (members == null) {
                        members = new HashSet<WTPrincipalReference>();
                        groupToMembers.put(group, members);
                    }
                    
                    members.add(memberByRef);
                    
                }
                
                // Next, inflate members found into a flat set
                persistables.addAll(inflatedMembers(membersByRef));
            }
            catch (ClassNotFoundException cnfe) {
                throw new WTException(cnfe);
            }
        }        
        
        return groupToMembers;
    }
    
    /**
     * Fires a vetoable MEMBERSHIP_CHANGE event for the group, carrying one principal reference per
     * persistable in inMap. A WTPropertyVetoException is rethrown wrapped in a WTException.
     */
    private void createAndDispatchMembershipChangeEvent(String changeType, WTHashSet inMap, WTGroup group)
    throws WTException {
        boolean dispatchEvent = true;
        
        try {
            // Dispatch is skipped only for the group that is the "roleGroups" team group of its
            // own ContainerTeamManaged container. When the container is not ContainerTeamManaged,
            // the left operand is already true, so the cast and team lookup on the right never
            // run.
            dispatchEvent = !(dispatchEvent &&
                              group.getContainer() instanceof ContainerTeamManaged) ||
                              !(group.equals(ContainerTeamHelper.service.
                                             findContainerTeamGroup((ContainerTeamManaged)
                                                                    group.getContainer(), null, "roleGroups")));
            
            if (dispatchEvent) {            
                Iterator eInMap = inMap.persistableIterator();
                WTCollection memberRefs = new WTHashSet(inMap.size());
                
                while (eInMap.hasNext()) {
                    WTPrincipal ref = (WTPrincipal) eInMap.next();
                    memberRefs.add(WTPrincipalReference.newWTPrincipalReference(ref));
                }                
                //create the event
                OrganizationServicesEvent powerEvent;            
                powerEvent = new OrganizationServicesEvent(this, "MEMBERSHIP_CHANGE",
                                                           group);
            
                //set the change
                powerEvent.setChangeType(changeType);
                powerEvent.setMemberRefs(memberRefs);
            
                //fire the event
                getManagerService().dispatchVetoableEvent(powerEvent, powerEvent.getEventKey());
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }            
    }

    /**
     * Finds disabled users matching a where clause limited to name, fullName, eMail and
     * organizationName "=" comparisons. Other attributes and operators are ignored. A null or
     * empty clause matches nothing.
     */
    private Enumeration _queryDisabledUsers(String whereClause) throws WTException
    {
        if ((whereClause != null) && !whereClause.equals(""))
        {

            // Parse the String into an array of operands & real names
            Object whereItems = null;
            ArrayList nameArray = new ArrayList();
            ArrayList<String> fullNameArray = new ArrayList<String>();
            boolean emailCriteria = false;
            boolean orgNameCriteria = false;
            boolean emailWildcard = false;
            boolean orgNameWildCard = false;
            whereItems = tokenizeWhereClause(whereClause);
            String operand = null;
            String value = null;
            for (ListIterator iter = ((Vector) whereItems).listIterator(); iter.hasNext();)
            {
                WhereToken wTok = (WhereToken) iter.next();
                // Tokens are read as triples: attribute, "=", value. If the token after an
                // attribute is not "=", it is consumed and the triple is dropped.
                if (wTok.getValue().equalsIgnoreCase("name") || wTok.getValue().equalsIgnoreCase("fullName") || wTok.getValue().equalsIgnoreCase("eMail") || wTok.getValue().equalsIgnoreCase("organizationName"))
                {
                    operand = wTok.getValue();
                    if (iter.hasNext())
                    {
                        wTok = (WhereToken) iter.next();
                        if (wTok.getValue().equals("="))
                        {
                            if (iter.hasNext())
                            {
                                wTok = null;
                                value = ((WhereToken) iter.next()).getValue();
                                // Surrounding single quotes are stripped. A value of only "''", or
                                // a lone "'", is skipped entirely.
                                if (value.startsWith("'") && value.endsWith("'"))
                                {
                                    if (value.length() > 2)
                                    {
                                        value = value.substring(1, value.length() - 1);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                if (operand.equalsIgnoreCase("name"))
                                {
                                    nameArray.add(value);
                                }
                                else if (operand.equalsIgnoreCase("fullName"))
                                {
                                    fullNameArray.add(value);
                                }
                                else if (operand.equalsIgnoreCase("eMail"))
                                {
                                    emailCriteria = true;
                                    if (value != null)
                                    {
                                        String valueTrimmed = null;
                                        valueTrimmed = value.replace(" ", "");
                                        // After removing spaces, a value that is empty or made
                                        // only of asterisks counts as a wildcard. For example, " *
                                        // * " becomes "**" and counts, while "*a*" does not.
                                        if (valueTrimmed.equals("") || valueTrimmed.matches("\\**"))
                                        {
                                            emailWildcard = true;
                                        }
                                    }
                                }
                                else if (operand.equalsIgnoreCase("organizationName"))
                                {
                                    orgNameCriteria = true;
                                    if (value != null)
                                    {
                                        String valueTrimmed = null;
                                        valueTrimmed = value.replace(" ", "");
                                        if (valueTrimmed.equals("") || valueTrimmed.matches("\\**"))
                                        {
                                            orgNameWildCard = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // E-mail or organization criteria other than a wildcard match no disabled users
            if ((emailCriteria && !emailWildcard) || (orgNameCriteria && !orgNameWildCard))
            {
                Set s = Collections.EMPTY_SET;
                return Collections.enumeration(s);
            }
            else
            {
            QuerySpec q = new QuerySpec(WTUser.class);
            int classPos = q.getFromClause().getPosition(WTUser.class);
            int[] claa = {classPos
            };

            // With no name criteria, every disabled user name is matched through the "*" pattern.
            if (nameArray.size() <= 0)
            {
                nameArray.add(new String("*"));
            }

            java.util.Iterator itr = nameArray.iterator();
            String name = null;
            q.appendOpenParen();
            while (itr.hasNext())
            {
                // Each name is prefixed with DISABLED_USER_PATTERN before wildcard translation.
                // The names are ORed inside parentheses, so the disabled=TRUE condition applies to
                // all of them.
                name = DISABLED_USER_PATTERN + itr.next();
                name = OrganizationServicesServerHelper.translateWildcards(name);

                SearchCondition sc = new SearchCondition(WTUser.class, "name", "LIKE", name, false);
                q.appendWhere(sc, claa);
                if (itr.hasNext())
                {
                    q.appendOr();
                }
            }
            q.appendCloseParen();
            q.appendAnd();

            SearchCondition sc2 = new SearchCondition(WTUser.class, "disabled", "TRUE");
            q.appendWhere(sc2, claa);

            QueryResult qr = PersistenceServerHelper.manager.query(q);
            // fullName is not queried in the database. Each disabled user is inflated and tested
            // in memory, and one matching pattern is enough to keep the user.
            if(fullNameArray.size() <= 0)
            	return qr;
            
            ObjectVector objectVector = new ObjectVector();
            while(qr.hasMoreElements()) {
            	WTUser user = (WTUser) qr.nextElement();
            	user.inflate();
            	String userFullName = user.getFullName();
            	boolean isFullNameMatching = false;
            	for(String fullName : fullNameArray) {
            		// A pattern that contains "*" but does not start with it gets a leading "*",
            		// so "Smi*" is tested as "*Smi*". A pattern with no "*" must match the whole
            		// full name, since Pattern.matches tests the entire string.
            		if (fullName.contains("*")
                        &&   !fullName.startsWith("*") )
            		{
            			fullName = "*" + fullName;
            		}
            		if(Pattern.matches(OrganizationServicesHelper.translateToRegEx(fullName), userFullName)) {
            			isFullNameMatching = true;
            			break;
            		}
            	}
            	if(isFullNameMatching)
            		objectVector.addElement(user);
            }
            return objectVector.elements();
            }
        }
        else
        {
            Set s = Collections.EMPTY_SET;
            return Collections.enumeration(s);
        }
    }

    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName) throws WTException
    {
        return _readPrincipal(dn, authenticationDomainName, false);
    }

    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName, boolean enforceFreshness) throws WTException
    {
        return _readPrincipal(dn , authenticationDomainName, enforceFreshness, false);
    }
 
    private WTPrincipal _readPrincipal(String dn, String authenticationDomainName, boolean enforceFreshness, boolean ignoreCache) throws WTException
    {
        // Access enforcement is turned off for the whole read, so cache, LDAP and repository
        // lookups are not filtered. The previous setting is restored in the finally block on every
        // return and throw.
        boolean accessBypassed = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            // first see if I can determine the content domain from the dn
            if (authenticationDomainName == null)
            {
              authenticationDomainName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("read principal '" + dn + "' from service " + authenticationDomainName);
            }
            boolean notOnLdap = false;

            WTPrincipal p = null;

            // if we have name of the content domain where the dn lives in
            // LDAP, use that.
            if (authenticationDomainName != null)
            {
                if (!ignoreCache)
                p = PrincipalCacheUtil.getPrincipal(new DirectoryKey(dn, authenticationDomainName));

                // The cached principal is returned only when freshness is not enforced, it is
                // non-null and it is inflated. Any other cached entry is evicted here, so the LDAP
                // read below replaces it. When ignoreCache is true, p stays null and nothing is
                // evicted.
                if (!(enforceFreshness || (p == null)) && p.isInflated())
                {
                    return p;
                }
                else if ((p != null))
                {
                    PrincipalCacheUtil.removePrincipal(p);
                }
                try
                {
                    ArrayList attributeList = new ArrayList(16);
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTUser.class)));
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTGroup.class)));
                    attributeList.addAll(Arrays.asList(OrganizationServicesServerHelper.getAttributeList(authenticationDomainName, WTOrganization.class)));
                    String[] attributes = (String[]) attributeList.toArray(new String[attributeList.size()]);

                    return OrganizationServicesHelper.ldapManager.queryPrincipalFromLdap(authenticationDomainName, dn, attributes);
                }
                catch (Exception e)
                {
                    Throwable t;
                    // Walks down nested WTExceptions to the first cause that is not a WTException.
                    // Only a NameNotFoundException at that depth counts as "entry absent from
                    // LDAP". Every other failure is rethrown unchanged, or wrapped once if it was
                    // not a WTException.
                    for (t = e; ((t != null) && (t instanceof WTException)); t = ((WTException) t).getNestedThrowable())
                    {
                        ;
                    }

                    if (t instanceof NameNotFoundException)
                    {
                        notOnLdap = true;
                    }
                    else
                    {
                        if (e instanceof WTException) throw (WTException) e;
                        else throw new WTException(e);
                    }
                }

            }

            // This must NOT be an else clause of the previous if, as if
            // principal is not found in the domain we indicated, it may be
            // stored as RNI
            if (notOnLdap || (authenticationDomainName == null))
            {
                // we could not find it based on the mapping; so try the
                // database
                if (authenticationDomainName == null)
                {
                    authenticationDomainName = getDefaultDirectoryService();
                }

                Repository repository = null;

                try
                {
                    repository = FederatableServerHelper.getRepository(DirContext.getDomain(authenticationDomainName));
                }
                catch (Exception e)
                {
                    // A failure to resolve the repository is reported as "not found", not as an
                    // error.
                    return null;
                }

                if (repository == null) return null;

                // dn is the key we use to index into the repository. that is
                // the 'name' for the
                // object in this particular domain.
                Ufid ufid = new Ufid(OrganizationServicesServerHelper.normalizeDn(dn), repository);

                WTPrincipal corresponding = (WTPrincipal) FederatableServerHelper.service.findCorrespondingObject(ufid);

                if (corresponding != null)
                {
                    // only users are reconnected from the repository
                    if (corresponding instanceof WTUser)
                        return autoReconnectUser((WTUser) corresponding, OrganizationServicesHelper.getUserAutoReconnectPreference());
                }
            }

            return null;

        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessBypassed);
        }
    }

    /**
     * Resolves a single principal. A value containing "=" is treated as a DN, and a value without
     * "*" is tried against internal groups and direct DN construction. Otherwise a search across
     * all services runs, and more than one match of the requested type raises
     * AmbiguousPrincipalException.
     */
    private WTPrincipal _queryPrincipal(Class type, String attribute, String value, DirectoryContextProvider cp, boolean findOrCreate)
    throws WTException {
        WTPrincipal resultInstance = null;

        PrincipalSpec igSpec = null;
    
        // search for groups as a first step
        if (attribute.equals("name") && 
           (value.indexOf('*') == -1)) {
            //Check if name is DN
            if (value.indexOf('=') != -1) {
                //Find out names of all services
                String repository = OrganizationServicesHelper.ldapManager.getServiceForDn(value);
                if (repository == null) {
                    //Search from default service
                    repository = getDefaultDirectoryService();                       
               }
                 // The DN path returns here without checking the result against the requested
                 // type.
                 return getPrincipalByDN(value, repository, findOrCreate);                
            }
 
            if (type.isAssignableFrom(WTGroup.class)) {
 
                ArrayList internalGroupsFound = new ArrayList();
                
                igSpec = cp.getInternalGroupsSearchCriteria();
                if (igSpec != null) {
                    // look though the 'cached' internal groups first
                    getInternalGroups(igSpec, value, internalGroupsFound);
                
                    WTPrincipal[] intGroupArray;
                    intGroupArray = (WTPrincipal[])
                        internalGroupsFound.toArray(new WTPrincipal[internalGroupsFound.size()]);

                    // The first matching internal group wins without any directory search. When
                    // none match, the criteria are cleared so the later searches do not gather
                    // internal groups again. They are restored near the end.
                    if (intGroupArray != null && intGroupArray.length > 0) {
                        return intGroupArray[0];
                    }
                    else {
                        // free the memory
                        cp.setInternalGroupsSearchCriteria(null);
                    }
                }                            
            }
        
            // determine the list of authentication domains that this context is 
            // associated with.
            String[] contentDomains = cp.getSupportingServices();
           
            //only if we have a single content or FIRST_MATCH_WINS, do we search
            //for the user to see if it in the first "onelevel" node
                if (!type.isAssignableFrom(WTPrincipal.class) && ((contentDomains.length == 1) || FIRST_MATCH_WINS)) {
                    WTPrincipal p = null;

                    //special case for the administrator
                    if (value.equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME) && adminDirKey != null)
                    {
                            String adminDn = adminDirKey.getDn();
                            int commaDex = adminDn.indexOf(',');
                            // The admin search base is the admin DN minus its first RDN. If that
                            // equals a service's base, the admin DN is read directly. A DN without
                            // a comma gives "", which matches no non-empty base.
                            String searchBase = commaDex == -1 ? "" : adminDn.substring(commaDex + 1);
                            String authenDomain = null;
                            for (int index = 0; index < contentDomains.length && cp.getSearchScope(contentDomains[index]).equals("onelevel"); index++)
                            {
                                authenDomain = contentDomains[index];
                                String domainSearchBase = cp.getSearchBase(authenDomain);
                                Object ro = null;
                                if (searchBase.equalsIgnoreCase(domainSearchBase))
                                {
                                    //then we know that this is the admin domain searching for default admin user
                                    ro = getPrincipalByDN(adminDn);
                                }
                                else
                                {
                                    Map attributeMap = OrganizationServicesHelper.getAttributeMap(contentDomains[index], type);
                                    ro = getPrincipalByDN((String) attributeMap.get(attribute) + '=' + FederationUtilities.escapeDn(value) + ',' + domainSearchBase);
                                }
                                if (ro != null)
                                {
                                    p = (WTPrincipal) ro;
                                    break;
                                }
                            }
                    }
                    else
                    {
                        //stop at the first "onelevel" service that holds the principal
                        String authenDomain=null;
                        // generate a dn. this assumes that attribute is unique
                        for (int i = 0; i < contentDomains.length && cp.getSearchScope(contentDomains[i]).equals("onelevel"); i++)
                        {
                            authenDomain=contentDomains[i];
                            // get the attribute and substitute in the dn. get
                            // the entry only if you find it; otherwise just
                            // fall back on a regular search
                            Map attributeMap = OrganizationServicesHelper.getAttributeMap(authenDomain, type);
                            Object ro = getPrincipalByDN((String) attributeMap.get(attribute) + '=' + FederationUtilities.escapeDn(value) + ',' + cp.getSearchBase(authenDomain), authenDomain, findOrCreate);
                            if (ro != null)
                            {
                                p = (WTPrincipal) ro;
                                break;
                            }
                        }
                    }
                    if( p != null)
                    {
                        return p;
                    }
                }

        }

        // if we're still here, search in all the domains    
    
        Enumeration qp = _queryPrincipals(type, attribute, value, cp, FIRST_MATCH_WINS, true);

        WTPrincipal foundPrincipal = null;
        while(qp.hasMoreElements()) {
            WTPrincipal entry = (WTPrincipal)qp.nextElement();

            // Entries not of the requested type are ignored. A second entry of that type makes the
            // name ambiguous.
            if (type.isAssignableFrom(entry.getClass())) {
                if (foundPrincipal == null) {
                    foundPrincipal = entry;
                } else {
                     AmbiguousPrincipalException ex = new AmbiguousPrincipalException(null,"wt.org.orgResource","18",new Object[] {value});
                    throw ex;
                }
            }
        }

        resultInstance = foundPrincipal;

        if (resultInstance != null) {

            // convert a NON persistent Principal object in case the coming Principal is stored in LDAP
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(resultInstance))
            {
                WTPrincipal newPersResultInstance;
                String repository = resultInstance.getRepository();
                String dn = resultInstance.getDn();
                // If principal is non-persistable or transient create one in
                // persistable domain
                if (!PersistenceHelper.isPersistent(resultInstance))
                {
                    newPersResultInstance = _getPersistable(resultInstance, findOrCreate);

                    // If persistable object is not found keep the transient object
                    if (newPersResultInstance != null)
                    {
                        resultInstance = newPersResultInstance;
                    }
                }

                // updates the two cache objects

                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultInstance);
                if (oid != null)
                {
                    // update Principal cache if the Principal is not present in cache
                    if (PrincipalCacheUtil.getPrincipal(oid) == null)
                        PrincipalCacheUtil.cachePrincipal(oid, resultInstance);

                    // Update directory key if not present in cache
                    DirectoryKey key = new DirectoryKey(dn, repository);
                    if (PrincipalCacheUtil.getPrincipal(key) == null)
                    PrincipalCacheUtil.cacheDirectoryKey(key, oid);
                }
            }
            else
            {
                ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(resultInstance);

                if (oid != null && PrincipalCacheUtil.getPrincipal(oid) == null)
                {
                    PrincipalCacheUtil.cachePrincipal(oid, resultInstance);
                }
            }

            // Check access permission
            if (_hasAccess(resultInstance, AccessPermission.READ) == false)
            {
                resultInstance = null;
            }
        }

        // if there were others, put them back.
        if (igSpec != null) {
            cp.setInternalGroupsSearchCriteria(igSpec);
        }
    
        return resultInstance;
    }
    
    private Enumeration _queryPrincipals( Class type,
                                          String attribute,
                                          String value,
                                          DirectoryContextProvider contextProvider,
                                          boolean firstContentOnly,
                                          boolean enforceAccess)
    throws WTException {
        // Builds the clause attribute='value' with the value escaped, so quotes inside it cannot
        // end the literal.
        return _queryPrincipals(type, attribute + "='" +
                                OrganizationServicesServerHelper.escapeCriteria(value) + "'",
                                contextProvider, firstContentOnly, enforceAccess);
    }

    private Enumeration _queryPrincipals( Class type,
                                          String whereClause,
                                          DirectoryContextProvider cp,
                                          boolean firstContentOnly,
                                          boolean enforceAccess )
    throws WTException
    {

        WTPrincipal[] result = _queryPrincipals( type, whereClause, cp, firstContentOnly );

        ObjectVector vec = new ObjectVector();
        for ( int i=0; i<result.length; i++ ) {
            vec.addElement( result[i] );
        }

        // The READ filter applies only when the caller asks for it and the session is enforcing
        // access.
        if ( enforceAccess && SessionServerHelper.manager.isAccessEnforced() ) {
            return AccessControlHelper.manager.filterObjects(
                _getDomainsForPrincipals(vec.getVector()), AccessPermission.READ).elements();
        }
        else {
            return _getDomainsForPrincipals(vec.getVector()).elements();
        }
    }


    private WTPrincipal[] _queryPrincipals(Class type, String attribute, String value,
                                           DirectoryContextProvider cp, boolean firstContentOnly)
    throws WTException
    {
        return _queryPrincipals(type, attribute + "='" +
                                OrganizationServicesServerHelper.escapeCriteria(value) + "'", cp, firstContentOnly );
    }

    /**
     * Services are searched in the order getSupportingServices returns them. With
     * firstContentOnly, the first service with any match decides the result, and that return holds
     * only the matches of that service.
     */
    private WTPrincipal[] _queryPrincipals( Class type,
                                            String whereClause,
                                            DirectoryContextProvider cp,
                                            boolean firstContentOnly )
    throws WTException
    {

        // effects:  search for all objects of type that match the where
        //           clause.  If firstContentOnly is true, only the
        //           matches of the first service that has any
        //           will be returned.

        ArrayList principalsFound = new ArrayList();

        PrincipalSpec igSpec = cp.getInternalGroupsSearchCriteria();
    
        // always look for the internal groups, even if the attribute is
        // not one of the name.
        if ((type.isAssignableFrom(WTGroup.class))
            && (igSpec != null)) {
            // get the 'all' groups search spec

            getInternalGroups(igSpec, null, principalsFound);

            cp.setInternalGroupsSearchCriteria( null );  // free the memory
        }
    
        // determine the list of authentication domains that this context is
        // associated with.
        String[] domains = cp.getSupportingServices();

        WTPrincipal[] s;

        for (int i=0; i<domains.length; i++) {
            s = _queryPrincipals(domains[i], type, whereClause, cp, false);
      
            if ((s.length > 0) && firstContentOnly) {
                return s;
            }

            for (int qq=0; qq<s.length; qq++) {
                principalsFound.add( s[qq] );
            }
        }

        if ( igSpec != null ) {
            cp.setInternalGroupsSearchCriteria( igSpec );
        }

        WTPrincipal[] tmp = (WTPrincipal[])principalsFound.toArray(new WTPrincipal[principalsFound.size()]);
        return tmp;
    }

}
