package wt.configurablelink;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.change2.ChangeItem;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeRequest2;
import wt.configurablelink.ConfigurableLinkHelper.ConfigLinkType;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.service.IBAValueManagerEvent;
import wt.identity.IdentityFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerMoveEvent;
import wt.log4j.LogR;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionForeignKey;
import wt.vc.Versioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.struct.StructCopyLinkUtility;
import wt.vc.struct.StructHelper;
import wt.vc.struct.StructServerHelper;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Configurable Link Service implementation.
 *
 */
@SuppressWarnings("deprecation")
public class StandardConfigurableLinkService extends StandardManager implements ConfigurableLinkService, Serializable {

	private static final String RESOURCE = "wt.configurablelink.configurablelinkResource";

	private static final String CLASSNAME = StandardConfigurableLinkService.class.getName();

	private static final Logger log = LogR.getLogger(CLASSNAME);

	private static final ReferenceFactory REFERENCE_FACTORY = new ReferenceFactory();

	private static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) DefaultServiceProvider
			.getService(IdentifierFactory.class, "logical");

	private static final String TYPED_BRANCH_ID = "typeDefinitionReference.key.branchId";

	private static final String REQUIREMENTS_MANAGEMENT_TYPE_IDENTIFIER_STRING = "WCTYPE|wt.configurablelink.ConfigurableDescribeLink|com.ptc.RequirementTraceabilityLink";

	static TypeIdentifier REQUIREMENT_MANAGEMENT_TYPE_IDENTIFIER = null;

	private final static String COPY_LINKS_TO_NEW_VERSIONS_OF_ROLE_B = "COPY_LINKS_TO_NEW_VERSIONS_OF_ROLE_B";

	private static final TypeIdentifier configurableDescribeLinkType = IDENTIFIER_FACTORY
			.newWCTypeIdentifier(ConfigurableDescribeLink.class.getName());

	private static final TypeIdentifier configurableReferenceLinkType = IDENTIFIER_FACTORY
			.newWCTypeIdentifier(ConfigurableReferenceLink.class.getName());

	private static final TypeIdentifier configurableMastersLinkType = IDENTIFIER_FACTORY
			.newWCTypeIdentifier(ConfigurableMastersLink.class.getName());

	private static final TypeIdentifier configurableRevisionLinkType = IDENTIFIER_FACTORY
			.newWCTypeIdentifier(ConfigurableRevisionLink.class.getName());

	private static final String[] CONFIGURABLE_LINK_CLASSNAMES = {
			"wt.configurablelink.ConfigurableDescribeLink", "wt.configurablelink.ConfigurableReferenceLink",
			"wt.configurablelink.ConfigurableMastersLink", "wt.configurablelink.ConfigurableRevisionLink" };

	// for REVISE events
	private final static String CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_A = "CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_A";
	private final static String CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_B = "CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_B";

	static {
		// A malformed type string leaves the requirement identifier null instead of failing class
		// loading.
		try {
			REQUIREMENT_MANAGEMENT_TYPE_IDENTIFIER = AssociationConstraintHelper
					.getTypeIdentifier(REQUIREMENTS_MANAGEMENT_TYPE_IDENTIFIER_STRING);
		} catch (IllegalFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Gets a new instance of StandardConfigurableLinkService.
	 * 
	 * @throws WTException
	 */
	public static StandardConfigurableLinkService newStandardConfigurableLinkService() throws WTException {
		StandardConfigurableLinkService result = new StandardConfigurableLinkService();
		// initialize must run before use so that performStartupProcess registers the event
		// listeners.
		result.initialize();

		return result;
	}

	/**
	 * Registers all listeners; validation runs at PRE_STORE and history and IBA defaults at
	 * POST_STORE, so a vetoed store leaves neither.
	 */
	protected void performStartupProcess() throws ManagerException {

		getManagerService().addEventListener(new ConfigurableLinkPostModifyEventHandler(this.getClass().getName()),
				PersistenceManagerEvent.generateEventKey("POST_MODIFY"));

		getManagerService().addEventListener(new ConfigurableLinkPreCheckInEventHandler(this.getClass().getName()),
				WorkInProgressServiceEvent.generateEventKey("PRE_CHECKIN"));

		// add event listener to validate new Configurable Links
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof PersistenceManagerEvent) {
					PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
					Object obj = pme.getEventTarget();
					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableMastersLink.class)) {
						// check for instances of ConfigurableMastersLink
						WTCollection mlinks = ((WTCollection) obj).subCollection(ConfigurableMastersLink.class);
						// Validation runs before store and vetoes the whole batch on the first
						// invalid link.
						validateLinkType(mlinks);
						validateLinkUniqueness(mlinks, ConfigLinkType.CONFIGURABLE_MASTERS_LINK);
						StructServerHelper.validateRoleObjectContainers(mlinks);
					}
					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableReferenceLink.class)) {
						// check for instances of ConfigurableReferenceLink
						WTCollection rlinks = ((WTCollection) obj).subCollection(ConfigurableReferenceLink.class);
						validateLinkType(rlinks);
						validateLinkUniqueness(rlinks, ConfigLinkType.CONFIGURABLE_REFERENCE_LINK);
					}
					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableDescribeLink.class)) {
						// check for instances of ConfigurableDescribeLink
						WTCollection dlinks = ((WTCollection) obj).subCollection(ConfigurableDescribeLink.class);

						validateLinkType(dlinks);
						validateLinkUniqueness(dlinks, ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK);
					}
					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableRevisionLink.class)) {

						// check for instances of ConfigurableRevisionLink
						WTCollection revlinks = ((WTCollection) obj).subCollection(ConfigurableRevisionLink.class);
						validateLinkType(revlinks);
						// Revision links are validated against role A checkout on store, modify
						// and delete alike.
						validateRoleACheckoutStatusForRevisionLink(revlinks);
						StructServerHelper.validateRoleObjectContainers(revlinks);
					}

					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(AssociationConstraintItem.class)) {
						validateAssociationConstraintItemRoleTypes(
								((WTCollection) obj).subCollection(AssociationConstraintItem.class));
					}
				}
			}

		}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

		// add event listener to set the default values for IBAs of new links and
		// record history for new ConfigurableRevisionLinks
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof PersistenceManagerEvent) {
					PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
					Object obj = pme.getEventTarget();
					if (obj instanceof WTCollection) {
						// IBA defaults are set only after the links have ids, which is why this
						// runs at POST_STORE and not PRE_STORE.
						setDefaultValuesForIBAs("linksOnCreationEvent", (WTCollection) obj);

						// update history for new Revision Links
						if (((WTCollection) obj).containsInstance(ConfigurableRevisionLink.class)) {
							WTCollection revisionLinks = ((WTCollection) obj)
									.subCollection(ConfigurableRevisionLink.class);

							ConfigurableRevisionLinkHistoryHelper.addHistoryByAddOperation(revisionLinks);
						}
					}

				}
			}
		}, PersistenceManagerEvent.generateEventKey("POST_STORE"));

		// Add event listener to Verify Configurable Revision Links
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof PersistenceManagerEvent) {
					PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
					Object obj = pme.getEventTarget();

					// Modifying a revision link is allowed only under the same role A checkout
					// rules as creating one.
					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableRevisionLink.class)) {

						// check for instances of ConfigurableRevisionLink
						WTCollection revlinks = ((WTCollection) obj).subCollection(ConfigurableRevisionLink.class);
						validateRoleACheckoutStatusForRevisionLink(revlinks);
					}

				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

		// Add event listener to Verify Configurable Revision Links
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof PersistenceManagerEvent) {
					PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
					Object obj = pme.getEventTarget();

					if (obj instanceof WTCollection
							&& ((WTCollection) obj).containsInstance(ConfigurableRevisionLink.class)) {

						// check for instances of ConfigurableRevisionLink
						WTCollection revlinks = ((WTCollection) obj).subCollection(ConfigurableRevisionLink.class);
						validateRoleACheckoutStatusForRevisionLink(revlinks);

						// update history for deleted Revision Links
						ConfigurableRevisionLinkHistoryHelper.addHistoryByDeleteOperation(revlinks);
					}

				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		// add event listener to copy forward links when objects are checked out
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof WorkInProgressServiceEvent) {
					final WTValuedMap inTargetMap = ((WorkInProgressServiceEvent) event).getTargetMap();
					// The map is rebuilt key by key from the event target, giving a modifiable
					// copy keyed by original with the working copy as value.
					final WTValuedMap targetMap = new WTValuedHashMap(inTargetMap.size(), 2);
					// Working copies are inflated in one call before the loop so that
					// getPersistable does not fetch them one at a time.
					inTargetMap.wtValues().inflate();
					for (Iterator i = inTargetMap.wtKeySet().persistableIterator(); i.hasNext();) {
						Persistable p = (Persistable) i.next();
						targetMap.put(p, inTargetMap.getPersistable(p));
					}

					copyForwardLinksForRoleAs(targetMap);
				}
			}
		}, WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));

		// Update the 'domain' attribute of the revision and masters links when
		// move operation is performed.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			/**
			 * Sets the domain of the ConfigurableRevisionLinks and ConfigurableMastersLinks
			 * of the moved role A objects to the default domain of the container of role A.
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof WTContainerMoveEvent) {
					WTContainerMoveEvent pme = (WTContainerMoveEvent) event;
					final WTCollection targetCollection = (WTCollection) pme.getEventTarget();

					if (targetCollection instanceof WTCollection) {
						WTSet changedLinks = new WTHashSet();
						// Update the domain of the links of the moved roleA objects based on Type
						findAndUpdateDomainofConfigurableLink(configurableRevisionLinkType, targetCollection,
								changedLinks);
						findAndUpdateDomainofConfigurableLink(configurableMastersLinkType, targetCollection,
								changedLinks);
						// Only links whose domain actually changed are updated, in a single bulk
						// call.
						if (changedLinks.size() > 0) {
							PersistenceServerHelper.manager.update(changedLinks);
						}
					}
				}
			}
		}, WTContainerMoveEvent.generateEventKey("POST_MOVE"));

		// add event listener to Copy Forward Links for RoleA or RoleB
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {
			/**
			 * This handler copies the corresponding ConfigurableRevisionLinks to the new
			 * versions of the RoleA objects, and of the RoleB objects depending upon the
			 * "COPY_LINKS_TO_NEW_VERSIONS_OF_ROLE_B" preference.
			 */
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				if (event instanceof VersionControlServiceEvent) {

					final WTValuedMap targetMap = new WTValuedHashMap(10, 2);

					for (Iterator i = ((WTCollection) ((VersionControlServiceEvent) event).getEventTarget())
							.persistableIterator(); i.hasNext();) {
						Persistable p = (Persistable) i.next();
						// Working copies are skipped because checkout already copied their links
						// forward in the POST_CHECKOUT handler.
						if (!(p instanceof Workable) || !WorkInProgressHelper.isWorkingCopy((Workable) p)) {
							if (p instanceof Iterated) {
								// Insert nodes are skipped and have no links copied forward to
								// them.
								if (!StructCopyLinkUtility.isInsertNode((Iterated) p)) {
									Persistable previousIteration = ((Iterated) p).getIterationInfo()
											.getDerivedFrom().getObject();
									// Iterations derived from a one-off are skipped so one-off
									// links are not carried into the new version.
									if (previousIteration != null && !SandboxHelper.isObjectOneOff(previousIteration)) {
										targetMap.put(previousIteration, p);
									}
								}
							}
						}
					}

					// Role A links are copied before role B links; both read links from the
					// previous iterations held as map keys.
					copyForwardLinksForRoleAs(targetMap);
					copyForwardLinksForRoleBs(targetMap);

				}
			}

		}, VersionControlServiceEvent.generateEventKey("NEW_VERSION"));

		// add event listener for copying IBA's of links for revise events
		getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				if (event instanceof IBAValueManagerEvent) {
					// The map is read after IBAs are copied, so default values for the new links
					// are applied on top of the copied ones.
					Map map = getTransactionMap();
					WTCollection links;

					Object obj = map.get(CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_A);
					if (obj instanceof WTCollection) {
						links = (WTCollection) obj;
						setDefaultValuesForIBAs("linksOnReviseOfRoleAEvent", links);
					}
					obj = map.get(CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_B);
					if (obj instanceof WTCollection) {
						links = (WTCollection) obj;
						setDefaultValuesForIBAs("linksOnReviseOfRoleBEvent", links);
					}
				}
			}

		}, IBAValueManagerEvent.generateEventKey("POST_COPY_ALL_IBAS"));

	}

	private void findAndUpdateDomainofConfigurableLink(TypeIdentifier typeIdentifier,
			final WTCollection targetCollection, WTSet changedLinks) throws WTException {

		WTSet links = null;
		// Links are searched with access enforcement off so a move is not limited to links the
		// user can read; enforcement is always restored in the finally block.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			links = getConfigurableLinks(targetCollection, "roleAObject", typeIdentifier);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		for (Iterator i = links.iterator(); i.hasNext();) {

			BinaryLink configurableLink = (BinaryLink) ((ObjectReference) i.next()).getObject();

			AdminDomainRef configurableLinkDomain = ((PolicyAccessControlled) configurableLink).getDomainRef();
			// The new domain is the default domain of role A's current container, so after a move
			// the link follows its role A object.
			AdminDomainRef updatedDomain = ((WTContained) configurableLink.getRoleAObject()).getContainer()
					.getDefaultDomainReference();

			boolean updateDomain = !(configurableLinkDomain.equals(updatedDomain));
			if (updateDomain) {
				try {
					((PolicyAccessControlled) configurableLink).setDomainRef(updatedDomain);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				changedLinks.add(configurableLink);
			}
		}
	}

	/**
	 * Supports copying of ConfigurableLinks to new iteration of RoleAObject This
	 * method takes in a mapping of RoleAObjects with old iteration to the RoleA
	 * objects with new revisions.
	 * 
	 * @param map
	 * @throws WTException
	 */
	private void copyForwardLinksForRoleAs(final WTValuedMap map) throws WTException {

		log.trace("Entering StandardConfigurableLinkService.copyForwardLinksForRoleAs");

		// if empty, return
		if (map.isEmpty()) {
			return;
		}

		// get old ConfigurableRevisionLinks for roleAs
		WTSet roleAs = map.wtKeySet();
		WTSet revQR = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			revQR = getConfigurableLinks(roleAs, "roleAObject", configurableRevisionLinkType);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
		if (log.isDebugEnabled()) {
			log.debug("Number of revision links found - " + revQR.size());
		}
		if (!revQR.isEmpty()) {

			// need to inflate roleA objects as they will be used to map to
			// create new
			// links
			map.wtValues().inflate();
			ConfigurableRevisionLink oldLink, newLink;
			final WTValuedHashMap clonedLinks = new WTValuedHashMap();

			// create new revision links and add to map
			for (Iterator i = revQR.persistableIterator(); i.hasNext();) {
				oldLink = (ConfigurableRevisionLink) i.next();
				// ref to new roleA object
				WTReference newRoleA = map.getReference(oldLink.getRoleAObjectRef());
				// Duplicating the old link keeps its type and attributes; only role A is switched
				// to the new iteration, and the old link remains on the old one.
				newLink = (ConfigurableRevisionLink) oldLink.duplicate();
				newLink.setRoleAObjectRef(newRoleA);
				clonedLinks.put(oldLink, newLink);
			}
			WTCollection links = (WTCollection) clonedLinks.wtValues();
			// Inserts bypass PRE_STORE validation, so uniqueness and type checks are not rerun for
			// copied links.
			PersistenceServerHelper.manager.insert(links);
			// Inflate the links
			CollectionsHelper.manager.refresh(links);
			// create history event
			ConfigurableRevisionLinkHistoryHelper.addHistoryByAddOperation(links);
			// Add the created links to the transaction map for the IBA copy event
			addToTransactionMap(CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_A, links);
			PersistenceManagerEvent copyLinkEvent = new PersistenceManagerEvent("COPY_LINK",
					CollectionsHelper.unmodifiableWTValuedMap(clonedLinks));
			// The COPY_LINK event carries an unmodifiable map of old link to new link so listeners
			// can see both.
			this.getManagerService().dispatchVetoableMultiObjectEvent(copyLinkEvent, copyLinkEvent.getEventKey());
		}

	}

	/**
	 * Supports copying of ConfigurableLinks to the new iteration of RoleBObject
	 * This method takes in a mapping of roleBObjects with old iteration to the
	 * roleBobjects with new revisions.
	 * 
	 * 
	 * @param map
	 * @throws WTException
	 */
	private void copyForwardLinksForRoleBs(final WTValuedMap map) throws WTException {

		log.trace("Entering StandardConfigurableLinkService.copyForwardLinksForRoleBs");

		// if empty, return
		if (map.isEmpty()) {
			return;
		}

		// Only the first object is checked for being checked out to a sandbox
		boolean copyBs = true;
		Iterator i = map.wtKeySet().persistableIterator();
		if (i.hasNext()) {
			Object firstRole = i.next();
			if (firstRole instanceof Persistable) {
				if (SandboxHelper.isCheckedOutToSandbox((Persistable) firstRole)) {
					copyBs = false;
				}
			}
		}

		if (!copyBs) {
			return;
		}

		// Get the preferences from the org to which the objects belong to
		HashMap orgToPrefSet = new HashMap();
		WTSet roleBs = new WTHashSet();
		for (final Iterator iterator = map.wtKeySet().persistableIterator(); iterator.hasNext();) {
			final Object object = iterator.next();
			if (object instanceof WTContained) {
				WTContained f = (WTContained) object;
				WTPrincipalReference orgRef = f.getContainer().getOrganizationReference();

				// The preference is looked up once per organization and cached, including a null
				// result, so repeated objects of the same org cost no extra query.
				Boolean booleanRef = (Boolean) orgToPrefSet.get(orgRef);
				if (booleanRef == null) {
					// get containerRef by using organization
					OrgContainer orgContainer = null;
					boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						orgContainer = WTContainerHelper.service.getOrgContainer((WTOrganization) orgRef.getObject());
					} finally {
						SessionServerHelper.manager.setAccessEnforced(enforce);
					}

					// get preference for roleB
					String pref = COPY_LINKS_TO_NEW_VERSIONS_OF_ROLE_B;
					booleanRef = (Boolean) PreferenceHelper.service.getValue(pref, "WINDCHILL", orgContainer);
					if (log.isDebugEnabled()) {
						log.debug("COPY_LINKS_TO_NEW_VERSIONS_OF_ROLE_B preference value = " + booleanRef
								+ " for org: " + orgRef.getObject().toString());
					}
					orgToPrefSet.put(orgRef, booleanRef);
				}

				// A null preference counts as false, so role B links are copied only where the
				// preference is explicitly true.
				if (booleanRef != null && booleanRef.booleanValue()) {
					roleBs.add(f);
				}
			}

		}

		// get old ConfigurableRevisionLinks ref to roleB objects

		WTSet revQR = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			revQR = getConfigurableLinks(roleBs, "roleBObject", configurableRevisionLinkType);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
		if (log.isDebugEnabled()) {
			log.debug("Number of revision links found - " + revQR.size());
		}
		if (!revQR.isEmpty()) {

			ConfigurableRevisionLink oldLink, newLink;
			final WTValuedHashMap clonedLinks = new WTValuedHashMap();

			// create new revision links and add to map
			for (Iterator k = revQR.persistableIterator(); k.hasNext();) {
				oldLink = (ConfigurableRevisionLink) k.next();

				// ref to new roleB object
				WTReference newRoleB = map.getReference(oldLink.getRoleBObjectRef());
				newLink = (ConfigurableRevisionLink) oldLink.duplicate();
				newLink.setRoleBObjectRef(newRoleB);
				clonedLinks.put(oldLink, newLink);
			}
			WTCollection links = (WTCollection) clonedLinks.wtValues();
			PersistenceServerHelper.manager.insert(links);
			// Inflate the links
			CollectionsHelper.manager.refresh(links);
			// create history event
			ConfigurableRevisionLinkHistoryHelper.addHistoryByAddOperation(links);
			// Add the created links to the transaction map for the IBA copy event
			addToTransactionMap(CONFIGURABLE_LINKS_FOR_REVISE_OF_ROLE_B, links);
			PersistenceManagerEvent copyLinkEvent = new PersistenceManagerEvent("COPY_LINK",
					CollectionsHelper.unmodifiableWTValuedMap(clonedLinks));
			this.getManagerService().dispatchVetoableMultiObjectEvent(copyLinkEvent, copyLinkEvent.getEventKey());
		}

	}

	/**
	 * To add newly added conf links into transaction map for Revise Event
	 * 
	 * @param key
	 * @param links
	 * @throws WTException
	 */
	private void addToTransactionMap(String key, WTCollection links) throws WTException {
		// Shared transactions use the shared map and others the global map, so the handler reading
		// the links finds them in the same map they were written to.
		Map map = getTransactionMap();
		Object obj = map.get(key);

		WTHashSet createdLinks = null;

		// Successive copies in the same transaction accumulate into one set under the key.
		if (obj instanceof WTHashSet) {
			createdLinks = (WTHashSet) obj;
		} else {
			createdLinks = new WTHashSet();
			map.put(key, createdLinks);
		}

		createdLinks.addAll(links);
	}

	private Map getTransactionMap() throws WTException {
		boolean isSharedTransaction = (Transaction.getCurrentTransaction() != null
				&& Transaction.getCurrentTransaction().isShared());
		if (isSharedTransaction)
			return Transaction.getSharedMap();
		else
			return Transaction.getGlobalMap();
	}

	/**
	 * @param event
	 * @throws WTException
	 */
	private void setDefaultValuesForIBAs(String event, final WTCollection targetObjects) throws WTException {
		WTCollection configurableObjects = null;

		// set defaults using the delegate for ConfigurableRevisionLink
		configurableObjects = targetObjects.subCollection(ConfigurableRevisionLink.class);
		if (configurableObjects.size() > 0) {
			setDefaultValuesForIBAs(event, ConfigurableRevisionLink.class, configurableObjects);
		}
	}

	private void setDefaultValuesForIBAs(String event, Class configurableLinkClass, WTCollection links)
			throws WTException {
		ConfigurableLinkInitializeDelegate delegate = getConfigurableLinkInitializeDelegate(configurableLinkClass);
		if (delegate != null) {
			delegate.initializeLinks(event, links);
		}
	}

	private ConfigurableLinkInitializeDelegate getConfigurableLinkInitializeDelegate(Class linkClass) {
		return (ConfigurableLinkInitializeDelegate) DefaultServices.getService(linkClass,
				ConfigurableLinkInitializeDelegate.class, null);
	}

	/**
	 * Verifies uniqueness of Link based on roleA, roleB, and LinkType.
	 * 
	 * @param targetObjects
	 * @param type
	 * @throws WTException
	 */
	private void validateLinkUniqueness(final WTCollection targetObjects, ConfigLinkType type) throws WTException {
		BinaryLink link;
		WTSet existingLinks;
		TypeIdentifier linkTypeIdentifier;

		for (Iterator i = targetObjects.persistableIterator(); i.hasNext();) {
			link = (BinaryLink) i.next();
			linkTypeIdentifier = TypeIdentifierUtility.getTypeIdentifier(link);
			// The check runs at PRE_STORE, so the new link itself is not yet in the database and
			// any hit is a true duplicate.
			existingLinks = getConfigurableLinks(link.getRoleAObject(), link.getRoleBObject(), linkTypeIdentifier);
			if (existingLinks.size() > 0) {
				Object[] args = { IdentityFactory.getDisplayIdentity(link),
						IdentityFactory.getDisplayIdentity(link.getRoleAObject()),
						IdentityFactory.getDisplayIdentity(link.getRoleBObject()) };
				throw new WTException(RESOURCE, "20", args);
			}

		}
	}

	/**
	 * Validates that ConfigurableLink has a subtype, not a base type.
	 * 
	 * @param targetObjects
	 * @throws WTException
	 */
	private void validateLinkType(final WTCollection targetObjects) throws WTException {
		BinaryLink link;
		TypeIdentifier linkTypeIdentifier;

		for (Iterator i = targetObjects.persistableIterator(); i.hasNext();) {
			link = (BinaryLink) i.next();
			linkTypeIdentifier = TypeIdentifierUtility.getTypeIdentifier(link);

			// A link whose soft type equals its Java class is a base type instance and is
			// rejected; only subtypes may be stored.
			if (link.getClass().getName().equals(linkTypeIdentifier.getTypename())) {
				Object[] args = { IdentityFactory.getDisplayIdentity(link) };
				throw new WTException(RESOURCE, "5", args);
			}
		}
	}

	private void validateRoleACheckoutStatusForRevisionLink(final WTCollection targetObjects) throws WTException {

		BinaryLink link;
		for (Iterator i = targetObjects.persistableIterator(); i.hasNext();) {
			link = (BinaryLink) i.next();
			WTReference roleARef = link.getRoleAObjectRef();
			if (Workable.class.isAssignableFrom(roleARef.getReferencedClass())) {
				Workable roleA = (Workable) roleARef.getObject();

				// When role A is checked out, only the current user may change its revision links
				// and only on the working copy; an unchecked-out role A is allowed.
				if (WorkInProgressHelper.isCheckedOut(roleA)) {
					if (!WorkInProgressHelper.isCheckedOut(roleA, SessionHelper.getPrincipal())) {
						throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "21", null));
					} else if (!WorkInProgressHelper.isWorkingCopy(roleA)) {
						throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "22", null));
					}
				}
			}
		}
	}

	/**
	 * Validates that any AssociationConstraintItems that were created or modified
	 * for the specified link types are of a valid role type.
	 * 
	 * @param acis a collection of AssociationConstraintItems
	 * @throws WTException
	 */
	private void validateAssociationConstraintItemRoleTypes(final WTCollection acis) throws WTException {
		Iterator acisIterator = acis.persistableIterator();

		while (acisIterator.hasNext()) {
			AssociationConstraintItem aci = (AssociationConstraintItem) acisIterator.next();
			if (isForConfigurableLink(aci))
				validateAssociationConstraintItemRoleTypes(aci);
		}
	}

	private boolean isForConfigurableLink(AssociationConstraintItem aci) throws WTException {
		boolean result = false;
		// The link base type is taken after the last separator, so a WCTYPE path is compared as a
		// plain class name.
		String linkBaseType = ConfigurableLinkHelper.trimLeadingText(aci.getLink_baseType(), "|");

		for (int in = 0; in < CONFIGURABLE_LINK_CLASSNAMES.length; in++) {
			if (linkBaseType.equals(CONFIGURABLE_LINK_CLASSNAMES[in])) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void validateAssociationConstraintItemRoleTypes(AssociationConstraintItem association)
			throws WTException {

		// Requirement traceability links are exempt from the role class check.
		if (isRequirementManagementConfigurableLink(association.getLinkTypeIdentifier())) {
			return;
		}

		TypeIdentifier roleAType = null;
		TypeIdentifier roleBType = null;
		roleAType = association.getRoleATypeIdentifier();
		roleBType = association.getRoleBTypeIdentifier();
		try {
			ConfigurableLinkHelper.validateSupportedRoleClass(roleAType);
		} catch (WTException e) {
			throw new WTException(
					WTMessage.getLocalizedMessage(RESOURCE, "17", new Object[] { roleAType.getTypename() }));
		}
		try {
			ConfigurableLinkHelper.validateSupportedRoleClass(roleBType);
		} catch (WTException e) {
			throw new WTException(
					WTMessage.getLocalizedMessage(RESOURCE, "17", new Object[] { roleBType.getTypename() }));
		}
	}

	private boolean isRequirementManagementConfigurableLink(TypeIdentifier typeIdentifier) {
		// The static identifier stays null if its string failed to parse in the static block; this
		// call then fails.
		return typeIdentifier.isDescendedFrom(REQUIREMENT_MANAGEMENT_TYPE_IDENTIFIER);
	}

	public WTCollection filterOutInvalidRoleBObjects(WTReference roleAObjectRef, TypeIdentifier configLinkType,
			WTCollection roleBCandidates) throws WTException {
		ConfigurableLinkValidationHelper.validateParameters(roleAObjectRef, configLinkType, roleBCandidates);
		ConfigLinkType type = ConfigurableLinkHelper.getConfigLinkType(configLinkType);
		ConfigurableLinkValidationHelper.validateRoleAObject(roleAObjectRef, type);

		// Candidates are returned in input order; an empty input yields an empty list after role A
		// is still validated.
		WTCollection filteredObjects = new WTArrayList(roleBCandidates.size(), 3);

		if (roleBCandidates.size() == 0)
			return filteredObjects;

		// filter out roleB candidates whose class does not suit the link type
		TypeIdentifier identifier = null;
		// The working copy starts with every candidate; masters are removed unless the link is a
		// describe link, and anything not iterated is removed.
		WTCollection newRoleBCandidates = new WTArrayList(roleBCandidates, 3);
		Iterator iterator = roleBCandidates.iterator();
		// Two iterators walk the same collection in step, one for the object and one for its
		// reference.
		for (Iterator iter = roleBCandidates.referenceIterator(); iter.hasNext();) {
			Object roleBObj = iterator.next();
			WTReference roleBReference = (WTReference) iter.next();
			boolean passedDescribeValidation = false;
			if (Mastered.class.isAssignableFrom(roleBReference.getReferencedClass())) {
				if (type == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK) {
					passedDescribeValidation = true;
				}
			} else if (!Iterated.class.isAssignableFrom(roleBReference.getReferencedClass())) {
				passedDescribeValidation = true;
			}

			if (passedDescribeValidation) {
				newRoleBCandidates.remove(roleBObj);
			}
		}

		if (newRoleBCandidates.size() > 0) {
			// filter out any roleB candidates that are the same object as roleA
			Persistable roleAObj = null;
			if (Iterated.class.isAssignableFrom(roleAObjectRef.getReferencedClass())) {
				roleAObj = roleAObjectRef.getObject();
			} else if (Mastered.class.isAssignableFrom(roleAObjectRef.getReferencedClass())) {
				// A mastered role A is represented by its first iteration so type rules can be
				// evaluated on a concrete object.
				roleAObj = (Persistable) getFirstIterationOf((Mastered) roleAObjectRef.getObject());
			}

			List validRoleTypes = AssociationConstraintHelper.service.getValidRoleBTypes(roleAObj, configLinkType,
					true);

			// filter invalid roleB candidates based on roleB type
			if (validRoleTypes.size() > 0) {
				iterator = newRoleBCandidates.iterator();
				for (Iterator iter = newRoleBCandidates.referenceIterator(); iter.hasNext();) {
					boolean passedValidation = true;
					Object roleBObj = iterator.next();

					WTReference roleBReference = (WTReference) iter.next();
					Persistable roleBObjForValidation = null;
					if (Iterated.class.isAssignableFrom(roleBReference.getReferencedClass())) {
						roleBObjForValidation = roleBReference.getObject();
					} else if (Mastered.class.isAssignableFrom(roleBReference.getReferencedClass())) {
						roleBObjForValidation = (Persistable) getFirstIterationOf(
								(Mastered) roleBReference.getObject());
					}

					// Don't let Roles A and B masters match
					if (PersistenceHelper.isEquivalent(((Iterated) roleAObj).getMaster(),
							((Iterated) roleBObjForValidation).getMaster())) {
						passedValidation = false;
					} else {
						identifier = TypeIdentifierUtility.getTypeIdentifier(roleBObjForValidation);
					}

					if (passedValidation && ConfigurableLinkHelper.isOneOfSpecifiedTypes(identifier, validRoleTypes))
						filteredObjects.add(roleBObj);
				}
			}
		}

		return filteredObjects;
	}

	/**
	 * Returns the first iteration object or null if none found.
	 */
	Object getFirstIterationOf(Mastered master) throws WTException {
		// Get the iteration class name from the class info object
		Class iterationClass = master.getClassInfo().getOtherSideRole("iteration").getValidClassInfo()
				.getBusinessClass();
		QuerySpec qs = new QuerySpec(iterationClass);
		SearchCondition sc = VersionControlHelper.getSearchCondition(iterationClass, master);
		qs.appendWhere(sc, new int[] { 0 });
		qs.appendAnd();
		// A predecessor id of 0 marks the first iteration of the master.
		qs.appendWhere(
				new SearchCondition(iterationClass, "iterationInfo.predecessor.key.id", "=", Long.valueOf(0L)));

		QueryResult qr = PersistenceHelper.manager.find(qs);
		// Null is returned for a master with no stored iteration.
		if (qr.size() == 0)
			return null; // Nothing found
		else
			return qr.nextElement(); // Got it
	}

	/**
	 * Creates {@link ConfigurableMastersLink}s between the master of the
	 * <code>roleAObjectRef</code> object and the masters of the
	 * <code>roleBObjects</code>.
	 * <p>
	 * Role B objects that are already linked to role A get no new link.
	 * 
	 * @param roleAObjectRef  the role A object or its master
	 * @param mastersLinkType type to use for new links
	 * @param roleBObjects    collection of mastered or iterated objects or
	 *                        references
	 * @return a collection of the new links created
	 */
	public WTCollection createConfigurableMastersLink(WTReference roleAObjectRef, TypeIdentifier mastersLinkType,
			WTCollection roleBObjects) throws WTException {
		ConfigurableLinkValidationHelper.validateParameters(roleAObjectRef, mastersLinkType, roleBObjects,
				configurableMastersLinkType);
		return createConfigurableLink(roleAObjectRef, ConfigLinkType.CONFIGURABLE_MASTERS_LINK, mastersLinkType,
				roleBObjects, true);
	}

	/**
	 * Creates {@link ConfigurableDescribeLink}s between the
	 * <code>roleAObjectRef</code> object and the latest iterations of the
	 * <code>roleBObjects</code>.
	 * <p>
	 * When role A is a <code>Workable</code> that is not checked out, its latest
	 * iteration is checked out and the working copy is linked; when it is checked
	 * out by the current user, its working copy is linked. When role A is a
	 * <code>SessionEditedIteration</code> that is not a session iteration, a
	 * session iteration of its latest iteration is created and linked.
	 * <p>
	 * Role B objects that are already linked to role A get no new link.
	 * 
	 * @param roleAObjectRef   the source object to describe
	 * @param describeLinkType the type of link to create
	 * @param roleBObjects     the iterated objects that describe roleA
	 * @param checkInWhenDone  when <code>false</code>, a role A object that was not
	 *                         checked out is checked in again (or its session
	 *                         iteration committed) after the links are stored
	 * @return a collection of the new links created
	 */
	public WTCollection createConfigurableDescribeLink(WTReference roleAObjectRef, TypeIdentifier describeLinkType,
			final WTCollection roleBObjects, final boolean checkInWhenDone) throws WTException {
		ConfigurableLinkValidationHelper.validateParameters(roleAObjectRef, describeLinkType, roleBObjects,
				configurableDescribeLinkType);
		return createConfigurableLink(roleAObjectRef, ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK, describeLinkType,
				roleBObjects, checkInWhenDone);
	}

	/**
	 * Creates {@link ConfigurableReferenceLink}s between the
	 * <code>roleAObjectRef</code> object and the masters of the
	 * <code>roleBObjects</code>.
	 * <p>
	 * Role A is resolved as for
	 * {@link #createConfigurableDescribeLink(WTReference, TypeIdentifier, WTCollection, boolean)}.
	 * <p>
	 * Role B objects that are already linked to role A get no new link.
	 * 
	 * @param roleAObjectRef    the source object to reference
	 * @param referenceLinkType the type of link to create
	 * @param roleBObjects      the objects that are referenced by roleA. Can be a
	 *                          collection of <code>Mastered</code> or
	 *                          <code>Iterated</code> objects or references.
	 * @param checkInWhenDone   when <code>false</code>, a role A object that was
	 *                          not checked out is checked in again (or its session
	 *                          iteration committed) after the links are stored
	 * @return a collection of the new links created
	 */
	public WTCollection createConfigurableReferenceLink(WTReference roleAObjectRef, TypeIdentifier referenceLinkType,
			WTCollection roleBObjects, boolean checkInWhenDone) throws WTException {
		ConfigurableLinkValidationHelper.validateParameters(roleAObjectRef, referenceLinkType, roleBObjects,
				configurableReferenceLinkType);
		return createConfigurableLink(roleAObjectRef, ConfigLinkType.CONFIGURABLE_REFERENCE_LINK, referenceLinkType,
				roleBObjects, checkInWhenDone);
	}

	/**
	 * Creates {@link ConfigurableRevisionLink}s between the
	 * <code>roleAObjectRef</code> object and the <code>roleBObjects</code>.
	 * <p>
	 * When role A is a <code>Workable</code> checked out by the current user, its
	 * working copy is linked. No checkin or checkout actions are performed.
	 * <p>
	 * Role B working copies are replaced by their original copies.
	 * <p>
	 * Role B objects that are already linked to role A get no new link.
	 * 
	 * @param roleAObjectRef   the source object to reference
	 * @param revisionLinkType the type of link to create
	 * @param roleBObjects     the iterated objects to link to roleA
	 * @return a collection of the new links created
	 */
	public WTCollection createConfigurableRevisionLink(WTReference roleAObjectRef, TypeIdentifier revisionLinkType,
			WTCollection roleBObjects) throws WTException {
		ConfigurableLinkValidationHelper.validateParameters(roleAObjectRef, revisionLinkType, roleBObjects,
				configurableRevisionLinkType);
		return createConfigurableLink(roleAObjectRef, ConfigLinkType.CONFIGURABLE_REVISION_LINK, revisionLinkType,
				roleBObjects, true);
	}

	// this is where we do the branching between the different types of
	// Configurable Links when we take
	// a roleAObjectRef and roleBObject collection and create our link or links
	private WTCollection createConfigurableLink(WTReference roleAObjectRef, ConfigLinkType type,
			TypeIdentifier configLinkType, WTCollection roleBReferences, boolean checkInWhenDone) throws WTException {

		// verify role A and role B collection
		ConfigurableLinkValidationHelper.validateRoleAObject(roleAObjectRef, type);
		ConfigurableLinkValidationHelper.validateRoleBObjects(roleBReferences, type);
		// An empty role B collection returns before role A is resolved, so no checkout or session
		// iteration is created for nothing.
		if (roleBReferences.size() == 0)
			return new WTArrayList();

		// checkInRoleA is true if (1) type is ConfigurableDescribeLink OR (2)
		// type is ConfigurableReferenceLink; AND
		// (3) roleAObjectRef is workable AND NOT checked out, or is a session edited
		// iteration; AND checkInWhenDone is false
		boolean checkInRoleA = getNeedToCheckInRoleA(roleAObjectRef, type, checkInWhenDone);

		// get working copy objects if role a was workable original or session edited
		Persistable roleAObj = getRoleAObjectForLink(roleAObjectRef, type);

		// get iterations or masters depending on role type
		WTCollection roleBObjects = getRoleBObjectsForLink(type, roleBReferences);

		return createConfigurableLink(roleAObj, type, configLinkType, roleBObjects, checkInRoleA);

	}

	// offload the either master or latest iteration or workingCopy of master or
	// latest iteration
	// based on whether it is Describe, Reference, Revision or Masters Link
	private Persistable getRoleAObjectForLink(WTReference roleARef, ConfigLinkType type)
			throws WTException, WorkInProgressException, VersionControlException {
		Persistable roleAObjectForCreate = null;

		switch (type) {
		case CONFIGURABLE_DESCRIBE_LINK:
		case CONFIGURABLE_REFERENCE_LINK:
			roleAObjectForCreate = getRoleAObjectForDescribeOrReferenceLinkForCreate(roleARef);
			break;
		case CONFIGURABLE_MASTERS_LINK:
			roleAObjectForCreate = getRoleAObjectForMastersLinkForCreate(roleARef);
			break;
		case CONFIGURABLE_REVISION_LINK:
			roleAObjectForCreate = getRoleAObjectForRevisionLinkForCreate(roleARef);
			break;
		}

		return roleAObjectForCreate;
	}

	// offload the either master or latest iteration or workingCopy of master or
	// latest iteration
	// based on whether it is Describe, Reference, Revision or Masters Link
	private WTCollection getRoleBObjectsForLink(ConfigLinkType type, WTCollection roleBObjects)
			throws WTException, VersionControlException {
		WTCollection roleBs = null;
		switch (type) {
		case CONFIGURABLE_DESCRIBE_LINK:
			roleBs = getRoleBObjectsForDescribeLinksForCreate(roleBObjects);
			break;
		case CONFIGURABLE_REFERENCE_LINK:
		case CONFIGURABLE_MASTERS_LINK:
			roleBs = getRoleBObjectsForMastersAndReferenceLinksForCreate(roleBObjects);
			break;
		case CONFIGURABLE_REVISION_LINK:
			roleBs = getRoleBObjectsForRevisionLinksForCreate(roleBObjects);
			break;
		}

		return roleBs;

	}

	// Get side A of masters link from either a reference or a mastered passed in
	private Persistable getRoleAObjectForMastersLinkForCreate(WTReference roleARef) {
		Mastered masteredObject = null;
		if (Mastered.class.isAssignableFrom(roleARef.getReferencedClass())) {
			masteredObject = (Mastered) roleARef.getObject();
		} else if (Iterated.class.isAssignableFrom(roleARef.getReferencedClass())) {
			masteredObject = ((Iterated) roleARef.getObject()).getMaster();
		}

		// return master
		return masteredObject;

	}

	// Get side A of describe or reference link from either an iterated or a
	// checked out WIP object or session edited iteration
	private Persistable getRoleAObjectForDescribeOrReferenceLinkForCreate(WTReference roleARef)
			throws WTException, WorkInProgressException, VersionControlException {

		Persistable persistableObject = null;
		if (Workable.class.isAssignableFrom(roleARef.getReferencedClass())) {
			Workable workableObject = (Workable) roleARef.getObject();

			// When role A is checked out by another user, the original object is returned
			// unchanged and no checkout is attempted.
			if (WorkInProgressHelper.isCheckedOut(workableObject)) {
				if (WorkInProgressHelper.isCheckedOut(workableObject, SessionHelper.getPrincipal())) {
					if (!WorkInProgressHelper.isWorkingCopy(workableObject)) {
						workableObject = WorkInProgressHelper.service.workingCopyOf(workableObject);
					}
				}
			} else {

				// Checkout is always taken from the latest iteration so the link is not attached
				// to a superseded iteration.
				if (!VersionControlHelper.isLatestIteration(workableObject)) {
					workableObject = (Workable) VersionControlHelper.getLatestIteration(workableObject, false);
				}

				try {
					WorkInProgressHelper.service.checkout(workableObject, WorkInProgressHelper.service.getCheckoutFolder(),
							"");
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				workableObject = WorkInProgressHelper.service.workingCopyOf(workableObject);
			}
			persistableObject = workableObject;
		} else if (SessionEditedIteration.class.isAssignableFrom(roleARef.getReferencedClass())) {
			SessionEditedIteration roleASei = (SessionEditedIteration) roleARef.getObject();
			if (!SessionIterationHelper.isSessionIteration(roleASei)) {
				if (!VersionControlHelper.isLatestIteration(roleASei)) {
					roleASei = (SessionEditedIteration) VersionControlHelper.getLatestIteration(roleASei, false);
				}
				// Create the iteration for the session
				roleASei = SessionIterationHelper.service.createSessionIteration(roleASei,
						SessionHelper.getPrincipal(), "");
			}

			persistableObject = roleASei;
		} else if (ChangeItem.class.isAssignableFrom(roleARef.getReferencedClass())) {
			persistableObject = (Persistable) roleARef.getObject();
		}

		// Null is returned for any other role A class; createConfigurableLink then fails on it.
		return persistableObject;
	}

	// Get side A for revision link: the working copy when checked out by the
	// current user, otherwise the referenced object
	private Persistable getRoleAObjectForRevisionLinkForCreate(WTReference roleARef)
			throws WTException, WorkInProgressException, VersionControlException {

		Persistable persistable = roleARef.getObject();

		if (Workable.class.isAssignableFrom(roleARef.getReferencedClass())) {
			Workable workableObject = (Workable) persistable;
			if (WorkInProgressHelper.isCheckedOut(workableObject)) {
				if (WorkInProgressHelper.isCheckedOut(workableObject, SessionHelper.getPrincipal())) {
					if (!WorkInProgressHelper.isWorkingCopy(workableObject)) {
						// Create association link on working copy since it is checked out
						persistable = WorkInProgressHelper.service.workingCopyOf(workableObject);
					}
				}
			}
		}

		return persistable;
	}

	// Get side B for describe link as versioned object(Iteration objects)
	private WTSet getRoleBObjectsForDescribeLinksForCreate(WTCollection roleBObjects)
			throws WTException, VersionControlException {
		WTSet roleBs = new WTHashSet();

		// add the latest iteration of each roleB to the set
		for (Iterator iter = roleBObjects.persistableIterator(); iter.hasNext();) {
			// Describe link role B is always moved to its latest iteration, so linking an older
			// iteration links the newest one.
			Iterated roleB = (Iterated) iter.next();
			if (!VersionControlHelper.isLatestIteration(roleB)) {
				roleB = (Iterated) VersionControlHelper.getLatestIteration(roleB, false);
			}

			roleBs.add(roleB);
		}
		return roleBs;

	}

	// Get side B for revision link as versioned object(Iteration objects)
	private WTCollection getRoleBObjectsForRevisionLinksForCreate(WTCollection roleBObjects)
			throws WTException, VersionControlException {

		WTCollection roleBs = new WTHashSet(roleBObjects.size(), 2);
		WTSet workingCopySet = new WTHashSet();

		Iterator iterator = roleBObjects.persistableIterator();
		while (iterator.hasNext()) {

			Iterated roleBObject = (Iterated) iterator.next();

			// Revision links never point at a working copy as role B; its original copy is linked
			// instead.
			if (roleBObject instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) roleBObject)) {
				// working copies are replaced by their original copies below
				workingCopySet.add(roleBObject);
			} else {
				roleBs.add(roleBObject);
			}
		}

		if (!workingCopySet.isEmpty()) {
			// Originals are added after the loop in one bulk lookup; the set removes duplicates
			// when both a working copy and its original were passed.
			roleBs.addAll(WorkInProgressHelper.service.getWorkingToOriginalMap(workingCopySet).values());
		}

		return roleBs;

	}

	// Get side B for references and masters link as masters
	private WTSet getRoleBObjectsForMastersAndReferenceLinksForCreate(WTCollection roleBObjects) {

		WTSet roleBs = new WTHashSet();

		// target can be iteration or master, base this on target type
		for (Iterator iter = roleBObjects.referenceIterator(); iter.hasNext();) {
			WTReference roleBRef = (WTReference) iter.next();
			Mastered roleBMaster = null;
			if (Mastered.class.isAssignableFrom(roleBRef.getReferencedClass())) {
				roleBMaster = (Mastered) roleBRef.getObject();
			} else if (Iterated.class.isAssignableFrom(roleBRef.getReferencedClass())) {
				roleBMaster = ((Iterated) roleBRef.getObject()).getMaster();
			}

			// References that are neither mastered nor iterated are dropped without error.
			if (roleBMaster != null) {
				roleBs.add(roleBMaster);
			}
		}
		return roleBs;

	}

	// checkInRoleA is true if (1) type is ConfigurableDescribeLink OR (2) type is
	// ConfigurableReferenceLink; AND
	// (3) roleAObjectRef is workable AND NOT checked out, or is a session edited
	// iteration; AND checkInWhenDone is false
	private boolean getNeedToCheckInRoleA(WTReference roleARef, ConfigLinkType type, boolean checkInWhenDone)
			throws WTException {
		boolean checkInRoleA = false;

		if (ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK == type
				|| ConfigLinkType.CONFIGURABLE_REFERENCE_LINK == type) {

			if (Workable.class.isAssignableFrom(roleARef.getReferencedClass())) {

				// Role A already checked out by someone is never checked in by this service, even
				// when checkInWhenDone is false.
				if (!WorkInProgressHelper.isCheckedOut((Workable) roleARef.getObject()) && !checkInWhenDone) {
					checkInRoleA = true;
				}
			} else if (SessionEditedIteration.class.isAssignableFrom(roleARef.getReferencedClass())) {
				if (!checkInWhenDone) {
					checkInRoleA = true;
				}
			}
		}

		return checkInRoleA;

	}

	private WTCollection createConfigurableLink(Persistable roleAObject, ConfigLinkType type,
			TypeIdentifier configLinkType, WTCollection roleBObjects, boolean checkInRoleA) throws WTException {

		final WTCollection newLinks = new WTArrayList();
		WTSet oldLinks = new WTHashSet();
		Transaction trx = new Transaction();
		try {
			trx.start();

			Persistable realRoleA = null;

			// For Revision links register the roleA object for the modifiable
			// validation, skip the baselineables validation and prepare it without
			// access enforcement.
			if (type == ConfigLinkType.CONFIGURABLE_REVISION_LINK) {
				WTHashSet roleASet = new WTHashSet();
				roleASet.add(roleAObject);
				WorkInProgressServerHelper.putInTxMapForValidateModifiable(roleASet);
				// The flag goes into the same transaction map the revise handlers read, so it
				// lives only as long as this transaction.
				getTransactionMap().put("SkipModifyBaselineablesValidation", Boolean.TRUE);

				boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					realRoleA = (Persistable) PersistenceHelper.manager.prepareForModification(roleAObject);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(enforce);
				}
			} else {
				realRoleA = (Persistable) PersistenceHelper.manager.prepareForModification(roleAObject);
			}

			// The role A object is locked before the duplicate check so that concurrent callers
			// cannot both find no link and both store one.
			PersistenceServerHelper.manager.lock(realRoleA);

			TypeDefinitionReference typeDef = TypedUtility.getTypeDefinitionReference(configLinkType.getTypename());
			// Create a link for each roleB object that is not linked yet
			Iterator iterator = roleBObjects.persistableIterator();
			while (iterator.hasNext()) {
				Persistable roleB = (Persistable) iterator.next();

				// Look for existing links between roleA and roleB
				WTSet existingLinks = getConfigurableLinks(realRoleA, roleB, configLinkType);
				// Any existing link counts as a duplicate; exactly one is kept and the rest are
				// collected for deletion, so repeated calls converge on a single link per role
				// pair.
				if (existingLinks.size() > 0) {

					// Keep one existing link; the others are deleted below
					existingLinks.remove(existingLinks.iterator().next());
					oldLinks.addAll(existingLinks);
				} else {
					// only create non-duplicate links
					// use factory to get correct instance of link class
					if (type == ConfigLinkType.CONFIGURABLE_MASTERS_LINK) {
						newLinks.add(ConfigurableMastersLink.newConfigurableMastersLink((Mastered) realRoleA,
								(Mastered) roleB, typeDef));
					} else if (type == ConfigLinkType.CONFIGURABLE_REFERENCE_LINK) {
						newLinks.add(ConfigurableReferenceLink.newConfigurableReferenceLink((Iterated) realRoleA,
								(Mastered) roleB, typeDef));
					} else if (type == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK) {
						newLinks.add(ConfigurableDescribeLink.newConfigurableDescribeLink((Iterated) realRoleA,
								(Iterated) roleB, typeDef));
					} else if (type == ConfigLinkType.CONFIGURABLE_REVISION_LINK) {
						newLinks.add(ConfigurableRevisionLink.newConfigurableRevisionLink((Iterated) realRoleA,
								(Iterated) roleB, typeDef));
					}
				}
			}

			// Delete the old links
			if (oldLinks.size() > 0) {
				PersistenceHelper.manager.delete(oldLinks);
			}

			// Save any new links
			if (newLinks.size() > 0) {
				PersistenceHelper.manager.store(newLinks);
			}

			// if target was workable and checkInRoleA flag is true, then check in role a
			// object
			if (realRoleA instanceof Workable) {
				// Check in happens after the links are stored in the same transaction, so the new
				// iteration created by check in carries the links forward.
				if (checkInRoleA) {
					try {
						WorkInProgressHelper.service.checkin((Workable) realRoleA, "");
					} catch (WTPropertyVetoException e) {
						e.printStackTrace();
						throw new WTException(e.getCause());
					}
				}

			} else if (realRoleA instanceof SessionEditedIteration) {

				// if checkInRoleA and role A was session iteration, then commit
				if (checkInRoleA) {
					SessionIterationHelper.service.commitSessionIteration((SessionEditedIteration) realRoleA, "");
				}
			}

			// trx is set to null only after a successful commit; the finally block then uses a
			// non-null trx to tell failure and roll back.
			trx.commit();
			trx = null;

		} finally {
			// if trx is still not null, then something occurred
			if (trx != null) {
				trx.rollback();
				// On rollback the links were never persisted, so the returned collection is
				// emptied rather than handing back unsaved objects.
				newLinks.clear();
			}
		}

		return newLinks;
	}

	/**
	 * Gets the objects on the other side of the configurable links of the given
	 * type.
	 * 
	 * @param roleAObjectRef   the object whose links are followed
	 * @param roleObjectType   the type of links to consider
	 * @param roleSideToReturn either "roleAObject" or "roleBObject"
	 * @return the other side objects
	 */
	public QueryResult getRoleObjectsFromLink(final WTReference roleAObjectRef, final TypeIdentifier roleObjectType,
			final String roleSideToReturn) throws WTException {
		return getOtherSideObjectsFromLink(roleAObjectRef, roleObjectType, roleSideToReturn, true);

	}

	/**
	 * Gets the objects on the other side of the configurable links of exactly the
	 * given type.
	 * <p>
	 * When <code>objectsOnly</code> is <code>true</code> then just the other side
	 * objects are returned. When it is <code>false</code> the result holds
	 * <code>Persistable[]</code> pairs of link and other side object.
	 * 
	 * @param otherSideObjectRef the object whose links are followed
	 * @param requiredLinkType   the type of links to consider
	 * @param returnSide         either "roleAObject" or "roleBObject"
	 * @param objectsOnly        When <code>true</code> then only the other side
	 *                           objects are returned; when <code>false</code> then
	 *                           the links and other side objects are returned
	 * @return the other side objects or link and object pairs
	 */
	public QueryResult getOtherSideObjectsFromLink(final WTReference otherSideObjectRef,
			final TypeIdentifier requiredLinkType, final String returnSide, final boolean objectsOnly)
			throws WTException {

		return getOtherSideObjectsFromLink(otherSideObjectRef, requiredLinkType, returnSide, objectsOnly, false);
	}

	/**
	 * Gets the objects on the other side of the configurable links of the given
	 * type, and of its subtypes when <code>allowSubTypes</code> is
	 * <code>true</code>.
	 * <p>
	 * When <code>objectsOnly</code> is <code>true</code> then just the other side
	 * objects are returned. When it is <code>false</code> the result holds
	 * <code>Persistable[]</code> pairs of link and other side object.
	 * 
	 * @param otherSideObjectRef the object whose links are followed
	 * @param requiredLinkType   the type of links to consider
	 * @param returnSide         either "roleAObject" or "roleBObject"
	 * @param objectsOnly        whether to return only the other side objects
	 * @param allowSubTypes      whether links of subtypes are included
	 * @return the other side objects or link and object pairs
	 * @throws WTException
	 */
	public QueryResult getOtherSideObjectsFromLink(final WTReference otherSideObjectRef,
			final TypeIdentifier requiredLinkType, final String returnSide, final boolean objectsOnly,
			final boolean allowSubTypes) throws WTException {
		ConfigLinkType linkType = ConfigurableLinkHelper.getConfigLinkType(requiredLinkType);
		// verify parameter, junk in , junk out for all remaining parameters
		validateParametersForGetOtherSideObjects(otherSideObjectRef, linkType, returnSide);

		// get object (latest iteration or working copy or master)
		Persistable otherSideObject = otherSideObjectRef.getObject();
		// navigate to the remaining side of the links
		QueryResult linksQR = navigateToConfigLinks(returnSide, linkType,
				getFromSideObject(otherSideObjectRef, returnSide, linkType), otherSideObject);

		// keep only links of the required type
		linksQR = postProcessForSoftLinkType(requiredLinkType, linksQR, allowSubTypes);
		// An empty result is returned as the already filtered query result, unchanged.
		if (linksQR.size() > 0) {
			Vector vector = getOtherSideObjects(linksQR, returnSide);
			QueryResult linkedObjectsQR = new QueryResult(new ObjectVector(vector));

			// If required, resolve the masters to iterations or latest iteration or working
			// copy
			if (isMasterThatNeedsToBeResolved(linkType, returnSide)) {
				// Master resolution and revision resolution never both apply, since they test
				// different link types.
				linkedObjectsQR = resolveOtherSideMasters(linksQR, vector, linkType, returnSide);
			}

			if (isVersionThatNeedsToBeResolved(linkType, returnSide)) {
				linkedObjectsQR = resolveOtherSideRevisions(vector);
			}

			if (objectsOnly) {
				linksQR = linkedObjectsQR;
			} else {
				// Pairs whose master could not be resolved to an iteration are dropped, so the
				// pair result can be shorter than the link list.
				linksQR = getLinkAndObjectPair(linksQR, vector, linkedObjectsQR);
			}
		}

		return linksQR;

	}

	private void validateParametersForGetOtherSideObjects(WTReference roleAObjectRef, ConfigLinkType type,
			String returnSide) {
		if (roleAObjectRef == null) {
			throw new IllegalArgumentException(
					WTMessage.getLocalizedMessage(RESOURCE, "13", new Object[] { "roleAObjectRef" }));
		}

		// Side names are compared without case here, but getConfigurableLinks compares them
		// exactly.
		if (!returnSide.equalsIgnoreCase("roleAObject") && !returnSide.equalsIgnoreCase("roleBObject")) {
			throw new IllegalArgumentException(
					"Parameter for 'role side to return' " + "must be either BinaryLink.ROLE_AOBJECT_ROLE"
							+ " or BinaryLink.ROLE_BOBJECT_ROLE");
		}

		// Returning role B means the given object is role A, and the reverse; it is validated for
		// the side it stands on.
		if (returnSide.equalsIgnoreCase("roleBObject")) {
			ConfigurableLinkValidationHelper.validateRoleAObject(roleAObjectRef, type);
		} else {
			ConfigurableLinkValidationHelper.validateRoleBObject(roleAObjectRef, type);
		}
	}

	private Persistable getFromSideObject(WTReference roleAObjectRef, String returnSide, ConfigLinkType type)
			throws WTException {
		// get object (latest iteration or working copy or master)
		Persistable obj = roleAObjectRef.getObject();

		// for revision links resolve the correct iteration; masters links and
		// reference links returning roleA are navigated from the master
		if (!ConfigLinkType.CONFIGURABLE_MASTERS_LINK.equals(type)
				&& !(ConfigLinkType.CONFIGURABLE_REFERENCE_LINK.equals(type)
						&& returnSide.equalsIgnoreCase("roleAObject"))) {
			if (ConfigLinkType.CONFIGURABLE_REVISION_LINK.equals(type)) {
				// get correct copy for revisions on role a if workable
				if (returnSide.equalsIgnoreCase("roleAObject") && obj instanceof Workable) {
					obj = getCorrectCopyOfWorkableForRevisionLinkFromSide((Workable) obj);
				} else {
					// On the role B side revision links are read from the latest iteration; branch
					// id matching makes any iteration of the version equivalent.
					obj = VersionControlHelper.getLatestIteration((Iterated) obj, false);
				}
			}
		} else if (Iterated.class.isAssignableFrom(roleAObjectRef.getReferencedClass())) {
			// masters links, and reference links returning roleA, are queried by master
			obj = ((Iterated) obj).getMaster();
		}

		return obj;
	}

	/**
	 * Given a workable determine the 'correct' version of it when getting
	 * ConfigurableRevisionLinks: the original copy of the current user's working
	 * copy; the original copy of a one-off; the latest iteration of the original
	 * copy of a sandbox terminal object; otherwise the latest iteration.
	 * 
	 * @param obj the source of the links desired.
	 * @return the correct version used when searching for links.
	 */
	private Persistable getCorrectCopyOfWorkableForRevisionLinkFromSide(Workable obj) throws WTException {

		Persistable returnPersist = obj;

		// Working copy first, then one-off, then sandbox terminal, then latest iteration; the
		// order decides which copy wins when more than one state applies.
		if (WorkInProgressHelper.isCheckedOut(obj, SessionHelper.getPrincipal())
				&& WorkInProgressHelper.isWorkingCopy(obj)) {
			returnPersist = WorkInProgressHelper.service.originalCopyOf(obj);
		} else if (SandboxHelper.isObjectOneOff(obj)) {
			returnPersist = SandboxHelper.service.getOriginalCopyOf((Versioned) obj);
		} else if (SandboxHelper.isObjectTerminal(obj)) {
			returnPersist = VersionControlHelper
					.getLatestIteration((Iterated) SandboxHelper.service.getOriginalCopyOf((Versioned) obj), false);
		} else {
			// obj is iteration
			returnPersist = (Persistable) VersionControlHelper.getLatestIteration((Iterated) obj, false);
		}

		return returnPersist;
	}

	// based on input type, navigates to the roleAObject or roleBObject of a set
	// of configurable links
	private QueryResult navigateToConfigLinks(String returnSide, ConfigLinkType type, Persistable linkSide,
			Persistable resolvedObject) throws WTException {
		Class linkBaseClass = null;
		QueryResult returnQR = null;
		linkBaseClass = ConfigurableLinkHelper.getConfigLinkBaseClass(type);

		if (type == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK) {
			if (returnSide.equalsIgnoreCase("roleBObject")) {
				returnQR = StructHelper.service.navigateDescribedBy((Iterated) linkSide, linkBaseClass, false);
			} else {
				returnQR = StructHelper.service.navigateDescribes((Iterated) linkSide, linkBaseClass, false);
			}
		} else if (type == ConfigLinkType.CONFIGURABLE_REFERENCE_LINK) {
			if (returnSide.equalsIgnoreCase("roleBObject")) {
				returnQR = StructHelper.service.navigateReferences((Iterated) linkSide, linkBaseClass, false);
			} else {
				// roleAObject should be Mastered when type is Reference
				QueryResult refByQR = StructHelper.service.navigateReferencedBy((Mastered) linkSide, linkBaseClass,
						false);
				// Reference links read toward role A can point at several iterations of one
				// version, so predecessor and foreign working copy duplicates are removed.
				returnQR = filterOriginalCopyDuplicates(refByQR);
			}
		} else {
			returnQR = PersistenceHelper.manager.navigate(linkSide, returnSide, linkBaseClass, false);
			if (type == ConfigLinkType.CONFIGURABLE_REVISION_LINK) {
				if (returnSide.equalsIgnoreCase("roleAObject")) {
					QueryResult filteredQR = filterOriginalCopiesIfUserIsOwnerOfCheckout(
							filterOriginalCopyDuplicates(returnQR));

					// Sandbox filtering applies only to revision links read toward role A.
					returnQR = filterPDMCheckoutVersions(filteredQR, resolvedObject);
				}
			}
		}
		return returnQR;
	}

	/**
	 * Removes links whose role objects' sandbox state (one-off, terminal, checked
	 * out to sandbox) does not fit the calling object and whether its container is
	 * a project.
	 * 
	 * @param links          the links to filter
	 * @param resolvedObject the calling object
	 * @return the remaining links
	 * @throws WTException
	 */
	private QueryResult filterPDMCheckoutVersions(QueryResult links, Persistable resolvedObject) throws WTException {

		// Each walked link is added to a separate vector and removed from it again when filtered
		// out; the walk still sees every element.
		final ObjectVectorIfc returnVector = new ObjectVector();
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			boolean isProject = (((WTContained) resolvedObject).getContainer() instanceof Project2);

			boolean isRootTerminal = SandboxHelper.isObjectTerminal(resolvedObject);

			while (links.hasMoreElements()) {

				final BinaryLink link = (BinaryLink) links.nextElement();
				returnVector.addElement(link);
				final Persistable roleA = link.getRoleAObject();
				final Persistable roleB = link.getRoleBObject();
				boolean isRoleAOneOff = SandboxHelper.isObjectOneOff(roleA);
				boolean isRoleACO = SandboxHelper.isCheckedOutToSandbox(roleA);
				boolean isRoleBCO = SandboxHelper.isCheckedOutToSandbox(roleB);
				boolean isRoleATerminal = SandboxHelper.isObjectTerminal(roleA);

				// A terminal role A is always dropped by the last branch; this first branch only
				// makes the root terminal case explicit.
				if (SandboxHelper.isObjectTerminal(roleA) && isRootTerminal) {
					returnVector.removeElement(link);
				} else if (isRoleAOneOff && !isRoleACO && !isRoleBCO) {
					returnVector.removeElement(link);

				} else if (!isRoleAOneOff && isRoleACO && isRoleBCO && isProject) {
					returnVector.removeElement(link);

				} else if (isRoleAOneOff && !isRoleACO && isRoleBCO && !isProject) {
					returnVector.removeElement(link);

				} else if (isRoleATerminal) {
					returnVector.removeElement(link);
				}
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		return new QueryResult(returnVector);
	}

	/**
	 * Groups the links by their role A object. When role A is a working copy
	 * checked out by the current user, or a session iteration owned by the
	 * current user, the links of its predecessor iteration are dropped; the links
	 * of other working copies are dropped.
	 * 
	 * @param qr the query result of links
	 * @return query result of the remaining links
	 */
	private QueryResult filterOriginalCopyDuplicates(final QueryResult qr) throws WTException {
		Map roleAToLinks = new LinkedHashMap();
		while (qr.hasMoreElements()) {
			final BinaryLink link = (BinaryLink) qr.nextElement();
			final Persistable roleA = link.getRoleAObject();
			Set links = (Set) roleAToLinks.get(roleA);
			if (links == null) {
				links = new HashSet();
				roleAToLinks.put(roleA, links);
			}
			links.add(link);
		}

		WTPrincipalReference userRef = SessionHelper.manager.getPrincipalReference();
		WTPrincipal user = SessionHelper.manager.getPrincipal();

		// Build a map of the objects with their QueryKeys such that
		// iterations of the same master can be compared
		Map roleAObjectToLinks = new HashMap();
		Iterator entries = roleAToLinks.entrySet().iterator();
		while (entries.hasNext()) {
			final Map.Entry entry = (Map.Entry) entries.next();
			// Only iterated role A objects are indexed by id, so predecessors can be looked up by
			// their query key.
			if (entry.getKey() instanceof Iterated) {
				ObjectIdentifier roleAId = PersistenceHelper.getObjectIdentifier((Iterated) entry.getKey());
				roleAObjectToLinks.put(roleAId, entry);
			}
		}

		// Walk the keys and look for working copies and session iterations.
		Iterator entries2 = roleAObjectToLinks.values().iterator();
		while (entries2.hasNext()) {
			final Map.Entry entry2 = (Map.Entry) entries2.next();
			final Persistable roleA = (Persistable) entry2.getKey();
			boolean isWorkingCopy = (roleA instanceof Workable) && WorkInProgressHelper.isWorkingCopy((Workable) roleA);
			if ((isWorkingCopy && WorkInProgressHelper.isCheckedOut((Workable) roleA, user))
					|| (roleA instanceof SessionEditedIteration
							&& userRef.equals(((SessionEditedIteration) roleA).getSessionOwner()))) {
				// the user's own copy: remove the links of its predecessor iteration
				QueryKey lowerLevelRoleA = ((Iterated) roleA).getIterationInfo().getPredecessor().getKey();
				// The predecessor's links are removed so the user sees each link once, on their
				// own working copy or session iteration.
				if (roleAObjectToLinks.containsKey(lowerLevelRoleA)) {
					roleAToLinks.remove(((Map.Entry) roleAObjectToLinks.get(lowerLevelRoleA)).getKey());
				}
			} else if (isWorkingCopy) {
				// remove working copies that are not the user's
				roleAToLinks.remove(roleA);
			}
		}

		// Create a new query result to return back
		final ObjectVector returnV = new ObjectVector();
		Iterator linksV = roleAToLinks.values().iterator();
		while (linksV.hasNext()) {
			Set links = (Set) linksV.next();
			Iterator iter = links.iterator();
			while (iter.hasNext()) {
				BinaryLink link = (BinaryLink) iter.next();
				returnV.addElement(link);
			}
		}

		return new QueryResult(returnV);
	}

	/**
	 * Removes the links whose role A object is an original copy checked out by the
	 * current user.
	 * 
	 * @param qr query result of links
	 * @return query result of the remaining links
	 */
	private QueryResult filterOriginalCopiesIfUserIsOwnerOfCheckout(final QueryResult qr) throws WTException {
		final ObjectVector returnV = new ObjectVector();
		WTPrincipal user = SessionHelper.manager.getPrincipal();

		while (qr.hasMoreElements()) {
			final BinaryLink link = (BinaryLink) qr.nextElement();
			final Persistable roleA = link.getRoleAObject();

			// Original copies checked out by the user are dropped, leaving the user's working copy
			// to stand for them.
			if (!(roleA instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) roleA, user)
					&& !WorkInProgressHelper.isWorkingCopy((Workable) roleA))) {
				returnV.addElement(link);
			}
		}

		return new QueryResult(returnV);
	}

	/**
	 * Keeps the links whose type equals <code>linkType</code>, or descends from it
	 * when <code>allowSubtypes</code> is true.
	 * 
	 * @param linkType      the required link type
	 * @param qr            the links to filter
	 * @param allowSubtypes - subtypes are kept if this flag is true.
	 * @return the remaining links; <code>qr</code> itself when it is null or empty
	 */
	private QueryResult postProcessForSoftLinkType(final TypeIdentifier linkType, final QueryResult qr,
			final boolean allowSubtypes) throws WTException {

		// Null or empty results are handed back unchanged.
		if (qr == null || qr.size() < 1) {
			return qr;
		}

		ObjectVectorIfc returnVector = new ObjectVector();

		while (qr.hasMoreElements()) {
			final BinaryLink link = (BinaryLink) qr.nextElement();

			TypeIdentifier actualLinkType = TypeIdentifierHelper.getType(link);

			if (allowSubtypes) {
				if (actualLinkType.isDescendedFrom(linkType)) {
					returnVector.addElement(link);
				}
			} else {
				if (actualLinkType.equals(linkType)) {
					returnVector.addElement(link);
				}
			}
		}

		return new QueryResult(returnVector);
	}

	// convenience method
	private Vector<Persistable> getOtherSideObjects(QueryResult linksQR, String returnSide) throws WTException {

		Vector<Persistable> returnVector = new Vector<Persistable>();
		// The result was already read once during filtering, so it must be reset before walking it
		// again.
		linksQR.reset();
		while (linksQR.hasMoreElements()) {
			BinaryLink link = (BinaryLink) linksQR.nextElement();
			if (returnSide.equalsIgnoreCase("roleBObject")) {
				returnVector.add(link.getRoleBObject());
			} else {
				returnVector.add(link.getRoleAObject());
			}
		}

		return returnVector;
	}

	private boolean isMasterThatNeedsToBeResolved(ConfigLinkType type, String returnSide) {
		return ConfigLinkType.CONFIGURABLE_MASTERS_LINK.equals(type)
				|| (ConfigLinkType.CONFIGURABLE_REFERENCE_LINK.equals(type)
						&& returnSide.equalsIgnoreCase("roleBObject"));
	}

	private boolean isVersionThatNeedsToBeResolved(ConfigLinkType type, String returnSide) {
		return ConfigLinkType.CONFIGURABLE_REVISION_LINK.equals(type);
	}

	private QueryResult resolveOtherSideMasters(QueryResult linksQR, Vector<Persistable> otherSideObjects,
			ConfigLinkType type, String otherSide) throws WTException {

		QueryResult linkedObjectsQR = null;

		ConfigLinkTableItemDelegate delegate = null;

		// get delegate
		delegate = (ConfigLinkTableItemDelegate) DefaultServices
				.getService(linksQR.getObjectVectorIfc().firstElement(), ConfigLinkTableItemDelegate.class, null);

		// use delegate
		if (delegate != null && linksQR.size() > 0) {
			linkedObjectsQR = delegate.process(new QueryResult(new ObjectVector((Vector) otherSideObjects.clone())));

			// A size mismatch between resolved and input objects is tolerated; pairing later
			// matches by master reference, not by position.
			if (linkedObjectsQR != null && linkedObjectsQR.size() != otherSideObjects.size()) {
			}
		}

		return linkedObjectsQR;
	}

	private QueryResult resolveOtherSideRevisions(Vector<Persistable> otherSideObjects) throws WTException {
		QueryResult linkedObjectsQR = new QueryResult();
		ObjectVectorIfc vector = new ObjectVector();
		// verify type and get latest iteration

		for (Object o : otherSideObjects) {
			// Only parts, documents and EPM documents are moved to the latest or working copy;
			// change objects are returned as stored, and any other class fails the whole call.
			if (o instanceof WTPart || o instanceof WTDocument || o instanceof EPMDocument) {
				vector.addElement(getCorrectCopyOfWorkableForRevisionLinkOtherSideObjects((Workable) o));
			} else if (o instanceof WTChangeRequest2 || o instanceof WTChangeIssue || o instanceof WTChangeOrder2) {
				vector.addElement(o);
			} else {
				throw new WTException(
						"Process is designed to handle Parts, Documents, EPM Documents, Change Request, Change Notice, and Problem Reports");
			}
		}

		linkedObjectsQR.append(vector);

		return linkedObjectsQR;
	}

	/**
	 * Returns the latest iteration of the workable, or its working copy when that
	 * iteration is checked out by the current user.
	 * 
	 * @param obj the other side object of a link.
	 * @return the correct version to return.
	 */
	private Persistable getCorrectCopyOfWorkableForRevisionLinkOtherSideObjects(Workable obj) throws WTException {

		Persistable returnPersist = obj;
		Workable workable = obj;

		// find latest iteration
		returnPersist = (Persistable) VersionControlHelper.getLatestIteration(workable, false);
		workable = (Workable) returnPersist;

		// if latest iteration is checked out with wc, then get the wc
		if (WorkInProgressHelper.isCheckedOut(workable, SessionHelper.getPrincipal())
				&& !WorkInProgressHelper.isWorkingCopy(workable)) {
			returnPersist = WorkInProgressHelper.service.workingCopyOf(workable);
		}

		return returnPersist;
	}

	private QueryResult getLinkAndObjectPair(QueryResult linksQR, Vector<Persistable> otherSideObjects,
			QueryResult linkedObjectsQR) throws WTException {

		ObjectSetVector pairVector = new ObjectSetVector();
		linksQR.reset();
		linkedObjectsQR.reset();
		Iterator<Persistable> others = otherSideObjects.iterator();
		Persistable resolvedObject = null;
		// Links and other side objects were built in the same order, so advancing both together
		// keeps each link with its own object.
		while (linksQR.hasMoreElements() && others.hasNext()) {
			BinaryLink link = (BinaryLink) linksQR.nextElement();
			resolvedObject = getResolvedOtherSideObject(others.next(), linkedObjectsQR);

			if (resolvedObject != null) {
				pairVector.addElement(new Persistable[] { link, resolvedObject });
			}
		}

		return new QueryResult(pairVector);
	}

	private Persistable getResolvedOtherSideObject(Persistable p, QueryResult linkedObjectsQR) throws WTException {
		Persistable resolvedObject = p;
		if (p instanceof Mastered) {
			// get iteration associated with master
			resolvedObject = getResolvedOtherSideObject(REFERENCE_FACTORY.getReference((Mastered) p), linkedObjectsQR);
		}

		return resolvedObject;
	}

	private Persistable getResolvedOtherSideObject(WTReference masteredRef, QueryResult qr) throws WTException {
		Persistable resolvedOtherSideObject = null;

		qr.reset();
		while (qr.hasMoreElements()) {

			Object obj = qr.nextElement();

			if (obj instanceof Iterated) {
				// return resolved object if match, then break loop
				Iterated iterated = (Iterated) obj;
				// The first iteration whose master matches wins; several iterations of one master
				// in the resolved list resolve to the same one.
				if (iterated.getMasterReference().equals(masteredRef)) {
					resolvedOtherSideObject = iterated;
					break;
				}

			}

		}

		return resolvedOtherSideObject;
	}

	/**
	 * Returns the configurable links of the given type between the
	 * <code>roleAObject</code> and the <code>roleBObject</code>.
	 * 
	 * @param roleAObject the role A object
	 * @param roleBObject the role B object
	 * @param linkType    the link type
	 * @return a {@link WTSet} of the links found
	 */
	public WTSet getConfigurableLinks(Persistable roleAObject, Persistable roleBObject, TypeIdentifier linkType)
			throws WTException {
		WTCollection roleBObjects = new WTArrayList();
		roleBObjects.add(roleBObject);
		return getConfigurableLinks(roleAObject, roleBObjects, linkType);

	}

	/**
	 * Returns the configurable links of the given type from the
	 * <code>roleAObject</code> to any of the <code>roleBObjects</code>.
	 * <p>
	 * An empty set is returned when an argument is <code>null</code> or the
	 * collection is empty.
	 * 
	 * @param roleAObject  the role A object
	 * @param roleBObjects the role B objects
	 * @param linkType     the link type
	 * @return a {@link WTSet} of the links found
	 */
	public WTSet getConfigurableLinks(Persistable roleAObject, WTCollection roleBObjects, TypeIdentifier linkType)
			throws WTException {
		WTSet result = null;

		// Null or empty inputs return an empty set instead of reaching the query, which would
		// reject having no role objects.
		if (roleAObject == null || roleBObjects == null || roleBObjects.isEmpty() || linkType == null) {
			result = new WTHashSet();
		} else {
			WTCollection roleAObjects = new WTArrayList();
			roleAObjects.add(roleAObject);
			result = getConfigurableLinks(roleAObjects, roleBObjects, linkType);
		}

		return result;
	}

	/**
	 * Returns the configurable links of the given type attached to the
	 * <code>roleSetObjects</code> on the given role side.
	 * <p>
	 * An empty set is returned when an argument is <code>null</code> or the
	 * collection is empty.
	 * 
	 * @param roleSetObjects the objects on the given role side
	 * @param roleSide       either "roleAObject" or "roleBObject"
	 * @param linkType       the link type
	 * @return a {@link WTSet} of the links found
	 */
	public WTSet getConfigurableLinks(WTCollection roleSetObjects, String roleSide, TypeIdentifier linkType)
			throws WTException {
		WTSet result = null;

		if (roleSetObjects == null || roleSetObjects.isEmpty() || roleSide == null || linkType == null) {
			result = new WTHashSet();
		} else {
			if ("roleAObject".equals(roleSide)) {
				// An empty collection on the other side makes the query match on this side only.
				result = getConfigurableLinks(roleSetObjects, CollectionsHelper.EMPTY_COLLECTION, linkType);
			} else if ("roleBObject".equals(roleSide)) {
				result = getConfigurableLinks(CollectionsHelper.EMPTY_COLLECTION, roleSetObjects, linkType);
			} else {
				// Unlike the navigation methods, the side name here must match exactly in case.
				throw new IllegalArgumentException("Parameter for 'role side' "
						+ "must be either BinaryLink.ROLE_AOBJECT_ROLE or BinaryLink.ROLE_BOBJECT_ROLE");
			}
		}

		return result;
	}

	/**
	 * Queries the configurable links of the given type between the
	 * <code>roleAObjects</code> and the <code>roleBObjects</code>.
	 * <p>
	 * At least one role object must be given, and no role B objects may be given
	 * with more than one role A object. Depending on the link type, objects are
	 * matched by their id, their master's id or their branch id. Unless the type
	 * is the base link class, only links of exactly that type are returned.
	 * 
	 * @param roleAObjects   the role A objects; can be <code>null</code>
	 * @param roleBObjects   the role B objects; can be <code>null</code>
	 * @param typeIdentifier the link type
	 * @return a {@link WTSet} of the links found
	 */
	WTSet getConfigurableLinks(WTCollection roleAObjects, WTCollection roleBObjects, TypeIdentifier typeIdentifier)
			throws WTException {

		log.trace("Entering getConfigurableLinks...");

		long start = System.currentTimeMillis();

		if (roleAObjects == null)
			roleAObjects = new WTHashSet();
		if (roleBObjects == null)
			roleBObjects = new WTHashSet();

		if (roleAObjects.size() == 0 && roleBObjects.size() == 0) {
			throw new IllegalArgumentException("At minimum, 1 role A or role B object must be specified.");
		}

		// A single role A object may be paired with role B objects, but several role A objects may
		// only be queried alone, since the query ANDs the two id lists and cannot express pairs.
		if (roleAObjects.size() > 1 && roleBObjects.size() > 0) {
			throw new IllegalArgumentException(
					"If more than 1 role A object is given, then no role B" + " objects may be specified.");
		}

		Class business = null;
		long[] aobjs = new long[roleAObjects.size()];
		long[] bobjs = new long[roleBObjects.size()];
		String searchByRoleA = "roleAObjectRef.key.id";
		String searchByRoleB = "roleBObjectRef.key.id";
		boolean abstractLinkType = false;
		ConfigLinkType linkType = ConfigurableLinkHelper.getConfigLinkType(typeIdentifier);

		if (ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK == linkType) {
			business = ConfigurableDescribeLink.class;

			// Passing the base link class sets abstractLinkType, which skips the exact type
			// condition below so that links of every subtype are returned.
			if (typeIdentifier.equals(configurableDescribeLinkType)) {

				abstractLinkType = true;

			}

			int j = 0;

			for (Iterator iter = roleAObjects.persistableIterator(); iter.hasNext();) {
				aobjs[j++] = getObjectId(iter.next());
			}

			int k = 0;

			for (Iterator iter = roleBObjects.persistableIterator(); iter.hasNext();) {
				bobjs[k++] = getObjectId(iter.next());
			}

		} else if (ConfigLinkType.CONFIGURABLE_REFERENCE_LINK == linkType) {
			business = ConfigurableReferenceLink.class;

			if (typeIdentifier.equals(configurableReferenceLinkType)) {

				abstractLinkType = true;

			}

			int j = 0;

			for (Iterator iter = roleAObjects.persistableIterator(); iter.hasNext();) {
				aobjs[j++] = getObjectId(iter.next());
			}

			int k = 0;

			for (Iterator iter = roleBObjects.persistableIterator(); iter.hasNext();) {
				bobjs[k++] = getObjectMasterId(iter.next());
			}

		} else if (ConfigLinkType.CONFIGURABLE_MASTERS_LINK == linkType) {
			business = ConfigurableMastersLink.class;

			if (typeIdentifier.equals(configurableMastersLinkType)) {

				abstractLinkType = true;

			}

			int j = 0;

			for (Iterator iter = roleAObjects.persistableIterator(); iter.hasNext();) {
				aobjs[j++] = getObjectMasterId(iter.next());
			}

			int k = 0;

			for (Iterator iter = roleBObjects.persistableIterator(); iter.hasNext();) {
				bobjs[k++] = getObjectMasterId(iter.next());
			}

		} else if (ConfigLinkType.CONFIGURABLE_REVISION_LINK == linkType) {
			business = ConfigurableRevisionLink.class;

			// Revision links match on branch id, so any iteration of the same version finds the
			// link; a link stored on iteration A.1 is found again from A.3 of that version.
			searchByRoleA = "roleAObjectRef.key.branchId";
			searchByRoleB = "roleBObjectRef.key.branchId";

			if (typeIdentifier.equals(configurableRevisionLinkType)) {

				abstractLinkType = true;

			}

			int j = 0;

			for (Iterator iter = roleAObjects.persistableIterator(); iter.hasNext();) {
				aobjs[j++] = getObjectVersionId(iter.next());
			}

			int k = 0;

			for (Iterator iter = roleBObjects.persistableIterator(); iter.hasNext();) {
				Persistable obj = (Persistable) iter.next();
				// Role B working copies are looked up through their original copy, because
				// revision links are always stored against originals (see
				// getRoleBObjectsForRevisionLinksForCreate).
				if (obj instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) obj)) {
					obj = WorkInProgressHelper.service.originalCopyOf((Workable) obj);
				}
				bobjs[k++] = getObjectVersionId(obj);
			}

		}

		QuerySpec qs = new QuerySpec();
		qs.addClassList(business, true);

		if (!roleAObjects.isEmpty()) {
			// The id arrays become IN conditions; their fill rule per link type decides whether
			// ids, master ids or branch ids are compared.
			SearchCondition sc = new SearchCondition(business, searchByRoleA, aobjs);
			qs.appendWhere(sc);
		}
		if (!roleBObjects.isEmpty()) {
			if (!roleAObjects.isEmpty()) {
				qs.appendAnd();
			}
			SearchCondition sc = new SearchCondition(business, searchByRoleB, bobjs);
			qs.appendWhere(sc);
		}

		// restrict to the exact type unless the base link class was given
		if (abstractLinkType == false && typeIdentifier != null && typeIdentifier.getTypename() != null) {
			// check if there is a definition for link type
			TypeDefinitionReference typeDef = TypedUtility.getTypeDefinitionReference(typeIdentifier.getTypename());

			if (typeDef != null && typeDef.getKey() != null) {
				qs.appendAnd();

				SearchCondition typeSC = new SearchCondition(business, TYPED_BRANCH_ID, "=",
						typeDef.getKey().getBranchId());
				qs.appendWhere(typeSC);
			}

		}

		QueryResult qr = PersistenceHelper.manager.find(qs);

		WTSet results = new WTHashSet(qr.size());

		while (qr.hasMoreElements()) {
			Object obj = qr.nextElement();

			if (obj instanceof Persistable) {
				results.add((Persistable) obj);
			} else if (obj instanceof Persistable[]) {
				results.add(((Persistable[]) obj)[0]);
			}

		}

		if (log.isTraceEnabled()) {
			long stop = System.currentTimeMillis();
			long timeToExecute = stop - start;
			log.trace("getConfigurableLinks finished in [" + timeToExecute + "] ms.");
		}
		return results;
	}

	private long getObjectId(Object iter) {

		if (iter instanceof WTReference) {
			return getObjectId((WTReference) iter);
		} else if (iter instanceof Persistable) {
			return getObjectId((Persistable) iter);
		}

		// A value of -1 matches no stored object id, so an unsupported element simply finds no
		// links.
		return -1;
	}

	private long getObjectId(Persistable object) {
		return object.getPersistInfo().getObjectIdentifier().getId();
	}

	private long getObjectId(WTReference ref) {
		QueryKey key = ref.getKey();

		if (key instanceof ObjectIdentifier) {
			return ((ObjectIdentifier) key).getId();
		} else if (key instanceof VersionForeignKey) {
			return getObjectId(ref.getObject());

		}

		return -1;

	}

	// determine the master as needed
	private long getObjectMasterId(Object iter) {

		if (iter instanceof WTReference) {
			return getObjectMasterId((WTReference) iter);
		} else {
			return getObjectMasterId((Persistable) iter);
		}

	}

	// determine the master as needed
	private long getObjectMasterId(Persistable obj) {
		// A value of 0 is returned for objects that are neither iterated nor mastered and so
		// matches no link.
		long id = 0;
		if (obj instanceof Iterated) {
			id = getObjectId(((Iterated) obj).getMasterReference());
		} else if (obj instanceof Mastered) {
			id = getObjectId((Mastered) obj);
		}

		return id;
	}

	// determine the master as needed
	private long getObjectMasterId(WTReference iter) {

		long id = -1;

		// get master by class info
		if (Mastered.class.isAssignableFrom(iter.getReferencedClass())) {
			id = getObjectId(iter);
		} else if (Iterated.class.isAssignableFrom(iter.getReferencedClass())) {
			// Iterated references are resolved to fetch the master reference, which costs a load
			// per object.
			id = getObjectId(((Iterated) iter.getObject()).getMasterReference());
		}

		return id;
	}

	// determine the version as needed
	private long getObjectVersionId(Object iter) {

		if (iter instanceof WTReference) {
			return getObjectVersionId((WTReference) iter);
		} else {
			return getObjectVersionId((Persistable) iter);
		}

	}

	// determine the version as needed
	private long getObjectVersionId(Persistable obj) {
		// Non-iterated objects yield branch id 0, which matches no revision link.
		long id = 0;
		if (obj instanceof Iterated) {
			id = ((Iterated) obj).getBranchIdentifier();
		}

		return id;
	}

	// determine the version as needed
	private long getObjectVersionId(WTReference iter) {

		long id = -1;

		// get version by class info
		if (Iterated.class.isAssignableFrom(iter.getReferencedClass())) {
			id = getObjectVersionId((Iterated) iter.getObject());
		}

		return id;
	}
}
