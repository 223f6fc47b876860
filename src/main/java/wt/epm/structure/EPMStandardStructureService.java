package wt.epm.structure;
import java.io.Serializable;
import java.util.ArrayList;
import wt.doc.DocumentMaster;
import wt.enterprise.CopyObjectInfo;
import wt.enterprise.EnterpriseServiceEvent;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMDerivedRepRuleSequence;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.Persistable;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.locks.Lockable;
import wt.query.QuerySpec;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Structure service for EPM documents that reacts to persistence, version, checkout, copy, sandbox
 * and sharing events. It also navigates uses and used-by relationships.
 */
public class EPMStandardStructureService extends StandardManager implements EPMStructureService, EPMSrvStructureService, Serializable
{
	private static final String RESOURCE = "wt.epm.structure.structureResource";

	private static final String CLASSNAME = EPMStandardStructureService.class.getName();
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	private static final String ATTRIBUTE_CACHE = "wt.epm.attribute_cache";
	private static final int STANDARD_DOCUMENT = 0;
	private static final int CONTAINER_DOCUMENT = 1;
	private static final int CONTAINED_DOCUMENT = 2;
	/**
	 * These keys are matched by their string values, so changing the text breaks any code that
	 * looks them up.
	 */
	public static final String MULTI_COPY_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS";
	public static final String COPY_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS";

	public static final String RESTORE_DEP_LINK_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS";
	private static SequencePool epmLinkIDPool = null;
	private static SequencePool epmDerivedRepRuleIDPool = null;
	private static final String PREFERENCE_CLIENT = "WINDCHILL";
	private static final String BUILD_ATTRIBUTES_TO_PART = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart";
	private static final String BUILD_ATTRIBUTES_TO_LINK = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToLink";
	private static final String BUILD_ATTRIBUTES_TO_MASTER = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToMaster";
	private static final String BUILD_ATTRIBUTES_TO_OCCURRENCE = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToOccurrence";

	private static final String ATTRIBUTES_DELIMITER =  "/wt/epm/build/DefaultType/wt.epm.build.attributesDelimiter";

