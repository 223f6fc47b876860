package wt.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import org.apache.log4j.Logger;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pom.PersistentObjectManager;
import wt.pom.UniquenessException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.verification.VerificationHelper;

public class StandardAccessControlManager extends StandardManager
  implements AccessControlManager, AccessControlManagerSvr, Serializable {

  private static final String WTROLEPRINCIPAL_CLASSNAME =
	WTRolePrincipal.class.getName();
  private static final long READ_MASK =
	AccessPermission.getPermissionMask(AccessPermission.READ);
  private static final long CHANGE_PERMISSIONS_MASK =
	AccessPermission.getPermissionMask(AccessPermission.CHANGE_PERMISSIONS);
  private static final Logger REPORT_LOGGER =
    LogR.getLogger("wt.access.evaluation.report");
  private static final Logger API_EXECUTION_LOGGER =
    LogR.getLogger("wt.access.API.execution");
  private static final Logger API_PARAMETERS_LOGGER =
    LogR.getLogger("wt.access.API.parameters");


  private static boolean VALIDATE_TRANSACTION;

  
  /**
   * Change Permissions method
   **/
  private void _changePermissions(AdHocControlled adHocControlled, WTPrincipalReference user_ref, AccessPermissionSet remove_permissions, AccessPermissionSet add_permissions, AdHocAccessKey ownerKey, long uniquifier) throws WTException {
	if (adHocControlled == null) {
	  Object[] args = new Object[1];
	  args[0] = "object";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
	}
	if (user_ref == null) {
	  Object[] args = new Object[1];
	  args[0] = "principal_ref";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
	}
	// Dynamic roles and the OWNER and ALL pseudo principals cannot hold ad hoc entries.
	if (user_ref.equals(WTPrincipalReference.OWNER)
	 || user_ref.equals(WTPrincipalReference.ALL)
	 || user_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
	  if (API_PARAMETERS_LOGGER.isErrorEnabled()) {
	    API_PARAMETERS_LOGGER.error("changePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
	  }
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
	}
	// Disabled principals may still lose permissions but may not be granted any.
	if (user_ref.isDisabled() && add_permissions != null && !add_permissions.isEmpty()) {
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
	}
	// At least one permission must be removed or added.
	else if ((remove_permissions == null || remove_permissions.isEmpty()) && (add_permissions == null || add_permissions.isEmpty())) {
	  if (API_PARAMETERS_LOGGER.isErrorEnabled()) {
	    API_PARAMETERS_LOGGER.error("changePermissions: Either the \"remove_permissions\" or \"add_permissions\" parameter must specify at least one permission.");
	  }
	  Object[] args = new Object[1];
	  args[0] = "remove_permissions, add_permissions";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
	}
	else {
	  if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
		API_PARAMETERS_LOGGER.trace("changePermissions: "
		+ IdentityFactory.getDisplayIdentity(adHocControlled)
		+ ", " + user_ref
		+ ", remove " + (remove_permissions == null ? "[]" : remove_permissions.getDisplay())
		+ ", add " + (add_permissions == null ? "[]" : add_permissions.getDisplay())
		+ ", owner = " + ownerKey.getDisplay(Locale.US)
		+ " [" + uniquifier + "]");
	  }
	  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
	  // Remove permissions
	  long removeMask = 0;
	  long addMask = 0;
	  long permissionsMask = 0;
	  if (remove_permissions != null && !remove_permissions.isEmpty()) {
		removeMask = remove_permissions.getNetPermissionMask();
		// Check Change Permissions permission for all effective permissions
		if (removeMask == -1) {
		  // A -1 remove mask means every permission. The check is left unfiltered, so the caller
		  // must hold a full net mask.
		  permissionsMask = removeMask;
		}
		else {
		  permissionsMask = removeMask & applicablePermissionsMask;
		  // Bits outside the applicable set are always stripped from an existing entry. Example:
		  // applicable 0111, old 1011, remove 0001 gives a remove mask of ...11111001, so the kept
		  // bits are 1011 & 0110 = 0010 before add is ORed in.
		  removeMask |= ~applicablePermissionsMask;
		}
	  }
	  else {
		// Even with nothing to remove, inapplicable bits are still cleared from an existing entry.
		// If the applicable mask is 0, this becomes -1 and the entry is reduced to the add mask.
		removeMask = ~applicablePermissionsMask;
	  }
	  // Add permissions
	  if (add_permissions != null && !add_permissions.isEmpty()) {
		addMask = add_permissions.getNetPermissionMask();
		if (addMask != -1) {
		  // A -1 add mask is kept whole. Any other add mask is narrowed to applicable bits, e.g.
		  // add 1100 with applicable 0111 gives 0100.
		  addMask &= applicablePermissionsMask;
		}
		// Check Change Permissions permission for all effective permissions
		permissionsMask |= addMask;
	  }
	  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
		API_EXECUTION_LOGGER.trace("... filtered permissions: "
		+ "\n    applicable " + (applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
		+ "\n    remove " + (removeMask == 0 ? "[]" : new AccessPermissionSet(removeMask).getDisplay())
		+ "\n    add " + (addMask == 0 ? "[]" : new AccessPermissionSet(addMask).getDisplay()));
	  }
	  // When nothing effective is being added or removed, checkChangePermissions is skipped
	  // entirely, including its CHANGE_PERMISSIONS test.
	  if (permissionsMask != 0) {
		checkChangePermissions(adHocControlled, permissionsMask);
	  }
	  String owner;
	  if (uniquifier == 0) {
		owner = ownerKey.toString();
	  }
	  else {
		// Entries are keyed by object, principal and this owner string. A nonzero uniquifier gives
		// the same key a separate entry, e.g. uniquifier 7 yields the key text followed by ".7".
		owner = ownerKey.toString() + "." + Long.toString(uniquifier);
	  }
	  // Insert/Remove/Update
	  if (PersistenceHelper.isPersistent(adHocControlled)) {
		// When the flag is set, changes to persistent objects need an active transaction.
		// Non-persistent objects are not held to this.
		if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom().isTransactionActive()) {
		  Object[] args = new Object[1];
		  args[0] = "changePermissions";
		  throw new WTException(null, "wt.access.accessResource", "29", args);
		}
		// Update the persisted adHocControlled
		WTAclEntry entry = getAdHocEntry(adHocControlled, user_ref, owner);
		if (entry == null) {
		  // With no entry and nothing to add, there is nothing to remove either. Return without an
		  // ACL update or summary event.
		  if (addMask == 0) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
			entry.setPermissionMask(addMask);
			entry.setAcl(adHocControlled);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  try {
			PersistenceServerHelper.manager.insert(entry);
		  }
		  catch (UniquenessException e) {
			System.out.println("changePermissions: UniquenessException, principal = " + user_ref + ", owner = " + owner);
			System.out.println("changePermissions: Entry for " + entry.getAclReference());
			System.out.println(entry.toString());
			// Diagnostics are printed, then the original exception propagates unchanged.
			throw e;
		  }
		}
		// Updating existing access control entry
		else {
		  long oldPermissions = entry.getPermissionMask();
		  long newPermissions; 
		  // Removing everything replaces the old mask with the add mask.
		  if (removeMask == -1) {
			newPermissions = addMask;
		  }
		  else if (oldPermissions == -1) {
			newPermissions = oldPermissions;
		  }
		  else {
			newPermissions = oldPermissions & ~removeMask | addMask;
		  }
		  // A mask that would become 0 deletes the entry rather than storing an empty one. This
		  // test precedes the no-change test.
		  if (newPermissions == 0) {
			PersistenceServerHelper.manager.remove(entry);
		  }
		  // No changes
		  else if (oldPermissions == newPermissions) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  else {
			entry.setPermissionMask(newPermissions);
			PersistenceServerHelper.manager.update(entry);
		  }
		}
		// This is reached only after an insert, remove or update. Every early return above skips
		// it and the summary event.
		updateAdHocAcl(adHocControlled, user_ref);
		// Contribute the ad hoc change to the access summary event.
		if (adHocControlled instanceof Notifiable) {
		  ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)adHocControlled, "AD_HOC_CHANGE");
		}
	  }
	  // Updating not yet persistent adHocControlled
	  else {
		AclEntrySet entrySet = adHocControlled.getEntrySet();
		long oldPermissions = 0;
		// Validate the entry set before reading its pending entry.
		if (entrySet != null) {
		  // The entry set is validated before its pending mask is read. A null set counts as no
		  // pending entry (mask 0).
		  entrySet.validate();
		  oldPermissions = entrySet.getPendingMask(user_ref, owner);
		}
		if (oldPermissions == 0) {
		  if (addMask == 0) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  WTAclEntry entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
			entry.setPermissionMask(addMask);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  // The entry set is created only when a pending entry is actually added.
		  if (entrySet == null) {
			entrySet = new AclEntrySet();
			adHocControlled.setEntrySet(entrySet);
		  }
		  entrySet.setPendingEntry(entry);
		}
		// Updating existing access control entry
		else {
		  long newPermissions; 
		  if (removeMask == -1) {
			newPermissions = addMask;
		  }
		  else if (oldPermissions == -1) {
			newPermissions = oldPermissions;
		  }
		  else {
			newPermissions = oldPermissions & ~removeMask | addMask;
		  }
		  if (oldPermissions == newPermissions) {
			if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			  API_EXECUTION_LOGGER.trace("... no permissions changed");
			}
			return;
		  }
		  // A fresh entry replaces the pending one instead of changing it in place. Only owner and
		  // principal are set here, matching the key used by getPendingMask.
		  WTAclEntry entry = WTAclEntry.newWTAclEntry();
		  try {
			entry.setOwner(owner);
			entry.setPrincipalReference(user_ref);
		  }
		  catch (WTPropertyVetoException veto1) {
			throw new WTException(veto1);
		  }
		  if (newPermissions == 0) {
			// entrySet is non-null here, since a nonzero old mask could only come from an existing
			// set.
			entrySet.removePendingEntry(entry);
		  }
		  else {
			entry.setPermissionMask(newPermissions);
			entrySet.setPendingEntry(entry);
		  }
		}
	  }
	}
  }

  private void _changePermissions(WTCollection adHocControlleds, WTPrincipalReference user_ref, AccessPermissionSet remove_permissions, AccessPermissionSet add_permissions, AdHocAccessKey ownerKey, long uniquifier) throws WTException {
	// An empty collection is rejected, as is null.
	if (adHocControlleds == null || adHocControlleds.isEmpty()) {
	  Object[] args = new Object[1];
	  args[0] = "objects";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
	}
	// Every element must be AdHocControlled, since elements are cast to it below.
	CollectionsHelper.validate(adHocControlleds, AdHocControlled.class);
	if (user_ref == null) {
	  Object[] args = new Object[1];
	  args[0] = "principal_ref";
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
	}
	if (user_ref.equals(WTPrincipalReference.OWNER)
	 || user_ref.equals(WTPrincipalReference.ALL)
	 || user_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
	  if (API_PARAMETERS_LOGGER.isErrorEnabled()) {
		API_PARAMETERS_LOGGER.error("changePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
	  }
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
	}
	if (user_ref.isDisabled() && add_permissions != null && !add_permissions.isEmpty()) {
	  Object[] args = new Object[2];
	  args[0] = "principal_ref";
	  args[1] = user_ref;
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
	}
	// At least one permission must be removed or added.
	else if ((remove_permissions == null || remove_permissions.isEmpty()) && (add_permissions == null || add_permissions.isEmpty())) {
	  if (API_PARAMETERS_LOGGER.isErrorEnabled()) {
	    API_PARAMETERS_LOGGER.error("changePermissions: Either the \"remove_permissions\" or \"add_permissions\" parameter must specify at least one permission.");
	  }
	  Object[] args = new Object[1];
	  args[0] = "remove_permissions, add_permissions";
	  throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
	}
	else {
	  if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
		API_PARAMETERS_LOGGER.trace("changePermissions: "
		+ "collection (" + adHocControlleds.size() + "), "
		+ user_ref
		+ ", remove " + (remove_permissions == null ? "[]" : remove_permissions.getDisplay())
		+ ", add " + (add_permissions == null ? "[]" : add_permissions.getDisplay())
		+ ", owner = " + ownerKey.getDisplay(Locale.US)
		+ " [" + uniquifier + "]");
	  }
	  // Remove permissions
	  long removeMask = 0;
	  long addMask = 0;
	  long permissionsMask;
	  if (remove_permissions != null && !remove_permissions.isEmpty()) {
		removeMask = remove_permissions.getNetPermissionMask();
	  }
	  // Add permissions
	  if (add_permissions != null && !add_permissions.isEmpty()) {
		addMask = add_permissions.getNetPermissionMask();
	  }
	  // Check Change Permissions permission for all effective permissions
	  permissionsMask = removeMask | addMask;
	  // Unlike the single-object path, the check always runs, even when the union is 0.
	  checkChangePermissions(adHocControlleds, permissionsMask);
	  String owner;
	  if (uniquifier == 0) {
		owner = ownerKey.toString();
	  }
	  else {
		owner = ownerKey.toString() + "." + Long.toString(uniquifier);
	  }
	  // Insert/Remove/Update persisted objects
	  WTSet persistedObjects = CollectionsHelper.getPersistedSubSet(adHocControlleds, true);
	  if (!persistedObjects.isEmpty()) {
		if (VALIDATE_TRANSACTION && !PersistentObjectManager.getPom().isTransactionActive()) {
		  Object[] args = new Object[1];
		  args[0] = "changePermissions";
		  throw new WTException(null, "wt.access.accessResource", "29", args);
		}
		WTSet entriesToInsert = null;
		WTSet entriesToRemove = null;
		WTSet entriesToUpdate = null;
		// Map object references to ad hoc ACL entries
		HashMap entries = getAdHocEntries(persistedObjects, user_ref, owner);
		long objectRemoveMask, objectAddMask;
		for (Iterator iterator = persistedObjects.persistableIterator(); iterator.hasNext(); ) {
		  AdHocControlled adHocControlled = (AdHocControlled)iterator.next();
		  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
		  // Remove permissions
		  objectRemoveMask = removeMask | ~applicablePermissionsMask;
		  // Add permissions
		  objectAddMask = addMask;
		  if (addMask != -1) {
			objectAddMask &= applicablePermissionsMask;
		  }
		  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			API_EXECUTION_LOGGER.trace(
			  new StringBuilder()
			  .append("... filtered permissions for ")
			  .append(IdentityFactory.getDisplayIdentity(adHocControlled))
			  .append(": ")
			  .append("\n    applicable ")
			  .append(applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
			  .append("\n    remove ")
			  .append(objectRemoveMask == 0 ? "[]" : new AccessPermissionSet(objectRemoveMask).getDisplay())
			  .append("\n    add ")
			  .append(objectAddMask == 0 ? "[]" : new AccessPermissionSet(objectAddMask).getDisplay())
			  .toString());
		  }
		  // A new reference is built for the lookup, so the map must key on reference equality
		  // rather than on identity.
		  ObjectReference adHocControlledRef = ObjectReference.newObjectReference(adHocControlled);
		  WTAclEntry entry = (WTAclEntry)entries.get(adHocControlledRef);
		  if (entry == null) {
			if (objectAddMask == 0) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			entry = WTAclEntry.newWTAclEntry();
			try {
			  entry.setOwner(owner);
			  entry.setPrincipalReference(user_ref);
			  entry.setPermissionMask(objectAddMask);
			  entry.setAclReference(adHocControlledRef);
			}
			catch (WTPropertyVetoException veto1) {
			  throw new WTException(veto1);
			}
			if (entriesToInsert == null) {
			  entriesToInsert = new WTHashSet();
			}
			entriesToInsert.add(entry);
		  }
		  else {
			long objectOldPermissions = entry.getPermissionMask();
			long objectNewPermissions; 
			if (objectRemoveMask == -1) {
			  objectNewPermissions = objectAddMask;
			}
			else if (objectOldPermissions == -1) {
			  objectNewPermissions = objectOldPermissions;
			}
			else {
			  objectNewPermissions = objectOldPermissions & ~objectRemoveMask | objectAddMask;
			}
			if (objectNewPermissions == 0) {
			  if (entriesToRemove == null) {
				entriesToRemove = new WTHashSet();
			  }
			  entriesToRemove.add(entry);
			}
			// No changes
			else if (objectOldPermissions == objectNewPermissions) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			else {
			  entry.setPermissionMask(objectNewPermissions);
			  if (entriesToUpdate == null) {
				entriesToUpdate = new WTHashSet();
			  }
			  entriesToUpdate.add(entry);
			}
		  }
		  // This is reached only when a change was queued; the continue statements skip it.
		  if (adHocControlled instanceof Notifiable) {
			ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)adHocControlled, "AD_HOC_CHANGE");
		  }
		}
		// All objects are evaluated first, then writes are batched: inserts, then removes, then
		// updates.
		if (entriesToInsert != null) {
		  try {
			PersistenceServerHelper.manager.insert(entriesToInsert);
		  }
		  catch (UniquenessException e) {
			System.out.println("changePermissions: UniquenessException, principal = " + user_ref + ", owner = " + owner);
			for (Iterator iterator = entriesToInsert.persistableIterator(); iterator.hasNext(); ) {
			  WTAclEntry entry = (WTAclEntry)iterator.next();
			  System.out.println("changePermissions: Entry for " + entry.getAclReference());
			  System.out.println(entry.toString());
			}
			throw e;
		  }
		}
		if (entriesToRemove != null) {
		  PersistenceServerHelper.manager.remove(entriesToRemove);
		}
		if (entriesToUpdate != null) {
		  PersistenceServerHelper.manager.update(entriesToUpdate);
		}
		updateAdHocAcls(adHocControlleds, user_ref);
	  }
	  // Change permissions of not persisted objects
	  WTSet notPersistedObjects = CollectionsHelper.getNonPersistedSubSet(adHocControlleds, true);
	  if (!notPersistedObjects.isEmpty()) {
		long objectRemoveMask, objectAddMask;
		for (Iterator iterator = notPersistedObjects.persistableIterator(); iterator.hasNext(); ) {
		  AdHocControlled adHocControlled = (AdHocControlled)iterator.next();
		  long applicablePermissionsMask = getApplicablePermissionsMask(adHocControlled);
		  // Remove permissions
		  objectRemoveMask = removeMask | ~applicablePermissionsMask;
		  // Add permissions
		  objectAddMask = addMask;
		  if (addMask != -1) {
			objectAddMask &= applicablePermissionsMask;
		  }
		  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
			API_EXECUTION_LOGGER.trace(
			  new StringBuilder()
			  .append("... filtered permissions for ")
			  .append(IdentityFactory.getDisplayIdentity(adHocControlled))
			  .append(": ")
			  .append("\n    applicable ")
			  .append(applicablePermissionsMask == 0 ? "[]" : new AccessPermissionSet(applicablePermissionsMask).getDisplay())
			  .append("\n    remove ")
			  .append(objectRemoveMask == 0 ? "[]" : new AccessPermissionSet(objectRemoveMask).getDisplay())
			  .append("\n    add ")
			  .append(objectAddMask == 0 ? "[]" : new AccessPermissionSet(objectAddMask).getDisplay())
			  .toString());
		  }
		  AclEntrySet entrySet = adHocControlled.getEntrySet();
		  long objectOldPermissions = 0;
		  // Validate the entry set before reading its pending entry.
		  if (entrySet != null) {
			entrySet.validate();
			objectOldPermissions = entrySet.getPendingMask(user_ref, owner);
		  }
		  if (objectOldPermissions == 0) {
			if (objectAddMask != 0) {
			  WTAclEntry entry = WTAclEntry.newWTAclEntry();
			  try {
				entry.setOwner(owner);
				entry.setPrincipalReference(user_ref);
				entry.setPermissionMask(objectAddMask);
			  }
			  catch (WTPropertyVetoException veto1) {
				throw new WTException(veto1);
			  }
			  if (entrySet == null) {
				entrySet = new AclEntrySet();
				adHocControlled.setEntrySet(entrySet);
			  }
			  entrySet.setPendingEntry(entry);
			}
			else {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
		  }
		  else {
			long objectNewPermissions; 
			if (objectRemoveMask == -1) {
			  objectNewPermissions = objectAddMask;
			}
			else if (objectOldPermissions == -1) {
			  objectNewPermissions = objectOldPermissions;
			}
			else {
			  objectNewPermissions = objectOldPermissions & ~objectRemoveMask | objectAddMask;
			}
			if (objectOldPermissions == objectNewPermissions) {
			  if (API_EXECUTION_LOGGER.isTraceEnabled()) {
				API_EXECUTION_LOGGER.trace("... no permissions changed");
			  }
			  continue;
			}
			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try {
			  entry.setOwner(owner);
			  entry.setPrincipalReference(user_ref);
			}
			catch (WTPropertyVetoException veto1) {
			  throw new WTException(veto1);
			}
			// A zero result drops the pending entry. entrySet is non-null because the old mask was
			// nonzero.
			if (objectNewPermissions == 0) {
			  entrySet.removePendingEntry(entry);
			}
			else {
			  entry.setPermissionMask(objectNewPermissions);
			  entrySet.setPendingEntry(entry);
			}
		  }
		}
	  }
	}
  }
	  
  // Log and throw if the principal lacks the given permission on the object
  private void checkAccess(WTPrincipal principal, Object objRef, AccessPermission permission) throws WTException {
	if (REPORT_LOGGER.isDebugEnabled()) {
	  REPORT_LOGGER.debug(
		  "=> checkAccess: object = " + AccessControlUtilities.getObjectString(objRef)
		  + ", permission = " + permission.getDisplay(Locale.US));
	}
	if (!_hasAccess(principal, objRef, permission)) {
	  // A plain reference is resolved to its object so the denial can be logged against it.
	  if (objRef instanceof ObjectReference && !(objRef instanceof AccessControlled)) {
		objRef = getReferencedObject((ObjectReference)objRef);
	  }
	  logNotAuthorized((AccessControlled)objRef, principal, permission);
	  throwNotAuthorizedException();
	}
  }
	  
  // Requires CHANGE_PERMISSIONS and all required permissions; returns the current principal's net mask
  private long checkChangePermissions(AccessControlled controlled, long requiredPermissionsMask) throws WTException {
	if (controlled instanceof Persistable) {
	  // The object is verified before any permission is evaluated.
	  VerificationHelper.verify((Persistable)controlled);
	}
	WTPrincipal user = getCurrentPrincipal();
	long rightsMask = getNetPermissionMask(user, controlled, SessionServerHelper.manager.isAccessEnforced(), true);
	long CHANGE_PERMISSION = AccessPermission.getPermissionMask(AccessPermission.CHANGE_PERMISSIONS);
	// CHANGE_PERMISSIONS is required on its own, in addition to the required bits.
	if ((CHANGE_PERMISSION & rightsMask) != CHANGE_PERMISSION) {
	  logNotAuthorized(controlled, user, AccessPermission.CHANGE_PERMISSIONS);
	  throwNotAuthorizedException();
	}
	// Every required bit must be held. A required mask of -1 demands a full net mask.
	if ((requiredPermissionsMask & rightsMask) != requiredPermissionsMask) {
	  logNotAuthorized(controlled, user, rightsMask, requiredPermissionsMask);
	  throwNotAuthorizedException();
	}
	return rightsMask;
  }

  /**
   * Checks CHANGE_PERMISSIONS and the required permissions for each object
   * and throws a NOT_AUTHORIZED exception with the identifiers of the
   * readable persistent objects that fail.
   **/
  private void checkChangePermissions(WTCollection controleds, long requiredPermissionsMask) throws WTException {
	VerificationHelper.verify(controleds);
	WTPrincipal user = getCurrentPrincipal();
	boolean changePermission;
	NotAuthorizedException notAuthorizedException = null;
	WTArrayList oids = null;
	long rightsMask;
	for (Iterator iterator = controleds.persistableIterator(); iterator.hasNext(); ) {
	  AdHocControlled controlled = (AdHocControlled) iterator.next();
	  rightsMask = getNetPermissionMask(user, controlled, SessionServerHelper.manager.isAccessEnforced(), true);
	  changePermission = (CHANGE_PERMISSIONS_MASK & rightsMask) == CHANGE_PERMISSIONS_MASK;
	  // Only if current principal has change permissions permission
	  long _requiredPermissionsMask = requiredPermissionsMask;
	  // Narrowing to applicable permissions happens only when CHANGE_PERMISSIONS is held. A -1
	  // requirement is never narrowed.
	  if (changePermission && _requiredPermissionsMask != -1) {
		_requiredPermissionsMask &= getApplicablePermissionsMask(controlled);
	  }
	  // Objects with no applicable required permission are skipped, and so are not reported.
	  if (_requiredPermissionsMask == 0) {
		continue;
	  }
	  if (changePermission && (_requiredPermissionsMask & rightsMask) == _requiredPermissionsMask) {
		continue;
	  }
	  if (oids == null) {
		oids = new WTArrayList();
	  }
	  // Identifiers are only reported for readable persistent objects
	  if ((rightsMask & READ_MASK) == READ_MASK && PersistenceHelper.isPersistent(controlled)) {
		oids.addElement(PersistenceHelper.getObjectIdentifier(controlled));
	  }
	  if (!changePermission) {
		logNotAuthorized(controlled, user, AccessPermission.CHANGE_PERMISSIONS);
	  }
	  else {
		logNotAuthorized(controlled, user, rightsMask, _requiredPermissionsMask);
	  }
	}
	// Every failing object is logged before one exception is thrown for all of them. The
	// identifier list may be empty.
	if (oids != null) {
	  notAuthorizedException = new NotAuthorizedException(null, "wt.access.accessResource", "19",(Object[])null);
	  notAuthorizedException.setObjectIdentifiers(oids);
	  throw notAuthorizedException;
	}
  }
  
}
