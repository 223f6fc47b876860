package wt.access;

import com.ptc.core.meta.common.CorrectableException;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.events.KeyedEvent;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pom.PersistentObjectManager;
import wt.pom.UniquenessException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.type.TypeModificationEvent;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class StandardAccessControlManager
    extends StandardManager implements AccessControlManager, AccessControlManagerSvr, Serializable
{
    /**
     * Compared with the class name of a principal's object id to detect role principals.
     */
    private static final String WTROLEPRINCIPAL_CLASSNAME = WTRolePrincipal.class.getName();

    /** Security Labels configuration, used to tell whether a type is used for agreements **/
    private SecurityLabelsConfiguration slConfig;

    private static final Logger EVENT_LOGGER = LogR.getLogger("wt.access.evaluation.events");
    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

    /**
     * When true, adding permissions to persistent objects requires an active transaction.
     */
    private static boolean VALIDATE_TRANSACTION;

    /**
     * Current identifier factory which can be used to get type identifiers for a given type
     */
    private static final IdentifierFactory IDENTIFIER_FACTORY;

    /**
     * Service Event Listener class, specific to this implementation
     */
    class TypeModificationEventListener extends ServiceEventListenerAdapter
    {
        /**
         * Constructor
         *
         * @param service - name of the service being listened to
         */
        public TypeModificationEventListener(String service)
        {
            super(service);
        }

        /**
         * Handles TypeModificationEvent event passed to it
         *
         * @param theEvent The event to listen to - needs to be of type TypeModificationEvent if processing is to take place
         *
         * @throws WTException - if the type change is not allowed, this exception will contain that information.
         */
        @Override
        public void notifyVetoableEvent(Object theEvent) throws WTException
        {
            // Events that are not keyed are ignored. The KeyedEvent cast is used only for the
            // debug log.
            if (!(theEvent instanceof KeyedEvent))
            {
                return;
            }

            KeyedEvent event = (KeyedEvent) theEvent;

            if (theEvent instanceof TypeModificationEvent)
            {
                TypeModificationEvent tEvent = (TypeModificationEvent) theEvent;

                if (EVENT_LOGGER.isDebugEnabled())
                {
                    EVENT_LOGGER.debug("TypeModification Event Listener: " + theEvent + ", type=" + tEvent.getEventType() + ", event target = " + event.getEventTarget());
                }
                if (!tEvent.isTargetAType())
                {
                    // This is for something other than a type.  Will not be supported
                    //
                    return;
                }

                String eventType = tEvent.getEventType();

                // Only pre-delete and pre-rename events are checked.
                if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType) || TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                {
                    // Reject deleting or renaming a type that is used for Security Label agreements
                    //
                    Map target = (Map) tEvent.getEventTarget();
                    String theTypename = null;
                    // A delete carries the type's name under TYPE_NAME. A rename carries the name
                    // still in use under OLD_TYPE_NAME.
                    if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType))
                    {
                        theTypename = (String) target.get(TypeModificationEvent.EVENT_DATA_KEYS.TYPE_NAME);
                    }
                    else if (TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                    {
                        theTypename = (String) target.get(TypeModificationEvent.EVENT_DATA_KEYS.OLD_TYPE_NAME);
                    }

                    // Without a factory the type cannot be checked, so the change is refused
                    // rather than allowed.
                    if(IDENTIFIER_FACTORY == null)
                    {
                        EVENT_LOGGER.error("TypeModification Event Listener: Unable to get an IdentifierFactory to find the TypeIdentifier for type named: " + theTypename);
                        throw new WTException("Can't get an IdentifierFactory to identify the type being modified: "+theTypename);
                    }
                    else
                    {
                        Identifier identifier = null;
                        // A failed lookup leaves identifier null, which reaches the warning branch
                        // below and lets the change proceed.
                        try
                        {
                            identifier = IDENTIFIER_FACTORY.get(theTypename);
                        }
                        catch (Exception e)
                        {
                            if(EVENT_LOGGER.isDebugEnabled())
                            {
                                EVENT_LOGGER.debug("Exception occurred while getting the TypeIdentifier for the type name: " + theTypename + ".  The exception is: " + e);
                            }
                        }

                        if (identifier instanceof TypeIdentifier)
                        {
                            // See if the typename is a TypeIdentifier and if it is one of the Security Labels or not
                            //
                            TypeIdentifier typeId = (TypeIdentifier) identifier;
                            String name = typeId.getTypename();
                            if (EVENT_LOGGER.isDebugEnabled())
                            {
                                EVENT_LOGGER.debug("TypeModification Event Listener: Affected type " + theTypename + " is identified as type named: " + name);
                            }

                            // This uses the outer instance's configuration, so it needs the
                            // enclosing manager's slConfig to be set.
                            if (slConfig.isTypeUsedForAgreements(typeId))
                            {
                                // Try to get a displayable name
                                //
                                try
                                {
                                    // The localized name is used only when it is non-empty.
                                    // Otherwise the message shows the internal type name.
                                    String localizedName = TypedUtility.getLocalizedTypeName(typeId, SessionHelper.getLocale());
                                    if (localizedName != null && !localizedName.isEmpty())
                                    {
                                        name = localizedName;
                                    }
                                }
                                catch (WTException e)
                                {
                                    if (EVENT_LOGGER.isDebugEnabled())
                                    {
                                        EVENT_LOGGER.debug("Exception caught while trying to get name for type: " + typeId + ", exception is: " + e);
                                    }
                                }

                                // If we got this far, stop the delete or rename and throw an exception
                                //
                                Object[] args = new Object[]
                                {
                                    name
                                };

                                // Reject deleting the type
                                //
                                if (TypeModificationEvent.EVENT_TYPES.PRE_DELETE_TYPE.name().equals(eventType))
                                {
                                    // The display name is the single message argument for both the
                                    // delete and the rename message.
                                    throw new CorrectableException("wt.access.accessResource", "45", args);
                                }

                                // Reject renaming of the type
                                //
                                if (TypeModificationEvent.EVENT_TYPES.PRE_RENAME_TYPE.name().equals(eventType))
                                {
                                    throw new CorrectableException("wt.access.accessResource", "46", args);
                                }
                            }
                        }
                        else
                        {
                            // Unknown type, so output a warning, and move on
                            //
                            if (EVENT_LOGGER.isEnabledFor(Level.WARN))
                            {
                                EVENT_LOGGER.warn("TypeModification Event Listener:  Unable to get a TypeIdentifier for type named: " + theTypename + ". Ignoring the problem, and allowing the change.");
                            }
                        }
                    }
                }
            }

            // This is logged for every event reaching this point, including those that were not
            // checked.
            EVENT_LOGGER.debug("TypeModification EventListener - OUT");
        }

    }   // end of CLASS:  TypeModificationEventListener

	//-----------------------------
	//   AddPermissions methods
	//-----------------------------

    private AdHocControlled addPermissions(AdHocControlled controlled,
									      WTPrincipalReference principal,
									      Collection permissions,
									      String owner) throws WTException {
	    // Adds ad hoc permissions for one principal and owner to a single object. Persistent
	    // objects get a stored entry created or widened. Non-persistent objects get a pending
	    // entry on their in-memory entry set. Permissions are only added, never removed.
	    if (controlled == null) {
            Object[] obj = {"obj"};
	        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", obj);
	    }
	    if (principal == null) {
            Object[] obj = {"principal_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", obj);
        }
	    // The owner pseudo user, the ALL pseudo group and role principals are rejected. Role
	    // principals are recognised by the class name of their object id.
	    if (principal.equals(WTPrincipalReference.OWNER) ||
	        principal.equals(WTPrincipalReference.ALL) ||
	        principal.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
            API_PARAMETERS_LOGGER.error("addPermissions: \"principal_ref\" cannot be a dynamic role, " +
                                        "the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] obj = new Object[]{"principal_ref", principal};
	        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", obj);
	    }
        // Reject a disabled principal
        if (principal.isDisabled()) {
            Object[] obj = new Object[] { "principal_ref", principal };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", obj);
        }
	    // The display set is built only when tracing is enabled. A passed AccessPermissionSet is
	    // used directly.
	    if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            AccessPermissionSet display;
            if (permissions instanceof AccessPermissionSet) {
                display = (AccessPermissionSet) permissions;
            } else {
                long permission_mask = AccessPermission.getPermissionMask( permissions );
                display = new AccessPermissionSet( permission_mask );
            }
            API_PARAMETERS_LOGGER.trace("addPermissions: " + IdentityFactory.getDisplayIdentity(controlled) +
                                        ", " + principal +
                                        ", " + display.getDisplay() +
                                        ", " + owner);
	    }
	    long permission_mask = AccessPermission.getPermissionMask( permissions );
	    // A mask of -1L (every bit set) is kept as given. Any other mask is narrowed to the
	    // permissions that apply to this object; for example, a request of 0b0111 against an
	    // applicable 0b0101 leaves 0b0101.
	    if (permission_mask != -1L) {
	        long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	        permission_mask &= applicable_permissions_mask;
	    }
	    // Reached when nothing requested applies to the object. It returns before the change
	    // check, any write or any summary event.
	    if (permission_mask == 0) {
	        // Nothing to add
	        return controlled;
	    }

        // This runs with the narrowed mask, after the empty case has returned.
        checkChangePermissions( controlled, permission_mask );

	    AclEntrySet entry_set = controlled.getEntrySet();

	    // When VALIDATE_TRANSACTION is set, a change to a persistent object requires an active
	    // transaction. Non-persistent objects change only in memory and skip this check.
	    if (PersistenceHelper.isPersistent(controlled)) {
	        if (VALIDATE_TRANSACTION) {
	            if (PersistentObjectManager.getPom().isTransactionActive() == false) {
                    Object[] obj = {"addPermissions"};
	                throw new WTException(null, "wt.access.accessResource", "29", obj);
	            }
            }
            // There is at most one entry per object, principal and owner. An existing one is
            // widened rather than duplicated.
            WTAclEntry ad_hoc = getAdHocEntry(controlled, principal, owner);
            if (ad_hoc == null) {
                ad_hoc = WTAclEntry.newWTAclEntry();
                try {
                    ad_hoc.setOwner(owner);
                    ad_hoc.setPrincipalReference(principal);
	                ad_hoc.setPermissionMask(permission_mask);
	                ad_hoc.setAcl( controlled );
                } catch (WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
                try {
                    // On a uniqueness failure the entry is printed to standard output and the
                    // original exception is rethrown.
                    PersistenceServerHelper.manager.insert(ad_hoc);
                } catch (UniquenessException ue) {
                    System.out.println("addPermissions: UniquenessException, principal = " + principal + ", owner = " + owner);
                    System.out.println("addPermissions: Entry for " + ad_hoc.getAclReference());
                    System.out.println(ad_hoc.toString());
                    throw ue;
                }
            } else {
                // Only an exact match skips the write. An existing mask that already covers the
                // request still goes through the OR and update below.
                if (ad_hoc.getPermissionMask() == permission_mask) {
                    // no additional permissions to add
                    return controlled;
                }
                // Masks only grow here; for example, an existing 0b0011 plus a new 0b0100 is
                // stored as 0b0111.
                permission_mask |= ad_hoc.getPermissionMask();
                ad_hoc.setPermissionMask(permission_mask);
                PersistenceServerHelper.manager.update(ad_hoc);
            }
            // A new set is seeded with the merged mask. Otherwise the stored entry is merged in so
            // the cached set matches the database.
            if (entry_set == null) {
                entry_set = new AclEntrySet();
                controlled.setEntrySet(entry_set);
                entry_set.setPositiveEntry(principal, ad_hoc.getPermissionMask());
            } else {
                entry_set.mergeEntry(ad_hoc);
            }
	    } else {
            // Nothing is written for a non-persistent object. The entry stays pending on its entry
            // set.
            WTAclEntry ad_hoc = WTAclEntry.newWTAclEntry();
	        try {
	            ad_hoc.setOwner(owner);
	            ad_hoc.setPrincipalReference(principal);
	        } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
	        }
	        if (entry_set == null) {
	            entry_set = new AclEntrySet();
	            controlled.setEntrySet(entry_set);
                ad_hoc.setPermissionMask(permission_mask);
	        } else {
	            entry_set.validate();
	            // Repeated calls for the same principal and owner accumulate into one pending
	            // mask.
	            permission_mask |= entry_set.getPendingMask(principal, owner);
	            ad_hoc.setPermissionMask(permission_mask);
	        }
	        entry_set.setPendingEntry(ad_hoc);
	    }

        // The summary event is contributed only when a change was made. Earlier returns skip it.
        if (controlled instanceof Notifiable) {
            ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
        }
	    return controlled;
	}

    /**
     * This is the collection form of addPermissions. Every element must be AdHocControlled, and
     * the principal rules match the single-object form.
     */
    private void addPermissions(WTCollection controlled_coll,
                           WTPrincipalReference principal,
                           Collection permissions,
                           String owner) throws WTException {
        if (controlled_coll == null) {
            Object[] msg = { "objects" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", msg);
        }
        CollectionsHelper.validate(controlled_coll, AdHocControlled.class);

        if (principal == null) {
            Object[] obj = {"principal_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", obj);
        }
        if (principal.equals(WTPrincipalReference.OWNER) ||
            principal.equals(WTPrincipalReference.ALL) ||
            principal.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
            API_PARAMETERS_LOGGER.error("addPermissions: \"principal_ref\" cannot be a dynamic role, " +
                                        "the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] obj = new Object[]{"principal_ref", principal};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", obj);
        }
        // Reject a disabled principal
        if (principal.isDisabled()) {
            Object[] msg = new Object[] { "principal_ref", principal };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", msg);
        }
        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            AccessPermissionSet display;
            if (permissions instanceof AccessPermissionSet) {
                display = (AccessPermissionSet) permissions;
            } else {
                long mask = AccessPermission.getPermissionMask(permissions);
                display = new AccessPermissionSet( mask );
            }
            API_PARAMETERS_LOGGER.trace("addPermissions: collection (" + controlled_coll.size() + "), " + principal +
                                        ", " + display.getDisplay() +
                                        ", " + owner);
        }
        long permission_mask = AccessPermission.getPermissionMask( permissions );
        // Unlike the single-object form, the zero check comes before any narrowing. Narrowing
        // happens per object in each loop, and objects whose narrowed mask is zero are skipped.
        if (permission_mask == 0) {
            // Nothing to add
            return;
        }

        // The change check runs once for the whole collection with the unnarrowed mask.
        checkChangePermissions( controlled_coll, permission_mask );

        // Persisted objects get database rows. Non-persisted objects get pending entries only, so
        // the transaction check applies only when at least one persisted object is present.
        WTSet persisted_subset = CollectionsHelper.getPersistedSubSet( controlled_coll, true );
        if (!persisted_subset.isEmpty()) {
            if (VALIDATE_TRANSACTION) {
                if (PersistentObjectManager.getPom().isTransactionActive() == false) {
                    Object[] obj = {"addPermissions"};
                    throw new WTException(null, "wt.access.accessResource", "29", obj);
                }
            }
            // Existing entries for every persisted object come from one lookup, keyed by object
            // reference for this principal and owner.
            HashMap ad_hoc_entry_map = getAdHocEntries(persisted_subset, principal, owner);
            // Created only when needed, so no insert or update call is made when nothing changed.
            WTArrayList inserts = null;
            WTArrayList updates = null;
            Iterator controlled_i = persisted_subset.persistableIterator();
            while (controlled_i.hasNext()) {
                AdHocControlled controlled = (AdHocControlled) controlled_i.next();
                long object_permission_mask = permission_mask;
	            if (object_permission_mask != -1L) {
	                long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	                object_permission_mask &= applicable_permissions_mask;
	                if (object_permission_mask == 0) {
	                    continue;
                    }
                }
                // The lookup map is keyed by reference, so a fresh reference is built for each
                // object.
                ObjectReference controlled_ref = ObjectReference.newObjectReference(controlled);
                WTAclEntry ad_hoc = (WTAclEntry) ad_hoc_entry_map.get(controlled_ref);
                if (ad_hoc == null) {
                    ad_hoc = WTAclEntry.newWTAclEntry();
                    try {
                        ad_hoc.setOwner(owner);
                        ad_hoc.setPrincipalReference(principal);
                        ad_hoc.setPermissionMask(object_permission_mask);
                        ad_hoc.setAclReference( controlled_ref );
                    } catch (WTPropertyVetoException pve) {
                        throw new WTException(pve);
                    }
                    if (inserts == null) {
                        inserts = new WTArrayList();
                    }
                    inserts.addElement(ad_hoc);
                } else {
                    if (ad_hoc.getPermissionMask() == object_permission_mask) {
                        // no additional permissions to add
                        continue;
                    }
                    object_permission_mask |= ad_hoc.getPermissionMask();
                    ad_hoc.setPermissionMask(object_permission_mask);
                    if (updates == null) {
                        updates = new WTArrayList();
                    }
                    updates.addElement(ad_hoc);
                }
                // The in-memory entry set is changed inside the loop, before the batched insert
                // and update below run. If those writes throw, objects already handled keep the
                // in-memory change.
                AclEntrySet entry_set = controlled.getEntrySet();
                if (entry_set == null) {
                    entry_set = new AclEntrySet();
                    controlled.setEntrySet(entry_set);
                    entry_set.setPositiveEntry(principal, ad_hoc.getPermissionMask());
                } else {
                    entry_set.mergeEntry(ad_hoc);
                }

                // Contributed per object, before the batched writes run.
                if (controlled instanceof Notifiable) {
                    ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
                }

            }
            if (inserts != null) {
                try {
                    // All new entries go in one batch. On a uniqueness failure, every queued entry
                    // is printed to standard output and the original exception is rethrown.
                    PersistenceServerHelper.manager.insert(inserts);
                } catch (UniquenessException ue) {
                    System.out.println("addPermissions: UniquenessException, principal = " + principal + ", owner = " + owner);
                    controlled_i = inserts.persistableIterator();
                    while (controlled_i.hasNext()) {
                        WTAclEntry their_fault = (WTAclEntry) controlled_i.next();
                        System.out.println("addPermissions: Entry for " + their_fault.getAclReference());
                        System.out.println(their_fault.toString());
                    }
                    throw ue;
                }
            }
            if (updates != null) {
                PersistenceServerHelper.manager.update(updates);
            }
        }
        // Each entry here stays pending in memory; no database call is made for these objects.
        WTSet non_persisted_subset = CollectionsHelper.getNonPersistedSubSet( controlled_coll, true );
        Iterator controlled_i = non_persisted_subset.persistableIterator();
        while (controlled_i.hasNext()) {
            AdHocControlled controlled = (AdHocControlled) controlled_i.next();
            long object_permission_mask = permission_mask;
	        if (object_permission_mask != -1L) {
	            long applicable_permissions_mask = getApplicablePermissionsMask( controlled );
	            object_permission_mask &= applicable_permissions_mask;
	            if (object_permission_mask == 0) {
	                continue;
                }
            }
	        AclEntrySet entry_set = controlled.getEntrySet();
            WTAclEntry pending = WTAclEntry.newWTAclEntry();
	        try {
	            pending.setOwner(owner);
	            pending.setPrincipalReference(principal);
	        } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
	        }
	        if (entry_set == null) {
	            entry_set = new AclEntrySet();
	            controlled.setEntrySet(entry_set);
                pending.setPermissionMask(object_permission_mask);
	        } else {
	            entry_set.validate();
	            long pending_mask = entry_set.getPendingMask(principal, owner);
	            // The request is already covered when OR-ing it adds no bits. For example, pending
	            // 0b0110 with new 0b0010 is skipped, while new 0b1000 becomes 0b1110.
	            if ((pending_mask | object_permission_mask) == pending_mask) {
	                // Nothing additional to add
	                continue;
	            }
	            pending.setPermissionMask(object_permission_mask | pending_mask);
	        }
	        entry_set.setPendingEntry(pending);

	        if (controlled instanceof Notifiable) {
                ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)controlled, "AD_HOC_CHANGE");
            }
	    }
    }
}