	private static final String KEY_ID_SEPARATOR = "&&";
	private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardStructureService.class);

	/**
	 * If either sequence pool cannot be created, the class fails to initialise, and the service
	 * cannot be loaded or used.
	 */
	static
	{
		try
		{
			epmLinkIDPool = new SequencePool(EPMLinkSequence.class);
			epmDerivedRepRuleIDPool = new SequencePool(EPMDerivedRepRuleSequence.class);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	protected void initialize() throws WTException
	{
		super.initialize();
	}

	/**
	 * Registers every structure listener at startup under this service's conceptual class name.
	 * Handlers that throw WTException or WTPropertyVetoException veto the operation that raised
	 * the event.
	 */
	protected void performStartupProcess() throws ManagerException
	{
		//
		// Handle removing, disabling and switching of shares
		//
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						// REMOVE_SHARE, DISABLE_SHARE and SWITCH_SHARE all go to the same share
						// handler. SWITCH_SHARE is registered as a single-object event and the
						// other two as multi-object events.
						DataSharingServiceEvent event = (DataSharingServiceEvent) anEvent;
						StructureServiceUtility.handleShare(event);
					}
				},
				DataSharingServiceEvent.generateEventKey(DataSharingServiceEvent.class, "REMOVE_SHARE"));
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						DataSharingServiceEvent event = (DataSharingServiceEvent) anEvent;
						StructureServiceUtility.handleShare(event);
					}
				},
				DataSharingServiceEvent.generateEventKey(DataSharingServiceEvent.class, "DISABLE_SHARE"));
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						DataSharingServiceEvent event = (DataSharingServiceEvent) anEvent;
						StructureServiceUtility.handleShare(event);
					}
				},
				DataSharingServiceEvent.generateEventKey(DataSharingServiceEvent.class, "SWITCH_SHARE"));

		//
		// Validate the images of the original copies before sandbox checkout
		//
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						SandboxServiceCheckoutEvent event = (SandboxServiceCheckoutEvent) anEvent;
						validateSBCheckedOutImages(event.getOriginalCopies());
					}
				},
				SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckoutEvent.class, "PRE_SB_CHECKOUT_EVENT"));

		//
		// Process post checkin event
		//
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						SandboxServiceCheckinEvent event = (SandboxServiceCheckinEvent) anEvent;
						processPostMultiSBCheckinEvent(event.getWorkingCopyToCheckedInCopyMap());
					}
				},
				SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, "POST_SB_CHECKIN_EVENT"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						final PersistenceManagerEvent event = (PersistenceManagerEvent) anEvent;
						final Persistable eventTarget = (Persistable) event.getEventTarget();
						// Only DocumentMaster targets are checked before delete, and any other
						// persistable passes through. The multi-object PRE_DELETE listener below
						// handles collections.
						if (eventTarget instanceof DocumentMaster)
						{
							validateMasterDelete((DocumentMaster) eventTarget);
						}
					}
				},
				PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						WTValuedMap eventTarget = (WTValuedMap) ((PersistenceManagerEvent) anEvent).getEventTarget();
						// The built flag is updated before IBAs are copied forward on the copied
						// dependency links.
						updateBuiltFlag(eventTarget);
						copyForwardIBAs(eventTarget, EPMDependencyLink.class);
					}
				},
				PersistenceManagerEvent.generateEventKey("COPY_LINK"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						VersionControlServiceEvent event = (VersionControlServiceEvent) anEvent;
						WTCollection eventTarget = event.getTargetCollection();
						// Both subsets are passed on even when empty. The other NEW_ITERATION
						// listener, registered at the end of this method, handles link, parameter
						// and feature copy-forward for the same event.
						processNewIterationFamilyTableEvent(eventTarget.subCollection(EPMDocument.class));
						processNewFTIterationEvent(eventTarget.subCollection(EPMSepFamilyTable.class));
					}
				},
				VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						VersionControlServiceEvent event = (VersionControlServiceEvent) anEvent;
						WTCollection eventTarget = event.getTargetCollection();
						WTCollection col = (WTCollection) eventTarget.subCollection(EPMDocument.class);
						// New-version processing runs only when the target holds at least one
						// EPMDocument.
						if (!col.isEmpty())
						{
							processNewVersionEvent(col);
						}
					}
				},
				VersionControlServiceEvent.generateEventKey("NEW_VERSION"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						WorkInProgressServiceEvent event = (WorkInProgressServiceEvent) anEvent;
						Object eventTarget = event.getEventTarget();
						// Only collection targets are processed. EPMDocument and EPMSepFamilyTable
						// members are handled separately, and only family tables receive the
						// workspace.
						if (eventTarget instanceof WTCollection)
						{
							WTValuedMap wtValuedMap = event.getWorkingToFolderMap();
							Folder folder = null;
							// The checkout folder is taken from the first entry of the working-to-folder map
							if (wtValuedMap != null)
							{
								// The working-to-folder map, when present, must hold at least one
								// entry, because next() on an empty iterator throws
								// NoSuchElementException. When the map is null, a null folder is
								// passed on to the workspace lookup.
								folder = (Folder) wtValuedMap.wtValues().iterator().next();
							}
							EPMWorkspace workspace = BaselineServiceUtility.getAssociatedWorkspace(folder);
							processPreCheckoutFamilyTableEvent(((WTCollection) eventTarget).subCollection(EPMDocument.class, true));
							processPreFTCheckoutEvent(((WTCollection) eventTarget).subCollection(EPMSepFamilyTable.class, true), workspace);
						}
					}
				},
				WorkInProgressServiceEvent.generateEventKey("PRE_CHECKOUT"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
						WorkInProgressServiceEvent event = (WorkInProgressServiceEvent) anEvent;
						WTValuedMap eventTarget = (WTValuedMap) ((WorkInProgressServiceEvent) anEvent).getEventTarget();
						processPostMultiCheckoutEvent(eventTarget);
					}
				},
				WorkInProgressServiceEvent.generateEventKey("POST_CHECKOUT"));
	
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(final Object o) throws WTException
					{
						final EnterpriseServiceEvent event = (EnterpriseServiceEvent) o;
						final RevisionControlled original = (RevisionControlled) event.getOriginal();
						final RevisionControlled copy = (RevisionControlled) event.getCopy();
						if (original instanceof EPMDocument && copy instanceof EPMDocument)
						{
							CopyManagerUtility.processPostCopyEvent((EPMDocument) original, (EPMDocument) copy);
							// The copy flag is cleared only after post-copy processing, so that
							// processing still runs with the flag set. When processing throws, the
							// flag is not cleared here.
							setCopyInProgress(false);
						}
					}
				},
				EnterpriseServiceEvent.generateEventKey("POST_COPY"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(final Object o) throws WTException, WTPropertyVetoException
					{
						final EnterpriseServiceEvent event = (EnterpriseServiceEvent) o;
						CopyObjectInfo[] copyObjectInfo = event.getCopyObjectInfo();
						WTValuedMap copyObjectMap = new WTValuedHashMap();
						Object copyObjectInfoVal = null;
						// Only pairs whose original is an EPMDocument go into the map, keyed by
						// original, and the copy's type is not checked. If an original appears
						// twice, the later pair replaces the earlier one.
						for (int i = 0; i < copyObjectInfo.length; i++)
						{
							if (copyObjectInfo[i].getOriginal() instanceof EPMDocument) 
							{
								copyObjectMap.put(copyObjectInfo[i].getOriginal(), copyObjectInfo[i].getCopy());
							}
						}
						if (copyObjectMap.size() > 0)
						{
							// The multi-copy flag is raised only when at least one original is an
							// EPMDocument. The POST_MULTI_COPY handler clears it for every batch,
							// whether or not this handler set it.
							setMultiCopyInProgress(true);
							CopyManagerUtility.processPreMultiCopyEvent(copyObjectMap);
							// Image validation receives the full CopyObjectInfo array, including
							// entries whose original is not an EPMDocument.
							validateSavedImages(copyObjectInfo);
						}
					}
				},
				EnterpriseServiceEvent.generateEventKey("PRE_MULTI_COPY"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(final Object o) throws WTException, WTPropertyVetoException
					{
						final EnterpriseServiceEvent event = (EnterpriseServiceEvent) o;
						CopyObjectInfo[] copyObjectInfo = event.getCopyObjectInfo();
						CopyManagerUtility.processPostMultiCopyEvent(copyObjectInfo);
						copyForwardEPMDerivedRepHistory(copyObjectInfo);
						// The flag is cleared only after post-copy processing and history
						// copy-forward finish, so both still run with multi-copy in progress.
						setMultiCopyInProgress(false);
					}
				},
				EnterpriseServiceEvent.generateEventKey("POST_MULTI_COPY"));


		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent(final Object o) throws WTException, WTPropertyVetoException
					{
						final EnterpriseServiceEvent event = (EnterpriseServiceEvent) o;
						final RevisionControlled original = (RevisionControlled) event.getOriginal();
						final RevisionControlled copy = (RevisionControlled) event.getCopy();
						if (original instanceof EPMDocument && copy instanceof EPMDocument)
						{
							// The copy flag is raised before pre-copy processing runs, so that
							// processing and anything it triggers already see a copy in progress.
							setCopyInProgress(true);
							CopyManagerUtility.processPreCopyEvent((EPMDocument) original, (EPMDocument) copy);

						}
					}
				},
				EnterpriseServiceEvent.generateEventKey("PRE_COPY"));

		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException ,WTPropertyVetoException
					{
						WTCollection eventTarget = (WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget();
						if (eventTarget.containsInstance(EPMContainedIn.class))
						{
							WTCollection col = eventTarget.subCollection(EPMContainedIn.class);
							// Only the EPMContainedIn members are validated here, while pre-store
							// processing and reference typing below receive the whole target
							// collection.
							validatePreStore(col);
						}
						// Processing runs after the contained-in validation, so a failed
						// validation vetoes the store before anything is processed.
						processPreStore(eventTarget);
						validatePreStoreForParameterAndFeatures((WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget());
						setReferenceType(eventTarget);
					}
				}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

		// Also checks parameters and features before modify
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
			{
				WTCollection eventTarget = (WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget();
				if (eventTarget.containsInstance(EPMContainedIn.class))
				{
					WTCollection col = eventTarget.subCollection(EPMContainedIn.class);
					// Only EPMContainedIn members are validated here. Pre-modify processing and
					// the parameter and feature checks receive the whole collection.
					validatePreModify(col);
				}

				processPreModify(eventTarget);
				validatePreDeleteOrPreModifyForParameterAndFeatures(eventTarget);
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
			{
				// All validation runs before build rule association links are created, so a veto
				// raised by validation stops the delete before any links are made.
				validatePreDelete(((WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget()));
				validatePreDeleteOrPreModifyForParameterAndFeatures(((WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget()));
				WTCollection eventTarget = (WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget();
				if (eventTarget.containsInstance(EPMBuildRule.class))
				{
					ArrayList buildRules = new ArrayList();
					buildRules.addAll(eventTarget.subCollection(EPMBuildRule.class, true).persistableCollection());
					StructureServiceUtility.createEPMBuildRuleAssociationLinks(buildRules);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
			{
				Object eventTarget = (Object) ((VersionControlServiceEvent) anEvent).getEventTarget();
				// Pre-supersede link creation runs only when the event target is a WTValuedMap,
				// and other target shapes are ignored.
				if (eventTarget instanceof WTValuedMap)
				{
					createEPMBuildRuleAssociationLinks((WTValuedMap) eventTarget);
				}
			}
		},
		VersionControlServiceEvent.generateEventKey("PRE_SUPERSEDE"));

		// Delete unwanted build rule association links after supersede
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(final Object o) throws WTException
					{
						Object eventTarget = ((VersionControlServiceEvent) o).getEventTarget();
						if (eventTarget instanceof WTCollection)
						{
							WTCollection eventTargetColl =  (WTCollection) eventTarget;
							// Cleanup of association links is skipped for empty targets and while
							// a sandbox checkin is in progress.
							if (eventTargetColl.size() > 0 && !EPMEventServiceHelper.isSandboxCheckinInProgress())
							{
								StructureServiceUtility.deleteUnwantedEPMBuildRuleAssociationLinks(eventTargetColl );
							}
						}
					}
				},
				VersionControlServiceEvent.generateEventKey("POST_SUPERSEDE"));
		getManagerService().addEventListener( // Validate member links on insert
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(final Object o) throws WTException
					{
						WTCollection hasstored = (WTCollection) ((PersistenceManagerEvent) o).getEventTarget();
						// Member links are validated on both INSERT and UPDATE, so a link cannot
						// bypass validation by being stored and then modified.
						validateMemberLinks(hasstored);
					}
				},
				PersistenceManagerEvent.generateEventKey("INSERT"));

		getManagerService().addEventListener( // Validate member links on update
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(final Object o) throws WTException
					{
						WTCollection hasstored = (WTCollection) ((PersistenceManagerEvent) o).getEventTarget();
						validateMemberLinks(hasstored);
					}
				},
				PersistenceManagerEvent.generateEventKey("UPDATE"));
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						// Links are copied forward before parameter and feature values.
						copyForwardLinks((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
						copyForwardEPMParameterValues((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
						copyForwardEPMFeatureValues((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
					}
				}, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

	}

	public void registerEvents(ManagerService manager)
	{

	}

	protected void dispatchVetoableEvent(String event, Lockable object) throws WTException, WTPropertyVetoException
	{

	}

	/**
	 * The factory always initialises the instance before returning it.
	 */
	public static EPMStandardStructureService newEPMStandardStructureService() throws WTException
	{
		EPMStandardStructureService instance = new EPMStandardStructureService();
		instance.initialize();
		return instance;
	}

	/**
	 *  Navigates the uses relationship of the given EPMDocument.
	 */

	public QueryResult navigateUses(EPMDocument epmDocument, QuerySpec qs) throws WTException
	{
		// The two-argument overload always passes disregardWT as true.
		return navigateUses(epmDocument, qs, true);
	}

	/**
	 *  Navigates the uses relationship of the given EPMDocument.
	 */

	public QueryResult navigateUses(EPMDocument epmDocument, QuerySpec qs, boolean disregardWT) throws WTException
	{
		// The collection overloads below return a map keyed by each input object instead of a
		// single QueryResult.
		return EPMNavigateUtility.navigate(epmDocument, Relationship.USES, qs, disregardWT);
	}

	/**
	 *  Navigates the uses relationship of each object in the collection.
	 */
	public WTKeyedMap navigateUses(WTCollection collection, QuerySpec qs,boolean disregardWT) throws WTException
	{
		return EPMNavigateUtility.navigate(collection, Relationship.USES, qs, disregardWT);
	}	

	/**
	 *  Navigates the used-by relationship of the given EPMDocumentMaster.
	 */
	public QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs) throws WTException
	{
		// The two-argument overload always passes disregardWT as true.
		return navigateUsedBy(epmDocumentMaster, qs, true);
	}

	/**
	 *  Navigates the used-by relationship of the given EPMDocumentMaster.
	 */
	public QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs, boolean disregardWT) throws WTException
	{
		return EPMNavigateUtility.navigate(epmDocumentMaster, Relationship.USED_BY, qs, disregardWT);
	}

	/**
	 *  Navigates the used-by relationship of each object in the collection.
	 */
	public WTKeyedMap navigateUsedBy(WTCollection collection , QuerySpec qs,boolean disregardWT) throws WTException
	{
		return EPMNavigateUtility.navigate(collection, Relationship.USED_BY, qs, disregardWT);
	}


}
