package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.events.summary.ModifySecurityLabelsSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.OidObjectList;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 *
 * The standard implementation of the AccessControlManager.
 *
 */

public class StandardAccessControlManager
extends StandardManager
        implements AccessControlManager, AccessControlManagerSvr, Serializable
{
	/// whether access control is enforced.
	private static boolean enforce;

	/// the static not authorized exception.
	private static final NotAuthorizedException NOT_AUTHORIZED_EXCEPTION = new NotAuthorizedException(null,
	                                                                                                  "wt.access.accessResource", "19",
	                                                                                                  (Object[]) null);

	/// the classname for role principal.
	private static final String WTROLEPRINCIPAL_CLASSNAME = WTRolePrincipal.class.getName();

	/// the security labels configuration object.
	private SecurityLabelsConfiguration slConfig;

	private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
	private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

	private static boolean VALIDATE_TRANSACTION;
	private static final AccessPermission MODIFY_SECURITY_LABELS_PERMISSION;

	/**
	 *   Removes the specified permissions for a single object for the given
	 *   principal reference and given owner.
	 *
	 *   Note: When this API is used with non persisted objects, the permissions to be
	 *   removed are put into a pending list in the ACL of the object.
	 */

	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          WTPrincipalReference principal_ref,
	                                          Collection permissions, String owner)
	throws WTException {
		// BEGIN: check method arguments

		if (obj == null) {
			Object[] args = { "obj" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", "19",
			                                      args);
		}

		if (principal_ref == null) {
			Object[] args = { "principal_ref" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", "19",
			                                      args);
		}

		// OWNER, ALL and role principals are rejected. Ad hoc removal applies only to concrete
		// principals.
		if (principal_ref.equals(WTPrincipalReference.OWNER) ||
		    principal_ref.equals(WTPrincipalReference.ALL) ||
		    principal_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
			API_PARAMETERS_LOGGER.error("removePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
			Object[] args = { "principal_ref", principal_ref };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource", "18",
			                                      args);
		}

		// END: check method arguments

		if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
			AccessPermissionSet perms = null;

			if (permissions instanceof AccessPermissionSet)
				perms = (AccessPermissionSet)permissions;
			else
				perms = new AccessPermissionSet(AccessPermission.getPermissionMask(permissions));
			API_PARAMETERS_LOGGER.trace("removePermissions: " + IdentityFactory.getDisplayIdentity(obj) + ", " + principal_ref + ", " + perms.getDisplay() + ", " + owner);
		}

		long mask1 = AccessPermission.getPermissionMask(permissions);

		// An empty permission set returns before any access check or validation of the ACL.
		if (mask1 == 0)
		// early exit
			return obj;
		long mask2 = 0;
		long mask3;

		// A mask of -1L means every permission. It is not narrowed, and it removes the whole entry
		// below.
		if (mask1 == -1L)
			mask2 = mask1;
		else {
			mask3 = getApplicablePermissionsMask(obj);   // limit permissions to object applicable permissions
			mask2 = mask1 & mask3;
			// Bits not applicable to this object are added to the removal mask, so the later "&
			// ~mask1" also strips them from stored or pending masks. Example: applicable 0b0111,
			// removing 0b0010, stored 0b1011: ~mask1 is 0b0101, so the new mask is 0b0001.
			mask1 |= ~mask3;   // add all obj non-applicable permissions
		}

		// The change check covers only applicable bits being removed. A request naming only
		// non-applicable permissions skips the check but still clears those bits.
		if (mask2 != 0)
			// check change permissions only for the applicable permissions being removed
			checkChangePermissions(obj, mask2);

		AclEntrySet entrySet = obj.getEntrySet();

		if (entrySet == null) {
			return obj;
		}

		if (!PersistenceHelper.isPersistent(obj)) {
			// The entry set is validated before its pending masks are read.
			entrySet.validate();

			if (entrySet.isEmpty()) {
				return obj;
			}
			// 0 means no pending entry exists for this principal and owner.
			long pendingMask = entrySet.getPendingMask(principal_ref, owner);

			if (pendingMask == 0) {
				return obj;
			}
			long mask = 0;

			// For pending entries too, an all-permissions request drops the entry, and a full
			// pending mask is left untouched by a partial request.
			if (mask1 == -1L)
				mask = 0;
			else if (pendingMask == -1L)
				return obj;
			else
				mask = pendingMask & (~mask1);
			// This entry only carries the owner and principal used to find the pending entry. It
			// is not persisted here.
			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try{
				entry.setOwner(owner);
				entry.setPrincipalReference(principal_ref);
			} catch(WTPropertyVetoException wpve) { throw new WTException(wpve); }

			if (mask == 0) {
				entrySet.removePendingEntry(entry);
			} else {
				entry.setPermissionMask(mask);
				entrySet.setPendingEntry(entry);
			}

			return obj;
		}

		// Changes to persisted entries require an active transaction when VALIDATE_TRANSACTION is
		// set.
		if ( VALIDATE_TRANSACTION &&
		     !PersistentObjectManager.getPom().isTransactionActive()) {
			Object[] args = { "removePermissions" };
			throw new WTException(null, "wt.access.accessResource", "29", args);
		}

		WTAclEntry entry = getAdHocEntry(obj, principal_ref, owner);

		if (entry != null) {
			long mask = entry.getPermissionMask();
			long newMask = 0;

			if (mask1 == -1L)
				newMask = 0;
			else {
				// An entry holding every permission (-1L) is never partly reduced. Only an
				// all-permissions request removes it.
				if (mask == -1L)
					return obj;
				newMask = mask & (~mask1);
			}

			if (newMask == 0) {
				PersistenceServerHelper.manager.remove(entry);
			} else {
				entry.setPermissionMask(newMask);
				PersistenceServerHelper.manager.update(entry);
			}
			// The object's cached entry set is rebuilt from storage after the stored entry
			// changes.
			updateAdHocAcl(obj, principal_ref);
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		} else {
			return obj;
		}

		return obj;
	}

	/**
	 *  Removes the specified permissions for a collection of objects for the
	 *  given principal reference and owner.
	 *
	 *  Note: When this API is used with non persisted objects, the permissions
	 *  to be removed are put into a pending list in the ACL of each object.
	 */

	private void removePermissions(WTCollection objects,
	                               WTPrincipalReference principal_ref,
	                               Collection permissions, String owner)
	throws WTException {
		// BEGIN: check method arguments

		if (objects == null) {
			Object[] args = { "objects" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      "19", args);
		}

		CollectionsHelper.validate(objects, AdHocControlled.class);

		if (principal_ref == null) {
			Object[] args = { "principal_ref" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      "19", args);
		}

		if (principal_ref.equals(WTPrincipalReference.OWNER) ||
		    principal_ref.equals(WTPrincipalReference.ALL) ||
		    principal_ref.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME)) {
			API_PARAMETERS_LOGGER.error("removePermissions: \"principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
			Object[] args = { "principal_ref", principal_ref };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      "18", args);
		}

		// END: check method arguments

		if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
			AccessPermissionSet perms = null;

			if (permissions instanceof AccessPermissionSet)
				perms = (AccessPermissionSet)permissions;
			else
				perms = new AccessPermissionSet(AccessPermission.getPermissionMask(permissions));
			API_PARAMETERS_LOGGER.trace("removePermissions: collection (" + objects.size() + "), " + principal_ref + ", " + perms.getDisplay() + ", " + owner);
		}

		long mask1 = AccessPermission.getPermissionMask(permissions);
		// Unlike the single-object form, this checks the full requested mask, without limiting it
		// to applicable permissions first.
		checkChangePermissions(objects, mask1);

		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		if (!persisted_objects.isEmpty()) {
			if ( VALIDATE_TRANSACTION &&
			     !PersistentObjectManager.getPom().isTransactionActive()) {
				Object[] args = { "removePermissions" };
				throw new WTException(null,
				                      "wt.access.accessResource", "29", args);
			}
			HashMap aclEntries = getAdHocEntries(persisted_objects, principal_ref, owner);
			WTHashSet entriesToRemove = null;
			WTHashSet entriesToUpdate = null;

			for (Iterator i = persisted_objects.persistableIterator(); i.hasNext(); ) {
				AdHocControlled obj = (AdHocControlled)i.next();
				ObjectReference objRef = ObjectReference.newObjectReference(obj);
				WTAclEntry entry = (WTAclEntry)aclEntries.get(objRef);

				if (entry == null) {
					// Removing the object from persisted_objects keeps unchanged objects out of
					// the ACL refresh at the end of this block.
					i.remove();
					continue;
				}
				long mask2 = entry.getPermissionMask();
				long newMask = 0;

				if (mask1 == -1L)
					newMask = 0;
				else {
					if (mask2 == -1L) {
						i.remove();
						continue;
					}
					// The applicable mask is read per object, because each object in the
					// collection may allow different permissions.
					long mask3 = mask1 | (~getApplicablePermissionsMask(obj));   // add all obj non-applicable permissions
					newMask = mask2 & (~mask3);
				}

				if (newMask == 0) {
					if (entriesToRemove == null)
						entriesToRemove = new WTHashSet();
					entriesToRemove.addElement(entry);
				} else if (mask2 == newMask) {
					i.remove();
					continue;
				} else {
					entry.setPermissionMask(newMask);
					if (entriesToUpdate == null)
						entriesToUpdate = new WTHashSet();
					entriesToUpdate.addElement(entry);
				}
				if (obj instanceof Notifiable) {
					ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
				}
			}

			if (entriesToRemove != null)
				PersistenceServerHelper.manager.remove(entriesToRemove);

			if (entriesToUpdate != null)
				PersistenceServerHelper.manager.update(entriesToUpdate);

			// Every object may have been dropped above, leaving nothing to refresh.
			if (!persisted_objects.isEmpty())
				updateAdHocAcls(persisted_objects, principal_ref);
		}

		WTSet non_persisted_objects =
		CollectionsHelper.getNonPersistedSubSet(objects, true);
		Iterator i;

		for (i = non_persisted_objects.persistableIterator(); i.hasNext(); ) {
			AdHocControlled obj = (AdHocControlled)i.next();
			AclEntrySet entrySet = obj.getEntrySet();

			// An object without an entry set has no pending permissions to remove.
			if (entrySet == null)
				continue;
			entrySet.validate();
			long newMask = 0;
			long pendingMask = entrySet.getPendingMask(principal_ref, owner);

			if (mask1 == -1L)
				newMask = 0;
			else {
				if (pendingMask == -1L)
					continue;
				long mask2 = mask1 | (~getApplicablePermissionsMask(obj));   // add all obj non-applicable permissions
				newMask = pendingMask & (~mask2);
			}

			WTAclEntry entry = WTAclEntry.newWTAclEntry();
			try{
				entry.setOwner(owner);
				entry.setPrincipalReference(principal_ref);
			} catch(WTPropertyVetoException wpve) { throw new WTException(wpve); }

			if (newMask == 0) {
				entrySet.removePendingEntry(entry);
			} else if (pendingMask == newMask) {
				continue;
			} else {
				entry.setPermissionMask(newMask);
				entrySet.setPendingEntry(entry);
			}
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}
	}

	/**
	 * Removes the ad hoc permissions of a single persistent object for the given
	 * owner.
	 */

	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          String owner)
	throws WTException {
		return removePermissions(obj, owner, false);
	}

	/**
	 * Removes the ad hoc permissions of a single persistent object for the given
	 * owner. The flag onlyHasExtendedAttrs is passed on to the stored procedure.
	 */
	private AdHocControlled removePermissions(AdHocControlled obj,
	                                          String owner,
	                                          boolean onlyHasExtendedAttrs)
	throws WTException {
		// BEGIN: check method arguments

		if (obj == null) {
			Object[] args = { "obj" };
			throw new WTInvalidParameterException(null,
			                                      "wt.admin.adminResource",
			                                      "19", args);
		}

		// END: check method arguments

		checkAccess(obj, AccessPermission.ALL);

		if (!PersistenceHelper.isPersistent(obj)) {
			throw new AccessControlException("removePermissions is not supported for non-persistent objects");
		} else {
			// The argument order must match the parameters of AdHocAccessPK.RemovePermissions:
			// object id, owner, flag.
			Object[] args = new Object[3];
			args[0] = new Long(PersistenceHelper.getObjectIdentifier(obj).getId());
			args[1] = owner;
			Integer i=null; int[] i2=null;
			// The boolean is passed to the procedure as a number: 1 or 0.
			args[2] = onlyHasExtendedAttrs?new Long(1):new Long(0);
			// statement parameter types of the stored procedure arguments
			i2 = new int[args.length];
			// Each type code lines up by index with args. Index 1 is the owner string, and indexes
			// 0 and 2 are the Long values.
			i2[0] = 2;
			i2[1] = 12;
			i2[2] = 2;
			PersistentObjectManager.getPom().executeCall(
			"AdHocAccessPK.RemovePermissions",
			args, i2, i);
			updateAdHocAcl(obj);
			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}

		return obj;
	}

	/**
	 * Removes the ad hoc permissions of a collection of persistent objects for
	 * the given owner.
	 */

	private void removePermissions(WTCollection objects, String owner)
	throws WTException {
		removePermissions(objects, owner, false);
	}

	/**
	 * Removes the ad hoc permissions of a collection of persistent objects for
	 * the given owner. The flag onlyHasExtendedAttrs is passed on to the stored procedure.
	 */

	private void removePermissions(WTCollection objects,
	                               String owner, boolean onlyHasExtendedAttrs)
	throws WTException {
		checkAccess(objects, AccessPermission.ALL);
		CollectionsHelper.validate(objects, AdHocControlled.class);

		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		// Either every object is persisted or nothing is changed. The exception is thrown before
		// the procedure runs.
		if ((persisted_objects == null) ||
		    (objects.size() != persisted_objects.size())) {
			throw new AccessControlException("removePermissions is not supported for non-persistent objects");
		}

		if ( VALIDATE_TRANSACTION &&
		     !PersistentObjectManager.getPom().isTransactionActive()) {
			Object[] args = { "removePermissions" };
			throw new WTException(null, "wt.access.accessResource", "29", args);
		}
		ArrayList args = new ArrayList();
		Iterator i = objects.persistableIterator();

		while (i.hasNext()) {
			AdHocControlled obj = (AdHocControlled)i.next();
			ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(obj);
			// Each object goes to the procedure as a classname and id pair in the OidObjectList
			// parameter.
			args.add(new Object[] { objId.getClassname(), new Long(objId.getId())});

			if (obj instanceof Notifiable) {
				ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,"AD_HOC_CHANGE");
			}
		}

		StatementParameter[] sp = new StatementParameter[3];
		StatementParameterFactory spf = StatementParameterFactory.getInstance();

		try {
			sp[0] = spf.newStatementParameter(args.toArray(), WTIntrospector.getClassInfo(OidObjectList.class.getName()));
		} catch(WTIntrospectionException e) {
			throw new WTException(e);
		}
		sp[1] = spf.newStatementParameter(owner);
		sp[2] = onlyHasExtendedAttrs?spf.newStatementParameter(new Long(1)):spf.newStatementParameter(new Long(0));

		PersistentObjectManager.getPom().executeCall(
		"AdHocAccessPK.MRemovePermissions", sp, (StatementParameter) null);
		updateAdHocAcls(persisted_objects);
	}

	private void _setSecurityLabels(SecurityLabeled obj, Map<String,String> labels, boolean persist, boolean isChecked) throws WTException, WTPropertyVetoException {
		if (!isChecked && API_PARAMETERS_LOGGER.isTraceEnabled())
			API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj) + ", " + labels + ", persist updates = " + persist);

		SecurityLabels cookie = getSecurityLabelsCookie(obj);

		if (PersistenceHelper.isPersistent(obj)) {
			// The prior value is captured before setLabels so the summary event can report what
			// was replaced.
			String old_value = cookie.getInternalValue();

			// BEGIN: check user rights to modify the security labels
			if (isChecked) {
				// Batch callers pass isChecked false after checking the whole set once. The
				// per-label value checks below still run for them.
				checkAccess(obj, MODIFY_SECURITY_LABELS_PERMISSION);
			}

			// The per-label check runs only when enforcement is on both globally and in the
			// session. Every denied label is collected before throwing, so the log lists them all.
			if (enforce && SessionServerHelper.manager.isAccessEnforced()) {
				WTPrincipal principal = getCurrentPrincipal();
				Map<String,String> origSecurityLabelsMap = cookie.getOriginalSecurityLabelsMap();
				ArrayList<Object[]> error_vals = null;

				for (Map.Entry<String,String> entry : labels.entrySet()) {
					String attrName = entry.getKey();
					String origSLValue = origSecurityLabelsMap.get(attrName);

					// A label with no original value is not restricted by this check.
					if (origSLValue != null && !isAllowedToModifySecurityLabelValue(principal, obj, attrName, origSLValue)) {
						if (error_vals == null)
							error_vals = new ArrayList<Object[]>();
						Object[] val1 = new Object[3];
						val1[0] = attrName;
						// For custom labels the error reports the cookie's label value. For other
						// labels it reports the original value.
						if (slConfig.getCustomSecurityLabels().containsKey(attrName))
							val1[1] = cookie.getLabelValue(attrName);
						else
							val1[1] = origSLValue;
						val1[2] = slConfig.getUnrestrictedPrincipal(attrName, origSLValue);
						error_vals.add(val1);
					}
				}

				if (error_vals != null) {
					logNotAuthorized(obj, principal, error_vals);
					throwNotAuthorizedException();
				}
			}
			// END: check user rights to modify the security labels

			if (persist) {
				// tr is nulled after commit, so the finally block rolls back only when something
				// before the commit failed.
				Transaction tr = new Transaction();
				try {
					tr.start();
					cookie.setLabels(labels);

					dispatchAccessEvent("MODIFY_SECURITY_LABELS", obj);
					PersistenceServerHelper.manager.update((Persistable)obj, false);
					if (obj instanceof Notifiable) {
						ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,old_value);
					}
					tr.commit();
					tr = null;
				}
				finally {
					if (tr != null) {
						tr.rollback();
					}
				}
			} else {
				// The transaction rule is checked here only for direct calls. The batch path
				// checks it once at its own level.
				if (isChecked && VALIDATE_TRANSACTION &&
				    !PersistentObjectManager.getPom().isTransactionActive()) {
					Object[] args = { "setSecurityLabels" };
					throw new WTException(null, "wt.access.accessResource",
					                      "29", args);
				}
				cookie.setLabels(labels);

				// Batch callers dispatch a single event for the whole set instead of one per
				// object.
				if (isChecked) {
					dispatchAccessEvent("MODIFY_SECURITY_LABELS", obj);
				}
				if (obj instanceof Notifiable) {
					ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable)obj,old_value);
				}
			}
		} else {
			// A non-persistent object gets its labels without any access checks or events.
			cookie.setLabels(labels);
		}
	}

	private void _setSecurityLabels(WTKeyedMap map, boolean persist) throws WTException, WTPropertyVetoException {
		WTSet objects = map.wtKeySet();
		WTSet persisted_objects = CollectionsHelper.getPersistedSubSet(objects, true);

		if (!persisted_objects.isEmpty()) {
			checkAccess(persisted_objects, MODIFY_SECURITY_LABELS_PERMISSION);

			if (persist) {
				Transaction tr = new Transaction();
				try {
					tr.start();
					Iterator i = persisted_objects.persistableIterator();

					while (i.hasNext()) {
						SecurityLabeled obj = (SecurityLabeled)i.next();
						// Each object is updated with persist false. The one bulk update below
						// then writes them all inside this transaction.
						_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
					}

					dispatchAccessEvent("MODIFY_SECURITY_LABELS", persisted_objects);
					PersistenceServerHelper.manager.update(persisted_objects, false);
					tr.commit();
					tr = null;
				}
				finally {
					if (tr != null) {
						tr.rollback();
					}
				}
			} else {
				if ( VALIDATE_TRANSACTION &&
				     !PersistentObjectManager.getPom().isTransactionActive()) {
					Object[] args = { "setSecurityLabels" };
					throw new WTException(null, "wt.access.accessResource",
					                      "29", args);
				}
				Iterator i = persisted_objects.persistableIterator();

				while (i.hasNext()) {
					SecurityLabeled obj = (SecurityLabeled)i.next();
					_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
				}

				dispatchAccessEvent("MODIFY_SECURITY_LABELS", persisted_objects);
			}
		}

		// Everything was persisted and handled above.
		if (persisted_objects.size() == objects.size())
			return;
		WTSet non_persisted_objects =
		CollectionsHelper.getNonPersistedSubSet(objects, true);
		Iterator i = non_persisted_objects.persistableIterator();

		while (i.hasNext()) {
			SecurityLabeled obj = (SecurityLabeled)i.next();
			// Non-persisted objects are labelled without the access check applied to persisted
			// ones.
			_setSecurityLabels(obj, (Map<String,String>)map.get(obj), false, false);
		}
	}

	private void throwNotAuthorizedException() throws NotAuthorizedException {
		// Without audit or report logging, a shared exception is thrown. It avoids building a
		// stack trace, but its trace is from class initialization. Otherwise a new exception
		// carries the current stack.
		if (!AccessControlServerHelper.isNotAuthorizedAuditEnabled() && !REPORT_LOGGER.isDebugEnabled()) {
			throwStaticNotAuthorizedException();
			return;
		}

		throw new NotAuthorizedException(null, "wt.access.accessResource", "19", (Object[]) null);
	}

	private void throwStaticNotAuthorizedException() throws NotAuthorizedException {
		throw NOT_AUTHORIZED_EXCEPTION;
	}

	private void updateAdHocAcl(AdHocControlled obj) throws WTException  {
		QueryResult qr = PersistenceServerHelper.manager.expand(obj, "entry", AclEntryLink.class, true);

		// With no stored entries the entry set becomes null rather than empty. removePermissions
		// returns early on a null set.
		if (qr.size() == 0) {
			obj.setEntrySet(null);
			return;
		}

		Hashtable aclEntries = new Hashtable();

		while (qr.hasMoreElements()) {
			WTAclEntry entry = (WTAclEntry)qr.nextElement();
			WTPrincipalReference principal_ref = entry.getPrincipalReference();
			long newMask = entry.getPermissionMask();
			Long oldMask = (Long)aclEntries.get(principal_ref);

			// Several entries for one principal, for example under different owners, are merged by
			// OR. Example: 0b0011 and 0b0100 give 0b0111.
			if (oldMask != null) {
				newMask |= oldMask.longValue();
			}

			aclEntries.put(principal_ref, new Long(newMask));
		}

		AclEntrySet entrySet = new AclEntrySet();
		obj.setEntrySet(entrySet);

		Enumeration e = aclEntries.keys();

		while (e.hasMoreElements()) {
			WTPrincipalReference principal_ref = (WTPrincipalReference)e.nextElement();
			entrySet.setPositiveEntry(principal_ref,
			                          ((Long)aclEntries.get(principal_ref)).longValue());
		}
	}
}
