/*
 * Purges users and groups from the Windchill principal cache so they are fetched again. invoke
 * resolves each DIRECTORY_REF by DN and each OBJECT_REF by UFID into one list of principals. For
 * each non-null principal it checks MODIFY access, logs the purge and removes the principal's
 * cache entry. For a group, the two private helpers first clear the cached parent-group maps of
 * its members and the cached member maps of its parents. When both parameter arrays are empty, the
 * whole cache is cleared instead, but only for the session administrator or a member of the
 * Exchange container's Administrators group.
 */
package wt.adapter;

import com.infoengine.object.factory.AdapterWebject;
import com.infoengine.object.factory.ParameterDef;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.object.factory.WebjectDef;
import com.infoengine.util.IEException;
import com.ptc.core.adapter.server.impl.SessionWebject;
import com.ptc.core.adapter.server.impl.TypeAwareWebjectDelegate;
import com.ptc.core.adapter.server.impl.implResource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.StandardOrganizationServicesManager;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalCache;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * The Purge-Cache ACT webject attempts to remove an object from the principal
 * cache in Windchill.
 * 
 * Input - one or more DIRECTORY_REFs specifying a user or group in an LDAP
 * directory - one or more OBJECT_REFs specifying a user or group object in
 * Windchill Output - none
 * 
 **/
