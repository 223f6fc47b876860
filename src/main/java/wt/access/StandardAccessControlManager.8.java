package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.OidObjectList;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.verification.VerificationHelper;

/**
 * Implements services to manage ad-hoc access permissions and security labels on business objects.
 */
public class
StandardAccessControlManager
	extends		StandardManager
	implements	AccessControlManager, AccessControlManagerSvr, Serializable
{
	/**
	 * Passed by setPermissions as the first set, so that every existing permission of the
	 * principal is replaced.
	 */
	private static final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet (AccessPermission.ALL);

	private static final Logger API_CALLER_LOGGER     = LogR.getLogger("wt.access.API.caller");
	private static final Logger API_EXECUTION_LOGGER  = LogR.getLogger("wt.access.API.execution");
	private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

	/**
	 * When true, copyPermissions requires an active transaction before it issues its database
	 * call.
	 */
	private static boolean VALIDATE_TRANSACTION;
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled objects to
	 * the target AdHocControlled objects.  <code>sourcesToTargets</code>
	 * is a <code>WTValuedMap</code> mapping source <code>AdHocControlled</code>s to
	 * target <code>AdHocControlled</code>s.<p>
	 *
	 * <b>Errors</b>
	 * <dl compact>
	 * <dt>InvalidParameterException</dt><dd>if <code>sourcesToTargets</code> is <b>null</b></dd>
	 * <dt>InvalidParameterException</dt><dd>if the source objects are not all persistent</dd>
	 * <dt>WTException</dt><dd>wrapping anything else that goes wrong</dd>
	 * </dl>
	 *
	 * The entries of a persistent target are replaced by those of its source; a target that is
	 * not persistent receives the source's entries as pending entries.
	 *
	 * @param sourcesToTargets map (<code>WTValuedMap</code>) from source objects to target objects
	 */
	public void
	copyPermissions (WTValuedMap sourcesToTargets)
		throws WTException {
		// logCaller runs only when trace logging is on, so normal calls skip the cost of recording
		// the caller.
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (sourcesToTargets == null) {
			Object[] arguments = new Object[] { "sourcesToTargets" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		
		WTSet sources = sourcesToTargets.wtKeySet ();
		CollectionsHelper.validate (sources, AdHocControlled.class);
		CollectionsHelper.validate (sourcesToTargets.wtValues (), AdHocControlled.class);
		
		if (API_PARAMETERS_LOGGER.isTraceEnabled ()) {
			String msgString = "copyPermissions: sourcesToTargets size = " + sourcesToTargets.size ();
			API_PARAMETERS_LOGGER.trace (msgString);
		}
		
		CollectionsServerHelper.inflate (sourcesToTargets);
		
		// Every source must be persisted, because its entries are read from the store either way.
		// A single unpersisted source rejects the whole map before anything is changed.
		WTSet allPersistentSources = CollectionsHelper.getPersistedSubSet (sources, true);
		if (sources.size () != allPersistentSources.size ()) {
			throw new WTInvalidParameterException ("copyPermissions: source objects must be persisted");
		}
		
		ArrayList sourceOidList = null;
		ArrayList targetOidList = null;
		WTHashSet unpersistedSources = null;
		for (Iterator i = allPersistentSources.persistableIterator (); i.hasNext (); ) {
			// OK to trust the cast because of the validation of the Collections' content
			AdHocControlled source = (AdHocControlled) i.next ();
			AdHocControlled target = (AdHocControlled) sourcesToTargets.getPersistable (source);
			
			AclEntrySet sourceEntrySet = source.getEntrySet ();
			AclEntrySet targetEntrySet = target.getEntrySet ();
			// When both sides are empty there is nothing to copy and nothing to clear, so the pair
			// is left out of the database call and out of the pending-entry pass.
			if ((sourceEntrySet == null || sourceEntrySet.isEmpty ())
				&& (targetEntrySet == null || targetEntrySet.isEmpty ())) {
				continue;
			}
			
			// A persistent target is handled in the database and also mirrored in memory, so the
			// caller's object matches the stored rows without a re-read. A non-persistent target
			// has no rows yet, so it is filled later from the source's stored entries.
			if (PersistenceHelper.isPersistent (target)) {
				ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier (source);
				Object[] sourceOids = new Object[] { oi.getClassname (), new Long (oi.getId ()) };
				oi = PersistenceHelper.getObjectIdentifier (target);
				Object[] targetOids = new Object[] { oi.getClassname (), new Long (oi.getId ()) };
				
				if (sourceOidList == null) {
					sourceOidList = new ArrayList ();
					targetOidList = new ArrayList ();
				}
				sourceOidList.add (sourceOids);
				targetOidList.add (targetOids);
				// A null source set clears the target. A non-null but empty source set still gives
				// the target an empty duplicate.
				if (sourceEntrySet == null) {
					// make sure target is now empty
					target.setEntrySet (null);
				}
				else {
					// The target gets a duplicate rather than the source's own set instance.
					target.setEntrySet (sourceEntrySet.duplicate ());
				}
			}
			else {
				if (unpersistedSources == null) {
					unpersistedSources = new WTHashSet ();
				}
				unpersistedSources.add (source);
			}
		}
		
		if (sourceOidList != null) {
			
			// This check runs only when VALIDATE_TRANSACTION is true. In that case the
			// stored-procedure call below must join an open transaction, so the batch copy can be
			// committed or rolled back with the caller's work; without an open transaction it
			// fails before anything is written.
			if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom ().isTransactionActive ()) {
				Object[] arguments = new Object[] { "copyPermissions" };
				throw new WTException (null, "wt.access.accessResource", "29", arguments);
			}
			
			// Both parameters are parallel lists of {classname, id} pairs. Element i of the source
			// list is copied onto element i of the target list, so the two lists must stay
			// appended in lockstep.
			StatementParameter[] parameters = new StatementParameter[2];
			StatementParameterFactory paramFactory = StatementParameterFactory.getInstance ();
			try {
				ClassInfo cl = WTIntrospector.getClassInfo (OidObjectList.class.getName ());
				parameters[0] = paramFactory.newStatementParameter (sourceOidList.toArray (), cl);
				parameters[1] = paramFactory.newStatementParameter (targetOidList.toArray (), cl);
			}
			catch (WTIntrospectionException e) {
				throw new WTException (e);
			}
			// A single database call copies the entries for every persistent pair gathered above.
			// No output parameter is expected.
			PersistentObjectManager.getPom ().executeCall (
				"AdHocAccessPK.MCopyAllPermissions", parameters, (StatementParameter) null);
		}
		
		if (unpersistedSources != null) {
			// The entries are read from the store, not from the in-memory sets. The result is
			// keyed by the source's ObjectReference, and each value is a list of WTAclEntry.
			HashMap adHocEntrySetMap = getAdHocEntries (unpersistedSources, (WTPrincipalReference) null);
			
			for (Iterator i = unpersistedSources.persistableIterator (); i.hasNext (); ) {
				// OK to trust the cast because of the validation of the Collections' content
				Persistable source = (Persistable) i.next ();
				AdHocControlled target = (AdHocControlled) sourcesToTargets.getPersistable (source);
				ArrayList entryList = (ArrayList) adHocEntrySetMap.get (ObjectReference.newObjectReference (source));
				AclEntrySet newEntrySet = null;
				// A source with no stored entries leaves its target with a null entry set, which
				// drops anything the target held before.
				if (entryList != null) {
					newEntrySet = new AclEntrySet ();
					for (Iterator j = entryList.iterator (); j.hasNext (); ) {
						newEntrySet.setPendingEntry ((WTAclEntry) j.next ());
					}
				}
				target.setEntrySet (newEntrySet);
			}
		}
	}
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled
	 * object to the target AdHocControlled objects.
	 *
	 * @param source Object whose permissions are to be copied
	 * @param targets collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	whose permissions are to be replaced.
	 * @param owner_key owner key for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner key.
	 */
	public void
	copyPermissions (AdHocControlled source, WTCollection targets, AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		// The owner key is reduced to its string form here. All string-key overloads match entries
		// by that exact text.
		copyPermissions (source, targets, owner_key.toString ());
	}
	
	/**
	 * Copies principals and access permissions from the source AdHocControlled
	 * object to the target AdHocControlled objects.
	 *
	 * @param source Object whose permissions are to be copied
	 * @param targets collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	whose permissions are to be replaced.
	 * @param owner_key owner key for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner key.
	 * @param owner_id owner id for the operation.  All <code>ACL</code>s modified by this
	 *	operation will contain this owner id.
	 */
	public void
	copyPermissions (AdHocControlled source, WTCollection targets, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "23", arguments);
		}

		// The combined key is the owner key's text, a dot and the id. For example, key text "K"
		// with owner_id 42 gives "K.42". Zero is rejected because the key must carry a real id.
		copyPermissions (source, targets, owner_key.toString () + "." + Long.toString (owner_id));
	}
	
	/**
	 * Reassigns the permissions of one principal on the given AdHocControlled object
	 * to another principal.
	 *
	 * @param controlledObject object whose permissions are reassigned
	 * @param from PrincipalReference whose permissions are reassigned
	 * @param to PrincipalReference to which the permissions are assigned
	 * @param owner_key owner key for the operation.
	 */
	public void
	reassignPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference from,
		WTPrincipalReference to,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		reassignPermissions (controlledObject, from, to, owner_key.toString ());
	}
	
	/**
	 * Reassigns the permissions of one principal on the given AdHocControlled object
	 * to another principal.
	 *
	 * @param controlledObject object whose permissions are reassigned
	 * @param from PrincipalReference whose permissions are reassigned
	 * @param to PrincipalReference to which the permissions are assigned
	 * @param owner_key owner key for the operation.
	 * @param owner_id owner id for the operation.
	 */
	public void
	reassignPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference from,
		WTPrincipalReference to,
		AdHocAccessKey owner_key,
		long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "23", arguments);
		}
		
		reassignPermissions (controlledObject, from, to, owner_key.toString () + "." + Long.toString (owner_id));
	}

	/**
	 * Removes a single permission for a single principal from all AdHocControlled objects specified.
	 *
	 * @param objects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permission is to be removed.
	 * @param pr the principal to match on
	 * @param p the permission to remove
	 * @param owner_key the owner_key to match on
	 */
	public void
	removePermission (WTCollection objects, WTPrincipalReference pr, AccessPermission p, AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (p == null) {
			Object[] remArrayS = { "permission"};
			throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", remArrayS);
		}
		
		String key = owner_key.toString ();
		// The single permission is wrapped in a one-element Vector, so the collection-based
		// overload handles both cases.
		Vector permissions = new Vector (1);
		permissions.add (p);
		removePermissions (objects, pr, permissions, key);
	}
	
	/**
	 * Removes a single permission for a single principal from all AdHocControlled objects specified.
	 *
	 * @param objects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permission is to be removed.
	 * @param pr the principal to match on
	 * @param p the permission to remove
	 * @param owner_key the owner_key to match on
	 * @param owner_id the owner_id to match on
	 */
	public void
	removePermission (WTCollection objects, WTPrincipalReference pr, AccessPermission p, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (p == null) {
			Object[] remArrayS = { "permission"};
			throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", remArrayS);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "23", arguments);
		}
		
		String key = owner_key.toString () + "." + Long.toString (owner_id);
		Vector permissions = new Vector (1);
		permissions.add (p);
		removePermissions (objects, pr, permissions, key);
	}
	
	/**
	 * Removes permissions for a single principal from the given AdHocControlled object.
	 *
	 * @param controlledObject the object from which the permissions are to be removed
	 * @param pr the principal to match on
	 * @param permissions the permissions to remove
	 * @param owner_key the owner_key to match on
	 */
	public void
	removePermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", "24", arguments);
		}
		removePermissions (controlledObject, pr, permissions, owner_key.toString ());
	}
	
	/**
	 * Removes permissions for a single principal from the given AdHocControlled object.
	 *
	 * @param controlledObject the object from which the permissions are to be removed
	 * @param pr the principal to match on
	 * @param permissions the permissions to remove
	 * @param owner_key the owner_key to match on
	 * @param owner_id the owner_id to match on
	 */
	public void
	removePermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key,
		long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (owner_id == 0) {
			Object[] arguments = new Object[] { "owner_id" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "23", arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", "24", arguments);
		}
		
		removePermissions (controlledObject, pr, permissions, owner_key.toString () + "." + Long.toString (owner_id));
	}
	
	/**
	 * Removes all permissions for all principals with the specified owner_key
	 * from AdHocControlled objects.
	 *
	 * @param controlledObjects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permissions are to be removed.
	 * @param owner_key the key to query on
	 */
	public void
	removePermissions (
		WTCollection controlledObjects,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		removePermissions (controlledObjects, owner_key.toString ());
	}
	
	/**
	 * Removes all permissions for all principals with the specified owner_key and owner_id
	 * from AdHocControlled objects.
	 *
	 * @param controlledObjects collection (<code>WTCollection</code>) containing <code>AdHocControlled</code>s
	 *	from which the permissions are to be removed.
	 * @param owner_key the owner_key to query on
	 * @param owner_id the owner_id to query on.  Zero means no value.
	 */
	public void
	removePermissions (WTCollection controlledObjects, AdHocAccessKey owner_key, long owner_id)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		String key;
		// Zero means no owner id. The bare owner key is used, and the flag is passed on, so the
		// callee is told that no id was given.
		boolean blankOwnerId = (owner_id == 0);
		if (blankOwnerId) {
			key = owner_key.toString ();
		}
		else {
			key = owner_key.toString () + "." + Long.toString (owner_id);
		}
		removePermissions (controlledObjects, key, blankOwnerId);
	}

	/**
	 * Replaces the ad-hoc permissions of the given principal on the given AdHocControlled
	 * object, for the given owner key, with the given permissions.
	 *
	 * @param controlledObject the AdHocControlled object to modify
	 * @param pr PrincipalReference representing the user or group to receive the entry
	 * @param permissions set of permissions to be on the entry; must not be empty
	 * @param owner_key the owner key for the entry
	 */
	public void
	setPermissions (
		AdHocControlled controlledObject,
		WTPrincipalReference pr,
		AccessPermissionSet permissions,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (permissions == null || permissions.size () == 0) {
			Object[] arguments = new Object[] { "permissions" };
			throw new WTInvalidParameterException (null, "wt.access.accessResource", "24", arguments);
		}
		// Replacement is passed as a change, with ALL_PERMISSION_SET as the first set and the
		// requested set as the second. 0L is passed for the owner id, so the key carries no id
		// suffix.
		_changePermissions (controlledObject, pr, ALL_PERMISSION_SET, permissions, owner_key, 0L);
	}
	
	/**
	 * Sets the ad-hoc entries with the given owner key on batches of AdHocControlled objects.
	 * Each batch in <code>ownerObjects</code> is a <code>WTList</code> whose entries are built
	 * from the <code>AdHocAclSpec</code> and principal map at the same index.  Either all
	 * objects must be persisted or none may be persisted.
	 *
	 * @see AdHocAclSpec
	 */
	@SuppressWarnings("synthetic-access")
	public void
	setPermissions (
		List ownerObjects,
		List specs,
		List maps,
		AdHocAccessKey owner_key)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (ownerObjects == null) {
			Object[] arguments = new Object[] { "objects" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (specs == null) {
			Object[] arguments = new Object[] { "specifications" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (maps == null) {
			Object[] arguments = new Object[] { "principal_maps" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
          }
		if (owner_key == null) {
			Object[] arguments = new Object[] { "owner_key" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		
		String key = owner_key.toString ();
		int nBatches = ownerObjects.size ();
		// The three lists are parallel: batch i is built from specs.get(i) and maps.get(i). A
		// length mismatch is rejected before any object is examined.
		if (specs.size () != nBatches || maps.size () != nBatches) {
			throw new WTInvalidParameterException ("setPermissions: sizes of List parameters must be equal");
		}
		// All batches are flattened into one list, so type checking and the all-or-none
		// persistence rule apply across every batch together. An empty ownerObjects list passes
		// both branches and changes nothing.
		WTArrayList objects = new WTArrayList ();
		for (int i = 0; i < ownerObjects.size (); i++) {
			objects.connectAll ((WTList)ownerObjects.get (i));
		}
		
		CollectionsHelper.validate (objects, AdHocControlled.class);
		WTSet nonPersistentObjects = CollectionsHelper.getNonPersistedSubSet (objects, true);
		// A mix of persisted and unpersisted objects is rejected. Pending entries and database
		// rows cannot be updated in one consistent step.
		if (!nonPersistentObjects.isEmpty ()) {
			if (nonPersistentObjects.size () != objects.size ()) {
				throw new WTInvalidParameterException ("setPermissions: either all objects must be persisted or none may be persisted");
			}
			
			for (int i = 0; i < ownerObjects.size (); i++) {
				WTList owner_ps_oids = (WTList) ownerObjects.get (i);
				// With the key supplied, the map values are ready-made WTAclEntry objects that go
				// in as pending entries. The persisted path below calls the overload without a key
				// and gets principal-to-mask Long values instead.
				HashMap aclEntryMap = getPermissionMap ((AdHocAclSpec)specs.get (i), (Map)maps.get (i), key);
				for (Iterator j = owner_ps_oids.persistableIterator (); j.hasNext (); ) {
					// Cast OK because all AdHocControlled objects have been checked
					AdHocControlled owner = (AdHocControlled) j.next ();
					
					AclEntrySet entrySet = owner.getEntrySet ();
					if (entrySet == null) {
						// An object with no entry set and no entries to add is skipped, so it
						// never receives an empty set.
						if (aclEntryMap.size () > 0) {
							entrySet = new AclEntrySet ();
							owner.setEntrySet (entrySet);
						}
						else {
							// don't set an empty entry set
							continue;
						}
					}
					else {
						entrySet.validate ();
						// Pending entries for this key are removed first, so a repeated call
						// replaces them rather than adding to them. Pending entries for other keys
						// stay.
						entrySet.removePendingEntries (key);
					}
					for (Iterator k = aclEntryMap.entrySet ().iterator (); k.hasNext (); ) {
						Map.Entry e = (Map.Entry)k.next ();
						e.getKey ();
						WTAclEntry ace = (WTAclEntry) e.getValue ();
						entrySet.setPendingEntry (ace);
					}
					if (owner instanceof Notifiable) {
						ModifyObjectAccessSummaryEvent.getSummaryEvent ().contribute ((Notifiable)owner, "AD_HOC_CHANGE");
					}
				}
			}
			// Unpersisted objects are complete here, and the database path must not run for them.
			return;
		}
		
		WTSet persistentObjects = CollectionsHelper.getPersistedSubSet (objects, true);
		if (!persistentObjects.isEmpty ()) {
			if (persistentObjects.size () != objects.size ()) {
				throw new WTInvalidParameterException ("setPermissions: either all objects must be persisted or none may be persisted");
			}
			
			Transaction trx = new Transaction ();
			try {
				trx.start ();
				// Access checks are off, and the objects are locked and re-read. The comparison
				// with existing entries is made against their current stored state within this
				// transaction.
				RefreshSpec refreshSpec = new RefreshSpec ();
				refreshSpec.setDisableAccess (true);
				refreshSpec.setLock (true);
				refreshSpec.setForceRefresh (true);
				WTSet refreshedObjects = (WTSet) CollectionsHelper.manager.refresh (persistentObjects, refreshSpec);
				
				// This holds only the existing entries with this owner key, per object and per
				// principal. Entries owned by other keys are never touched by this method.
				HashMap actualEntriesMap = getAdHocEntries (refreshedObjects, key);
				WTHashSet ipSet = null, upSet = null, dpSet = null;
				for (int i = 0; i < ownerObjects.size (); i++) {
					WTList owner_ps_oids = (WTList)ownerObjects.get (i);
					// map of principal reference to permission mask
					HashMap aclEntryMap = getPermissionMap ((AdHocAclSpec)specs.get (i), (Map)maps.get (i));
					
					for (Iterator j = owner_ps_oids.persistableIterator (); j.hasNext (); ) {
						// Cast OK because all AdHocControlled objects have been checked
						AdHocControlled owner = (AdHocControlled) j.next ();
						AclEntrySet entrySet = owner.getEntrySet ();
						if (entrySet == null) {
							if (aclEntryMap.size () > 0) {
								entrySet = new AclEntrySet ();
								owner.setEntrySet (entrySet);
							}
							else {
								// don't set an empty entry set
								continue;
							}
						}
						// This map is consumed as principals are matched (see the remove below).
						// Whatever remains after the loop is an entry that is no longer wanted.
						HashMap actualAdHocEntries = (HashMap) actualEntriesMap.get (ObjectReference.newObjectReference (owner));
						for (Iterator k = aclEntryMap.entrySet ().iterator (); k.hasNext (); ) {
							Map.Entry e = (Map.Entry)k.next ();
							WTPrincipalReference principal = (WTPrincipalReference) e.getKey ();
							long perms = ((Long)e.getValue ()).longValue ();
							
							// update any existing entry to have the given permission mask
							if (actualAdHocEntries != null && actualAdHocEntries.containsKey (principal)) {
								WTAclEntry ae = (WTAclEntry) actualAdHocEntries.get (principal);
								// Only an entry whose mask actually differs is queued for update,
								// so unchanged entries cause no write.
								if (ae.getPermissionMask () != perms) {
									// plan to update existing entry to new permission mask
									ae.setPermissionMask (perms);
									if (upSet == null) {
										upSet = new WTHashSet ();
									}
									upSet.add (ae);
								}
							}
							else {
								// else add a new Entry for this owner_key, principal and permission mask
								WTAclEntry ae = WTAclEntry.newWTAclEntry ();
								ae.setOwner (key);
								ae.setPrincipalReference (principal);
								ae.setPermissionMask (perms);
								ae.setAcl (owner);
								
								if (ipSet == null) {
									ipSet = new WTHashSet ();
								}
								ipSet.add (ae);
							}
							// Removing matched principals is what leaves the delete candidates
							// behind in the map.
							if (actualAdHocEntries != null) {
								actualAdHocEntries.remove (principal);
							}
						}
						// When the object had no existing entries for this key, there is nothing
						// to delete. Note that the summary event below is then not contributed for
						// this owner.
						if (actualAdHocEntries == null) {
							continue;
						}
						// existing entries that were not given any more are deleted
						for (Iterator k = actualAdHocEntries.entrySet ().iterator (); k.hasNext (); ) {
							Map.Entry e = (Map.Entry)k.next ();
							if (dpSet == null) {
								dpSet = new WTHashSet ();
							}
							dpSet.add ((WTAclEntry) actualAdHocEntries.get ((WTPrincipalReference)e.getKey ()));
						}
						if (owner instanceof Notifiable) {
							ModifyObjectAccessSummaryEvent.getSummaryEvent ().contribute ((Notifiable)owner, "AD_HOC_CHANGE");
						}
					}
				}
				// The write order is: insert new rows, update changed masks, delete dropped ones.
				// Only after that are the objects' ACLs rebuilt and the objects saved. If nothing
				// changed, the objects are not written at all.
				if (upSet != null || ipSet != null || dpSet != null) {
					if (ipSet != null && !ipSet.isEmpty ()) {
						PersistenceServerHelper.manager.insert (ipSet);
					}
					if (upSet != null && !upSet.isEmpty ()) {
						PersistenceServerHelper.manager.update (upSet);
					}
					if (dpSet != null && !dpSet.isEmpty ()) {
						PersistenceServerHelper.manager.remove (dpSet);
					}
					updateAdHocAcls (refreshedObjects);
					PersistenceServerHelper.manager.update (refreshedObjects, false);
				}
				
				trx.commit ();
				// Clearing trx after commit is what keeps the finally block from rolling back a
				// committed transaction. Any exception before this point rolls everything back.
				trx = null;
			}
			catch (WTPropertyVetoException e) {
				throw new WTException (e);
			}
			finally {
				if (trx != null) {
					trx.rollback ();
				}
			}
		}
	}
	
	/**
	 * Duplicates all security labels from the source object to the target object.
	 * The target object must not be persistent.
	 *
	 * @param source source object
	 * @param target target object
	 */
	public void
	copySecurityLabels (SecurityLabeled source, SecurityLabeled target)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		
		// With no labels defined this returns before any argument is checked, so null arguments
		// are not rejected in that case.
		if (SecurityLabels.numberOfLabels == 0) {
			API_EXECUTION_LOGGER.trace ("copySecurityLabels: no security labels defined");
			return;
		}
		
		if (source == null) {
			Object[] arguments = new Object[] { "source" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		if (target == null) {
			Object[] arguments = new Object[] { "target" };
            throw new WTInvalidParameterException (null, "wt.admin.adminResource", "19", arguments);
		}
		// Labels may only be copied onto an object that has not been stored yet.
		if (PersistenceHelper.isPersistent (target)) {
			Object[] arguments = new Object[] { "target" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "32", arguments);
		}
		
		// Verification applies only to a source that is Persistable. Other SecurityLabeled sources
		// are copied unverified.
		if (source instanceof Persistable) {
			VerificationHelper.verify ((Persistable)source);
		}
		getSecurityLabelsCookie (target).copyLabels (source.getSecurityLabels ());
	}
	
	/**
	 * Duplicates the security labels of each source object to its corresponding
	 * target object.  The target objects must not be persistent.
	 *
	 * The source objects are verified before their labels are copied.
	 *
	 * @param sourcesToTargets a <code>WTValuedMap</code> mapping source objects to their corresponding
	 *	target objects
	 */
	public void
	copySecurityLabels (WTValuedMap sourcesToTargets)
		throws WTException {
		if (API_CALLER_LOGGER.isTraceEnabled ()) {
			logCaller ();
		}
		if (SecurityLabels.numberOfLabels == 0) {
			API_EXECUTION_LOGGER.trace ("copySecurityLabels: no security labels defined");
			return;
		}
		// Unlike copyPermissions, an empty map is rejected here. The check runs only when labels
		// are defined.
		if (sourcesToTargets == null || sourcesToTargets.isEmpty ()) {
			Object[] arguments = new Object[] { "sources_to_targets" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "24", arguments);
		}
		
		WTSet allSources = sourcesToTargets.wtKeySet ();
		CollectionsHelper.validate (allSources, SecurityLabeled.class);
		WTCollection allTargets = sourcesToTargets.wtValues ();
		CollectionsHelper.validate (allTargets, SecurityLabeled.class);
		
		if (API_PARAMETERS_LOGGER.isTraceEnabled ()) {
			String msgString = "copySecurityLabels: sources_to_targets size = " + sourcesToTargets.size ();
			API_PARAMETERS_LOGGER.trace (msgString);
		}
		// Every target must be unpersisted. A single stored target rejects the whole map before
		// any labels change.
		WTSet allNonPersistTargets = CollectionsHelper.getNonPersistedSubSet (allTargets, true);
		if (allTargets.size () != allNonPersistTargets.size ()) {
			Object[] arguments = new Object[] { "sources_to_targets" };
            throw new WTInvalidParameterException (null, "wt.access.accessResource", "33", arguments);
		}
		// All sources are verified in one call before any target is changed, so a verification
		// failure leaves every target untouched.
		VerificationHelper.verify (allSources);
		for (Iterator itr = allSources.persistableIterator (); itr.hasNext (); ) {
			Persistable sourceObj = (Persistable) itr.next ();
			SecurityLabeled targetObj = (SecurityLabeled) sourcesToTargets.getPersistable (sourceObj);
			getSecurityLabelsCookie (targetObj).copyLabels (((SecurityLabeled) sourceObj).getSecurityLabels ());
		}
	}
}
