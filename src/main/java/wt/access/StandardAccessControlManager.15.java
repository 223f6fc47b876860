package wt.access;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativeLockServerHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Folder;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class StandardAccessControlManager extends StandardManager
    implements AccessControlManager, AccessControlManagerSvr, Serializable
{

    private String describeForProfiler( WTPrincipal wtprincipal, String context, AdminDomainRef admindomainref, String stateName, AccessPermissionSet accesspermissionset, boolean result )
        throws WTException
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("principal=");
        // Access enforcement is turned off only to read the principal's display identifier. The
        // finally block restores the caller's previous setting even if the lookup throws.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            stringbuilder.append(wtprincipal.getUniqueDisplayIdentifier());
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        stringbuilder.append(",");
        stringbuilder.append(context);
        // The domain and the state are added only when present. The permission set must be
        // non-null because it is always dereferenced.
        if(admindomainref != null)
        {
            stringbuilder.append(",domain=");
            stringbuilder.append(AdministrativeDomainServerHelper.manager.getLogDomainPath(admindomainref));
            stringbuilder.append("(");
            stringbuilder.append(admindomainref);
            stringbuilder.append(")");
        }
        if(stateName != null)
        {
            stringbuilder.append(",state=");
            stringbuilder.append(stateName);
        }
        stringbuilder.append(",permissions=");
        stringbuilder.append(accesspermissionset.getDisplay());
        stringbuilder.append(", result=");
        stringbuilder.append(result);
        // Square brackets in the finished text, including those from the domain reference and the
        // permission display, become parentheses. For example, "[READ]" becomes "(READ)".
        String description = stringbuilder.toString().replace('[', '(').replace(']', ')');
        return description;
    }

    private void dispatchAccessEvent( String eventType, Object target )
        throws WTException
    {
        Object collection;
        // A single target is wrapped in a one-element list, so listeners always receive a
        // collection.
        if(target instanceof WTCollection)
            collection = (WTCollection)target;
        else
        {
            collection = new WTArrayList(1);
            ((WTCollection) (collection)).add(target);
        }
        // Listeners get an unmodifiable view of the targets.
        AccessControlEvent accesscontrolevent = new AccessControlEvent(eventType, CollectionsHelper.unmodifiableWTCollection(((WTCollection) (collection))));
        getManagerService().dispatchVetoableMultiObjectEvent(accesscontrolevent, accesscontrolevent.getEventKey());
    }

    private static AclCache getAclCache()
    {
        // The cache is created on the first call and reused afterwards. A RemoteException becomes
        // an unchecked MethodServerException.
        if(aclCache == null)
            try
            {
                aclCache = new AclCache();
            }
            catch(RemoteException remoteexception)
            {
                throw new MethodServerException("Unable to create acl cache", remoteexception);
            }
        return aclCache;
    }

    private QueryResult getAdHocEntries( AdHocControlled adhoccontrolled, WTPrincipalReference wtprincipalreference )
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec();
        queryspec.appendClassList(WTAclEntry.class, true);
        // The link class only joins the entries to the object through the "entry" role. It is not
        // selected, so each row holds just the entry.
        queryspec.appendClassList(AclEntryLink.class, false);
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", (ObjectIdentifier)wtprincipalreference.getKey()), FROM_INDEX);
        return PersistenceServerHelper.manager.expand(adhoccontrolled, "entry", queryspec, true);
    }

    private HashMap getAdHocEntries( WTCollection wtcollection, WTPrincipalReference wtprincipalreference )
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(WTAclEntry.class);
        // A null principal drops the principal filter, so entries for every principal of the
        // listed objects are returned.
        if(wtprincipalreference != null)
        {
            queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", (ObjectIdentifier)wtprincipalreference.getKey()), FROM_INDEX);
            queryspec.appendAnd();
        }
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", wtcollection.toIdArray()), FROM_INDEX);
        QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
        HashMap hashmap = new HashMap(queryresult.size());
        while(queryresult.hasMoreElements())
        {
            WTAclEntry wtaclentry = (WTAclEntry)queryresult.nextElement();
            ObjectReference objectreference = wtaclentry.getAclReference();
            // Entries are grouped into one list per ACL reference. Objects with no entries get no
            // key.
            ArrayList arraylist = (ArrayList)hashmap.get(objectreference);
            if(arraylist == null)
            {
                arraylist = new ArrayList();
                hashmap.put(objectreference, arraylist);
            }
            arraylist.add(wtaclentry);
        }

        return hashmap;
    }

    private WTCollection getAdHocEntries( AdHocControlled adhoccontrolled, String ownerKey )
        throws WTException
    {
        Object params[];
        // A null object and a non-persistent object are both rejected before any query runs.
        if(adhoccontrolled == null)
        {
            params = new Object[1];
            params[0] = "object";
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", params);
        }
        if(!PersistenceHelper.isPersistent(adhoccontrolled))
        {
            params = new Object[1];
            params[0] = IdentityFactory.getDisplayIdentity(adhoccontrolled);
            throw new WTInvalidParameterException(null, "wt.fc.fcResource", "7", params);
        }
        QuerySpec queryspec = new QuerySpec();
        queryspec.appendClassList(WTAclEntry.class, true);
        queryspec.appendClassList(AclEntryLink.class, false);
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        QueryResult queryresult = PersistenceServerHelper.manager.expand(adhoccontrolled, "entry", queryspec, true);
        WTHashSet wthashset = new WTHashSet(queryresult.size());
        // Access enforcement is off while deleted principals are checked, and restored in finally.
        // Entries whose principal is deleted are left out of the returned set.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            do
            {
                if(!queryresult.hasMoreElements())
                    break;
                WTAclEntry wtaclentry = (WTAclEntry)queryresult.nextElement();
                if(isPrincipalDeleted(wtaclentry.getPrincipalReference()))
                    continue;
                wthashset.add(wtaclentry);
            } while(true);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        return wthashset;
    }

    private HashMap getAdHocEntries( WTCollection wtcollection, String ownerKey )
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(WTAclEntry.class);
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", wtcollection.toIdArray()), FROM_INDEX);
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
        HashMap hashmap = new HashMap(queryresult.size());
        while(queryresult.hasMoreElements()) 
        {
            WTAclEntry wtaclentry = (WTAclEntry)queryresult.nextElement();
            ObjectReference objectreference = wtaclentry.getAclReference();
            // Each object maps to a map from principal to entry. Objects without entries for this
            // owner key are absent.
            HashMap hashmap1 = (HashMap)hashmap.get(objectreference);
            if(hashmap1 == null)
            {
                hashmap1 = new HashMap();
                hashmap.put(objectreference, hashmap1);
            }
            WTPrincipalReference wtprincipalreference = wtaclentry.getPrincipalReference();
            // Entries are keyed by principal within each object. A second entry for the same
            // principal replaces the first.
            hashmap1.put(wtprincipalreference, wtaclentry);
        }
        return hashmap;
    }

    private HashMap getAdHocEntries( WTCollection wtcollection, WTPrincipalReference wtprincipalreference, String ownerKey )
        throws WTException
    {
        WTArrayList wtarraylist = null;
        Iterator iterator = wtcollection.persistableIterator();
        do
        {
            if(!iterator.hasNext())
                break;
            AdHocControlled adhoccontrolled = (AdHocControlled)iterator.next();
            AclEntrySet aclentryset = adhoccontrolled.getEntrySet();
            // The in-memory entry set is checked first so that objects whose entry set has no
            // positive mask for the principal are never queried. When no object qualifies, an
            // empty map is returned and no query runs.
            if(aclentryset != null && !aclentryset.isEmpty() && aclentryset.hasPositiveMask(wtprincipalreference))
            {
                if(wtarraylist == null)
                    wtarraylist = new WTArrayList(wtcollection.size());
                wtarraylist.addElement(adhoccontrolled);
            }
        } while(true);
        if(wtarraylist == null)
        {
            HashMap hashmap = new HashMap();
            return hashmap;
        }
        QuerySpec queryspec = new QuerySpec(WTAclEntry.class);
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", (ObjectIdentifier)wtprincipalreference.getKey()), FROM_INDEX);
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", wtarraylist.toIdArray()), FROM_INDEX);
        QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
        HashMap hashmap1 = new HashMap(queryresult.size());
        while(queryresult.hasMoreElements()) 
        {
            WTAclEntry wtaclentry = (WTAclEntry)queryresult.nextElement();
            // One entry is kept per ACL reference. A later row for the same reference replaces the
            // earlier one.
            hashmap1.put(wtaclentry.getAclReference(), wtaclentry);
        }
        return hashmap1;
    }

    private WTAclEntry getAdHocEntry( AdHocControlled adhoccontrolled, WTPrincipalReference wtprincipalreference, String ownerKey )
        throws WTException
    {
        WTAclEntry wtaclentry = null;
        AclEntrySet aclentryset = adhoccontrolled.getEntrySet();
        if(aclentryset == null || aclentryset.isEmpty() || !aclentryset.hasPositiveMask(wtprincipalreference))
            return wtaclentry;
        QuerySpec queryspec = new QuerySpec();
        queryspec.appendClassList(WTAclEntry.class, true);
        queryspec.appendClassList(AclEntryLink.class, false);
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "owner", "=", ownerKey), FROM_INDEX);
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(WTAclEntry.class, "principalReference.key", "=", (ObjectIdentifier)wtprincipalreference.getKey()), FROM_INDEX);
        QueryResult queryresult = PersistenceServerHelper.manager.expand(adhoccontrolled, "entry", queryspec, true);
        // A principal has at most one entry per object and owner key. No match returns null, and
        // more than one match is an error.
        if(queryresult.size() == 1)
            wtaclentry = (WTAclEntry)queryresult.nextElement();
        else
        if(queryresult.size() > 0)
            throw new AdHocAclException("Internal error: Multiple ad hoc access control rules found for " + wtprincipalreference + " with owner key " + ownerKey);
        return wtaclentry;
    }

    private static Map<AdministrativeLockType, Long> getAdministrativeLockMasks()
        throws WTException
    {
        HashMap hashmap = new HashMap(1);
        // This map is the default handed to getMapping; the configured property values are what
        // get parsed below. Each value is a comma-separated list of permission keys.
        hashmap.put(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE, "0,9,10");
        Map map = AdministrativeLockServerHelper.getMapping(AdministrativeLockServerHelper.PropertyServiceKey.ACCESS, hashmap);
        Map map1 = new HashMap(map.size());
        Iterator iterator1 = map.entrySet().iterator();
        do
        {
            if(!iterator1.hasNext())
                break;
            Map.Entry entry = (Map.Entry)iterator1.next();
            String permissionKeys[] = ((String)entry.getValue()).split(",");
            AccessPermissionSet accesspermissionset = new AccessPermissionSet();
            String keys[] = permissionKeys;
            int i = keys.length;
            for(int j = 0; j < i; j++)
            {
                String key = keys[j];
                String trimmedKey = key.trim();
                // Empty keys are skipped, so "0,,9" or a trailing comma is tolerated. Any other
                // unknown key is logged and rethrown, which fails the whole map.
                if(!trimmedKey.isEmpty())
                    try
                    {
                        AccessPermission accesspermission = AccessPermission.toAccessPermission(trimmedKey);
                        accesspermissionset.add(accesspermission);
                    }
                    catch(WTInvalidParameterException wtinvalidparameterexception)
                    {
                        StringBuilder stringbuilder = new StringBuilder();
                        stringbuilder.append("StandardAccessControlManager fatal error: The property for administrative lock \"");
                        stringbuilder.append(((AdministrativeLockType)entry.getKey()).toString());
                        stringbuilder.append("\" contains invalid permission key \"");
                        stringbuilder.append(trimmedKey);
                        stringbuilder.append("\". ");
                        stringbuilder.append("No such permission exists.");
                        REPORT_LOGGER.error(stringbuilder.toString());
                        throw wtinvalidparameterexception;
                    }
            }

            // Each lock type maps to the net mask of its parsed permissions.
            map1.put(entry.getKey(), Long.valueOf(accesspermissionset.getNetPermissionMask()));
        } while(true);
        return map1;
    }

    private static AccessPermission getModifySecurityLabelPermission( String permissionKey )
    {
        AccessPermission accesspermission = null;
        try
        {
            accesspermission = AccessPermission.toAccessPermission(permissionKey);
        }
        catch(WTInvalidParameterException wtinvalidparameterexception)
        {
            // An unknown key is logged before being rethrown to the caller.
            SECURITY_LABELS_LOGGER.error((new StringBuilder()).append("StandardAccessControlManager fatal error: The wt.access.modifySecurityLabelsPermission property contains an invalid permission key \"").append(permissionKey).append("\". ").append("A permission does not exist for this key.").toString());
            throw wtinvalidparameterexception;
        }
        return accesspermission;
    }

    private long getApplicablePermissionsMask( Object object )
        throws WTException
    {
        long mask = 0L;
        // Objects that are not AccessControlled get a mask of 0.
        if(object instanceof AccessControlled)
        {
            // Folders in containers that let users configure access get every permission
            boolean useApplicablePermissions = true;
            if(object instanceof Folder)
            {
                WTContainer wtcontainer = WTContainerServerHelper.getContainer((WTContained)object, true);
                if(wtcontainer instanceof ContainerTeamManaged)
                {
                    ContainerTeamManaged containerteammanaged = (ContainerTeamManaged)wtcontainer;
                    useApplicablePermissions = !containerteammanaged.isAllowUserToConfigureAccess();
                }
            }
            // All other folders, and every other AccessControlled object, use the permissions
            // applicable to their class.
            if(useApplicablePermissions)
            {
                AccessPermissionSet accesspermissionset = AccessControlHelper.getApplicablePermissions(object.getClass());
                mask = accesspermissionset.getPermissionMask();
            } else
            {
                mask = AccessPermissionSet.ALL_PERMISSIONS;
            }
        }
        return mask;
    }

    private WTPrincipal getCurrentPrincipal()
        throws WTException
    {
        // The effective principal takes precedence over the session principal. If both are null,
        // an AccessControlException is thrown.
        WTPrincipal wtprincipal = SessionContext.getEffectivePrincipal();
        if(wtprincipal == null)
            wtprincipal = SessionHelper.manager.getPrincipal();
        if(wtprincipal == null)
            throw new AccessControlException(null, "wt.access.accessResource", "6", null);
        else
            return wtprincipal;
    }

    private Set<Long> getDomainsForAPRsUsingRolePrincipals( Set<WTRolePrincipal> rolePrincipals )
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec();
        try
        {
            queryspec.setDistinct(true);
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            // A veto from setDistinct is rethrown as a checked WTException.
            throw new WTException(wtpropertyvetoexception);
        }
        queryspec.appendClassList(AccessPolicyRule.class, false);
        queryspec.appendClassList(WTAclEntry.class, false);
        // Only the rule selector's owner id is selected, with distinct rows. The result is the set
        // of domain ids that own a matching rule.
        queryspec.appendSelectAttribute("selector.ownerRef.key.id", FROM_INDEX[0], false);
        // This joins each rule to the entries whose ACL reference is the rule's own id.
        queryspec.appendSearchCondition(new SearchCondition(AccessPolicyRule.class, "thePersistInfo.theObjectIdentifier.id", WTAclEntry.class, "aclReference.key.id"));
        queryspec.appendAnd();
        queryspec.appendSearchCondition(getRolePrincipalQS(rolePrincipals), 1, 0);
        QueryResult queryresult = PersistenceServerHelper.manager.query(queryspec);
        return getDomainIdsFromResults(queryresult);
    }

    private Set<Long> getDomainIdsFromResults( QueryResult queryresult )
        throws WTException
    {
        HashSet hashset = new HashSet(queryresult.size());
        while(queryresult.hasMoreElements()) 
        {
            Object row[] = (Object[])queryresult.nextElement();
            // Column 0 of each row holds the id as a BigDecimal. Duplicate ids collapse in the
            // set.
            long domainId = ((BigDecimal)row[0]).longValue();
            hashset.add(new Long(domainId));
        }
        return hashset;
    }

    private Set<AdminDomainRef> getDomainsUsingRolePrincipals( Iterator<WTKeyedMap.WTEntry> iterator, Set<WTRolePrincipal> rolePrincipals )
        throws WTException
    {
        // The rule domains are queried once, before the loop, even when the iterator is empty.
        Set<Long> ruleDomainIds = getDomainsForAPRsUsingRolePrincipals(rolePrincipals);
        HashSet hashset = new HashSet();
        while(iterator.hasNext()) 
        {
            WTKeyedMap.WTEntry wtentry = iterator.next();
            WTContainerRef wtcontainerref = (WTContainerRef)wtentry.getKeyAsReference();
            EnumeratorVector enumeratorvector = AdministrativeDomainHelper.manager.allDomainRefs(wtcontainerref, false);
            while(enumeratorvector.hasMoreElements()) 
            {
                AdminDomainRef admindomainref = (AdminDomainRef)enumeratorvector.nextElement();
                long ancestorIds[] = AdministrativeDomainServerHelper.manager.getAncestorDomainIds(admindomainref);
                int i = ancestorIds.length;
                int j = 0;
                while(j < i) 
                {
                    long ancestorId = ancestorIds[j];
                    // A domain is kept once any one of its ancestor ids belongs to a rule domain.
                    // The break stops the scan at the first match, so each domain is added once.
                    if(ruleDomainIds.contains(new Long(ancestorId)))
                    {
                        hashset.add(admindomainref);
                        break;
                    }
                    j++;
                }
            }
        }
        return hashset;
    }


    private static AclCache aclCache;
    /**
     * This index points a search condition at the first class appended to the query.
     */
    private static final int FROM_INDEX[] = {
        0
    };
    private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");

}