@WebjectDef(
        name = "Purge-Cache",
        type = "ACT",
        description = "Purges user and group objects from the Windchill principal cache. Windchill\u2019s cache of users and groups optimizes Windchill\u2019s performance by minimizing the numberof requests it needs to make of the LDAP directory service. When LDAP entries defining Windchill users or groups are modified directly without using Windchill\u2019s user/group administration UI, information in the cache can become out of date. The Purge-Cache webject can be used to purge these out of date entries from the cache and force Windchill to reretrieve them from the LDAP directory service.Note: The Purge-Cache webject can only be executed by a Windchill administrator user, which means membership in the Exchange container\u2019s Administrators group.",
        parameters = {@ParameterDef(name = "DIRECTORY_REF",
                                    maxValues = -1,
                                    description = "Specifies the LDAP distinguished name of a user or group to be removed from the cache."),
                      @ParameterDef(name = "OBJECT_REF",
                                    maxValues = -1,
                                    description = "Specifies the UFID of a user or group to be removed from the cache.")
        }
)
public class PurgeCache implements AdapterWebject, SessionWebject,
        TypeAwareWebjectDelegate {

    private static final String RESOURCE = "com.ptc.core.adapter.server.impl.implResource";
    private static final String CLASSNAME = PurgeCache.class.getName();
    private static final String ACCESS_RESOURCE = "wt.access.accessResource";
    private static final Logger adapterLogger = LogR.getLogger("wt.adapter.verbose");

    // Loaded once by the static block; when wt.adapter.verbose is true, the shared logger is
    // raised to Level.ALL.
    private static WTProperties properties;
    static {
        try {
            properties = WTProperties.getLocalProperties();
            if (properties.getProperty("wt.adapter.verbose", false)) {
                adapterLogger.setLevel(Level.ALL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to read local properties makes the class fail to initialize, so the
            // webject cannot run at all.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Task invoke(Task task) throws WTException {
        Webject webject = task.getWebject();
        String[] directoryRefs = null;
        String[] objectRefs = null;

        try {
            // Validation runs before any parameter is read; an IEException from either step is
            // rethrown as a WTException that carries only its message.
            webject.validate(this.getClass(), task);

            directoryRefs = (String[]) webject.objectParamValue("DIRECTORY_REF");
            objectRefs = (String[]) webject.objectParamValue("OBJECT_REF");
        } catch (IEException e) {
            throw new WTException(e.getLocalizedMessage());
        }

        ArrayList<WTPrincipal> purgePrincipalList = new ArrayList<WTPrincipal>();

        // Each DN lookup result is added even when it is null; the purge loop skips null entries
        // instead of failing.
        for (String directoryRef : directoryRefs) {
            WTPrincipal purgeTarget = OrganizationServicesHelper.manager.getPrincipalByDN(directoryRef);

            purgePrincipalList.add(purgeTarget);
        }

        for (String objectRef : objectRefs) {
            // A UFID that resolves to a non-principal aborts the whole call here, before anything
            // has been purged, because purging starts only after both loops finish.
            Persistable obj = BasicWebjectDelegate.getObjectByUfid(objectRef);

            if (obj instanceof WTPrincipal) {
                purgePrincipalList.add((WTPrincipal) obj);
            } else
                throw new WTException(null, RESOURCE, implResource.NOT_A_PRINCIPAL, new Object[] { obj });
        }

        WTPrincipal requester = SessionHelper.manager.getPrincipal();
        // The requester's DN is used only in log messages; the admin test on the whole-cache path
        // compares the requester principal itself.
        String who = requester.getDn();

        WTPrincipalCache cache = StandardOrganizationServicesManager.getPrincipalCache();

        // The size is above zero whenever any reference was given, even if every DN lookup
        // returned null, so the admin-only whole-cache purge runs only when both arrays have zero
        // length.
        if (purgePrincipalList.size() > 0) {
            try {
                boolean v = adapterLogger.isInfoEnabled();

                Iterator<WTPrincipal> iterator = purgePrincipalList.iterator();
                while (iterator.hasNext()) {
                    WTPrincipal purgeTarget = iterator.next();

                    if (purgeTarget != null) {
                        // Access is checked per target, and a denial throws mid-loop. Targets
                        // earlier in the list stay purged, while later ones are left untouched.
                        AccessControlHelper.manager.checkAccess(purgeTarget, AccessPermission.MODIFY);

                        if (v) {
                            adapterLogger.info(CLASSNAME + ": purge '" + purgeTarget.getDn() + "' from principal cache by " + who);
                        }

                        // If oi is null, no cache entry is removed, but for a group the first
                        // helper still walks the group's current members through the organization
                        // service.
                        ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(purgeTarget);

                        if (purgeTarget instanceof WTGroup) {
                            // Both helpers read the cache under the group's oi, so they run before
                            // the group's own entry is removed.
                            removeCachedParentsFromMembers(cache, purgeTarget, oi);
                            removeCachedMembersFromParents(cache, purgeTarget, oi);

                            if (oi != null) {
                                cache.remove(oi);
                            }
                        }

                        else {
                            if (oi != null) {
                                cache.remove(oi);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // WTExceptions keep their type and message, while any other exception is wrapped
                // so the method only throws WTException.
                if (e instanceof WTException) {
                    throw (WTException) e;
                } else {
                    throw new WTException(e);
                }
            }
        } else {
            WTPrincipal administrator = SessionHelper.manager.getAdministrator();

            // The session administrator is let through directly; anyone else must belong to the
            // Exchange container's Administrators group, and a missing group counts as a denial.
            if (administrator == null || !requester.equals(administrator)) {
                ExchangeContainer exchangeContainer = WTContainerHelper.service.getExchangeContainer();
                WTGroup adminGroup = exchangeContainer.getAdministrators();
                if (adminGroup == null || !adminGroup.isMember(requester)) {
                    WTMessage msg = new WTMessage(RESOURCE,
                            implResource.NOT_ADMINISTRATOR,
                            new Object[] { requester.getName() });
                    // The denial is recorded as an access event on the Exchange container before
                    // the exception is thrown.
                    AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", exchangeContainer, AccessPermission.MODIFY, msg);

                    throw new NotAuthorizedException(null, RESOURCE, implResource.NOT_ADMINISTRATOR, new Object[] { requester.getName() });
                }
            }

            if (adapterLogger.isInfoEnabled()) {
                adapterLogger.info(CLASSNAME + ": purging entire principal cache by " + who);
            }

            // The null identifier is the whole-cache purge announced by the log line above.
            cache.remove(null);
        }

        // The webject produces no output, so an empty Task is returned.
        return new Task();
    }

    // Clears the full and immediate parent-group entries of every member of the group, so their
    // memberships are rebuilt. Members are taken from the cache maps and also from the
    // organization service.
    private void removeCachedParentsFromMembers(WTPrincipalCache cache, WTPrincipal thePrincipal, ObjectIdentifier oi) throws WTException {
        Map<?, ?> map = null;

        if (oi != null) {
            map = cache.getGroupMembers(oi);

            // The cached full member map is preferred; the immediate member map is the fallback
            // when the full one is absent.
            if ((map == null) || (map.keySet() == null)) {
                map = cache.getImmediateGroupMembers(oi);
            }

            if ((map != null) && (map.keySet() != null)) {
                // The map keys are the members' identifiers; the values are not used.
                for (ObjectIdentifier pi : (Set<ObjectIdentifier>) map.keySet()) {
                    cache.putParentGroups(pi, null);
                    cache.putImmediateParentGroups(pi, null);
                }
            }
        }

        // The service query also reaches members missing from the cache maps, and it still runs
        // when oi is null.
        Enumeration principals = OrganizationServicesHelper.manager.members((WTGroup) thePrincipal);

        while (principals.hasMoreElements()) {
            ObjectIdentifier pid = PersistenceHelper.getObjectIdentifier((WTPrincipal) principals.nextElement());

            // Members without an identifier have no cache key, so they are skipped.
            if (pid != null) {
                cache.putParentGroups(pid, null);
                cache.putImmediateParentGroups(pid, null);
            }
        }
    }

    // Does the reverse of the first helper: each parent group of this group gets its full and
    // immediate member maps cleared, so the purged group is dropped from their cached membership.
    private void removeCachedMembersFromParents(WTPrincipalCache cache, WTPrincipal thePrincipal, ObjectIdentifier oi) throws WTException {
        Map<?, ?> map = null;

        if (oi != null) {
            map = cache.getParentGroups(oi);

            if ((map == null) || (map.keySet() == null)) {
                // With no cached parent map, the parent groups are asked of the organization
                // service instead.
                map = OrganizationServicesHelper.manager.parentGroupMap((WTGroup) thePrincipal);
            }

            if ((map != null) && (map.keySet() != null)) {
                for (ObjectIdentifier pi : (Set<ObjectIdentifier>) map.keySet()) {
                    cache.putGroupMembers(pi, (Map) null);
                    cache.putImmediateGroupMembers(pi, (Map) null);
                }
            }
        }
    }
}
