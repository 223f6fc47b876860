package wt.access;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Foldered;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressServiceEvent;

public class StandardAccessControlManager extends StandardManager implements
		AccessControlManager, AccessControlManagerSvr, Serializable {
	private static final String CLASSNAME = StandardAccessControlManager.class
			.getName();

	private static final Logger EVENT_LOGGER = LogR
			.getLogger("wt.access.evaluation.events");

	private static final Logger REPORT_LOGGER = LogR
			.getLogger("wt.access.evaluation.report");

	public void logNotAuthorized(AccessControlled aControlled,
			WTPrincipal principal, AccessPermission permission)
			throws WTException {
		// The message is built only when not-authorized auditing or report debugging is on. Once
		// built, it is always logged at error level and also emitted as an event.
		if (AccessControlServerHelper.isNotAuthorizedAuditEnabled()
				|| REPORT_LOGGER.isDebugEnabled()) {
			WTMessage msg;
			// Display identities are read with access enforcement off, so logging a denial is not
			// itself denied. The finally block restores the earlier setting even if the lookup
			// throws.
			boolean resetAccess = SessionServerHelper.manager
					.setAccessEnforced(false);
			DisplayIdentity dispId;
			try {
				dispId = IdentityFactory.getDisplayIdentity(aControlled);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(resetAccess);
			}
			if (aControlled instanceof DomainAdministered) {
				DomainAdministered aDomainAdministered = (DomainAdministered) aControlled;

				AdminDomainRef admDomRef = DomainAdministeredHelper
						.getAdminDomainRef(aDomainAdministered);
				String containerPath = AdministrativeDomainServerHelper.manager
						.getLogDomainPath(admDomRef);

				// Domain-administered objects get the longer message "15", which adds the domain
				// path as a fourth argument. Others get "14" with three arguments.
				Object[] args = { principal.getName(), permission, dispId,
						containerPath };
				msg = new WTMessage("wt.access.accessResource", "15", args);
			} else {
				Object[] args = { principal.getName(), permission, dispId };
				msg = new WTMessage("wt.access.accessResource", "14", args);
			}

			REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
			emitAccessEvent("NOT_AUTHORIZED", aControlled, permission, msg);
		}
	}

	class EventListener extends ServiceEventListenerAdapter {
		public EventListener(String manager_name) {
			super(manager_name);
		}

		public void notifyVetoableEvent(Object anEvent) throws WTException {
			// Events that are not keyed carry no type, so they are ignored.
			if (!(anEvent instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent ve = (KeyedEvent) anEvent;
			Object target = ve.getEventTarget();
			final String type = ve.getEventType();

			if (type.equals("POST_DELETE")) {
				if ((target instanceof AdministrativeDomain)) {
					if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
						StandardAccessControlManager.EVENT_LOGGER
								.debug("=> Access Control EventListener - IN: "
										+ type + ", event target = " + target);
					}

					AdministrativeDomain domain = (AdministrativeDomain) target;
					AdminDomainRef domainRef = AdminDomainRef
							.newAdminDomainRef(domain);
					StandardAccessControlManager.this.deletePolicyAcls(domainRef);
				}
				// This type returns here, so the closing "OUT" debug line is not written for it.
				return;
			} else if (type.equals("POST_CHANGE_DOMAIN")) {
				if (!(target instanceof AdministrativeDomain)) {
					return;
				}
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type + ", event target = " + target);
				}

				final AdministrativeDomain domain = (AdministrativeDomain) target;

				// Policy ACLs are rebuilt only after the domain change commits. A rollback does
				// nothing. A failure after commit cannot undo the transaction, so it is swallowed
				// and its stack trace is printed only when event debugging is on.
				TransactionListener translistener = new TransactionListener() {
					public void notifyCommit() {
						try {
							StandardAccessControlManager.this
									.updatePolicyAcls(AdminDomainRef
											.newAdminDomainRef(domain));
						} catch (WTException e) {
							if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
								e.printStackTrace();
							}
						}
					}

					public void notifyRollback() {
					}
				};
				Transaction.addTransactionListener(translistener);
			}

			StandardAccessControlManager.EVENT_LOGGER
					.debug("<= Access Control EventListener - OUT");
		}
	}

	class MultiEventListener extends ServiceEventListenerAdapter {
		public MultiEventListener(String manager_name) {
			super(manager_name);
		}

		public void notifyVetoableMultiObjectEvent(Object anEvent)
				throws WTException {
			if (!(anEvent instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent ve = (KeyedEvent) anEvent;
			String type = ve.getEventType();
			// Each branch first casts the target to a collection. It returns early when the batch
			// holds nothing this manager handles.
			if (type.equals("PRE_INSERT")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				if (!target.containsInstance(AdHocControlled.class)) {
					return;
				}

				boolean isDbg = StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled();
				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();
				if (isDbg) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				for (Iterator iter = target.persistableIterator(
						AdHocControlled.class, true); iter.hasNext();) {
					AdHocControlled aAdHocControlled = (AdHocControlled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   event target = " + aAdHocControlled);
					}

					AclEntrySet entrySet = aAdHocControlled.getEntrySet();

					// Before insert, a non-empty entry set that has no pending positive entries is
					// cleared to null. Only objects with pending ad hoc rules keep an entry set.
					if ((entrySet != null) && (!entrySet.isEmpty())
							&& (entrySet.getPendingPositiveEntries() == null)) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("No pending ad hoc access control rules, clearing ACL for "
											+ aAdHocControlled);
						}

						aAdHocControlled.setEntrySet(null);
					}
				}
			} else if (type.equals("INSERT")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				if ((!target.containsInstance(AdHocControlled.class))
						&& (!target.containsInstance(AdHocAclSpec.class))
						&& (!target.containsInstance(SecurityLabeled.class))) {
					return;
				}

				boolean isDbg = StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled();
				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();

				if (isDbg) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				for (Iterator iter = target.persistableIterator(
						AdHocAclSpec.class, true); iter.hasNext();) {
					Object tmp = iter.next();
					AdHocAclSpec aAdHocAclSpec = (AdHocAclSpec) tmp;

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   AdHocAclSpec event target = "
										+ aAdHocAclSpec);
					}

					// Every AdHocAclSpec in the batch needs at least one role. One empty spec
					// throws, and that vetoes the whole insert before any ACL entry is built.
					Enumeration roles = aAdHocAclSpec.getRoles();
					if (!roles.hasMoreElements()) {
						throw new WTException(
								"wt.access.StandardAccessControlManager: AdHocAclSpec cannot be empty");
					}
				}

				// ACL entries from all targets are gathered here and inserted in one call. The
				// call is skipped when nothing is pending.
				WTArrayList adHocAcls = new WTArrayList();

				for (Iterator iter = target.persistableIterator(
						AdHocControlled.class, true); iter.hasNext();) {
					AdHocControlled aAdHocControlled = (AdHocControlled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   AdHocControlled event target = "
										+ aAdHocControlled);
					}

					AclEntrySet entrySet = aAdHocControlled.getEntrySet();
					Hashtable pendingPositiveEntries = null;
					if ((entrySet != null) && (!entrySet.isEmpty())) {
						pendingPositiveEntries = entrySet
								.getPendingPositiveEntries();
					}
					if (pendingPositiveEntries != null) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("Persisting pending ad hoc access control rules for "
											+ aAdHocControlled);
						}

						// Pending entries map a principal reference to a table of permission key
						// and Long mask. One WTAclEntry is made for each pair. For example, 2
						// principals with 3 keys each give 6 entries.
						for (Enumeration keys = pendingPositiveEntries.keys(); keys
								.hasMoreElements();) {
							WTPrincipalReference aRef = (WTPrincipalReference) keys
									.nextElement();
							Hashtable aperms = (Hashtable) pendingPositiveEntries
									.get(aRef);

							for (Enumeration p = aperms.keys(); p
									.hasMoreElements();) {
								String perm = (String) p.nextElement();
								Long permMask = (Long) aperms.get(perm);
								WTAclEntry aAclEntry = WTAclEntry
										.newWTAclEntry();
								try {
									aAclEntry.setOwner(perm);
									aAclEntry.setPrincipalReference(aRef);
									aAclEntry.setPermissionMask(permMask);
									aAclEntry.setAcl(aAdHocControlled);
								} catch (WTPropertyVetoException e) {
									// A veto from any setter aborts the whole event as a
									// WTException.
									throw new WTException(e);
								}

								adHocAcls.addElement(aAclEntry);
							}
						}

						// Pending entries are cleared once turned into entries, so a later insert
						// event does not add them again.
						entrySet.setPendingPositiveEntries(null);
					}
				}
				if (!adHocAcls.isEmpty()) {
					PersistenceServerHelper.manager.insert(adHocAcls);
				}

				// When no security labels are configured, label handling is skipped entirely.
				if (SecurityLabels.numberOfLabels != 0) {
					Set objs = null;

					for (Iterator iter = target.persistableIterator(
							SecurityLabeled.class, true); iter.hasNext();) {
						SecurityLabeled aSecurityLabeled = (SecurityLabeled) iter
								.next();

						if (isDbgTrace) {
							StandardAccessControlManager.EVENT_LOGGER
									.trace("   SecurityLabeled event target = "
											+ aSecurityLabeled);
						}

						SecurityLabels slabels = aSecurityLabeled
								.getSecurityLabels();
						if (slabels != null) {
							// Only Foldered objects with a pending, non-null label change are
							// queued for the commit listener. Object identifiers go into a set, so
							// duplicates collapse. The set is created lazily, and the listener is
							// registered only if at least one object qualifies.
							if ((slabels.isChangePending())
									&& ((aSecurityLabeled instanceof Foldered))
									&& (slabels.getInternalValue() != null)) {
								if (objs == null) {
									objs = new HashSet(target.size());
								}
								objs.add(PersistenceHelper
										.getObjectIdentifier((Persistable) aSecurityLabeled));
							}
							// Every non-null label set is deflated after insert, whether or not
							// the object was queued. The update path calls reset instead.
							slabels.deflate();
						}
					}

					if (objs != null) {
						if (isDbg) {
							StandardAccessControlManager.EVENT_LOGGER
									.debug("   number of Foldered objects with modified and non-null security labels = "
											+ objs.size());
						}
						StandardAccessControlManager.this
								.addModifySecurityLabelsCommitListener(objs);
					}
				}
			} else if (type.equals("UPDATE")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();

				// Updates are looked at only when labels are configured and the batch holds
				// labeled objects.
				if ((SecurityLabels.numberOfLabels == 0)
						|| (!target.containsInstance(SecurityLabeled.class))) {
					return;
				}

				boolean isDbgTrace = StandardAccessControlManager.EVENT_LOGGER
						.isTraceEnabled();

				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}

				Set objs = null;

				for (Iterator iter = target.persistableIterator(
						SecurityLabeled.class, true); iter.hasNext();) {
					SecurityLabeled aSecurityLabeled = (SecurityLabeled) iter
							.next();

					if (isDbgTrace) {
						StandardAccessControlManager.EVENT_LOGGER
								.trace("   SecurityLabeled event target = "
										+ aSecurityLabeled);
					}

					SecurityLabels slabels = aSecurityLabeled
							.getSecurityLabels();
					if (slabels != null) {
						if ((slabels.isChangePending())
								&& ((aSecurityLabeled instanceof Foldered))
								&& (slabels.getInternalValue() != null)) {
							if (objs == null) {
								objs = new HashSet(target.size());
							}
							objs.add(PersistenceHelper
									.getObjectIdentifier((Persistable) aSecurityLabeled));
						}
						slabels.reset();
					}
				}

				if (objs != null) {
					if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
						StandardAccessControlManager.EVENT_LOGGER
								.debug("   number of Foldered objects with modified and non-null security labels = "
										+ objs.size());
					}
					StandardAccessControlManager.this
							.addModifySecurityLabelsCommitListener(objs);
				}
			} else if (type.equals("REMOVE")) {
				WTCollection target = (WTCollection) ((PersistenceManagerEvent) anEvent)
						.getEventTarget();
				if (!target.containsInstance(WTPrincipal.class)) {
					return;
				}
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				// Only the principals in the batch are passed on, not the other removed objects.
				StandardAccessControlManager.this
						.checkForDeletedPrincipalReferences(target
								.subCollection(WTPrincipal.class));
			} else if (type.equals("CREATE_CONTEXT_TEAM_GROUP")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				ContainerTeamServiceEvent contTeamEvent = (ContainerTeamServiceEvent) ve;

				WTKeyedMap targets = contTeamEvent.getTargets();
				Set targetEntries = targets.entrySet();
				Iterator iter = targetEntries.iterator();

				// Role lookup and policy ACL deletion run with access enforcement off. The prior
				// setting is restored in the finally block.
				boolean resetAccess = SessionServerHelper.manager
						.setAccessEnforced(false);
				try {
					// The first key of the targets map is taken as the context container. The map
					// must hold at least one entry, or this index fails.
					Object key = targets.keySet().toArray()[0];
					WTContainerRef cRef = (WTContainerRef) key;

					Set groupRoles = OrganizationServicesHelper.manager
							.findRolePrincipalsRepresentingGroupInContext(cRef,
									contTeamEvent.getContextGroup());
					if (groupRoles.size() > 0) {
						long start = System.currentTimeMillis();

						// The iterator was created over the target entries before enforcement was
						// switched off, and it is consumed here.
						Set domains = StandardAccessControlManager.this
								.getDomainsUsingRolePrincipals(iter, groupRoles);

						if (domains.size() > 0) {
							StandardAccessControlManager.this
									.deletePolicyAcls(domains);
						}

						if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
							// Elapsed time is whole seconds by integer division. For example, 2500
							// ms is logged as 2.
							long wait = (System.currentTimeMillis() - start) / 1000L;
							StandardAccessControlManager.EVENT_LOGGER
									.debug("Deleted policy ACLs for "
											+ domains.size()
											+ " domains, completed in "
											+ String.valueOf(wait) + " seconds");
						}
					}
				} finally {
					SessionServerHelper.manager.setAccessEnforced(resetAccess);
				}
			} else if (type.equals("POST_CHECKIN")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				// For this type, the event is cast to a work-in-progress event. Its target map is
				// checked for label changes.
				WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent) anEvent;
				WTValuedMap targetMap = wipEvent.getTargetMap();
				StandardAccessControlManager.this
						.checkForSecurityLabelChanges(targetMap);
			} else if (type.equals("POST_SB_CHECKIN_EVENT")) {
				if (StandardAccessControlManager.EVENT_LOGGER.isDebugEnabled()) {
					StandardAccessControlManager.EVENT_LOGGER
							.debug("=> Access Control EventListener - IN: "
									+ type);
				}
				SandboxServiceCheckinEvent sbEvent = (SandboxServiceCheckinEvent) anEvent;
				// Sandbox check-ins supply a map from original copy to checked-in copy. That map
				// is checked the same way as a check-in target map.
				WTValuedMap targetMap = sbEvent
						.getOriginalCopyToCheckedInCopyMap();
				StandardAccessControlManager.this
						.checkForSecurityLabelChanges(targetMap);
			}
			StandardAccessControlManager.EVENT_LOGGER
					.debug("<= Access Control EventListener - OUT");
		}
	}

}
