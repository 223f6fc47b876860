/*
 * Filters organization-owned objects by whether the oid of their owning organization is one of the
 * filter specs, in include or exclude mode. The organization comes from the object's own
 * reference. If that is missing, it comes from the organization of the container's org container,
 * which is fetched through Server and cached per container for the life of the filter instance.
 * Validation marks specs that do not parse as WTOrganization oids, and organizations that cannot
 * be restored or are disabled. Both Server methods either run on the method server or forward the
 * call there.
 */
package wt.filter.common;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Filter on whether or not a given class of object has an organization specified
 * by the filter specs.
 */
@GenAsPersistable(superClass=IncludeOrExcludeStringFilter.class)
public class OrgFilter extends _OrgFilter
{
    static final long serialVersionUID = 1;
    
    /*
     * Cache of container oid to the oid of the organization owning that container.
     */
    private transient Map<ObjectIdentifier,ObjectIdentifier> cachedContainerToOrgMap = null;

    private static final Logger logger = LogR.getLogger(OrgFilter.CLASSNAME);
    
    public OrgFilter() throws WTException
    {
        initialize();
    }

    public static OrgFilter newOrgFilter() throws WTException
    {
        OrgFilter instance = new OrgFilter();
        return instance;
    }

    @Override
    public Class<?> getFilteredObjectRootClass()
    {
        return OrganizationOwned.class;
    }

    /**
     * Objects outside the filterable class pass in both modes. The owner's oid is compared
     * directly with the valid specs, without any local spec cache. An object with no resolvable
     * organization counts as not found.
     */
    @Override
    public boolean passesFilter(Object obj) throws WTException
    {
        if (!isFilterableClass(obj))
        {
            return true;
        }
        
        OrganizationOwned orgOwned = (OrganizationOwned)obj;
        ObjectIdentifier oid = getOrgOid(orgOwned);
        boolean found = false;
        if (oid != null)
        {
            found = getValidFilterSpecs().contains(oid.getStringValue());
        }
        return isIncludeFilter() ? found : !found;
    }
    
    /**
     * Works like building references from the specs, except that each spec must parse as a
     * WTOrganization oid. Specs that do not parse are skipped, and the remaining references are
     * inflated in one batch.
     */
    public WTSet getValidOrgs() throws WTException
    {
        Set<String> filterSpecs = getValidFilterSpecs();
        WTSet validObjects = new WTHashSet(filterSpecs.size());
        for (String specOid : filterSpecs)
        {
            ObjectIdentifier oid = parseOidString(specOid, WTOrganization.class);
            if (oid != null)
            {
                ObjectReference objRef = ObjectReference.newObjectReference(oid);
                validObjects.add(objRef);
            }
        }
        if (!validObjects.isEmpty())
        {
            CollectionsHelper.inflate(validObjects);
        }
        return validObjects;
    }

    /**
     * References without an identifier are dropped. A null or empty collection sets the specs to
     * null.
     */
    public void setFilterOrgs(WTCollection objs) throws WTException
    {
        Set<String> filterSpecOids = null;
        if (null != objs && !objs.isEmpty())
        {
            filterSpecOids = new HashSet<String>(objs.size());
            ObjectIdentifier oid;
            for (Iterator<?> i = objs.referenceIterator(); i.hasNext();)
            {
                oid = getObjectIdentifier((WTReference) i.next());
                if (oid != null)
                {
                    filterSpecOids.add(oid.getStringValue());
                }
            }
        }
        setFilterSpecs(filterSpecOids);
    }
    
    /**
     * Returns the organization oid, or null if neither the object nor its container yields one.
     */
    private ObjectIdentifier getOrgOid(OrganizationOwned orgOwned) throws WTException
    {
        if (null == orgOwned)
        {
            return null;
        }

        ObjectIdentifier oid = getObjectIdentifier(orgOwned.getOrganizationReference());

        /*
         * No organization set on the object: fall back to the organization
         * of its container, caching the result per container.
         */
        if (null == oid)
        {
            // Only contained objects have a container to fall back on.
            if (!(orgOwned instanceof WTContained))
            {
                return null;
            }

            WTContained containedObj = (WTContained) orgOwned;

            ObjectIdentifier containerOid = getObjectIdentifier(containedObj.getContainerReference());
            if (containerOid == null)
            {
                return null;
            }

            // The map is created on first use. Because the field is transient, a serialized copy
            // starts again with no cache.
            if (null == cachedContainerToOrgMap)
            {
                cachedContainerToOrgMap = new HashMap<ObjectIdentifier,ObjectIdentifier>();
            }

            // containsKey is used so that a container whose lookup returned null is also cached
            // and not looked up again.
            if (cachedContainerToOrgMap.containsKey(containerOid))
            {
                oid = cachedContainerToOrgMap.get(containerOid);
            }
            else
            {
                oid = Server.remoteGetOrgOidFromContainer(containedObj);
                cachedContainerToOrgMap.put(containerOid, oid);
            }
        }

        return oid;
    }

