package wt.access;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.DomainAdministered;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativeLockHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.WTContained;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.services.StandardManager;
import wt.type.Typed;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/**
 * This is a StandardAccessControlManager Class. This class performs the access control
 * functionality.
 * Class provides the methods for inquiring, assigning, modifying and removing permissions
 * of subjects for controlled objects.
 *
 */

public class StandardAccessControlManager
extends StandardManager
implements AccessControlManager, AccessControlManagerSvr, Serializable {

    /**
     * Administrative permission.
     */
    private static final long ADMINISTRATIVE_MASK = AccessPermission.getPermissionMask(AccessPermission.ADMINISTRATIVE);

    /**
     * All permissions.
     */
    private static final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet(AccessPermission.ALL);

    /**
     * Used to cache the permissions for each AdministrativeLockType.
     */
    private static Map<AdministrativeLockType, Long> ADMIN_LOCK_MASKS = null;

    /**
     * Indicates whether or not agreements are enabled.
     */
    private static boolean agreementsEnabled;

    /**
     * Set to true when the security labels have been loaded into memory.
     */
    private boolean securityLabelsLoadComplete = false;

    /**
     * Gates logCaller in the mutating ad hoc methods, so caller stacks cost nothing unless trace
     * is on.
     */
    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");

    /**
     * Used to trace calls to getSurrogateAttributes made before startup completes.
     */
    private static final Logger API_EXECUTION_LOGGER = LogR.getLogger("wt.access.API.execution");

    /**
     * Lists attributes to be considered for surrogate instances (shallow copy of a persistent object)
     */
    @Override
    public Hashtable getSurrogateAttributes(Class classname) throws WTException {
        // Returns null, not an empty map, for classes that are not AccessControlled, so callers
        // must check for null.
        if (!AccessControlled.class.isAssignableFrom(classname)) return null;

        Hashtable map = new Hashtable();

        // Keys name the surrogate attribute and values give the persistent attribute path it is
        // read from. Only targetClassName differs from its source path.
        map.put("targetClassName", "thePersistInfo.theObjectIdentifier.classname");
        map.put("thePersistInfo.theObjectIdentifier.id", "thePersistInfo.theObjectIdentifier.id");

        //code that evaluates which additional attributes needed
        if ( AdHocControlled.class.isAssignableFrom(classname) ) {
            map.put("entrySet", "entrySet");
            map.put("blob$entrySet", "blob$entrySet");
        }
        if (DomainAdministered.class.isAssignableFrom(classname)) {
            map.put("domainRef.key.classname", "domainRef.key.classname");
            map.put("domainRef.key.id", "domainRef.key.id");
        }
        if (Ownable.class.isAssignableFrom(classname)) {
            map.put("ownership.owner.key.classname", "ownership.owner.key.classname");
            map.put("ownership.owner.key.id", "ownership.owner.key.id");
        }
        if (LifeCycleManaged.class.isAssignableFrom(classname)) {
            map.put("state.state", "state.state");
        }
        if ( SecurityLabeled.class.isAssignableFrom(classname) ) {
            map.put("securityLabels.internalValue", "securityLabels.internalValue");
            // Trace callers that ask for surrogate attributes before the security labels are loaded.
            if ( !securityLabelsLoadComplete )
                if ( API_EXECUTION_LOGGER.isTraceEnabled() ) {
                    StackTraceElement[] callee = Thread.currentThread().getStackTrace();
                    StringBuilder msg = new StringBuilder();
                    msg.append("getSurrogateAttributes() was called for the ");
                    msg.append(classname.getName());
                    msg.append(" class before StandardAccessControlManager.performStartupProcess() completed.");
                    msg.append(" Stack trace follows:\n");
                    for (StackTraceElement tmp : callee) {
                        msg.append(tmp);
                        msg.append('\n');
                    }
                    API_EXECUTION_LOGGER.trace(msg.toString());
                }
            // The further label-related attributes are needed only while the labels are not loaded
            // or when agreements are enabled.
            if ( !securityLabelsLoadComplete || agreementsEnabled ) {
                if (WTContained.class.isAssignableFrom(classname)) {
                    map.put("containerReference.key.classname", "containerReference.key.classname");
                    map.put("containerReference.key.id", "containerReference.key.id");
                }
                if (Iterated.class.isAssignableFrom(classname)) {
                    map.put("iterationInfo.branchId", "iterationInfo.branchId");
                    map.put("masterReference.key.id", "masterReference.key.id");
                }
                if (Workable.class.isAssignableFrom(classname)) {
                    map.put("checkoutInfo.state", "checkoutInfo.state");
                }
                if (Versioned.class.isAssignableFrom(classname)) {
                    map.put("versionInfo.identifier.versionId", "versionInfo.identifier.versionId");
                    map.put("versionInfo.identifier.versionLevel", "versionInfo.identifier.versionLevel");
                }
                if ( ViewManageable.class.isAssignableFrom(classname) ) {
                    map.put("view.key.id", "view.key.id");
                }
            }
        }

        if (Typed.class.isAssignableFrom(classname)) {
            map.put("typeDefinitionReference.key.branchId", "typeDefinitionReference.key.branchId");
        }
        // Needed so getAdminLockRestrictedPermissions can read the lock type from a surrogate.
        if (AdministrativelyLockable.class.isAssignableFrom(classname)) {
            map.put("administrativeLock.type", "administrativeLock.type");
        }
        return map;
    }

    @Override
    public AdHocControlled addPermission(AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key)
        throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null ) {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( perm == null ) {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerKey = key.toString();
        AccessPermissionSet perms = new AccessPermissionSet(perm);
        return addPermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled addPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        // An empty vector is rejected just like null, so a call can never add nothing.
        if ( ( perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
        }
        String ownerKey = key.toString();
        return addPermissions(obj, principalRef, perms, ownerKey);
    }

    @Override
   public AdHocControlled addPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key,long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
        }
        if ( ( perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
        }

        // The qualified owner key is the key text, a dot, then the owner id; key "K" with ownerId
        // 42 gives "K.42". An ownerId of 0 is rejected above, so the qualified form never ends in
        // ".0".
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return addPermissions(obj, principalRef, perms, ownerKey);
    }

    @Override
    public AdHocControlled copyPermissions( AdHocControlled parentObj, AdHocControlled childObj,
                                            AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerKey = key.toString();
        return copyPermissions(parentObj, childObj, ownerKey );
    }

    @Override
    public AdHocControlled copyPermissions( AdHocControlled parentObj, AdHocControlled childObj, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
        }
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return copyPermissions(parentObj, childObj, ownerKey);
    }

    @Override
    public AccessPermissionSet getAdminLockRestrictedPermissions(WTPrincipal principal, AdministrativelyLockable obj, boolean checkIncDirectAcls) throws WTException {
        if( principal == null )
        {
            Object[] paramObjs = { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }

        if( obj == null )
        {
            Object[] paramObjs = { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }

        // A principal with administrative permission is not restricted by the lock
        if( obj instanceof AccessControlled ) {
            // With checkIncDirectAcls set, only the policy ACL entries for this principal are
            // consulted, not the net permission mask. A missing policy ACL or entry set gives no
            // exemption.
            if( checkIncDirectAcls )  {
                long[] principalMasks;
                PolicyAcl pacl = getPolicyAcl((AccessControlled) obj);
                AclEntrySet readACL = pacl == null ? null : pacl.getEntrySet();
                if( readACL != null )
                {
                    principalMasks = readACL.getPermissionMasks( WTPrincipalReference.newWTPrincipalReference(principal), true );
                    // Bits set in principalMasks[0] count only if neither principalMasks[1] nor
                    // principalMasks[2] clears them. The principal is exempt only when the
                    // ADMINISTRATIVE bit survives. For example, with [0]=0b1100, [1]=0b0100 and
                    // [2]=0, the surviving bits are 0b1000.
                    if( ( principalMasks[0] & ~( principalMasks[1] | principalMasks[2] ) & ADMINISTRATIVE_MASK ) == ADMINISTRATIVE_MASK ) {
                        return new AccessPermissionSet();
                    }
                }
            }
            else {
                if( ( getNetPermissionMask( principal, (AccessControlled) obj, true, false, false) & ADMINISTRATIVE_MASK ) == ADMINISTRATIVE_MASK ) {
                    return new AccessPermissionSet();
                }
            }
        }

        // A lock type with no entry in the cache imposes no restriction, so an empty set is
        // returned.
        Long allowed = ADMIN_LOCK_MASKS.get(AdministrativeLockHelper.getAdministrativeLock(obj));
        if (allowed == null) {
            return new AccessPermissionSet();
        }
        // The restricted set is the complement of the allowed mask. For example, if the allowed
        // mask has only bits 0 and 2 set (0b0101), every other bit, including 0b1010, becomes
        // restricted.
        AccessPermissionSet restricted = new AccessPermissionSet(~allowed.longValue());
        // An allowed mask of -1 has every bit set, so its complement is 0 and nothing is
        // restricted.
        boolean everythingAllowed = (allowed.longValue() == -1);
        if( ! everythingAllowed ) {
            // Any restriction at all also marks ALL as restricted, because the principal no longer
            // holds every permission.
            restricted.add( AccessPermission.ALL );
        }
        return restricted;
    }

    @Override
    public AccessPermissionSet getPermissions( WTPrincipal principal, boolean useDomain, AccessControlled obj) throws WTException
    {
        // The caller's useDomain choice is kept and the final flag is false.
        return getPermissions(principal, useDomain, obj, false);
    }

    @Override
    public AccessPermissionSet getPermissions( WTPrincipal principal, AccessControlled obj) throws WTException
    {
        // This differs from the three-argument overload above only in the final flag, which is
        // true here and false there, and it always passes useDomain as false.
        return getPermissions(principal,false, obj, true);
    }

    /**
     * a mapping from objects to their permissions
     **/
    @Override
    public WTKeyedHashMap getPermissions( WTPrincipal principal, WTCollection objects ) throws WTException
    {
        return _getPermissions ( principal, objects, true );
    }

    @Override
    public EnumeratorVector getPermissions( AdHocControlled obj, WTPrincipalReference principalRef, AdHocAccessKey key ) throws WTException
    {
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerKey = key.toString();
        return getPermissions(obj, principalRef, ownerKey);
    }

     @Override
     public EnumeratorVector getPermissions( AdHocControlled obj, WTPrincipalReference principalRef, AdHocAccessKey key, long ownerId ) throws WTException
     {
         if ( key == null )
         {
             Object[] paramObjs = { "owner_key" };
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
         }
         if ( ownerId == 0 )
         {
             Object[] paramObjs = { "owner_id" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
         }
         String ownerKey = key.toString() + "."+ Long.toString(ownerId);
         return getPermissions( obj, principalRef, ownerKey );
     }

    @Override
    public AdHocControlled removePermission( AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( perm == null )
        {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerkey = key.toString();
        // The single permission is wrapped in a one-element vector so both forms share the
        // vector-based removal.
        Vector perms = new Vector(1);
        perms.add(perm);
        return removePermissions(obj, principalRef, perms, ownerkey);
    }


    @Override
    public AdHocControlled removePermission( AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( perm == null )
        {
            Object[] paramObjs = { "permission" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
        }

        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        Vector perms = new Vector(1);
        perms.add(perm);
        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, WTPrincipalReference principalRef, Vector perms, AdHocAccessKey key) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( (perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
        }
        String ownerKey = key.toString();

        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, WTPrincipalReference principalRef, Vector perms, AdHocAccessKey key, long ownerId) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( ownerId == 0 )
        {
            Object[] paramObjs = { "owner_id" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
        }
        if ( (perms == null || perms.size()==0) )
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
        }
        String ownerKey = key.toString() + "."+ Long.toString(ownerId);
        return removePermissions(obj, principalRef, perms, ownerKey);
    }


    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerKey = key.toString();
        return removePermissions(obj, ownerKey);
    }

    @Override
    public AdHocControlled removePermissions( AdHocControlled obj, AdHocAccessKey key, long ownerId ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        String ownerKey;
        boolean useFQPermission=false;
        // Unlike the other ownerId overloads, 0 is accepted here. It removes by the bare key and
        // sets useFQPermission instead of failing.
        if ( ownerId != 0 ) {
            ownerKey = key.toString() + "."+ Long.toString(ownerId);
        }
        else
        {
            ownerKey = key.toString();
            useFQPermission=true;
        }
        return removePermissions(obj, ownerKey, useFQPermission);
    }

    @Override
    public AdHocControlled setPermission(AdHocControlled obj, WTPrincipalReference principalRef, AccessPermission perm,
            AdHocAccessKey key) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (key == null) {
            Object[] paramObjs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if (perm == null) {
            Object[] paramObjs = {"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        // A set is done as a change that removes every permission (ALL_PERMISSION_SET) and then
        // grants only perm. Any earlier grants under this key are replaced, not merged. Passing
        // ownerId 0 selects the unqualified key.
        _changePermissions(obj, principalRef, ALL_PERMISSION_SET, new AccessPermissionSet(perm), key, 0);
        return obj;
    }

     @Override
     public AdHocControlled setPermission(AdHocControlled obj,
                                            WTPrincipalReference principalRef, AccessPermission perm,
                                            AdHocAccessKey key, long ownerId) throws WTException {
         if (API_CALLER_LOGGER.isTraceEnabled())
             logCaller();
         if (key == null) {
            Object[] paramObjs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if (ownerId == 0) {
            Object[] paramObjs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
        }
        if (perm == null) {
            Object[] paramObjs = {"permission"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        _changePermissions(obj, principalRef, ALL_PERMISSION_SET, new AccessPermissionSet(perm), key, ownerId);
        return obj;
    }

    @Override
    public AdHocControlled setPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key ) throws WTException
    {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if ( key == null )
        {
            Object[] paramObjs = { "owner_key" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        if ( perms==null || perms.size()==0)
        {
            Object[] paramObjs = { "permissions" };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
        }
        AccessPermissionSet newperms = new AccessPermissionSet();
        // Every element must be an AccessPermission; any other element fails the cast during
        // iteration. Duplicate permissions collapse in the set.
        for (AccessPermission perm : (Vector<AccessPermission>) perms) {
            newperms.add(perm);
        }

        // Replaces all permissions under the bare key with the given ones, as in the
        // single-permission setPermission.
        _changePermissions( obj, principalRef, ALL_PERMISSION_SET, newperms, key, 0);
        return obj;
    }

     @Override
     public AdHocControlled setPermissions( AdHocControlled obj, WTPrincipalReference principalRef,
                                            Vector perms, AdHocAccessKey key, long ownerId ) throws WTException
     {
         if (API_CALLER_LOGGER.isTraceEnabled())
             logCaller();
         if ( key == null )
         {
             Object[] paramObjs = { "owner_key" };
             throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
         }
         if ( ownerId == 0 )
         {
             Object[] paramObjs = { "owner_id" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", "23", paramObjs);
         }
         if ( perms==null || perms.size()==0)
         {
             Object[] paramObjs = { "permissions" };
             throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", paramObjs);
         }

         AccessPermissionSet newperms = new AccessPermissionSet();
         for (AccessPermission perm : (Vector<AccessPermission>) perms)
             newperms.add(perm);

         _changePermissions(obj, principalRef, ALL_PERMISSION_SET, newperms, key, ownerId );
         return obj;
    }

    @Override
    public String showPermissions( AdHocControlled obj ) throws WTException {
        if( obj == null )
        {
            Object[] paramObjs = { "obj" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", paramObjs);
        }
        StringBuffer buffer = new StringBuffer();
        // Entries are read from the database through AclEntryLink, not from the object's in-memory
        // entry set, so unsaved changes do not appear.
        Enumeration enumerator = PersistenceServerHelper.manager.expand(obj, "entry", AclEntryLink.class, true);

        QueryResult qr = (QueryResult)enumerator;
        while( qr.hasMoreElements() ) {
            WTAclEntry ae = (WTAclEntry)qr.nextElement();
            buffer.append( "        "+ae );

            // The separator goes only between entries, so there is no trailing newline, and an
            // object without entries yields "".
            if( qr.hasMoreElements())
                buffer.append( "\n" );
        }

        return buffer.toString();
    }

    @Override
    public Enumeration getEntries( AccessControlList accessList ) throws WTException
    {
        // Persistent lists are expanded from the database. A non-persistent AdHocControlled
        // returns its pending in-memory entries after validation.
        if( PersistenceHelper.isPersistent(accessList) ) {
            return PersistenceServerHelper.manager.expand(accessList, "entry", AclEntryLink.class, true);
        }
        else if( accessList instanceof AdHocControlled ) {
            AclEntrySet entries = ((AdHocControlled)accessList).getEntrySet();
            if( entries != null && ! entries.isEmpty() ) {
                entries.validate();
                return entries.getPendingEntries();
            }
        }
        // Anything else, or an empty entry set, returns an empty enumeration, never null.
        return new EnumeratorVector();
    }

}