    @Override
    protected Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> validateFilterSpecs(Collection<String> oidStrings)
    {
        return Server.remoteValidateFilterSpecs(oidStrings);
    }
    
    public static final class Server implements RemoteAccess
    {
        private static final String SERVER_CLASS_NAME = Server.class.getName();

        /**
         * On the server, specs that pass the parse check are restored one by one. Any that are
         * disabled, or that fail to restore, are marked NON_EXISTENT. isDisabled starts true, so
         * any exception during restore or the cast also marks the spec. Errors are logged, and
         * whatever map was built up to that point is returned instead of an exception being
         * thrown.
         */
        public static Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> remoteValidateFilterSpecs(Collection<String> oidStrings)
        {
            if (oidStrings == null || oidStrings.isEmpty())
            {
                return null;
            }

            Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode> invalidCodes = null;
            try
            {
                if (RemoteMethodServer.ServerFlag)
                {
                    invalidCodes = IncludeOrExcludeStringFilter.validateOidStrings(oidStrings, WTOrganization.class);
    
                    for (String specOid : oidStrings)
                    {
                        // Specs already rejected by the parse check are not restored.
                        if (invalidCodes != null && invalidCodes.containsKey(specOid))
                        {
                            continue;
                        }
                        boolean isDisabled = true;
                        WTOrganization org = null;
                        try
                        {
                            ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(specOid);
                            org = (WTOrganization) PersistenceServerHelper.manager.restore(oid, true);
                            isDisabled = org.isDisabled();
                        }
                        catch (Throwable t)
                        {
                            logger.error(t.getLocalizedMessage(), t);
                        }
                        
                        if (isDisabled)
                        {
                            if (null == invalidCodes)
                            {
                                invalidCodes = new HashMap<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode>();    
                            }
                            invalidCodes.put(specOid, IncludeOrExcludeStringFilter.InvalidFilterElementCode.NON_EXISTENT);
                        }
                    }
                }
                else
                {
                    invalidCodes = (Map<String, IncludeOrExcludeStringFilter.InvalidFilterElementCode>) RemoteMethodServer.getDefault().invoke(
                            "remoteValidateFilterSpecs", SERVER_CLASS_NAME, null, new Class[]
                                    {Collection.class}, new Object[]
                                    {oidStrings});
                }
            }
            catch (Throwable e)
            {
                logger.error(e.getLocalizedMessage(), e);
            }
    
            return (invalidCodes == null || invalidCodes.isEmpty()) ? null : invalidCodes;
        }
        
        /**
         * Looks up the org container's organization with access enforcement turned off. The value
         * returned by setAccessEnforced(false) is put back in the finally block, so the
         * enforcement state after the call matches the state before it. On the client, the lookup
         * is forwarded to the method server.
         */
        public static ObjectIdentifier remoteGetOrgOidFromContainer(WTContained contained) throws WTException
        {
            if (contained == null)
            {
                return null;
            }
            
            ObjectIdentifier oid = null;
            try
            {
                if (RemoteMethodServer.ServerFlag)
                {
                    boolean created = false;
                    created = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
                        OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(contained);
                        if (orgContainer != null)
                        {
                            oid = IncludeOrExcludeStringFilter.getObjectIdentifier(orgContainer.getOrganizationReference());
                        }
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(created);
                    }
                }
                else
                {
                    oid = ((ObjectIdentifier) (RemoteMethodServer.getDefault().invoke(
                            "remoteGetOrgOidFromContainer", SERVER_CLASS_NAME, null, new Class[] {WTContained.class}, new Object[] { contained })));
                }
            }
            catch (Throwable t)
            {
                logger.error(t.getLocalizedMessage(), t);
                // An existing WTException is rethrown as it is; anything else is wrapped in a new
                // WTException.
                throw (t instanceof WTException) ? (WTException) t : new WTException(t);
            }
            return oid;
        }
    }
}
