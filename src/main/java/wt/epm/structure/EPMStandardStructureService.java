/*
 * Manages EPM document structure on the server. Navigation requests mostly become a Relationship
 * plus a query spec handed to EPMNavigateUtility. Listeners registered in performStartupProcess
 * react to persistence, version-control, checkout, sandbox, copy and sharing events. They route to
 * private validators that veto bad links, and to routines that carry links, parameter and feature
 * values and derived-representation histories forward to new iterations or copies. Shared state
 * sits in two static sequence pools, in MethodContext entries (copy flags, family-table container
 * stacks) and in the current Transaction's local map. PRE events set flags or push containers that
 * the matching POST events clear or pop.
 */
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
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.BuildableLink;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.epm.CADNameNamespaceHelper;
import wt.epm.EPMApplicationType;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMFamily;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.attributes.EPMParameterData;
import wt.epm.build.EPMBuildAttribute;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellContainedInLink;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMFeatureValueContainerLink;
import wt.epm.familytable.EPMNewFTIterationDataContainer;
import wt.epm.familytable.EPMNewIterationDataContainer;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMParameterValueContainerLink;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemContainer;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.query.Query;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMLinkModificationException;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.LinkUtilities;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.BinaryLink;
import wt.fc.BinaryLinkUtilities;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.service.IBAValueHelper;
import wt.iba.value.service.MultiObjIBAValueDBService;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.method.MethodContext;
import wt.navigation.CADRequest;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigatedGraph;
import wt.navigation.NavigationUnit;
import wt.option.ChoiceMappable;
import wt.org.WTPrincipal;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ClassTableExpression;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.LocalizableMessageCollection;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Serves both the public EPMStructureService and the server-side EPMSrvStructureService contracts.
 * The class declares no instance fields, so per-request state has to live in MethodContext or in
 * the current Transaction rather than on the service object.
 */
public class EPMStandardStructureService extends StandardManager implements EPMStructureService, EPMSrvStructureService, Serializable
{
	private static final String RESOURCE = "wt.epm.structure.structureResource";

	/**
	 * Returned by getConceptualClassname, which also names every listener adapter registered at
	 * startup.
	 */
	private static final String CLASSNAME = EPMStandardStructureService.class.getName();
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	private static final String ATTRIBUTE_CACHE = "wt.epm.attribute_cache";
	private static final int STANDARD_DOCUMENT = 0;
	private static final int CONTAINER_DOCUMENT = 1;
	private static final int CONTAINED_DOCUMENT = 2;
	/**
	 * MethodContext key for the multi-copy flag. setMultiCopyInProgress and isMultiCopyInProgress
	 * write the same text as a string literal instead of using this constant, so the constant and
	 * those literals must stay identical.
	 */
	public static final String MULTI_COPY_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS";
	/**
	 * MethodContext key for the single-copy flag. setCopyInProgress and isCopyInProgress repeat
	 * this exact text as a literal, so a change here must be made there too.
	 */
	public static final String COPY_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS";

	/**
	 * Key stored in the current Transaction's local map by setRestoreDepLinkInProgress and read
	 * back by isRestoreDepLinkInProgress. Both methods repeat the value as a literal, so all three
	 * must match character for character.
	 */
	public static final String RESTORE_DEP_LINK_IN_PROGRESS = "wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS";
	/**
	 * Supplies the uniqueLinkID given to each new EPMDependencyLink during pre-store, through
	 * getNextEPMLinkSequence.
	 */
	private static SequencePool epmLinkIDPool = null;
	/**
	 * Supplies unique ids for EPMDerivedRepRule objects. createEPMDerivedRepRules draws one per
	 * new rule, while copyForwardEPMDerivedRepHistory draws one per distinct original rule id.
	 */
	private static SequencePool epmDerivedRepRuleIDPool = null;
	private static final String PREFERENCE_CLIENT = "WINDCHILL";
	/**
	 * Preference paths read by getAttributesToPublish for rules that publish default attributes.
	 * publishedOn 1 reads the part key, first with the build type appended; 2 reads the link key,
	 * 3 the occurrence key and 4 the master key. That method writes these paths as literals, so
	 * edits must be mirrored there.
	 */
	private static final String BUILD_ATTRIBUTES_TO_PART = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart";
	private static final String BUILD_ATTRIBUTES_TO_LINK = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToLink";
	private static final String BUILD_ATTRIBUTES_TO_MASTER = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToMaster";
	private static final String BUILD_ATTRIBUTES_TO_OCCURRENCE = "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToOccurrence";

	/**
	 * Preference holding the delimiter used to split the attribute list read from the paths above.
	 */
	private static final String ATTRIBUTES_DELIMITER =  "/wt/epm/build/DefaultType/wt.epm.build.attributesDelimiter";

	/**
	 * Separator used by getKey and by the unit-qualified identifier built in getEPMMemberLinks.
	 * Both write the literal directly rather than this constant.
	 */
	private static final String KEY_ID_SEPARATOR = "&&";
	private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardStructureService.class);

	/**
	 * Creates both sequence pools when the class loads. Any failure becomes
	 * ExceptionInInitializerError, so the class cannot be used at all instead of failing later on
	 * a null pool.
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
	 * Registers every event listener this service relies on. Each adapter overrides
	 * notifyVetoableMultiObjectEvent for events carrying a collection or map, or
	 * notifyVetoableEvent for single-object events; the event key chooses which events reach it.
	 * An exception thrown inside a listener escapes the vetoable notification to the caller.
	 */
	protected void performStartupProcess() throws ManagerException
	{
		//
		// Handle removing, disabling and switching of shares
		//
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					// Remove-share and disable-share events arrive through the multi-object
					// callback, and switch-share through the single-object one. All three hand the
					// event unchanged to StructureServiceUtility.handleShare.
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException, WTPropertyVetoException
					{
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
					// The key is built for SandboxServiceCheckoutEvent, so this runs before a
					// sandbox checkout. validateSBCheckedOutImages throws when any original copy
					// has stale images, which stops the checkout.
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
						// The map pairs sandbox working copies with their checked-in copies. It is
						// used to drop contained-in links of a working copy whose other end is one
						// of those checked-in copies.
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
						// Only document masters are passed on during single-object pre-delete; any
						// other target passes through untouched.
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
						// The COPY_LINK target maps each original link to its copy. The built flag
						// on describe links is reset first, then IBA values are copied for
						// dependency links that carry them.
						WTValuedMap eventTarget = (WTValuedMap) ((PersistenceManagerEvent) anEvent).getEventTarget();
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
						// Targets are split by type: EPM documents and separate family tables each
						// get their own container handling. A second NEW_ITERATION listener
						// registered further down copies links, parameters and features forward.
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
						// Skips the version check when the event holds no EPM documents.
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
						// Only collection targets are handled. The workspace is resolved from the
						// checkout folder. Document containers are then prepared before
						// family-table containers, and both are pushed on MethodContext stacks
						// that POST_CHECKOUT pops.
						if (eventTarget instanceof WTCollection)
						{
							WTValuedMap wtValuedMap = event.getWorkingToFolderMap();
							Folder folder = null;
							// The checkout folder is taken from the first entry of the working-to-folder map
							if (wtValuedMap != null)
							{
								folder = (Folder) wtValuedMap.wtValues().iterator().next();
							}
							// The folder stays null when the event carries no working-to-folder
							// map, and it is passed on as is.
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
						// The target maps each original to its new working copy.
						// processPostMultiCheckoutEvent consumes the containers pushed at
						// PRE_CHECKOUT and adds the copies to the workspace.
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
						// Runs only when both sides are EPM documents. The copy flag set in
						// PRE_COPY is cleared after post-copy processing, so that processing still
						// sees isCopyInProgress as true.
						if (original instanceof EPMDocument && copy instanceof EPMDocument)
						{
							CopyManagerUtility.processPostCopyEvent((EPMDocument) original, (EPMDocument) copy);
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
						// Collects only originals that are EPM documents. When none are present
						// the flag is not set, and neither copy preparation nor image validation
						// runs.
						for (int i = 0; i < copyObjectInfo.length; i++)
						{
							if (copyObjectInfo[i].getOriginal() instanceof EPMDocument) 
							{
								copyObjectMap.put(copyObjectInfo[i].getOriginal(), copyObjectInfo[i].getCopy());
							}
						}
						if (copyObjectMap.size() > 0)
						{
							// The flag is set before preparation, so code reached from
							// processPreMultiCopyEvent and validateSavedImages sees the multi-copy
							// state; POST_MULTI_COPY clears it.
							setMultiCopyInProgress(true);
							CopyManagerUtility.processPreMultiCopyEvent(copyObjectMap);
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
						// Derived-representation histories are copied after the copy manager's
						// post processing. The multi-copy flag is then removed whether or not
						// PRE_MULTI_COPY set it.
						copyForwardEPMDerivedRepHistory(copyObjectInfo);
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
							// Sets the flag before preparing the copy, so nested handlers can
							// query isCopyInProgress; POST_COPY removes it.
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
						// Contained-in links are checked for modifiable documents first. Then
						// links get permission, container and id processing, and parameter and
						// feature values get permission checks. Last, reference links missing a
						// type are defaulted before they are written.
						if (eventTarget.containsInstance(EPMContainedIn.class))
						{
							WTCollection col = eventTarget.subCollection(EPMContainedIn.class);
							validatePreStore(col);
						}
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
				// Contained-in links require their family tables to be modifiable.
				// processPreModify repeats the pre-store link checks except id assignment, and
				// container links for parameter or feature values are rejected outright.
				if (eventTarget.containsInstance(EPMContainedIn.class))
				{
					WTCollection col = eventTarget.subCollection(EPMContainedIn.class);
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
				// Delete is refused when the role-A objects of reference or variant links are not
				// modifiable, or when parameter or feature container links are among the targets.
				validatePreDelete(((WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget()));
				validatePreDeleteOrPreModifyForParameterAndFeatures(((WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget()));
				WTCollection eventTarget = (WTCollection) ((PersistenceManagerEvent) anEvent).getEventTarget();
				// Build rules being deleted are passed to StructureServiceUtility to create
				// association links before the rules are gone.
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
				// Supersede targets that are maps are passed on; other target shapes are ignored.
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
							// Skipped for empty targets and while a sandbox check-in is running.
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
						// Repeats the fabricated member link check on the rows actually inserted.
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
						// Same fabricated member link check for updated rows.
						validateMemberLinks(hasstored);
					}
				},
				PersistenceManagerEvent.generateEventKey("UPDATE"));
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableMultiObjectEvent(Object anEvent) throws WTException
					{
						// Second NEW_ITERATION listener: reference links, parameter values and
						// feature values of the predecessor iterations are duplicated onto the new
						// iterations.
						copyForwardLinks((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
						copyForwardEPMParameterValues((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
						copyForwardEPMFeatureValues((WTCollection) ((VersionControlServiceEvent) anEvent).getEventTarget());
					}
				}, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

	}

	/**
	 * Left empty; all listeners are added in performStartupProcess.
	 */
	public void registerEvents(ManagerService manager)
	{

	}

	protected void dispatchVetoableEvent(String event, Lockable object) throws WTException, WTPropertyVetoException
	{

	}

	/**
	 * Builds and initializes an instance; initialize only calls StandardManager's version.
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
		// Defaults disregardWT to true before delegating.
		return navigateUses(epmDocument, qs, true);
	}

	/**
	 *  Navigates the uses relationship of the given EPMDocument.
	 */

	public QueryResult navigateUses(EPMDocument epmDocument, QuerySpec qs, boolean disregardWT) throws WTException
	{
		// Delegates with Relationship.USES; disregardWT is passed through unchanged to
		// EPMNavigateUtility.
		return EPMNavigateUtility.navigate(epmDocument, Relationship.USES, qs, disregardWT);
	}

	/**
	 *  Navigates the uses relationship of each object in the collection.
	 */
	public WTKeyedMap navigateUses(WTCollection collection, QuerySpec qs,boolean disregardWT) throws WTException
	{
		// Batch form of the same navigation. prepareForSaveAs reads each value of the returned map
		// as a WTSet of links.
		return EPMNavigateUtility.navigate(collection, Relationship.USES, qs, disregardWT);
	}	

	/**
	 *  Navigates the used-by relationship of the given EPMDocumentMaster.
	 */
	public QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs) throws WTException
	{
		return navigateUsedBy(epmDocumentMaster, qs, true);
	}

	/**
	 *  Navigates the used-by relationship of the given EPMDocumentMaster.
	 */
	public QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs, boolean disregardWT) throws WTException
	{
		// Delegates with Relationship.USED_BY, starting from a master rather than an iteration.
		return EPMNavigateUtility.navigate(epmDocumentMaster, Relationship.USED_BY, qs, disregardWT);
	}

	/**
	 *  Navigates the used-by relationship of each object in the collection.
	 */
	public WTKeyedMap navigateUsedBy(WTCollection collection , QuerySpec qs,boolean disregardWT) throws WTException
	{
		return EPMNavigateUtility.navigate(collection, Relationship.USED_BY, qs, disregardWT);
	}


    @Override
    public QueryResult navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec) throws WTException, ConfigException {
        // Defaults effectivity to true.
        return navigateUsesToIteration(seed, querySpec, true, configSpec);
    }

    @Override
    public QueryResult navigateUsesToIteration( EPMDocument seed, QuerySpec thePostQuerySpec, boolean effectivity,
                                                ConfigSpec configSpec ) throws WTException, ConfigException {
        // Resolves the seed to its id with EPMNavigateUtility.getId and navigates
        // master-to-iteration, handing over the config spec so the iterations returned follow it.
        return(EPMNavigateUtility.navigateMasterToIteration( EPMNavigateUtility.getId( seed ),
                                                             Relationship.USES, thePostQuerySpec, effectivity,
                                                             configSpec ));
    }

    @Override
    public WTKeyedMap navigateUsesToIteration(WTCollection seeds, QuerySpec thePostQuerySpec, boolean effectivity,
            ConfigSpec configSpec) throws WTException {
        // The collection form calls the plain navigate overload with the config spec instead of
        // navigateMasterToIteration.
        return(EPMNavigateUtility.navigate( seeds, Relationship.USES, thePostQuerySpec, effectivity, configSpec));
    }

    @Override
    public QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec) throws WTException {
        return navigateReferences(theSeed, spec, true);
    }

    @Override
    public QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec, boolean effectivity) throws WTException {
        // Delegates with Relationship.REFERENCES; the single-argument overload above fixes
        // effectivity to true.
        return(EPMNavigateUtility.navigate( theSeed, Relationship.REFERENCES, spec, effectivity ));
    }

    @Override
    public WTKeyedMap navigateReferences(WTCollection theSeeds, QuerySpec spec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.REFERENCES, spec, effectivity ));
    }

    @Override
    public QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec) throws WTException {
        return navigateReferencedBy(docMaster, querySpec, true);
    }

    @Override
    public QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec, boolean effectivity) throws WTException {
        // The cast to Persistable selects the single-object navigate overload for a document
        // master.
        return(EPMNavigateUtility.navigate( (Persistable) docMaster, Relationship.REFERENCED_BY, querySpec, effectivity ));
    }

    @Override
    public WTKeyedMap navigateReferencedBy(WTCollection docMasters, QuerySpec querySpec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( docMasters, Relationship.REFERENCED_BY, querySpec, effectivity ));
    }

    @Override
    public QueryResult navigateReferencesToIteration(EPMDocument seedDoc, QuerySpec thePostQuerySpec,
            ConfigSpec configSpec) throws WTException, ConfigException {
        return navigateReferencesToIteration(seedDoc, thePostQuerySpec, true, configSpec);
    }

    @Override
    public QueryResult navigateReferencesToIteration( EPMDocument seedDoc, QuerySpec thePostQuerySpec,
                                                      boolean effectivity, ConfigSpec configSpec ) throws WTException,
                                                                                                          ConfigException {
        // Same id-based master-to-iteration navigation as the uses variant, over
        // Relationship.REFERENCES.
        return(EPMNavigateUtility.navigateMasterToIteration( EPMNavigateUtility.getId( seedDoc ),
                                                             Relationship.REFERENCES, thePostQuerySpec, effectivity,
                                                             configSpec ));
    }

    @Override
    public WTKeyedMap navigateReferencesToIteration( WTCollection seedDocs, QuerySpec thePostQuerySpec,
                                                     boolean effectivity, ConfigSpec configSpec ) throws WTException {
        return(EPMNavigateUtility.navigate( seedDocs, Relationship.REFERENCES, thePostQuerySpec, effectivity,
                                            configSpec ));
    }

    @Override
    public EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, boolean effectivity,
            ConfigSpec configSpec, int depth) throws WTException, ConfigException {
        try
        {
            // Recursive descent over EPMMemberLink in the "uses" role down to the given depth; a
            // fresh Hashtable is passed on every call.
            return(EPMRecursiveQueryUtility.navigateDownRecursive( seed, querySpec, effectivity, configSpec,
                                                                   (Class)EPMMemberLink.class, "uses", depth, new Hashtable() ));
        }
        catch(WTPropertyVetoException e)
        {
            // The recursive utility can raise WTPropertyVetoException, which this interface does
            // not declare, so it is wrapped in WTException.
            throw new WTException(e);
        }
    }

    @Override
    public EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec,
            int depth) throws WTException, ConfigException {
        return navigateUsesToIteration(seed, querySpec, true, configSpec, depth);
    }

    @Override
    public EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec querySpec,
            boolean effectivity, ConfigSpec configSpec, int depth) throws WTException, ConfigException {
        try
        {
            // Same recursive descent over EPMReferenceLink in the "references" role.
            return(EPMRecursiveQueryUtility.navigateDownRecursive( seed, querySpec, effectivity, configSpec,
                                                                   (Class)EPMReferenceLink.class, "references", depth,
                                                                   new Hashtable() ));
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    @Override
    public EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec spec, ConfigSpec configSpec,
            int depth) throws WTException, ConfigException {
        return navigateReferencesToIteration(seed, spec, true, configSpec, depth);
    }

    @Override
    public QueryResult navigateGeneric(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException {
        // The flag named active here fills the same position as effectivity in the other navigate
        // overloads.
        return(EPMNavigateUtility.navigate( theSeed, Relationship.GENERIC, theSpec, active ));
    }

    @Override
    public WTKeyedMap navigateGeneric(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.GENERIC, theSpec, active ));
    }

    @Override
    public QueryResult navigateGenericToIteration(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException, ConfigException {
        // Generic navigation to iterations also starts from the seed's id.
        return EPMNavigateUtility.navigateMasterToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.GENERIC,
                postQuerySpec, getEffective, configSpec);
    }

    @Override
    public WTKeyedMap navigateGenericToIteration(WTCollection multiSeeds, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException {
        return EPMNavigateUtility.navigate(multiSeeds, Relationship.GENERIC, postQuerySpec, getEffective, configSpec);
    }

    @Override
    public QueryResult navigateVariant(EPMDocumentMaster theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeed, Relationship.VARIANT, theSpec, active ));
    }

    @Override
    public WTKeyedMap navigateVariant(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.VARIANT, theSpec, active ));
    }

    @Override
    public QueryResult navigateContains(EPMFamilyTable theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate(theSeed, Relationship.CONTAINS, theSpec, active);
    }

    @Override
    public WTKeyedMap navigateContains( WTCollection theSeeds, QuerySpec theSpec, boolean active)
        throws wt.util.WTException
        {
            return (WTKeyedMap)EPMNavigateUtility.navigate(theSeeds,Relationship.CONTAINS,theSpec,active);
        }

    @Override
    public QueryResult navigateContains(EPMFamilyTable multiSeed, QuerySpec postQuerySpec, boolean ofIteration,
            ConfigSpec configSpec) throws WTException, ConfigException {
        // Family-table contents are resolved through navigateToIteration, not
        // navigateMasterToIteration, starting from the family table's id.
        return EPMNavigateUtility.navigateToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.CONTAINS,
                postQuerySpec, ofIteration, configSpec);
    }

    @Override
    public QueryResult navigateContainedIn(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate(theSeed, Relationship.CONTAINED_IN, theSpec, active);
    }

    @Override
    public WTKeyedMap navigateContainedIn( WTCollection theSeeds, QuerySpec theSpec, boolean active)
            throws wt.util.WTException
    {
        return (WTKeyedMap)EPMNavigateUtility.navigate(theSeeds,Relationship.CONTAINED_IN,theSpec,active);
    }

    @Override
    public QueryResult navigateContainedIn(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException, ConfigException {
        // Uses Relationship.CONTAINED_IN_OLD, unlike the overload without a config spec, which
        // uses CONTAINED_IN.
        return EPMNavigateUtility.navigateToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.CONTAINED_IN_OLD,
                postQuerySpec, getEffective, configSpec);
    }

    @Override
    public QueryResult navigateBothRoles(EPMDocument seed, Class myClass) throws WTException {
        // Finds every link of myClass that has the seed at either end, using one query with two id
        // conditions joined by OR.
        QuerySpec qs = new QuerySpec(myClass);
        Long myId = new Long(seed.getPersistInfo().getObjectIdentifier().getId());
        SearchCondition sc1 = new SearchCondition(myClass, "roleAObjectRef.key.id", "=", myId);
        qs.appendWhere(sc1, new int[] { 0, -1 });
        qs.appendOr();
        SearchCondition sc2 = new SearchCondition(myClass, "roleBObjectRef.key.id", "=", myId);
        qs.appendWhere(sc2, new int[] { 0, -1 });
        return PersistenceHelper.manager.find((StatementSpec) qs);
    }

    @Override
    public QueryResult navigate(QueryResult previousResult, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException {
        // Flattens the earlier result into a WTArrayList of seeds. A QueryResultProcessor built
        // with the active flag turns the navigation into a QueryResult, and expand is false.
        return (QueryResult) EPMNavigateUtility.navigate(new WTArrayList(previousResult.getObjectVectorIfc().getVector()),
                            new Relationship(myClass,roleName),
                            postQuerySpec,
                            new EPMNavigateUtility.QueryResultProcessor(active), false);
    }

    @Override
    public QueryResult navigateMasterToIteration(QueryResult previousResult, Class myClass, QuerySpec postQuerySpec,
            boolean active, ConfigSpec configSpec) throws WTException {
        // The role is fixed to roleBObject; the seeds are the ids taken from the earlier result.
        return EPMNavigateUtility.navigateMasterToIteration(
                                   EPMNavigateUtility.getIds(previousResult),
                                   new Relationship(myClass,"roleBObject"),
                                   postQuerySpec,
                                   active,
                                   configSpec);
    }

    @Override
    public QueryResult navigateToIteration(QueryResult previousResult, Class myClass, String roleName,
            QuerySpec postQuerySpec, boolean active, ConfigSpec configSpec) throws WTException {
        return EPMNavigateUtility.navigateToIteration(
                                   EPMNavigateUtility.getIds(previousResult),
                                   new Relationship(myClass,roleName),
                                   postQuerySpec,
                                   active,
                                   configSpec);
    }

    @Override
    public WTKeyedMap navigate(WTCollection seeds, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate( seeds, new Relationship(myClass,roleName), postQuerySpec, active );
    }

    @Override
    public void setAttributesToPublish(WTKeyedMap rulesToAttributeNames, int publishedOn, boolean saveFlag)
            throws WTException, WTPropertyVetoException {
        // Validates all rules before any write, so a single rule that is not user defined stops
        // the whole call before any attribute rows change.
        try {
            WTHashSet ruleNotUserDef = new WTHashSet();
            for(Iterator i = rulesToAttributeNames.wtKeySet().persistableIterator(); i.hasNext();) {
                EPMBuildRule rule = (EPMBuildRule)i.next();
                // 3 marks a rule whose attributes are user defined
                if(rule.getAttributes(publishedOn)!= 3) {
                    ruleNotUserDef.add(rule);
                }
            }
            if(ruleNotUserDef.size()>0) {
                // This exception is caught by the handler at the end of the method and rewrapped
                // in another WTException.
                throw new WTException("EPMBuilDRule type is not USER_DEFINED");
            }
            // When saveFlag is false, existing EPMBuildAttribute rows for these rules and this
            // publishedOn are deleted first, so the names given replace the stored list. When it
            // is true, new rows are added to whatever is already stored.
            if(!saveFlag) {
                QuerySpec qs = new QuerySpec(EPMBuildAttribute.class);
                qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "publishedOn", "=", publishedOn), new int[]{0});
                qs.appendAnd();
                // The id condition lists the ids of every rule key in the map.
                qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "ruleReference.key.id", rulesToAttributeNames.wtKeySet().toArray(new long[rulesToAttributeNames.wtKeySet().size()])), new int[]{0});
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
                if(qr.size()>0) {
                    PersistenceHelper.manager.delete(new WTHashSet(qr.getObjectVectorIfc().getVector()));
                }
            }
            // Resolves each distinct attribute path once. The first occurrence looks up the
            // default view and wraps it in a reference; later occurrences reuse the cached
            // reference.
            HashMap definitionsByName = new HashMap();
            for(Iterator i = rulesToAttributeNames.values().iterator(); i.hasNext(); ) {
                ArrayList attributeList = (ArrayList)i.next();
                for(int j = 0; j < attributeList.size(); j++) {
                    String attName = (String)attributeList.get(j);
                    AttributeDefinitionReference ref = (AttributeDefinitionReference)definitionsByName.get(attName);
                    if(ref == null) {
                        ref =  IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(attName));
                        definitionsByName.put(attName, ref);
                    }
                }
            }
            WTHashSet partsattribs = new WTHashSet();
            for(Iterator i = rulesToAttributeNames.wtKeySet().persistableIterator(); i.hasNext(); ) {
                EPMBuildRule rule = (EPMBuildRule)i.next();
                // A rule whose value is null adds nothing; with saveFlag false this leaves the
                // rule with no stored attributes after the delete above.
                ArrayList defs = (ArrayList)rulesToAttributeNames.get(rule);
                if(defs != null) {
                    for(int j = 0; j < defs.size(); j++) {
                        String name = (String)defs.get(j);
                        EPMBuildAttribute part = EPMBuildAttribute.newEPMBuildAttribute(rule, (AttributeDefinitionReference)definitionsByName.get(name), publishedOn);
                        partsattribs.add(part);
                    }
                }
            }
            // Saves all new rows in one batch.
            if(partsattribs.size() > 0) {
                PersistenceHelper.manager.save(partsattribs);
            }
        } catch(Exception e) {
            throw new WTException(e);
        }
    }

    @Override
    public WTKeyedMap getAttributesToPublish(WTCollection rules, int publishedOn) throws WTException {
        // Maps each rule to its build source, whose soft type drives the attribute lookup in the
        // map-based overload.
        WTValuedHashMap map = new WTValuedHashMap();
        for(Iterator i = rules.persistableIterator(); i.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule)i.next();
            map.put(rule, rule.getBuildSource());
        }
        return getAttributesToPublish(map, publishedOn);
    }

    @Override
    public WTKeyedMap getAttributesToPublish(WTValuedMap rules, int publishedOn) throws WTException {
        if(logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublish");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("rules = "+rules+" publishedOn = "+publishedOn);
        }
        ArrayList doNotPublishAttributes = new ArrayList();
        ArrayList publishAllAttributes = new ArrayList();
        ArrayList publishDefaultAttributes = new ArrayList();
        ArrayList publishUserDefinedAttributes = new ArrayList();

        // Only rules in the build-attributes role are classified. A value outside 0 to 3 from
        // getAttributes matches no case and leaves the rule out of the result.
        for(Iterator i = rules.wtKeySet().persistableIterator(); i.hasNext(); ) {
            EPMBuildRule rule = (EPMBuildRule)i.next();
            if(rule.isBuildAttributesRole()) {
                switch (rule.getAttributes(publishedOn)) {
                    case 0:
                        publishAllAttributes.add(rule);
                        break;
                    case 2:
                        publishDefaultAttributes.add(rule);
                        break;
                    case 3:
                        publishUserDefinedAttributes.add(rule);
                        break;
                    case 1:
                        doNotPublishAttributes.add(rule);
                        break;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("doNotPublishAttributes = "+doNotPublishAttributes);
            logger.debug("publishAllAttributes = "+publishAllAttributes);
            logger.debug("publishDefaultAttributes = "+publishDefaultAttributes);
            logger.debug("publishUserDefinedAttributes = "+publishUserDefinedAttributes);
        }
        WTKeyedHashMap map = new WTKeyedHashMap();
        // Rules set to 1 map to an empty list.
        for(int i = 0; i < doNotPublishAttributes.size(); i++) {
            map.put((EPMBuildRule)doNotPublishAttributes.get(i), new ArrayList());
        }
        // Rules set to 0 publish every soft-schema attribute of the build source's type, listed by
        // trimmed external name.
        for(int i = 0; i < publishAllAttributes.size(); i++) {
            EPMBuildRule rule = (EPMBuildRule)publishAllAttributes.get(i);
            ArrayList names = new ArrayList();
            // rules.getPersistable(rule) returns the rule's value, the build source, whose type
            // reference is read.
            AttributeTypeIdentifier[] atis = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(((Typed)rules.getPersistable(rule)).getTypeDefinitionReference());
            if(atis!=null) {
                for(int k=0;k<atis.length;k++)
                {
                    names.add(EPMSoftTypeServerUtilities.getExternalHid(atis[k]).trim());
                }
            }
            map.put(rule,names);
        }
        if(publishDefaultAttributes.size() > 0) {
            for(int i = 0; i < publishDefaultAttributes.size(); i++) {
                EPMBuildRule rule = (EPMBuildRule)publishDefaultAttributes.get(i);
                // Rules set to 2 read a delimited attribute list from preferences. The preference
                // scope is the target part's container, or the part master's container when
                // publishedOn is 4.
                WTPart part = (WTPart)rule.getBuildTarget();
                Object obj = null;
                WTContainerRef containerRef;
                if(publishedOn == 4)
                    containerRef = (WTContainerRef)((WTContained)part.getMaster()).getContainerReference();
                else
                    containerRef = (WTContainerRef)part.getContainerReference();
                ArrayList names = new ArrayList();
                String attributesList = null;
                switch (publishedOn) {
                    case 1:
                        Integer ruleType = new Integer(rule.getBuildType());
                        // For publishedOn 1 the build-type key is tried first: with build type 5
                        // the path ends in buildAttributesToPart/5, and only a null value falls
                        // back to the plain key. A publishedOn outside 1 to 4 leaves the list null
                        // and the names empty.
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart/" + ruleType.toString(), "WINDCHILL", null);
                        if(attributesList == null)
                            attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart", "WINDCHILL", null);
                        break;
                    case 2:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToLink", "WINDCHILL", null);
                        break;
                    case 3:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToOccurrence", "WINDCHILL", null);
                        break;
                    case 4:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToMaster", "WINDCHILL", null);
                        break;
                }
                String delimiter = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.attributesDelimiter", "WINDCHILL", null);
                if(logger.isDebugEnabled()) {
                    logger.debug("rule = "+rule+" attributeNames = "+attributesList);
                }
                // A null or blank preference yields an empty name list for the rule.
                if(attributesList != null && !"".equals(attributesList.trim())) {
                    TypeDefinitionReference ref = ((Typed)rules.getPersistable(rule)).getTypeDefinitionReference();
                    HashSet defaultAttNames = new HashSet();
                    int k=0;
                    AttributeTypeIdentifier[] atis = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(ref);
                    if(atis!=null) {
                        for( k = 0; k < atis.length; k++) {
                            defaultAttNames.add(EPMSoftTypeServerUtilities.getExternalHid(atis[k]).trim());
                        }
                    }
                    // A lone * takes every attribute of the type. Otherwise tokens are trimmed and
                    // kept in preference order only if the type defines them: the list "A, B ,X"
                    // with delimiter "," and type attributes A and B gives [A, B].
                    if(attributesList.equals("*")) {
                        names.addAll(defaultAttNames);
                    } else {
                        for(StringTokenizer nameToken = new StringTokenizer(attributesList, delimiter); nameToken.hasMoreTokens();) {
                            String token = nameToken.nextToken().trim();
                            if(defaultAttNames.contains(token))
                                names.add(token);
                        }
                    }
                }
                map.put(rule, names);
            }
        }
        if(publishUserDefinedAttributes.size() > 0) {
            // Maps each rule to itself, so wtValues yields the rule ids for the query and
            // getPersistable can turn a stored rule reference back into the rule.
            WTValuedHashMap userDefinedRules = new WTValuedHashMap();
            for(int i = 0; i < publishUserDefinedAttributes.size(); i++) {
                EPMBuildRule rule = (EPMBuildRule)publishUserDefinedAttributes.get(i);
                userDefinedRules.put(rule, rule);
            }
            QuerySpec qs = new QuerySpec(EPMBuildAttribute.class);
            qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "publishedOn", "=", publishedOn), new int[]{0});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "ruleReference.key.id", userDefinedRules.wtValues().toArray(new long[userDefinedRules.wtValues().size()])), new int[]{0});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
            if(qr.size() > 0) {
                while(qr.hasMoreElements()) {
                    EPMBuildAttribute part = (EPMBuildAttribute)qr.nextElement();
                    EPMBuildRule rule = (EPMBuildRule)userDefinedRules.getPersistable(part.getRuleReference());
                    // Names accumulate per rule in query order; a user-defined rule with no stored
                    // rows gets no entry at all.
                    ArrayList names = (ArrayList)map.get(rule);
                    if(names == null) {
                        names = new ArrayList();
                        map.put(rule, names);
                    }
                    names.add(IBAModel.getExternalHid(part.getDefinition()).trim());
                }
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Leaving getAttributesToPublish with result = "+map);
        return map;
    }
	/**
	 * This method determines which of the EPMDocuments in a collection have a corresponding image.
	 * 
	 * @return A WTKeyedMap whose keys are EPMDocument objects and whose values are collections of EPMDocument objects.
	 */


	@Override
	public WTKeyedMap getImages(WTCollection collection, boolean directOnly)
		throws WTException
	{
		// Delegates with no authoring-application filter.
		return getImages(collection, directOnly, null);
	}


	/**
	 * Finds images through EPMDerivedRepHistory. Histories are reduced to the latest one per
	 * source and target branch pair, and working copies are reconciled with the current user. The
	 * result maps each source to a list of image sets, one set per build rule, ordered by rule id.
	 * Read access to every image is checked before returning.
	 */
	public WTKeyedMap getImages(WTCollection collection, boolean directOnly, EPMAuthoringAppType image_type)
		throws WTException
	{
		WTKeyedHashMap images = new WTKeyedHashMap();

		// An empty collection skips the lookup, but still reaches the read-access check with an
		// empty set.
		if (collection.size() > 0)
		{
			QuerySpec qs1 = null;
			if (image_type != null)
			{
				qs1 = new QuerySpec(EPMDocument.class);
				SearchCondition sc = new SearchCondition(EPMDocument.class, "master>authoringApplication", "=", image_type.toString());
				qs1.appendWhere(sc);
			}
			// Expands toward the built role, so the histories gathered are those whose build
			// source is in the collection. qs1 stays null when no authoring type is given;
			// otherwise it keeps only targets whose master has that application.
			WTHashSet derrep_hists = (WTHashSet)
				EPMSrvStructureHelper.service.expand(collection, EPMDerivedRepHistory.class, "built", qs1,
					new NavigateCollectors.LinksObjects(new WTHashSet()));

			HashMap build_derrep_hists = new HashMap();
			EPMDocument built;
			EPMDocument built_by;
			for (Iterator it = derrep_hists.persistableIterator(); it.hasNext();) //Create unique build_derrep_hists
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				built = (EPMDocument)derrep_hist.getBuilt();
				built_by = (EPMDocument)derrep_hist.getBuiltBy();
				// The key joins the two branch ids as decimal text, so branch 12 and branch 40
				// give "1240". For each key the history kept is the one whose built document has
				// the highest iteration seen so far.
				Long id1 = new Long(built.getBranchIdentifier());
				Long id2 = new Long(built_by.getBranchIdentifier());
				EPMDocument latest_derrep_target = null;
				EPMDerivedRepHistory latest_derrep_hist = (EPMDerivedRepHistory)build_derrep_hists.get(id1 + "" + id2);
				if (latest_derrep_hist == null)
					build_derrep_hists.put(id1 + "" + id2, derrep_hist);
				else
					latest_derrep_target = (EPMDocument)latest_derrep_hist.getBuilt();
				// A later history replaces the stored one only when its built document's iteration
				// series is greater.
				if (latest_derrep_target != null && latest_derrep_target.getIterationIdentifier().getSeries().lessThan(built.getIterationIdentifier().getSeries()))
					build_derrep_hists.put(id1 + "" + id2, derrep_hist);
			}

			// Re-keys the surviving histories by built document; a built document reached from two
			// sources keeps the last history put.
			WTKeyedHashMap unique_hists = new WTKeyedHashMap(build_derrep_hists.values().size(), 2);
			for (Iterator it = build_derrep_hists.values().iterator(); it.hasNext();)
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				unique_hists.put((EPMDocument)derrep_hist.getBuilt(), derrep_hist);
			}

			WTPrincipal current_user = SessionHelper.manager.getPrincipal();
			for (Iterator it = build_derrep_hists.values().iterator(); it.hasNext();)
			{
				EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				built = (EPMDocument)derrep_hist.getBuilt();
				// A built working copy checked out by the current user hides its original's entry,
				// so that user sees the working copy. A working copy checked out by someone else
				// hides itself instead.
				if (WorkInProgressHelper.isWorkingCopy(built))
				{
					if (WorkInProgressHelper.isCheckedOut(built, current_user))
						unique_hists.remove((EPMDocument)WorkInProgressHelper.service.originalCopyOf(built));
					else
						unique_hists.remove(built);
				}
			}
			WTKeyedMap built_by_map = new WTKeyedHashMap();
			for (Iterator it = unique_hists.values().iterator(); it.hasNext();)
			{
	    		EPMDerivedRepHistory derrep_hist = (EPMDerivedRepHistory)it.next();
				// With directOnly, histories not flagged direct are skipped.
				if (directOnly && !derrep_hist.isDirect())
					continue;
				// Groups by source, then by build rule id, into sets of built documents.
				HashMap trans_map = (HashMap)built_by_map.get((EPMDocument)derrep_hist.getBuiltBy());
				if (trans_map == null)
				{
					trans_map = new HashMap();
					built_by_map.put((EPMDocument)derrep_hist.getBuiltBy(), trans_map);
				}
				WTHashSet built_set = (WTHashSet)trans_map.get(derrep_hist.getBuildRuleID());
				if (built_set == null)
				{
					built_set = new WTHashSet();
					trans_map.put(derrep_hist.getBuildRuleID(), built_set);
				}
				built_set.add((EPMDocument)derrep_hist.getBuilt());
			}
			
			for (Iterator it = built_by_map.wtKeySet().persistableIterator(); it.hasNext();)
			{
				EPMDocument built_by_epm = (EPMDocument)it.next();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				ArrayList result = new ArrayList();
				
				// The TreeSet sorts rule ids ascending, so list position follows rule id: rules 9
				// and 3 put the set for rule 3 first.
				for (Iterator tran_it = new TreeSet(trans_map.keySet()).iterator(); tran_it.hasNext();)
				{
					result.add((WTHashSet)trans_map.get(tran_it.next()));
				}

				images.put(built_by_epm, result);
			}
		}
		// Collects every image into one set and checks read access on it before returning.
		WTHashSet all_images = new WTHashSet();
		for (Iterator im_it = images.wtKeySet().persistableIterator(); im_it.hasNext();)
		{
			List sub_images = (List)images.get((EPMDocument)im_it.next());
			for (int i = 0; i < sub_images.size(); i++)
				all_images.addAll((WTHashSet)sub_images.get(i));
		}
		
		AccessControlHelper.manager.checkAccess(all_images, AccessPermission.READ);
		
		return images;
	}


    /**
     * Determines which of the EPMDocuments in a collection have a corresponding image.
     * 
     * @return A WTKeyedMap whose keys are EPMDocument objects and whose values are collections of EPMDocument objects.
     *
     */
	@Override
	public WTKeyedMap getImages(WTCollection collection, boolean directOnly, boolean includeAncestors) throws WTException
	{
		// Without includeAncestors this is the plain history-based lookup.
		WTKeyedMap images = getImages(collection, directOnly);
	
		if (!includeAncestors)
			return images;
	
		// latest iterations without an image are looked up through their derived representation rules
		WTHashSet versionless = new WTHashSet();
		// Sources already keyed in the result are left as they are; only EPM documents without an
		// entry are considered further.
		for (Iterator it = collection.subCollection(EPMDocument.class, true).persistableIterator(); it.hasNext(); )
		{
			EPMDocument epm = (EPMDocument)it.next();
			if (images.get(epm) == null)
				versionless.add(epm);
		}
	
		// Refreshes the candidates so the latest-iteration test reads current data.
		CollectionsHelper.manager.refresh(versionless);
		WTHashSet mustAdd = new WTHashSet();
		for (Iterator it = versionless.persistableIterator(); it.hasNext(); )
		{
			EPMDocument epm = (EPMDocument)it.next();
			if (VersionControlHelper.isLatestIteration(epm))
				mustAdd.add(epm);
		}
	
		if (mustAdd.size() > 0)
		{
			// Expands toward buildTarget, collecting the rules whose build source is one of the
			// candidates.
			WTHashSet my_built_by = (WTHashSet)EPMSrvStructureHelper.service.expand(mustAdd, EPMDerivedRepRule.class, "buildTarget", null,
					new NavigateCollectors.LinksObjects(new WTHashSet()));
	
			if (my_built_by.size() > 0)
			{
				// drop rules whose target is an original checked out by the current user,
				// or a working copy not checked out by the current user
				WTPrincipal current_user = SessionHelper.manager.getPrincipal();
				for (Iterator it = my_built_by.persistableIterator(); it.hasNext(); )
				{
					EPMDerivedRepRule rule = (EPMDerivedRepRule)it.next();
					EPMDocument built = (EPMDocument)rule.getBuildTarget();
					if (!WorkInProgressHelper.isWorkingCopy(built) && WorkInProgressHelper.isCheckedOut(built, current_user))
						it.remove();
					else if (WorkInProgressHelper.isWorkingCopy(built) && !WorkInProgressHelper.isCheckedOut(built, current_user))
					{
							it.remove();
					}
				}
			}

			// now create a structure that maps build source (BuiltBy) - build rule - build targets (Built).
			WTKeyedMap built_by_map = new WTKeyedHashMap();
	
			// Groups by source and by the rule's unique id, mirroring the history grouping above.
			// A source whose rules were all pruned gets no entry.
			for (Iterator it = my_built_by.persistableIterator(); it.hasNext(); )
			{
				EPMDerivedRepRule derrep_rule = (EPMDerivedRepRule)it.next();
				if (directOnly && !derrep_rule.isDirect())
					continue;
				EPMDocument built_by_epm = (EPMDocument)derrep_rule.getBuildSource();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				if (trans_map == null)
				{
					trans_map = new HashMap();
					built_by_map.put(built_by_epm, trans_map);
				}
				WTHashSet built_set = (WTHashSet)trans_map.get(derrep_rule.getUniqueID());
				if (built_set == null)
				{
					built_set = new WTHashSet();
					trans_map.put(derrep_rule.getUniqueID(), built_set);
				}
	
				built_set.add((EPMDocument)derrep_rule.getBuildTarget());
			}

			for (Iterator it = built_by_map.wtKeySet().persistableIterator(); it.hasNext();)
			{
				EPMDocument built_by_epm = (EPMDocument)it.next();
				HashMap trans_map = (HashMap)built_by_map.get(built_by_epm);
				ArrayList result = new ArrayList();
				for (Iterator tit = new TreeSet(trans_map.keySet()).iterator(); tit.hasNext();)
					result.add((WTHashSet)trans_map.get(tit.next()));
	
				// Adds entries only for these new sources, whose keys were absent from the history
				// result.
				images.put(built_by_epm, result);
			}		
		}
		
		WTHashSet all_images = new WTHashSet();
		for (Iterator im_it = images.wtKeySet().persistableIterator(); im_it.hasNext(); )
		{
			List sub_images = (List)images.get((EPMDocument)im_it.next());
			for (int i = 0; i < sub_images.size(); i++)
				all_images.addAll((WTHashSet)sub_images.get(i));
		}
		
		// Read access is checked again over the merged result, now including images found through
		// rules.
		AccessControlHelper.manager.checkAccess(all_images, AccessPermission.READ);
		
		return images;
	}
	
	/**
	 * This method returns a map whose keys are BuildableLink objects and whose values are
	 * sets of the EPMMemberLink and ModelItemLink objects they are built from.
	 * 
	 * @return WTKeyedMap
	 */
	
	@Override
	public WTKeyedMap getEPMMemberLinks(WTCollection collection)
	    throws WTException
    {
		// Rebuilds, for each built BOM link, the build reference it would have come from, and
		// matches it to CAD links: member links used by build-structure sources and model item
		// links under their items. Matching uses a text key made from hash codes, via getKey.
		WTKeyedHashMap links = new WTKeyedHashMap();
		// create a mapping between the BuildReference and the buildable links.
		Hashtable br_links = new Hashtable();
		WTHashSet epm_hists = new WTHashSet();

		for (Iterator it = collection.persistableIterator(); it.hasNext();)
		{
			BuildableLink link = (BuildableLink)it.next();
			// Links not marked as built are ignored.
			if (!BuildHelper.isMarkedAsBuilt(link))
				continue;

			BuildReference br = link.getSourceIdentification();
			// Keyed by role-A id and build reference. A later link with the same key replaces the
			// earlier one, and only the first link for a key adds its role-A reference to the set
			// to expand.
			Object old_link = br_links.put(getKey(link.getRoleAObjectId(), br), link);
			if (old_link == null)
				epm_hists.add(link.getRoleAObjectRef());
		}

		if (!br_links.isEmpty())
		{
			epm_hists.inflate();
			// Expands the parts toward builtBy to get their build histories; only histories in the
			// build-structure role are used.
			WTHashSet my_built_by = (WTHashSet)EPMSrvStructureHelper.service.expand(epm_hists, EPMBuildHistory.class, "builtBy", null,
					new NavigateCollectors.Links(new WTHashSet()));
			WTValuedHashMap built_by_parts = new WTValuedHashMap();
			for (Iterator it = my_built_by.persistableIterator(); it.hasNext();)
			{
				EPMBuildHistory hist = (EPMBuildHistory)it.next();
				if (!hist.isBuildStructureRole())
					continue;
				built_by_parts.put(hist.getRoleAObject(), hist);
				if (hist.getRoleAObject() instanceof EPMDocument)
				{
					// A document's root model item is mapped to the same history, so model item
					// links below the item can find it.
					ModelItem item = ((EPMDocument)hist.getRoleAObject()).getRootItem();
					if (item != null)
						built_by_parts.put(item, hist);
				}
			}

			// first process the member links
			if (!built_by_parts.wtKeySet().subCollection(EPMDocument.class, true).isEmpty())
			{
				WTCollection ebep = built_by_parts.wtKeySet().subCollection(EPMDocument.class, true);

				QuerySpec qs = new QuerySpec(EPMMemberLink.class);
			
				//Substitute and suppressed links are left out
			
				SearchCondition suppSC = new SearchCondition(EPMMemberLink.class,"suppressed","FALSE");
				qs.appendWhere(suppSC,0);
				qs.appendAnd();
			
				SearchCondition substSC = new SearchCondition(EPMMemberLink.class,"substitute","FALSE");
				qs.appendWhere(substSC,0);
			
				// Expands the build sources toward uses, so the using document of each link found
				// is a key of built_by_parts.
				WTHashSet epmLinks = (WTHashSet)EPMSrvStructureHelper.service.expand(ebep, EPMMemberLink.class, "uses", qs,
					new NavigateCollectors.Links(new WTHashSet()));
				for (Iterator it = epmLinks.persistableIterator(); it.hasNext(); )
				{
					EPMMemberLink object = (EPMMemberLink)it.next();
					// construct the build reference from the build history of the using document
					EPMDocument buildSrc = object.getUsedBy();
					EPMDocumentMaster buildTarget = (EPMDocumentMaster)object.getUses();

					EPMBuildHistory hist = (EPMBuildHistory)built_by_parts.getPersistable(buildSrc);
					WTPart source_part = (WTPart)hist.getRoleBObject(); //can be null

					String identifier = null;
					boolean exclude = true;

					// a single EA quantity is keyed by the used master, any other quantity by the link id
					if (object.getQuantity().getAmount() != 1.0 || !object.getQuantity().getUnit().equals(QuantityUnit.EA))
						exclude = false;
						
					if (exclude)
						identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
					else
						identifier = "" + object.getUniqueLinkID();

					// The reference is EPMBuildRule's class name, a colon and the history's rule
					// id, with the identifier as the second part. It is looked up under the
					// history's role-B part.
					BuildReference br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
					BuildableLink link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
					if (link == null)
					{
						// see if second way works
						if (object.getQuantity().getUnit().equals(QuantityUnit.EA))
						{
							// For an EA unit the second attempt uses the master id alone, which
							// matches BOM links keyed by master for quantities other than 1 EA.
							identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
							br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
							link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
						}
						else
						{
							// Other units try the master id joined to the unit with &&. For 2.5 of
							// unit U the attempts are the link id, then masterId&&U.
							identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId() + "&&" + object.getQuantity().getUnit();
							br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
							link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));
						}
					}
	
					// Unmatched CAD links are dropped; matched ones are grouped under their BOM
					// link.
					if (link != null)
					{
						WTHashSet bom_links = (WTHashSet)links.get(link);
						if (bom_links == null)
						{
							bom_links = new WTHashSet();
							links.put(link, bom_links);
						}
						bom_links.add(object);
					}
				}
			}
	
			// now process model item links
			if (!built_by_parts.wtKeySet().subCollection(ModelItem.class, true).isEmpty())
			{
				// iterate through epm documents, mark their root items as items for model item links also
				WTHashSet mils = new WTHashSet(built_by_parts.wtKeySet().subCollection(ModelItem.class, true));
				
				for (Iterator it = built_by_parts.wtKeySet().persistableIterator(EPMDocument.class, true); it.hasNext();)
				{
					EPMDocument epm = (EPMDocument)it.next();
					if (epm.getRootItem() != null)
						mils.add(epm.getRootItem());
				}
				// Expands the items toward childMaster, gathering the model item links whose
				// parent is one of them.
				WTHashSet milLinks = (WTHashSet)EPMSrvStructureHelper.service.expand(mils, ModelItemLink.class, "childMaster",
					null, new NavigateCollectors.Links(new WTHashSet()));
				// build a BuildReference off each ModelItemLink and map the link to it.
				for (Iterator it = milLinks.persistableIterator(); it.hasNext(); )
				{
					ModelItemLink object = (ModelItemLink)it.next();
					// construct the build reference from the build history of the parent item
					ModelItem buildSrc = object.getParent();
					ModelItemMaster buildTarget = (ModelItemMaster)object.getChildMaster();

					EPMBuildHistory hist = (EPMBuildHistory)built_by_parts.getPersistable(buildSrc);
					WTPart source_part = (WTPart)hist.getRoleBObject(); //can be null

					String identifier = null;

					boolean exclude = true;

					if (object.getQuantity().getAmount() != 1.0 || !object.getQuantity().getUnit().equals(QuantityUnit.EA))
						exclude = false;

					// a single EA quantity is keyed by the child master, any other quantity by the link id
					if (exclude)
						identifier = "" + PersistenceHelper.getObjectIdentifier(buildTarget).getId();
					else
						identifier = "" + object.getUniqueId();

					// Model item links get a single lookup, with no fallback identifiers.
					BuildReference br = BuildReference.newBuildReference(EPMBuildRule.class.getName() + ":" + hist.getBuildRuleID(), identifier);
					BuildableLink link = (BuildableLink)br_links.get(getKey(PersistenceHelper.getObjectIdentifier(hist.getRoleBObject()), br));

					if (link != null)
					{
						WTHashSet bom_links = (WTHashSet)links.get(link);
						if (bom_links == null)
						{
							bom_links = new WTHashSet();
							links.put(link, bom_links);
						}
						bom_links.add(object);
					}
				}
			}
		}
		return links;
	}

    /**
     * Prepares existing objects to be overwritten by a save-as. Within one transaction it
     * validates each persistent copy against its original, detaches copies from family tables, and
     * deletes the copies' links, model item containment, file-based attributes, parameter data,
     * content, and derived-representation rules and histories. Errors are gathered and thrown
     * together at several checkpoints. After commit the copies are refreshed, and the returned
     * infos point at the refreshed objects.
     */
    @Override
    public Collection<CopyObjectInfo> prepareForSaveAs(Collection<CopyObjectInfo> infos, WTCollection additionalObjects)
            throws WTException {
        WTSet rulesAndLinks;
        WTCollection attContSet;
        WTCollection refreshObjects;
        HashMap docsByIndex;
        Set copyInfoSet;
        Transaction trs = null;
        WTCollection copies = new WTHashSet();
        long starttiming = logger.starttiming("Started execution of prepareForSaveAs....");
        try {
            trs = new Transaction();
            trs.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Inside method prepareForSaveAs...");
            }
            WTKeyedMap copyInfoOfCopies = new WTKeyedHashMap();
            WTCollection refreshFamilyTables = new WTHashSet();
            WTValuedHashMap ftCopyMap = null;
            Collection errors = new ArrayList();
            Iterator iter = null;
            WTMessage errorMsg = null;
            EPMWorkspace workspace = null;
            EPMDocument ownerOfMismatch = null;
            EPMDocument firstCopy = null;
            boolean BYNonfamilyCopy = false;
            WTContainerRef containerRef = null;
            EPMDocument firstDoc = null;
            // Every copy is registered in copyInfoOfCopies, but copies not yet persisted skip
            // validation and cleanup because they have nothing stored to replace.
            for (CopyObjectInfo copyInfo : infos) {
                EPMDocument copy = (EPMDocument) copyInfo.getCopy();
                copyInfoOfCopies.put(copy, copyInfo);
                if (!PersistenceHelper.isPersistent(copy))
                    continue;
                EPMDocument original = (EPMDocument) copyInfo.getOriginal();
                if (logger.isTraceEnabled()) {
                    logger.trace("Check if AuthoringApplication/DocType/DocSubType are same for original:" + original
                            .getDisplayIdentity() + " and copy :" + copy.getDisplayIdentity());
                }
                // Authoring application, document type and subtype must match. The type checks
                // treat two nulls as equal and a null against a value as a mismatch.
                if (!original.getAuthoringApplication().equals(copy.getAuthoringApplication())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "286",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                if (original.getDocType() == null && copy.getDocType() != null || original
                        .getDocType() != null && copy.getDocType() == null || (original
                        .getDocType() != null || copy.getDocType() != null) && !original.getDocType()
                        .equals(copy.getDocType())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "285",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                if (original.getDocSubType() == null && copy.getDocSubType() != null || original
                        .getDocSubType() != null && copy.getDocSubType() == null || (original
                        .getDocSubType() != null || copy.getDocSubType() != null) && !original.getDocSubType()
                        .equals(copy.getDocSubType())) {
                    errors.add(new EPMErrorElement(copy, new WTMessage("wt.epm.util.EPMResource", "284",
                            new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Check if container is valid for copy of original:" + original.getDisplayIdentity() +
                            " and copy :" + copy.getDisplayIdentity());
                }
                // All copies must stay within one kind of container, and within a single project
                WTContainerRef nextRef = copy.getContainerReference();
                // The first copy sets the reference container, and later copies are compared with
                // it, not with each other. With a project reference, a copy in the other container
                // kind gives error 395 and a copy in a different project gives 396. With the other
                // kind as reference, a copy in a project gives 395.
                if (containerRef == null) {
                    containerRef = nextRef;
                    firstDoc = copy;
                } else if (EPMContainerHelper.isProject(containerRef)) {
                    if (EPMContainerHelper.isPDMLinkContainer(nextRef)) {
                        ownerOfMismatch = firstDoc;
                        createContainerMismatchError(ownerOfMismatch, copy, "395", errors);
                        logger.error("Container mismatch between copies: " + ownerOfMismatch
                                .getDisplayIdentity() + " and " + copy.getDisplayIdentity());
                    } else if (!nextRef.equals(containerRef)) {
                        ownerOfMismatch = firstDoc;
                        createContainerMismatchError(ownerOfMismatch, copy, "396", errors);
                        logger.error("Multiple project containers not supported for copies: " + ownerOfMismatch
                                .getDisplayIdentity() + " and " + copy.getDisplayIdentity());
                    }
                } else if (EPMContainerHelper.isPDMLinkContainer(containerRef) &&
                        EPMContainerHelper.isProject(nextRef)) {
                    ownerOfMismatch = firstDoc;
                    createContainerMismatchError(ownerOfMismatch, copy, "395", errors);
                    logger.error("Container mismatch between copies: " + ownerOfMismatch.getDisplayIdentity() +
                            " and " + copy.getDisplayIdentity());
                }
                copies.add(copy);
                // Copies with a non-zero family table status need family handling. The workspace
                // is resolved once, from the first such copy.
                if (copy.getFamilyTableStatus() != 0) {
                    if (workspace == null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Call to BaselineServiceUtility.getAssociatedWorkspace()");
                        }
                        workspace = BaselineServiceUtility.getAssociatedWorkspace(copy);
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Workspace fetched by BaselineServiceUtility.getAssociatedWorkspace() :" +
                                            (workspace != null ? workspace.getName() : null));
                        }
                    }
                    refreshFamilyTables.add(copy);
                    // When the original also has a non-zero status, the pair is compared later. A
                    // differing status is reported against the original when its status is 3,
                    // otherwise against the copy.
                    if (original.getFamilyTableStatus() != 0) {
                        BYNonfamilyCopy = true;
                        if (original.getFamilyTableStatus() != copy.getFamilyTableStatus()) {
                            if (original.getFamilyTableStatus() == 3) {
                                firstCopy = original;
                            } else {
                                firstCopy = copy;
                            }
                            errors.add(new EPMErrorElement(firstCopy, new WTMessage("wt.epm.util.EPMResource", "313",
                                    new Object[]{original.getDisplayIdentity(), copy.getDisplayIdentity()})));
                        }
                    }
                    if (null == ftCopyMap) {
                        ftCopyMap = new WTValuedHashMap();
                    }
                    ftCopyMap.put(original, copy);
                    continue;
                }
                // A copy with status 0 whose original has a non-zero status is still recorded in
                // ftCopyMap.
                if (original.getFamilyTableStatus() == 0)
                    continue;
                if (null == ftCopyMap) {
                    ftCopyMap = new WTValuedHashMap();
                }
                ftCopyMap.put(original, copy);
            }
            Set<Persistable> docs = null;
            WTSet linksToDelete = new WTHashSet();
            if (logger.isDebugEnabled()) {
                logger.debug("Fetching assemblies with annotated member link.");
            }
            // Each assembly tied to an annotated member link of the copies adds error 307.
            docs = getAssembliesWithAnnotatedMemberLink(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("Assemblies with annotated member link :" + docs.size());
            }
            for (Persistable curDoc : docs) {
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "307",
                        new Object[]{((EPMDocument) curDoc).getDisplayIdentity()});
                errors.add(new EPMErrorElement(curDoc, errorMsg));
            }
            // First checkpoint: metadata, container and annotation errors are thrown before any
            // data is touched.
            if (!errors.isEmpty()) {
                throw new EPMNonOverrideableConflictException(errors);
            }
            if (refreshFamilyTables.size() > 0) {
                WTCollection wtCollection = null;
                // When originals are in families too, both sides of ftCopyMap are searched so
                // their families can be compared.
                if (BYNonfamilyCopy) {
                    wtCollection = new WTHashSet(refreshFamilyTables);
                    wtCollection.addAll(ftCopyMap.wtKeySet());
                    wtCollection.addAll(ftCopyMap.wtValues());
                } else {
                    wtCollection = refreshFamilyTables;
                }
                QueryResult queryResult = EPMHelper.toQueryResult(wtCollection);
                QueryResult familyTables = null;
                // Without a workspace, families are found with access enforcement off, and the
                // previous setting is restored in finally.
                if (workspace == null) {
                    boolean enforcementFlag = true;
                    try {
                        enforcementFlag = SessionServerHelper.manager.setAccessEnforced(false);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to EPMFamily.findFamilies() started...");
                        }
                        familyTables = EPMFamily.findFamilies(queryResult, true, false);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to EPMFamily.findFamilies() executed...");
                        }
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(enforcementFlag);
                    }
                } else {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to CopyManagerUtility.getFamilyTablesFromWorkspace() ");
                        }
                        familyTables = CopyManagerUtility.getFamilyTablesFromWorkspace(queryResult, workspace);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Call to CopyManagerUtility.getFamilyTablesFromWorkspace() executed..");
                        }
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
                WTKeyedHashMap map = new WTKeyedHashMap();
                while (familyTables.hasMoreElements()) {
                    EPMFamily curFamily = (EPMFamily) familyTables.nextElement();
                    // A family whose first member is a copy and that is incomplete is passed with
                    // all its members to checkPartialFamilyTableCopyAllowed.
                    if (refreshFamilyTables.contains(
                            (EPMDocument) curFamily.getFamilyMembers().iterator().next()) &&
                            !curFamily.isComplete()) {
                        WTArrayList tempWTCol = new WTArrayList();
                        tempWTCol.addAll(curFamily.getFamilyMembers());
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Call to EPMOperationWrapper.checkPartialFamilyTableCopyAllowed() ...");
                        }
                        EPMOperationWrapper.checkPartialFamilyTableCopyAllowed(tempWTCol);
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Call to EPMOperationWrapper.checkPartialFamilyTableCopyAllowed() executed...");
                        }
                    }
                    if (!BYNonfamilyCopy)
                        continue;
                    Iterator lIter = curFamily.getFamilyMembers().iterator();
                    while (lIter.hasNext()) {
                        map.put((EPMDocument) lIter.next(), curFamily);
                    }
                }
                if (BYNonfamilyCopy) {
                    // The family QueryResult has been read to its end;
                    // checkFTCompletenessAndInstanceCount resets it before reading it again.
                    checkFTCompletenessAndInstanceCount(familyTables, map, ftCopyMap, errors);
                    checkFTStructureCompatibility(ftCopyMap, errors);
                }
                // Second checkpoint: family-table compatibility errors.
                if (!errors.isEmpty()) {
                    throw new EPMNonOverrideableConflictException(errors);
                }
                if (additionalObjects != null) {
                    refreshFamilyTables.addAll(additionalObjects);
                }
                WTCollection wtCollection1 = null;
                if (logger.isDebugEnabled()) {
                    logger.debug("Call to EPMFamilyTableHelper.manager.makeStandalone()");
                }
                // makeStandalone takes the copies, plus any additionalObjects, out of their family
                // tables. The returned objects are connected into copies, so later steps use them.
                wtCollection1 = EPMFamilyTableHelper.manager.makeStandalone(refreshFamilyTables);
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Call to EPMFamilyTableHelper.manager.makeStandalone() executed.. :" +
                                    wtCollection1.size());
                }
                if (wtCollection1 != null && wtCollection1.size() > 0) {
                    copies.connectAll(wtCollection1, false);
                }
            }
            // Collect the links of the copies that are removed before the copies are reused
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate memberlinks...");
            }
            // Member and reference links of the copies, found with disregardWT and effectivity set
            // to false, are queued for deletion.
            WTKeyedMap memberDepMap = navigateUses(copies, null, false);
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate memberlinks executed ... :" +
                        memberDepMap.size());
            }
            for (WTSet curSet : (Collection<WTSet>) memberDepMap.values()) {
                linksToDelete.addAll(curSet);
            }
            WTKeyedMap refLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Call to EPMNavigateUtility.navigate() to navigate reference links ..");
            }
            refLinks = navigateReferences(copies, null, false);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Call to EPMNavigateUtility.navigate() to navigate reference links executed :.." +
                                refLinks.size());
            }
            for (WTSet curSet : (Collection<WTSet>) refLinks.values()) {
                linksToDelete.addAll(curSet);
            }
            Collection altRepLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Querying db to fetch AlternateRepContainerLinks");
            }
            altRepLinks = queryRepresentationLink(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("AlternateRepContainerLinks fetched..");
            }
            WTSet theLinks = new WTHashSet(altRepLinks);
            Iterator lIter = theLinks.persistableIterator();
            while (lIter.hasNext()) {
                AlternateRepContainerLink curLink = (AlternateRepContainerLink) lIter.next();
                // Alternate representation links are deleted together with the objects they
                // contain.
                linksToDelete.add(curLink.getContains());
            }
            linksToDelete.addAll(theLinks);
            Collection crClogLinks = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Fetching Choice links ");
            }
            crClogLinks = getChoiceLinks(copies);
            if (logger.isDebugEnabled()) {
                logger.debug("Choice links fetched " + crClogLinks.size());
            }
            if (crClogLinks != null && crClogLinks.size() > 0) {
                linksToDelete.addAll(crClogLinks);
            }
            // ModelItemContainedIn links are grouped by container document reference.
            Map modelItemsContainedIn = queryModlItemContainedIn(copies);
            if (modelItemsContainedIn != null && !modelItemsContainedIn.keySet().isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cleaning up ModelItemContainedIns :: " + modelItemsContainedIn.size() + "\n" +
                            modelItemsContainedIn);
                }
                Collection itemsCon = modelItemsContainedIn.keySet();
                WTCollection wtCollection = new WTArrayList(itemsCon);
                // Each container's root item is cleared and saved before the containment links are
                // deleted below.
                wtCollection.connectAll(copies);
                Iterator persIter = wtCollection.persistableIterator();
                while (persIter.hasNext()) {
                    ModelItemContainer container = (ModelItemContainer) persIter.next();
                    try {
                        container.setRootItem(null);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
                PersistenceHelper.manager.save(wtCollection);
                ObjectReference curKey = null;
                Iterator keyIter = itemsCon.iterator();
                while (keyIter.hasNext()) {
                    curKey = (ObjectReference) keyIter.next();
                    linksToDelete.addAll((Collection) modelItemsContainedIn.get(curKey));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting all links :" + linksToDelete.size());
            }
            if (linksToDelete.size() > 0) {
                // All queued links are deleted in one call.
                PersistenceHelper.manager.delete(linksToDelete);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("All links deleted:");
            }
            refreshObjects = new WTArrayList();
            docsByIndex = new HashMap();
            int index = 1;
            Iterator iterator = copies.persistableIterator();
            EPMDocument eachDoc = null;
            while (iterator.hasNext()) {
                eachDoc = (EPMDocument) iterator.next();
                // Copies without a loaded attribute container are refreshed in bulk, so their
                // file-based attributes can be read below.
                if (eachDoc.getAttributeContainer() == null) {
                    refreshObjects.add(eachDoc);
                }
                // docsByIndex numbers the copies from 1 for ContentHelper.getContents.
                docsByIndex.put(index++, eachDoc);
            }
            try {
                if (!refreshObjects.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Refreshing attribute containers:" + refreshObjects.size());
                    }
                    IBAValueHelper.service.refreshAttributeContainer(refreshObjects);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Attribute containers refreshed:" + refreshObjects.size());
                    }
                }
            } catch (RemoteException e) {
                throw new WTException(e);
            }
            attContSet = new WTArrayList(copies.size());
            Map tempMap = new HashMap();
            Set attNames = null;
            Object builtsOfRule = null;
            iterator = copies.persistableIterator();
            if (logger.isDebugEnabled()) {
                logger.debug("deleting file based attributes");
            }
            while (iterator.hasNext()) {
                DefaultAttributeContainer defAttCon = null;
                EPMDocument attDoc = (EPMDocument) iterator.next();
                defAttCon = (DefaultAttributeContainer) attDoc.getAttributeContainer();
                // File-based attribute names are cached per type branch id, so copies of the same
                // type share one lookup.
                attNames = (Set) tempMap.get(attDoc.getTypeDefinitionReference().getKey().getBranchId());
                if (attNames == null) {
                    attNames = EPMSoftTypeServerUtilities.getFileBasedAttributes(
                            attDoc.getTypeDefinitionReference());
                    tempMap.put(attDoc.getTypeDefinitionReference().getKey().getBranchId(), attNames);
                }
                AttributeDefDefaultView[] atts = defAttCon.getAttributeDefinitions();
                for (int lIdx = 0; lIdx < atts.length; lIdx++) {
                    if (attNames.contains(atts[lIdx].getName())) {
                        defAttCon.deleteAttributeValues(atts[lIdx]);
                    }
                }
                // Only containers that the deletions made dirty are written back.
                if (defAttCon.isContainerDirty()) {
                    attContSet.add(attDoc);
                }
            }
            DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
            try {
                // All EPMParameterData held by the copies is removed with one batch delete.
                deleteSpec.setTarget(new ClassTableExpression(EPMParameterData.class));
                deleteSpec.setWhere(
                        EPMQueryHelper.buildExpression(EPMParameterData.class, "theIBAHolderReference.key.id",
                                EPMQueryHelper.extractIds(copies)));
                if (logger.isTraceEnabled()) {
                    logger.trace("Query to delete EPMParameterData : " + deleteSpec);
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            PersistenceServerHelper.manager.execute(deleteSpec);
            if (logger.isDebugEnabled()) {
                logger.debug("EPMParameterData deleted");
            }
            if (!attContSet.isEmpty()) {
                MultiObjIBAValueDBService tempService = new MultiObjIBAValueDBService();
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating Attribute Containers");
                }
                attContSet = tempService.updateAttributeContainer(attContSet);
                if (logger.isDebugEnabled()) {
                    logger.debug("Attribute Containers updates :" + attContSet.size());
                }
                // The objects returned by the IBA service replace the stale entries in copies.
                copies.connectAll(attContSet, false);
            }
            try {
                // Loads content for all copies, then deletes every content item they hold.
                ContentHelper.service.getContents(docsByIndex);
                WTSet contentSet = new WTHashSet();
                iterator = copies.persistableIterator();
                while (iterator.hasNext()) {
                    contentSet.addAll(ContentHelper.getContentListAll((ContentHolder) iterator.next()));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting Contents :" + contentSet.size());
                }
                ContentServerHelper.service.deleteContent(contentSet);
                if (logger.isDebugEnabled()) {
                    logger.debug("Contents deleted:");
                }
            } catch (PropertyVetoException e) {
                throw new WTException(e);
            }
            copyInfoSet = new HashSet();
            iterator = copies.persistableIterator();
            while (iterator.hasNext()) {
                eachDoc = (EPMDocument) iterator.next();
                // Copies that have no info from the input are left out of the returned set.
                CopyObjectInfo copyInfo = (CopyObjectInfo) copyInfoOfCopies.get(eachDoc);
                if (copyInfo == null)
                    continue;
                try {
                    copyInfo.setCopy(eachDoc);
                    copyInfoSet.add(copyInfo);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Validation for replace of image.");
            }
            WTHashSet inputs = new WTHashSet();
            for (CopyObjectInfo copyInfo : infos) {
                EPMDocument doc = (EPMDocument) copyInfo.getCopy();
                if (!PersistenceHelper.isPersistent(doc))
                    continue;
                inputs.add(doc);
            }
            // Group the built documents of the derived representations by their build rule
            WTHashSet derRepHistoryInFamily = StructureServiceUtility.getDerivedRepHistoriesInSet(inputs);
            HashMap idVsBuiltMap = new HashMap();
            Iterator derIter = derRepHistoryInFamily.persistableIterator(EPMDerivedRepHistory.class, true);
            while (derIter.hasNext()) {
                EPMDerivedRepHistory derHist = (EPMDerivedRepHistory) derIter.next();
                WTHashSet builts = (WTHashSet) idVsBuiltMap.get(derHist.getBuildRuleID());
                if (builts == null) {
                    builts = new WTHashSet();
                    idVsBuiltMap.put(derHist.getBuildRuleID(), builts);
                }
                builts.add(derHist.getBuilt());
            }
            WTHashSet allBuilts = new WTHashSet();
            Long key = null;
            Iterator idIter = idVsBuiltMap.keySet().iterator();
            while (idIter.hasNext()) {
                key = (Long) idIter.next();
                allBuilts.addAll((WTHashSet) idVsBuiltMap.get(key));
            }
            // Builts missing from the input are reported against input builts of the same rule.
            // For rule 7 building A and B with only A in the input, B is missing and A is
            // required, giving error 328 with [B] and [A]. A rule whose builts are all in the
            // input adds nothing.
            WTHashSet missedBuilts = new WTHashSet(allBuilts);
            missedBuilts.removeAll(inputs);
            if (!missedBuilts.isEmpty()) {
                WTHashSet nessecaryBuilts = new WTHashSet(allBuilts);
                nessecaryBuilts.removeAll(missedBuilts);
                idIter = idVsBuiltMap.keySet().iterator();
                while (idIter.hasNext()) {
                    key = (Long) idIter.next();
                    builtsOfRule = (WTHashSet) idVsBuiltMap.get(key);
                    if (nessecaryBuilts.containsAll((Collection) builtsOfRule)) {
                        nessecaryBuilts.removeAll((Collection) builtsOfRule);
                    }
                }
                List missingDocs = new ArrayList(missedBuilts.size());
                Iterator builtIter = missedBuilts.persistableIterator();
                while (builtIter.hasNext()) {
                    EPMDocument shouldBeInFT = (EPMDocument) builtIter.next();
                    missingDocs.add(shouldBeInFT.getDisplayIdentity().toString());
                }
                List requireDocs = new ArrayList(nessecaryBuilts.size());
                builtIter = nessecaryBuilts.persistableIterator();
                while (builtIter.hasNext()) {
                    EPMDocument copiedDoc = (EPMDocument) builtIter.next();
                    requireDocs.add(copiedDoc.getDisplayIdentity().toString());
                }
                Object[] args = {missingDocs, requireDocs};
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "328", args);
                errors.add(new EPMErrorElement(nessecaryBuilts, errorMsg));
            }
            // Histories plus the rules whose build target is an input are the objects this save-as
            // removes.
            rulesAndLinks = new WTHashSet();
            rulesAndLinks.addAll(derRepHistoryInFamily);
            rulesAndLinks.addAll((WTCollection) EPMSrvStructureHelper.service.expand(inputs,
                    EPMDerivedRepRule.class, "buildSource", null, new NavigateCollectors.Links(new WTHashSet())));
            if (logger.isDebugEnabled()) {
                logger.debug("Validation for replace of source.");
            }
            // Maps each input that is a build source to its rules. A source whose rules are not
            // all among those targeting inputs still has a representation outside the copy set;
            // such sources are reported with error 329, citing the container of the last one
            // found.
            WTKeyedHashMap sourceVsTargetsMap = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                    inputs, EPMDerivedRepRule.class, "buildTarget", null,
                    new NavigateCollectors.Links(new WTKeyedHashMap(inputs.size(), 2), false));
            WTHashSet docsWithMismatch = new WTHashSet();
            iter = sourceVsTargetsMap.wtKeySet().persistableIterator();
            EPMDerivedRepRule childRule = null;
            while (iter.hasNext()) {
                EPMDocument doc = (EPMDocument) iter.next();
                WTCollection targets = (WTCollection) sourceVsTargetsMap.get(doc);
                if (targets != null && targets.size() > 0) {
                    Iterator rIter = targets.persistableIterator();
                    childRule = (EPMDerivedRepRule) rIter.next();
                    if (!rulesAndLinks.containsAll(targets)) {
                        docsWithMismatch.add(doc);
                    }
                }
            }
            if (!docsWithMismatch.isEmpty()) {
                List docsWithOutSrcRep = new ArrayList(docsWithMismatch.size());
                EPMDocument nonFT = null;
                Iterator docsNonFt = docsWithMismatch.persistableIterator();
                while (docsNonFt.hasNext()) {
                    nonFT = (EPMDocument) docsNonFt.next();
                    docsWithOutSrcRep.add(nonFT.getDisplayIdentity().toString());
                }
                Object[] args = {docsWithOutSrcRep, nonFT.getContainer().getDisplayIdentity()};
                errorMsg = new WTMessage("wt.epm.util.EPMResource", "329", args);
                errors.add(new EPMErrorElement(nonFT, errorMsg));
            }
            // Third checkpoint: representation errors, thrown before any rule or history is
            // removed.
            if (!errors.isEmpty()) {
                throw new EPMNonOverrideableConflictException(errors);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting all Links & Rules :", Integer.valueOf(rulesAndLinks.size()));
            }
            if (rulesAndLinks.size() > 0) {
                // Rules and histories are removed at server level after every check has passed.
                PersistenceServerHelper.manager.remove(rulesAndLinks);
                if (logger.isDebugEnabled()) {
                    logger.debug("All Links & Rules Deleted:");
                }
            }
            // Clearing trs after commit keeps the finally block from rolling back.
            trs.commit();
            trs = null;
        } finally {
            if (trs != null) {
                trs.rollback();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Refreshing Copy objects...");
        }
        // The refresh runs after commit, so the infos carry the stored state.
        refreshCopyObjects(copies, copyInfoSet);
        if (logger.isDebugEnabled()) {
            logger.debug("Copy objects refreshed...");
        }
        logger.elapsedTime("Time spent in execution of prepareForSaveAs", starttiming);
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting method prepareForSaveAs...");
        }
        return copyInfoSet;
    }

	
	/**
	 * Builds one error naming both documents, with their display identities as message arguments
	 * in that order.
	 */
	private void createContainerMismatchError(EPMDocument document, EPMDocument baseDocument, String sMessage, Collection errors) {
		WTCollection objects = new WTHashSet();
		objects.add(document);
		objects.add(baseDocument);
		errors.add(new EPMErrorElement(objects, new WTMessage("wt.epm.util.EPMResource", sMessage,
				new Object[] { document.getDisplayIdentity(), baseDocument.getDisplayIdentity() })));
	}

	/**
	 * Refreshes the copies in one call and replaces each info's copy with the refreshed object of
	 * the same id. Infos whose copy is not in the collection keep their object.
	 */
	private void refreshCopyObjects(WTCollection copyCollection, Collection<CopyObjectInfo> copyObjectInfos) throws WTException {
		copyCollection = CollectionsHelper.manager.refresh(copyCollection);
		Map refreshedCopiesById = new HashMap();
		for (Iterator iLoop = copyCollection.persistableIterator(); iLoop.hasNext();) {
			RevisionControlled refreshedCopy = (RevisionControlled) iLoop.next();
			refreshedCopiesById.put(PersistenceHelper.getObjectIdentifier(refreshedCopy), refreshedCopy);
		}
		try {
			for (Iterator<CopyObjectInfo> jLoop = copyObjectInfos.iterator(); jLoop.hasNext();) {
				CopyObjectInfo copyInfoEntry = jLoop.next();
				ObjectIdentifier copyId = PersistenceHelper.getObjectIdentifier(copyInfoEntry.getCopy());
				if (refreshedCopiesById.containsKey(copyId))
					copyInfoEntry.setCopy((RevisionControlled)refreshedCopiesById.get(copyId));
			}
		} catch (WTPropertyVetoException wtpropertyvetoexception) {
			throw new WTException(wtpropertyvetoexception);
		}
	}

	/**
	 * Creates a direct derived-representation rule and history for each source-to-image pair.
	 * Sources must not be checked out or in a personal cabinet, while images must be checked out
	 * or in a personal cabinet. No image may already be built by a history or rule. All failures
	 * are gathered into one conflict exception, and every insert and derived-flag update happens
	 * in one transaction.
	 */
	@Override
	public WTCollection createEPMDerivedRepRules(WTValuedMap map) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("Entering createEPMDerivedRepRules with source2Images = " + map);
		WTHashSet newRulesAndHistories = new WTHashSet();
		// A null or empty map returns an empty set without any checks.
		if (map == null || map.isEmpty())
			return newRulesAndHistories;
		WTSet sourcesEPMDocuments = map.wtKeySet();
		WTCollection targetDocuments = map.wtValues();
		Collection collection = new ArrayList();
		WTCollection lockedSources = new WTHashSet();
		EPMDocument epmdocument = null;
		for (Iterator iLoop = sourcesEPMDocuments.persistableIterator(); iLoop.hasNext();) {
			epmdocument = (EPMDocument) iLoop.next();
			if (WorkInProgressHelper.isCheckedOut(epmdocument) || FolderHelper.inPersonalCabinet((CabinetBased) epmdocument))
				lockedSources.add(epmdocument);
		}
		if (!lockedSources.isEmpty()) {
			ArrayList lockedDisplayIds = new ArrayList(lockedSources.size());
			for (Iterator iLoop = lockedSources.persistableIterator(); iLoop.hasNext();) {
				epmdocument = (EPMDocument) iLoop.next();
				lockedDisplayIds.add(epmdocument.getDisplayIdentity().toString());
			}
			Object messageArgs[] = { lockedDisplayIds };
			WTMessage errorMessage = new WTMessage("wt.epm.util.EPMResource", "332", messageArgs);
			// The error element carries all sources, not only the locked ones.
			collection.add(new EPMErrorElement(sourcesEPMDocuments, errorMessage));
		}
		WTCollection unlockedTargets = new WTHashSet();
		EPMDocument currentDocument = null;
		for (Iterator iLoop = targetDocuments.persistableIterator(); iLoop.hasNext();) {
			currentDocument = (EPMDocument) iLoop.next();
			if (WorkInProgressHelper.isCheckedOut(currentDocument) || FolderHelper.inPersonalCabinet((CabinetBased) currentDocument))
				continue;
			unlockedTargets.add(currentDocument);
		}

		if (!unlockedTargets.isEmpty()) {
			ArrayList displayIds = new ArrayList(lockedSources.size());
			for (Iterator iLoop = unlockedTargets.persistableIterator(); iLoop.hasNext();) {
				currentDocument = (EPMDocument) iLoop.next();
				displayIds.add(currentDocument.getDisplayIdentity().toString());
			}
			Object messageArgs[] = { displayIds };
			WTMessage errorMessage = new WTMessage("wt.epm.util.EPMResource", "333", messageArgs);
			// Likewise reported against every target.
			collection.add(new EPMErrorElement(targetDocuments, errorMessage));
		}
		// Expanding the targets toward builtBy finds histories in which a target is the built
		// document.
		WTCollection localRelatedHist = (WTCollection) EPMSrvStructureHelper.service.expand(targetDocuments, EPMDerivedRepHistory.class, "builtBy", null, new NavigateCollectors.Links(new WTHashSet()));
		WTHashSet err = new WTHashSet();
		if (localRelatedHist.size() > 0) {
			for (Iterator iLoop = localRelatedHist.persistableIterator(); iLoop.hasNext();) {
				EPMDerivedRepHistory existingHistory = (EPMDerivedRepHistory) iLoop.next();
				EPMDocument builtDocument = existingHistory.getBuilt();
				err.add(builtDocument);
			}

		}
		// The targets must not already be built by an existing rule either.
		localRelatedHist = (WTCollection) EPMSrvStructureHelper.service.expand(targetDocuments, EPMDerivedRepRule.class, "buildSource", null, new NavigateCollectors.Links(new WTHashSet()));
		if (localRelatedHist.size() > 0) {
			for (Iterator iLoop = localRelatedHist.persistableIterator(); iLoop.hasNext();) {
				EPMDerivedRepRule existingRule = (EPMDerivedRepRule) iLoop.next();
				err.add(existingRule.getBuildTarget());
			}

		}
		if (!err.isEmpty()) {
			ArrayList displayIds = new ArrayList(err.size());
			for (Iterator iLoop = err.persistableIterator(); iLoop.hasNext();) {
				currentDocument = (EPMDocument) iLoop.next();
				displayIds.add(currentDocument.getDisplayIdentity().toString());
			}
			Object messageArgs[] = { displayIds };
			WTMessage errorMessage = new WTMessage("wt.epm.util.EPMResource", "334", messageArgs);
			collection.add(new EPMErrorElement(targetDocuments, errorMessage));
		}
		if (!collection.isEmpty())
			throw new EPMNonOverrideableConflictException(collection);
		
		// Access is checked only after the conflict checks: read on sources, modify on images.
		AccessControlHelper.manager.checkAccess(sourcesEPMDocuments, AccessPermission.READ);
		AccessControlHelper.manager.checkAccess(targetDocuments, AccessPermission.MODIFY);
		
		WTHashSet targetsToUpdate = new WTHashSet();
		EPMDerivedRepRule epmderivedreprule = null;
		EPMDerivedRepHistory epmderivedrephistory = null;
		Transaction transaction = null;
		for (Iterator iLoop = map.wtKeySet().persistableIterator(); iLoop.hasNext();) {
			currentDocument = (EPMDocument) iLoop.next();
			EPMDocument targetDocument = (EPMDocument) map.getPersistable(currentDocument);
			if (currentDocument != null && targetDocument != null) {
				epmderivedreprule = EPMDerivedRepRule.newEPMDerivedRepRule(currentDocument, targetDocument, true);
				try {
					// Each rule gets its own id from the pool, and its history records the same
					// id.
					epmderivedreprule.setUniqueID(new Long(epmDerivedRepRuleIDPool.next()));
				} catch (WTPropertyVetoException wtpropertyvetoexception) {
					throw new WTException(wtpropertyvetoexception);
				}
				epmderivedrephistory = EPMDerivedRepHistory.newEPMDerivedRepHistory(currentDocument, targetDocument, epmderivedreprule.getUniqueID(), true, currentDocument.getCADName());
				newRulesAndHistories.add(epmderivedreprule);
				newRulesAndHistories.add(epmderivedrephistory);
				// Targets not yet marked derived are flagged and queued for update in the same
				// transaction.
				if (!targetDocument.isDerived()) {
					try {
						targetDocument.setDerived(true);
					} catch (WTPropertyVetoException wtpropertyvetoexception) {
						throw new WTException(wtpropertyvetoexception);
					}
					targetsToUpdate.add(targetDocument);
				}
			}
		}
		try {
			transaction = new Transaction();
			transaction.start();
			if (newRulesAndHistories.size() > 0)
				PersistenceServerHelper.manager.insert(newRulesAndHistories);
			if (!targetsToUpdate.isEmpty())
				PersistenceServerHelper.manager.update(targetsToUpdate);
			transaction.commit();
			transaction = null;
		} finally {
			if (transaction != null)
				transaction.rollback();
		}
		if (logger.isDebugEnabled())
			logger.debug("newRulesAndHistories = " + newRulesAndHistories);
		return newRulesAndHistories;
	}
	
	/**
	 * Finds annotated member links used by a copy or pointing at a copy's master. When the used
	 * master belongs to a copy, that copy is reported; otherwise the using document is. A using
	 * document that is itself a copy is always added. For copy C of master M used by non-copy P, C
	 * is reported and P is not.
	 */
	private Set<Persistable> getAssembliesWithAnnotatedMemberLink(WTCollection copyEPMDocuments) throws WTException {
		WTKeyedMap mapSourceMaster2CopyDoc = new WTKeyedHashMap();
		for (Iterator iLoop = copyEPMDocuments.persistableIterator(); iLoop.hasNext();) {
			EPMDocument doc = (EPMDocument) iLoop.next();
			mapSourceMaster2CopyDoc.put(doc.getMaster(), doc);
		}

		Set<Persistable> assemblyAfCopyObjects = new HashSet<>();
		try {
			QuerySpec qs = new QuerySpec(EPMMemberLink.class);
			qs.appendWhere(new SearchCondition(EPMMemberLink.class, "annotated", "TRUE"), new int[] { 0 });
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendWhere(
					EPMQueryHelper.buildExpression(EPMMemberLink.class, "roleAObjectRef.key.id",
							EPMQueryHelper.extractIds(copyEPMDocuments)), new int[] { 0 });
			qs.appendOr();
			qs.appendWhere(
					EPMQueryHelper.buildExpression(EPMMemberLink.class, "roleBObjectRef.key.id",
							EPMQueryHelper.extractIds(mapSourceMaster2CopyDoc.wtKeySet())), new int[] { 0 });
			qs.appendCloseParen();
			QueryResult result = PersistenceHelper.manager.find(qs);
			while (result.hasMoreElements()) {
				EPMMemberLink link = (EPMMemberLink) result.nextElement();
				EPMDocumentMaster master = (EPMDocumentMaster) link.getRoleBObject();
				Persistable aRole = link.getRoleAObject();
				Persistable cpAssemblyDoc = (Persistable) mapSourceMaster2CopyDoc.get(master);
				if (cpAssemblyDoc != null)
					assemblyAfCopyObjects.add(cpAssemblyDoc);
				else
					assemblyAfCopyObjects.add(aRole);
				if (mapSourceMaster2CopyDoc.containsValue(aRole))
					assemblyAfCopyObjects.add(aRole);
				if (logger.isTraceEnabled())
					logger.trace("annotated member link : " + link);
			}
		} catch (QueryException qe) {
			throw new WTException(qe);
		}
		return assemblyAfCopyObjects;
	}

	@Override
	public QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec) throws WTException {
		// Returns a QueryResult whose elements are two-element arrays: the link, then the object
		// at the requested role.
		List links = (List) EPMNavigateUtility.navigate(new WTArrayList(qr.getObjectVectorIfc().getVector()), new Relationship(linkClass, role), spec,
				(new NavigateCollectors.LinksObjects(new ArrayList())), true);
		Vector results = new Vector(links.size());
		for (Iterator iLoop = links.iterator(); iLoop.hasNext();) {
			BinaryLink binaryLink = (BinaryLink) iLoop.next();
			results.add(new Persistable[] { 
				binaryLink, (Persistable) BinaryLinkUtilities.getRoleObject(binaryLink, role) 
			});
		}

		return new QueryResult(new ObjectSetVector(results));
	}

	@Override
	public QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec, boolean bInclWIPIteration) throws WTException {
		// Delegates with a QueryResultProcessor, so the WIP flag reaches the result building.
		return (QueryResult) EPMNavigateUtility.navigate(new WTArrayList(qr.getObjectVectorIfc().getVector()), new Relationship(linkClass, role), spec,
				new EPMNavigateUtility.QueryResultProcessor(bInclWIPIteration), true);
	}
	
	
	// Copies a contained-in link onto the given family table and document, together with its family table cells.
    @Override
	public EPMContainedIn copyContainedInLink(EPMContainedIn displacedLink, EPMDocument copiedOfDisplacedEPMDocument,EPMFamilyTable copiedFamilyTable) throws WTException {

		// Copies the link onto the new family table in the containedIn role and the copied
		// document in the other role. It then recreates each cell found through
		// EPMFamilyTableCellContainedInLink against the new link. Dependency cells also keep their
		// unique id, suppressed state and child name. Cells and the link are saved inside one
		// transaction that rolls back on failure.
		Transaction transaction = null;
		try {
			transaction = new Transaction();
			transaction.start();
			EPMContainedIn localExistingLink = (EPMContainedIn) PersistenceServerHelper.manager.copyLink(displacedLink, copiedFamilyTable,
					"containedIn", copiedOfDisplacedEPMDocument);

			QueryResult qr = PersistenceHelper.manager.navigate(displacedLink, "cell",
					EPMFamilyTableCellContainedInLink.class, true);
			EPMFamilyTableCellDependency copyCellDepLink;
			EPMFamilyTableCell cellCopy;
			EPMFamilyTableCell oldCell;
			while (qr.hasMoreElements()) {
				oldCell = (EPMFamilyTableCell) qr.nextElement();
				cellCopy = null;
				if (oldCell instanceof EPMFamilyTableCellDependency) {
					EPMFamilyTableCellDependency oldCellDependency = (EPMFamilyTableCellDependency) oldCell;
					copyCellDepLink = EPMFamilyTableCellDependency.newEPMFamilyTableCellDependency(oldCellDependency.isInherited(), 
							oldCellDependency.isDefinedHere(), oldCell.getColumn(), localExistingLink);
					try {
						copyCellDepLink.setUniqueId(oldCellDependency.getUniqueId());
						copyCellDepLink.setSuppressed(oldCellDependency.isSuppressed());
						copyCellDepLink.setChildName(oldCellDependency.getChildName());	
						cellCopy=copyCellDepLink;
					}catch (WTPropertyVetoException wtpropertyvetoexception) {
						throw new WTException(wtpropertyvetoexception);
					}
				} else {
					cellCopy = EPMFamilyTableCell.newEPMFamilyTableCell(oldCell.isInherited(), 
							oldCell.isDefinedHere(), oldCell.getColumn(), localExistingLink);
				}
				EPMFamilyTableCell savedCell = (EPMFamilyTableCell) PersistenceHelper.manager.save(cellCopy);
			}

			EPMContainedIn savedLink = (EPMContainedIn) PersistenceHelper.manager.save(localExistingLink);
			transaction.commit();
			transaction = null;
			return savedLink;

		} finally {
			if (transaction != null)
				transaction.rollback();
		}
	}

	@Override
	public Object navigate(WTCollection seeds, Class linkClass, String role, QuerySpec querySpec,
			NavigateResultProcessor processor) throws WTException {
		// Navigate passes expand false, so navigateLinks clears the processor's earlier results
		// for non-link classes.
		return navigateLinks(seeds, linkClass, role, querySpec, processor, false);
	}

	@Override
	public Object expand(WTCollection seeds, Class linkClass, String role, QuerySpec querySpec,
			NavigateResultProcessor processor) throws WTException {
		// Expand passes true, leaving earlier processor results in place.
		return navigateLinks(seeds, linkClass, role, querySpec, processor, true);
	}

	/**
	 * A concrete link class is navigated once. For any other class, each valid subclass is
	 * navigated with expand true so results pile up in the processor. A navigate call clears
	 * earlier results once beforehand, so all subclasses land in one result.
	 */
	private static Object navigateLinks(WTCollection seeds, Class linkClass, String role, QuerySpec querySpec,
			NavigateResultProcessor processor, boolean expand) throws WTException {
		if (wt.introspection.WTIntrospector.getClassInfo(linkClass) instanceof wt.introspection.LinkInfo)
			return EPMNavigateUtility.navigate(seeds, new Relationship(linkClass, role), querySpec, processor, expand);
		if (!expand)
			processor.clearPreviousResults();
		for (Iterator it = wt.pds.DatabaseInfoUtilities.getValidSubClassInfos(linkClass).iterator(); it.hasNext();)
			EPMNavigateUtility.navigate(seeds, new Relationship(((wt.introspection.ClassInfo) it.next()).getBusinessClass(), role), querySpec,
					processor, true);
		return processor.getResults();
	}

	public static long getNextEPMLinkSequence() throws WTException {
		return epmLinkIDPool.next();
	}

	/**
	 * Document and family table ids are gathered in parallel arrays, so index j refers to the same
	 * link in both.
	 */
	protected void validatePreStore(WTCollection containedInLinks) throws WTException {
		ObjectIdentifier documentIds[] = new ObjectIdentifier[containedInLinks.size()];
		ObjectIdentifier familyTableIds[] = new ObjectIdentifier[containedInLinks.size()];
		Iterator iterator = containedInLinks.persistableIterator();

		EPMContainedIn containedInLink = null;
		for (int j = 0; iterator.hasNext(); j++) {
			containedInLink = (EPMContainedIn) iterator.next();
			documentIds[j] = (ObjectIdentifier) containedInLink.getRoleAObjectId();
			familyTableIds[j] = (ObjectIdentifier) containedInLink.getRoleBObjectId();
		}

		// For the application type tested here, each pair is refreshed and the document must be
		// modifiable. If that check throws, the family table is checked instead, and its failure
		// is what propagates.
		if (EPMApplicationType.toEPMApplicationType("PROINTRALINKGATEWAY").equals(EPMContextHelper.getApplication())) {
			for (int i = 0; i < documentIds.length; i++) {
				EPMDocument epmdocument = (EPMDocument) PersistenceHelper.manager.refresh(documentIds[i]);
				EPMSepFamilyTable familyTable = (EPMSepFamilyTable) PersistenceHelper.manager.refresh(familyTableIds[i]);
				try {
					PersistenceHelper.manager.prepareForModification(epmdocument);
				} catch (WTException wtexception) {
					PersistenceHelper.manager.prepareForModification(familyTable);
				}
			}
		} else if (!EPMWorkspaceHelper.isNonlatestCheckoutInProgress()) {

			// Not checked while an import restore is running.
			if (MethodContext.getContext() == null || MethodContext.getContext().get("ixb_restore_context_key") == null) {
				// Otherwise, unless a non-latest checkout is in progress or the restore key is
				// present, all documents are checked in one bulk call.
				WTArrayList documentIdList = new WTArrayList(Arrays.asList(documentIds));
				PersistenceHelper.manager.prepareForModification(documentIdList);
			}
		}
	}

	protected void validatePreModify(WTCollection containedInLinks) throws WTException {
		// Skipped during sandbox checkout; otherwise the family table end of each contained-in
		// link must be modifiable.
		if (!EPMEventServiceHelper.isSandboxCheckoutInProgress()) {
			WTCollection familyTableIds = new WTHashSet();
			Iterator iterator = containedInLinks.persistableIterator();
			EPMContainedIn containedInLink = null;

			for (int i = 0; iterator.hasNext(); i++) {
				containedInLink = (EPMContainedIn) iterator.next();
				familyTableIds.add((ObjectIdentifier) containedInLink.getRoleBObjectId());
			}

			PersistenceHelper.manager.prepareForModification(familyTableIds);
		}
	}

	protected void validateMasterDelete(DocumentMaster documentMaster) throws WTException {
		try {
			// Reads wt.epm.validate.delete. new Boolean treats null, and any text other than
			// "true" ignoring case, as false. A failure reading properties is wrapped in
			// WTException.
			String validateDeleteValue = WTProperties.getLocalProperties().getProperty("wt.epm.validate.delete");
			Boolean validateDelete = new Boolean(validateDeleteValue);

			if ((validateDelete).booleanValue()) {
				return;
			}
		} catch (Exception exception) {
			throw new WTException(exception);
		}
	}

	private void processNewVersionEvent(WTCollection newVersions) throws WTException {
		// Skipped during sandbox checkout or check-in and during a family revise.
		if (!EPMEventServiceHelper.isSandboxCheckoutInProgress() && !EPMDocumentHelper.isEPMFamilyReviseInProgress()
				&& !EPMEventServiceHelper.isSandboxCheckinInProgress()) {
			WTValuedMap derivedFromMap = WorkInProgressHelper.service.derivedFroms(newVersions);
			// The documents the new versions derive from are tested. Those that getNewObjects
			// reports and that are not checked out raise conflict 175 with message 63.
			WTSet newSources = EPMWorkspaceHelper.manager.getNewObjects(derivedFromMap.wtValues());
			if (newSources != null && !newSources.isEmpty()) {
				newSources.removeAll(WorkInProgressHelper.getCheckedOut(newSources));
				if (!newSources.isEmpty()) {
					EPMNonoverridableConflicts newSourceConflicts = new EPMNonoverridableConflicts(EPMResource.class.getName(),
							"175", WTException.class);
					newSourceConflicts.addErrors(newSources, new WTMessage(EPMResource.class.getName(),
							"63", null));
					newSourceConflicts.throwException();
				}
			}
		}
	}

	private void processNewIterationFamilyTableEvent(WTCollection iterations) throws WTException {
		// Nothing to do for a null or empty collection.
		if (iterations == null || iterations.size() <= 0) {
			return;
		}
		// Maps each document in the event to the document derivedFroms links it to; the values are
		// inflated before use.
		WTValuedMap newIterationSource2Target = WorkInProgressHelper.service.derivedFroms(iterations);

		if (!newIterationSource2Target.isEmpty())
			newIterationSource2Target.wtValues().inflate(); // preload the source documents

		EPMNewIterationDataContainer containerRequiresCreate = null;
		EPMNewIterationDataContainer containerRequiresCopy = null;
		// A container already on the method context stack takes the new targets; documents it
		// rejects go to a separate container that copies their family tables.
		Stack containerStack = (Stack) MethodContext.getContext().get(EPMNewIterationDataContainer.class);
		EPMNewIterationDataContainer currentContainer = null;
		if (containerStack != null && containerStack.size() > 0) currentContainer = (EPMNewIterationDataContainer) containerStack.peek();

		if (currentContainer == null) {
			// Without an active container, a new one is filled with every pair. Only
			// containerRequiresCopy leads to copying below.
			containerRequiresCreate = new EPMNewIterationDataContainer(newIterationSource2Target.wtValues(), null, EPMNewIterationDataContainer.MODE_UNKNOWN);

			for (Iterator iter = newIterationSource2Target.entrySet().iterator(); iter.hasNext(); ) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
				EPMDocument source = (EPMDocument) entry.getKeyAsPersistable();
				EPMDocument target = (EPMDocument) entry.getValueAsPersistable();
				containerRequiresCreate.setTargetDocument(target, source);
			}
		} else {
			for (Iterator iter = iterations.persistableIterator(); iter.hasNext(); ) {
				EPMDocument source = (EPMDocument) iter.next();
				EPMDocument target = (EPMDocument) newIterationSource2Target.getPersistable(source);
				// A pair that the active container rejects with WTException moves into
				// containerRequiresCopy instead of failing the event.
				try {
					currentContainer.setTargetDocument(target, source);
				} catch (WTException wte) {
					if (containerRequiresCopy == null) {
						containerRequiresCopy = new EPMNewIterationDataContainer(null, null, EPMNewIterationDataContainer.MODE_UNKNOWN);
					}
					containerRequiresCopy.addDocument(target);
					containerRequiresCopy.setTargetDocument(target, source);
				}
			}
		}
		// Copies family tables and variant links only when that container reports they are needed.
		if (containerRequiresCopy != null && containerRequiresCopy.isNeedToCopyFamilyTablesOrVariantLinks()) {
			containerRequiresCopy.copyFamilyTablesWithVariantLinks();
		}
	}


    /**
     * Family-table counterpart of the document handling above. Pairs go to the container on top of
     * the MethodContext stack, or to a fresh one, and rejected pairs are copied through a separate
     * container.
     */
    private void processNewFTIterationEvent(WTCollection originalFTs) throws WTException {
        if (originalFTs == null || originalFTs.size() <= 0) {
            return;
        }

        WTValuedMap derivingsMap = WorkInProgressHelper.service.derivedFroms(originalFTs);
        if (!derivingsMap.isEmpty()) {
            derivingsMap.wtValues().inflate();
        }
        
        EPMNewFTIterationDataContainer txnContainer = null;
        EPMNewFTIterationDataContainer container = null;
        Stack<EPMNewFTIterationDataContainer> stack = 
                (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
        if (stack != null && stack.size() > 0) {
            txnContainer = stack.peek();
        }
        if (txnContainer == null) {
            container = new EPMNewFTIterationDataContainer(derivingsMap.wtValues(), null, EPMNewFTIterationDataContainer.MODE_UNKNOWN);
            Iterator iterator = derivingsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                EPMSepFamilyTable deriving = (EPMSepFamilyTable) entry.getValueAsPersistable();
                EPMSepFamilyTable derivedFrom = (EPMSepFamilyTable) entry.getKeyAsPersistable();
                container.setTargetFamilyTable(deriving, derivedFrom);
            }
        } else {
            Iterator iterator = originalFTs.persistableIterator(EPMSepFamilyTable.class, true);
            while (iterator.hasNext()) {
                EPMSepFamilyTable derivedFrom = (EPMSepFamilyTable) iterator.next();
                EPMSepFamilyTable deriving = (EPMSepFamilyTable) derivingsMap.getPersistable(derivedFrom);
                try {
                    txnContainer.setTargetFamilyTable(deriving, derivedFrom);
                } catch (WTException ex) {
                    if (container == null) {
                        container = new EPMNewFTIterationDataContainer(null, null, EPMNewFTIterationDataContainer.MODE_UNKNOWN);
                    }
                    container.addOriginalFamilyTable(deriving);
                    container.setTargetFamilyTable(deriving, derivedFrom);
                }
            }
        }
        if (container != null && container.isNeedToCopyFamilyTables()) {
            container.copyFamilyTables();
        }
    }

    private void processPreCheckoutFamilyTableEvent(WTCollection originalFTs) throws WTException {
        // Prepares the document container for checkout. The top container is reused when it is
        // already in checkout mode; otherwise a new one for the first document's workspace is
        // pushed. Family-table conflicts found by the container are thrown.
        long starttiming = logger.starttiming("Start processing pre checkout FT event....");
        if (originalFTs != null && originalFTs.size() > 0) {
            Iterator iterator = originalFTs.persistableIterator(EPMDocument.class, true);
            if (iterator.hasNext()) {
                Workable workable = (Workable) iterator.next();
                if (workable == null) {
                    return;
                }

                EPMNewIterationDataContainer container = null;

                Stack<EPMNewIterationDataContainer> stack = (Stack<EPMNewIterationDataContainer>)MethodContext.getContext().get(EPMNewIterationDataContainer.class);
                if (stack != null) {
                    if (stack.size()>0) {
                        container = stack.peek();
                    }
                } else {
                    stack = new Stack<EPMNewIterationDataContainer>();
                }

                if (container==null || container.getMode()!=EPMNewIterationDataContainer.MODE_CHECKOUT) {
                    EPMWorkspace workspace = BaselineServiceUtility.getAssociatedWorkspace(workable);
                    container = new EPMNewIterationDataContainer(workspace, originalFTs, null, EPMNewIterationDataContainer.MODE_CHECKOUT);
                    stack.push(container);
                }
                if (container.isFamilyTableConflicts()) {
                    EPMNonoverridableConflicts conflicts = container.getConflicts();
                    if (conflicts.isConflicts()) {
                        conflicts.throwException();
                    }
                }
                // The stack is written back only after the conflict check, so a newly created
                // stack is stored only when no conflict was thrown.
                MethodContext.getContext().put(EPMNewIterationDataContainer.class, stack);
            }
        }
        logger.elapsedTime("Finished processing pre checkout FT event.",starttiming);
    }

    /**
     * Same preparation for separate family tables, using the workspace taken from the checkout
     * folder.
     */
    private void processPreFTCheckoutEvent(
            WTCollection originalFTs, EPMWorkspace workspace) throws WTException {
        long starttiming = logger.starttiming("Start processing pre FT checkout event....");
        if (originalFTs != null && originalFTs.size() > 0) {
            originalFTs.persistableIterator(EPMSepFamilyTable.class, true);
            EPMNewFTIterationDataContainer container = null;

            Stack<EPMNewFTIterationDataContainer> stack = (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (stack != null) {
                if (stack.size()>0) {
                    container = stack.peek();
                }
            } else {
                stack = new Stack<EPMNewFTIterationDataContainer>();
            }
            if (container==null || container.getMode()!=EPMNewFTIterationDataContainer.MODE_CHECKOUT) {
                container = new EPMNewFTIterationDataContainer(workspace, originalFTs, null, EPMNewFTIterationDataContainer.MODE_CHECKOUT);
                stack.push(container);
            }
            if (container.isFamilyTableConflicts()) {
                EPMNonoverridableConflicts conflicts = container.getConflicts();
                if (conflicts.isConflicts()) {
                    conflicts.throwException();
                }
            }
            MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, stack);
        }
        logger.elapsedTime("Finished processing pre FT checkout event.",starttiming);
    }

    /**
     * Finishes the checkout begun in the pre-checkout handlers. The family-table container is
     * popped right away, while the document container is read now and popped at the end. Each one
     * copies family tables once its targets are known, filling them from the map first when not
     * ready. The working copies are then added to the workspace.
     */
    private void processPostMultiCheckoutEvent(WTValuedMap derivingsMap) throws WTException, WTPropertyVetoException {
        // the container is required to copy the family table
        EPMNewFTIterationDataContainer ftContainer = null;
        EPMNewIterationDataContainer container = null;
        Stack<EPMNewIterationDataContainer> stack = null;
        Stack<EPMNewFTIterationDataContainer> ftStack = null;
        EPMWorkspace workspace = null;
        if (derivingsMap == null || derivingsMap.isEmpty()) {
            return;
        }
        if (derivingsMap.wtValues().containsInstance(EPMSepFamilyTable.class)){
            ftStack = (Stack<EPMNewFTIterationDataContainer>)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
            if (ftStack == null || ftStack.isEmpty()) {
                ftContainer = null;
            } else {
                ftContainer = ftStack.peek();
                // A container on top that is not in checkout mode means the stack is out of step,
                // and the event fails.
                if (ftContainer==null || ftContainer.getMode()!=EPMNewFTIterationDataContainer.MODE_CHECKOUT) {
                    throw new WTException("POST CHECKOUT EPMNewIterationDataContainer not on top of stack");
                }
                ftStack.pop();//popped here, no matter what
                if (ftContainer.isNeedToCopyFamilyTables()){
                    if (!ftContainer.isReadyToCopyFamilyTables()) {//This is to handle multi checkout.
                        Iterator iterator = derivingsMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                            Persistable derivedFrom = entry.getKeyAsPersistable();
                            Persistable deriving = entry.getValueAsPersistable();
                            if (deriving instanceof EPMSepFamilyTable && derivedFrom instanceof EPMSepFamilyTable){
                                ftContainer.setTargetFamilyTable((EPMSepFamilyTable) derivedFrom, (EPMSepFamilyTable) deriving);
                            }
                        }
                    }
                    ftContainer.copyFamilyTables();
                }
            }
        }
        if (derivingsMap.wtValues().containsInstance(EPMDocument.class)){
            stack = (Stack<EPMNewIterationDataContainer>)MethodContext.getContext().get(EPMNewIterationDataContainer.class);
            if (stack == null || stack.isEmpty()) {
                container = null;
            } else {
                container = stack.peek();
                if (container==null || container.getMode()!=EPMNewIterationDataContainer.MODE_CHECKOUT) {
                    throw new WTException("POST CHECKOUT EPMNewIterationDataContainer not on top of stack");
                }
                // The document container is only peeked here, and popped after the workspace
                // update.
                if (container.isNeedToCopyFamilyTablesOrVariantLinks()) {
                    if (!container.isReadyToCopyFamilyTables()) {
                        Iterator iterator = derivingsMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                            Persistable derivedFrom = entry.getKeyAsPersistable();
                            Persistable deriving = entry.getValueAsPersistable();
                            if (deriving instanceof EPMDocument && derivedFrom instanceof EPMDocument){
                                container.setTargetDocument((EPMDocument) derivedFrom, (EPMDocument) deriving);
                            }
                        }
                    }
                    container.copyFamilyTablesWithVariantLinks();
                }
            }
        }

        // Now add the WTValuedMap to the workspace.
        if (ftContainer  != null) {
            // The workspace comes from the family-table container, then the document container,
            // then the first working copy.
            workspace = ftContainer.getWorkspace();
        }
        if (workspace  == null) {
            if (container != null) {
                workspace = container.getWorkspace();
            } else {
                Iterator iterator = derivingsMap.wtValues().persistableIterator();
                if (iterator.hasNext()) {
                    Workable workable = (Workable)iterator.next();
                    workspace = BaselineServiceUtility.getAssociatedWorkspace(workable);
                }
            }
        }

        if (workspace != null) {
            // The working copies are added to the workspace together with any family tables the
            // document container lists.
            Vector objectsToLink = EPMHelper.toVector(derivingsMap.wtValues());
            if (container != null) {
                WTCollection FTsToAdd = container.getFTsToAddToWS();
                if (FTsToAdd != null && !FTsToAdd.isEmpty()) {
                    objectsToLink.addAll(FTsToAdd.persistableCollection());
                }
            }
            EPMBaselineHelper.service.add(workspace, objectsToLink);
        }

        if (stack != null && !stack.isEmpty()) {
            stack.pop();
        }
    }

    private void processPostMultiSBCheckinEvent(Map sbLinksMap) throws WTException {
        cleanContainedInLinksOnSBCheckin(sbLinksMap);
    }

    /**
     * Collects the checked-in copy ids for EPM working copies, then removes each contained-in link
     * of a working copy whose other end is one of those ids. For working copy W whose checked-in
     * copy is C, a contained-in link between W and C is removed.
     */
    private void cleanContainedInLinksOnSBCheckin(Map sbLinksMap)
        throws WTException {
        Iterator iterator = null;
        Set duplicatedObjIds = new HashSet();
        Set epmDocs = new HashSet();
        for(iterator = sbLinksMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            WTReference refWorking = (WTReference)entry.getKey();
            Versioned vFrom = (Versioned)refWorking.getObject();
            if(vFrom instanceof EPMDocument)
            {
                WTReference refDerived = (WTReference)entry.getValue();
                Versioned vTo = (Versioned)refDerived.getObject();
                duplicatedObjIds.add(PersistenceHelper.getObjectIdentifier(vTo));
                epmDocs.add(vFrom);
            }
        }

        for(iterator = epmDocs.iterator(); iterator.hasNext();)
        {
            EPMDocument document = (EPMDocument)iterator.next();
            QueryResult qr = EPMStructureHelper.service.navigateBothRoles(document, (Class)EPMContainedIn.class);
            for(; qr.hasMoreElements();)
            {
                EPMContainedIn contIn = (EPMContainedIn)qr.nextElement();
                QueryKey otherEndID = null;
                // Picks whichever end of the link is not the working copy.
                if(BinaryLinkUtilities.isRoleAObject(contIn, document))
                {
                    otherEndID = BinaryLinkUtilities.getRoleBObjectId(contIn);
                } else
                {
                    otherEndID = BinaryLinkUtilities.getRoleAObjectId(contIn);
                }
                if(duplicatedObjIds.contains(otherEndID))
                {
                    PersistenceServerHelper.manager.remove(contIn);
                }
            }

        }

    }

    /**
     * True when the document is not the latest iteration, is an original checked out by the
     * current user, is checked out to a sandbox, or is hidden by the sandbox.
     */
    private boolean isInActive(EPMDocument doc)
        throws WTException {
        if(!doc.isLatestIteration())
            return true;
        if(WorkInProgressHelper.isCheckedOut(doc, SessionHelper.manager.getPrincipal()) && !WorkInProgressHelper.isWorkingCopy(doc))
            return true;
        if(SandboxHelper.isCheckedOutToSandbox(doc))
            return true;
        return SandboxHelper.isObjectHidden(doc);
    }


    /**
     * Puts TRUE under the key to set the flag and removes the key to clear it, so a cleared flag
     * reads as absent.
     */
    private static void setMultiCopyInProgress(boolean inProgress)
    {
        if(inProgress)
        {
            MethodContext.getContext().put("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS", Boolean.TRUE);
        } else
        {
            MethodContext.getContext().remove("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS");
        }
    }


    /**
     * A missing entry reads as false.
     */
    public static boolean isMultiCopyInProgress()
    {
        Boolean doit = (Boolean)MethodContext.getContext().get("wt.epm.structure.EPMStandardStructureService.MULTI_COPY_IN_PROGRESS");
        return doit != null ? doit.booleanValue() : false;
    }


    private static void setCopyInProgress(boolean inProgress)
    {
        if(inProgress)
        {
            MethodContext.getContext().put("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS", Boolean.TRUE);
        } else
        {
            MethodContext.getContext().remove("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS");
        }
    }


    public static boolean isCopyInProgress()
    {
        Boolean doit = (Boolean)MethodContext.getContext().get("wt.epm.structure.EPMStandardStructureService.COPY_IN_PROGRESS");
        return doit != null ? doit.booleanValue() : false;
    }


    public static void setRestoreDepLinkInProgress()
            throws WTException {
        // Without a current transaction nothing is recorded, so the flag lasts only as long as
        // that transaction's local map.
        Transaction tx = Transaction.getCurrentTransaction();
        if (tx != null) {
            tx.getLocalMap().put("wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS", Boolean.TRUE);
        }
    }


    public static boolean isRestoreDepLinkInProgress()
            throws WTException {
        // Reads false outside a transaction or when nothing was stored.
        if (Transaction.getCurrentTransaction() == null) {
            return false;
        }

        Boolean val = (Boolean)Transaction.getInContext("wt.epm.structure.EPMStandardStructureService.RESTORE_DEP_LINK_IN_PRORESS", false, false);
        if (val==null) {
            return false;
        } else {
            return val.booleanValue();
        }
    }


    /**
     * Requires the role-A objects of links of the listed types to be modifiable; returns at once
     * when no such links are present.
     */
    private void checkPermissions(WTCollection links, Class types[])
        throws WTException
    {
        if(!EPMHelper.containsInstance(links, types))
            return;
        WTSet roleAObjects = new WTHashSet();
        for(int i = 0; i < types.length; i++)
            roleAObjects.addAll(LinkUtilities.getRoleObjects(links, types[i], "roleAObject"));

        PersistenceHelper.manager.prepareForModification(roleAObjects);
    }


    private void checkForCrossContainerLinks(WTCollection links, Class types[])
        throws WTException
    {
        if(!EPMHelper.containsInstance(links, types))
            return;
        // Inflates the links so both role objects can be read. The first link whose containers may
        // not be linked raises an error naming the link class and both containers.
        links.inflate();
        for(int i = 0; i < types.length; i++)
        {
            Iterator it = links.persistableIterator(types[i], true);
            do
            {
                if(!it.hasNext())
                    break;
                BinaryLink link = (BinaryLink)it.next();
                if(!EPMContainerHelper.canCreateLink(((WTContained)link.getRoleAObject()).getContainerReference(), ((WTContained)link.getRoleBObject()).getContainerReference()))
                {
                    WTContainer aContainer = WTContainerServerHelper.getContainer((WTContained)link.getRoleAObject(), true);
                    WTContainer bContainer = WTContainerServerHelper.getContainer((WTContained)link.getRoleBObject(), true);
                    Object args[] = {
                        link.getConceptualClassname(), aContainer.getDisplayIdentity(), bContainer.getDisplayIdentity()
                    };
                    throw new WTException("wt.epm.util.EPMResource", EPMResource.LINK_ACROSS_CONTAINERS, args);
                }
            } while(true);
        }

    }


    /**
     * Gives each new dependency link the next pool id. Skipped during a dependency-link restore,
     * so restored links keep their stored ids.
     */
    private void assignUniqueLinkId(WTCollection links) throws WTException {
        if(!links.containsInstance(wt.epm.structure.EPMDependencyLink.class)) {
            return;
        }
        if (isRestoreDepLinkInProgress()) {
            return;
        }

        try {
            Iterator it = links.persistableIterator(wt.epm.structure.EPMDependencyLink.class, true);
            while (it.hasNext()) {
                EPMDependencyLink depLink = (EPMDependencyLink)it.next();
                depLink.setUniqueLinkID(getNextEPMLinkSequence());
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }


    /**
     * The flag is written when the link's attribute container is dirty, or always for a new link,
     * which gets an explicit false. A persistent link with no dirty attributes keeps its stored
     * flag. Only member and reference links keep the flag.
     */
    private void setHasIBAValuesFlag(WTCollection links)
            throws WTException {
        if(!links.containsInstance(EPMDependencyLink.class)) {
            return;
        }

        Iterator it = links.persistableIterator(EPMDependencyLink.class, true);
        while (it.hasNext()) {
            EPMDependencyLink depLink = (EPMDependencyLink)it.next();

            boolean hasIBAValue = depLink.getAttributeContainer() != null && depLink.getAttributeContainer().isContainerDirty();
            if (hasIBAValue || !PersistenceHelper.isPersistent(depLink)){
                if (depLink instanceof EPMMemberLink)
                    ( (EPMMemberLink) depLink).setHasIBAValues(hasIBAValue);
                else if (depLink instanceof EPMReferenceLink)
                    ( (EPMReferenceLink) depLink).setHasIBAValues(hasIBAValue);
            }
        }
    }


    /**
     * Runs the link checks before store in a fixed order: modify permission on reference and
     * variant link sources, the cross-organization check, the cross-container check for
     * dependency, variant and describe links, unique ids (not during migration), the IBA flag, and
     * the fabricated member link check.
     */
    private void processPreStore(WTCollection links)
            throws WTException {
        checkPermissions(links, new Class[] {
                         wt.epm.structure.EPMReferenceLink.class,
                         wt.epm.structure.EPMVariantLink.class});

        CADNameNamespaceHelper.validateCrossOrganizationLinks(links);

        checkForCrossContainerLinks(links, new Class[] {
                                    wt.epm.structure.EPMDependencyLink.class,
                                    wt.epm.structure.EPMVariantLink.class,
                                    wt.epm.structure.EPMDescribeLink.class});
        if (!isMigrationInProgress()) {
          assignUniqueLinkId(links);
      }

        setHasIBAValuesFlag(links);
        validateMemberLinks(links);

    }


    /**
     * Same as processPreStore, except that no link ids are assigned.
     */
    private void processPreModify(WTCollection links)
        throws WTException
    {
        checkPermissions(links, new Class[] {
            wt.epm.structure.EPMReferenceLink.class, wt.epm.structure.EPMVariantLink.class
        });
        CADNameNamespaceHelper.validateCrossOrganizationLinks(links);
        checkForCrossContainerLinks(links, new Class[] {
            wt.epm.structure.EPMDependencyLink.class, wt.epm.structure.EPMVariantLink.class, wt.epm.structure.EPMDescribeLink.class
        });

        setHasIBAValuesFlag(links);

        validateMemberLinks(links);
    }


    /**
     * Deletion needs only the modify-permission check on reference and variant link sources.
     */
    private void validatePreDelete(WTCollection links)
            throws WTException {
        checkPermissions(links, new Class[] {
                         wt.epm.structure.EPMReferenceLink.class,
                         wt.epm.structure.EPMVariantLink.class});
    }


    
    /**
     * derivedFroms maps each new iteration to its predecessor; only REFERENCES links are carried
     * forward here.
     */
    private void copyForwardLinks(WTCollection derivings)
        throws WTException
    {
        WTCollection docs = derivings.subCollection(wt.epm.EPMDocument.class, true);
        WTValuedMap derivingsMap = WorkInProgressHelper.service.derivedFroms(docs);
        if(!derivingsMap.isEmpty())
        {
            Relationship roles[] = {
                Relationship.REFERENCES
            };
            for(int i = 0; i < roles.length; i++)
                copyForward(derivingsMap, roles[i]);

        }
    }


    /**
     * Collects the links of every predecessor, keyed by predecessor. Each is duplicated, the role
     * named by the relationship is pointed at the new iteration, and all are copied in one call. A
     * predecessor with reference links L1 and L2 gives its new iteration copies of both.
     */
    private void copyForward(WTValuedMap derivingsMap, Relationship role)
        throws WTException
    {
        // An empty result returns before any copy is attempted.
        WTKeyedMap allRelateds = (WTKeyedMap)EPMNavigateUtility.navigate(derivingsMap.wtValues(), role, null, new NavigateCollectors.Links(new WTKeyedHashMap(), false), true);
        if(allRelateds.size() == 0)
            return;
        WTValuedHashMap copies = new WTValuedHashMap();
        for(Iterator it = derivingsMap.entrySet().iterator(); it.hasNext();)
        {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)it.next();
            WTSet c = (WTSet)allRelateds.get(entry.getValue());
            if(c != null)
            {
                for(Iterator it2 = c.persistableIterator(); it2.hasNext();)
                {
                    BinaryLink link = (BinaryLink)it2.next();
                    BinaryLink copiedLink = (BinaryLink)((WTObject)link).duplicate();
                    role.getRole().setObject(copiedLink, entry.getKeyAsPersistable());
                    copies.put(link, copiedLink);
                }
            }
        }

        PersistenceServerHelper.manager.copyLink(copies);
    }


    /**
     * Keys are original links and values their copies; the map handed to copyAttributes pairs each
     * copy with its original. Dependency links without IBA values are left out, and input without
     * the link class returns at once.
     */
    private void copyForwardIBAs(WTValuedMap derivingsMap, Class linkClass)
        throws WTException
    {
        if(!derivingsMap.wtKeySet().containsInstance(linkClass))
            return;
        WTValuedMap linkMap = new WTValuedHashMap(derivingsMap.size());
        for(Iterator it = derivingsMap.wtKeySet().persistableIterator(linkClass, true); it.hasNext();)
        {
            BinaryLink link = (BinaryLink)it.next();
            if(link instanceof EPMDependencyLink && !((EPMDependencyLink)link).isHasIBAValues()) {
                continue;        //dependency links without IBA values are not copied
            }
            linkMap.put(derivingsMap.getPersistable(link), link);
        }

        try
        {
            IBAValueHelper.service.copyAttributes(linkMap, false);
        }
        catch(RemoteException re)
        {
            throw new WTException(re);
        }
    }

	/**
	 * For describe links whose copy points at a different role-B object than the original, a copy
	 * still marked built is reset to unbuilt and written directly.
	 */
	protected void updateBuiltFlag(WTValuedMap linksToBeUpdated)
		throws WTException {
		if (!linksToBeUpdated.wtKeySet().containsInstance(EPMDescribeLink.class)) {
			return;
		}
		WTList foo = new WTArrayList();
		EPMDescribeLink bar;
		EPMDescribeLink truePersistentCopy;
		Iterator iterator = linksToBeUpdated.wtKeySet().
			persistableIterator(EPMDescribeLink.class, true);
		while (iterator.hasNext()) {
			bar = (EPMDescribeLink)iterator.next();
			truePersistentCopy = (EPMDescribeLink) linksToBeUpdated.getPersistable(bar);
			if (!bar.getRoleBObjectRef().equals(truePersistentCopy.getRoleBObjectRef()) && truePersistentCopy.isBuiltFlag()) {
				try {
					truePersistentCopy.setBuiltFlag(false);
					foo.add(truePersistentCopy);
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
		}
		if (foo.size() > 0) {
			PersistenceServerHelper.manager.update(foo);
		}
	}

	/**
	 * Duplicates every parameter value attached to each predecessor and attaches the duplicate to
	 * the new iteration; all are inserted together in one call.
	 */
	private void copyForwardEPMParameterValues(WTCollection original)
		throws WTException {
		try {
			WTCollection epmDocuments = original.subCollection(EPMDocument.class, true);
			WTValuedMap mapWorkingToOriginal =
				WorkInProgressHelper.service.derivedFroms(epmDocuments);
			if (!mapWorkingToOriginal.isEmpty()) {
				WTKeyedMap epmParameterContainerLinks = (WTKeyedMap)
					EPMSrvStructureHelper.service.expand(
						mapWorkingToOriginal.wtValues(),
						EPMParameterValueContainerLink.class,
						"roleBObject",
						null,
						new NavigateCollectors.LinksObjects(
							new WTKeyedHashMap(), false)
					);
				WTArrayList parameterValuesToBeInserted = new WTArrayList();
				for (Iterator iter = mapWorkingToOriginal.entrySet().iterator(); iter.hasNext();) {
					WTValuedMap.WTValuedEntry e = (WTValuedMap.WTValuedEntry) iter.next();
					WTSet links = (WTSet) epmParameterContainerLinks.get(
						e.getValue());
					if (links != null) {
						for (Iterator i = links.persistableIterator(); i.hasNext();) {
							EPMParameterValue param = (EPMParameterValue)
								((EPMParameterValueContainerLink) i.next())
								.getParameterValue().duplicate();
							param.setContainer((EPMParameterContainer) e.getKeyAsPersistable());
							parameterValuesToBeInserted.add(param);
						}
					}
				}
				PersistenceServerHelper.manager.insert(parameterValuesToBeInserted);
			}
		} catch (WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}

	/**
	 * Same copy-forward, for feature values.
	 */
	private void copyForwardEPMFeatureValues(WTCollection original)
		throws WTException {
		try {
			WTCollection epmDocuments = original.subCollection(EPMDocument.class, true);
			WTValuedMap mapWorkingToOriginal =
				WorkInProgressHelper.service.derivedFroms(epmDocuments);
			if (!mapWorkingToOriginal.isEmpty()) {
				WTKeyedMap epmFeatureContainerLinks = (WTKeyedMap)
					EPMSrvStructureHelper.service.expand(
						mapWorkingToOriginal.wtValues(),
						EPMFeatureValueContainerLink.class,
						"roleBObject",
						null,
						new NavigateCollectors.LinksObjects(
							new WTKeyedHashMap(), false)
					);
				WTArrayList featureValuesToBeInserted = new WTArrayList();
				for (Iterator iter = mapWorkingToOriginal.entrySet().iterator(); iter.hasNext();) {
					WTValuedMap.WTValuedEntry e = (WTValuedMap.WTValuedEntry) iter.next();
					WTSet links = (WTSet) epmFeatureContainerLinks.get(
						e.getValue());
					if (links != null) {
						for (Iterator i = links.persistableIterator(); i.hasNext();) {
							EPMFeatureValue feature = (EPMFeatureValue)
								((EPMFeatureValueContainerLink) i.next())
								.getFeatureValue().duplicate();
							feature.setContainer((EPMFeatureContainer) e.getKeyAsPersistable());
							featureValuesToBeInserted.add(feature);
						}
					}
				}
				PersistenceServerHelper.manager.insert(featureValuesToBeInserted);
			}
		} catch (WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}

	/**
	 * Gathers the container of every parameter or feature value and requires all of them to be
	 * modifiable.
	 */
	private void checkPermissionsForParamsAndFeatures(WTCollection workingCopies)
		throws WTException {
		WTSet containers = new WTHashSet();
		for (Iterator i = workingCopies.persistableIterator(); i.hasNext(); ) {
			Object next = i.next();
			if (next instanceof EPMParameterValue) {
				containers.add(
					((EPMParameterValue) next).getContainerReference());
			} else if (next instanceof EPMFeatureValue) {
				containers.add(
					((EPMFeatureValue) next).getContainerReference());
			}
		}
		if (containers.size() > 0) {
			PersistenceHelper.manager.prepareForModification(containers);
		}
	}

	/**
	 * Empty input returns early; any parameter or feature value triggers the container check.
	 */
	private void validatePreStoreForParameterAndFeatures(WTCollection persistables)
		throws WTException {
		if (persistables.size() == 0) {
			return;
		}
		if (persistables.containsInstance(EPMParameterValue.class) ||
			persistables.containsInstance(EPMFeatureValue.class)) {
			checkPermissionsForParamsAndFeatures(persistables);
		}
	}

	private void validatePreDeleteOrPreModifyForParameterAndFeatures(
		WTCollection persistables)
		throws WTException {
		if (persistables.size() == 0) {
			return;
		}
		// Container links for feature or parameter values cannot be modified or deleted through
		// persistence; either kind in the batch fails it.
		if (persistables.containsInstance(EPMFeatureValueContainerLink.class)) {
			Object[] args = {EPMFeatureValueContainerLink.class};
			throw new EPMLinkModificationException(
				"wt.epm.util.EPMResource",
				EPMResource.HOLDER_SUPPORTING_DATA_NOT_MODIFIABLE, args);
		}
		if (persistables.containsInstance(EPMParameterValueContainerLink.class)) {
			Object[] args = {EPMParameterValueContainerLink.class};
			throw new EPMLinkModificationException(
				"wt.epm.util.EPMResource",
				EPMResource.HOLDER_SUPPORTING_DATA_NOT_MODIFIABLE, args);
		}

		if (persistables.containsInstance(EPMParameterValue.class) ||
			persistables.containsInstance(EPMFeatureValue.class)) {
			checkPermissionsForParamsAndFeatures(persistables);
		}

	}

	/**
	 * A reference link about to be stored without a type gets UNSET, which is then persisted with
	 * the link. When warnings are enabled, a stack trace is printed and each affected id is
	 * logged.
	 */
	private void setReferenceType(WTCollection persistables)
		throws WTException, WTPropertyVetoException {
		if (!persistables.containsInstance(EPMReferenceLink.class)) {
			return;
		}
		List referencesMissingReferenceType = new ArrayList();
		EPMReferenceLink refer;
		for (Iterator iterator = persistables.persistableIterator(EPMReferenceLink.class, true); iterator.hasNext();) {
			refer = (EPMReferenceLink) iterator.next();
			if (refer.getReferenceType() == null) {
				refer.setReferenceType(EPMReferenceType.toEPMReferenceType("UNSET"));
				referencesMissingReferenceType.add(PersistenceHelper.getObjectIdentifier(refer));
			}
		}
		if (referencesMissingReferenceType.size() > 0 && logger.isWarnEnabled()) {
			new Exception("Reference Type is not set").printStackTrace();
			for (Iterator iterator = referencesMissingReferenceType.iterator(); iterator.hasNext();) {
				logger.warn("No reference type on " + iterator.next());
			}
		}
	}

	/**
	 * Any original copy whose images are stale stops the sandbox checkout with error 326 listing
	 * their identities.
	 */
	private void validateSBCheckedOutImages(WTSet workingCopiesBeingCheckedIn)
		throws WTException, WTPropertyVetoException {

		WTCollection epmDocumentsWithStaleImages =
			StructureServiceUtility.validateAllImages(workingCopiesBeingCheckedIn);
		if (epmDocumentsWithStaleImages.size() > 0) {
			List displayIdsWithStaleImages = new ArrayList();
			EPMDocument epmDoc;
			for (Iterator iter = epmDocumentsWithStaleImages.persistableIterator(); iter.hasNext(); ) {
				epmDoc = (EPMDocument) iter.next();
				displayIdsWithStaleImages.add(epmDoc.getDisplayIdentity());
			}
			throw new WTException(
				"wt.epm.util.EPMResource",
				"326",
				new Object[] {new LocalizableMessageCollection(displayIdsWithStaleImages)}
			);
		}

	}

	/**
	 * Validate primary images on epm-docs that have images
	 * (BuildTarget side of the describeLink).
	 **/
	private void validateSavedImages(CopyObjectInfo[] infos)
		throws WTException, WTPropertyVetoException {
		// Null infos skip the check. Stale images fail with error 230. Images whose build source
		// has a working copy in the copy set fail with error 368, with one element per image.
		if (infos == null) {
			return;
		}
		WTHashSet originals = new WTHashSet();
		EPMDocument tmpEPMDoc;
		for (int i = 0; i < infos.length; i++) {
			RevisionControlled o = infos[i].getOriginal();
			if (o instanceof EPMDocument) {
				tmpEPMDoc = (EPMDocument)o;
				if (tmpEPMDoc.isDerived()) {
					originals.add(tmpEPMDoc);
				}
			}
		}

		WTHashSet reps = null;
		WTCollection epmDocumentsWithStaleImages = null;

		if (!originals.isEmpty()) {
			// must get list of historied reps, before validating all images.
			reps = StructureServiceUtility.getDerivedRepHistoriesInSet(originals);
			epmDocumentsWithStaleImages =
				StructureServiceUtility.
				validateAllImagesInHistories(originals, reps);

			if (epmDocumentsWithStaleImages.size() > 0) {
				List displayIdsWithStaleImages = new ArrayList();
				EPMDocument epmDoc;
				for (Iterator iter = epmDocumentsWithStaleImages.persistableIterator(); iter.hasNext(); ) {
					epmDoc = (EPMDocument) iter.next();
					displayIdsWithStaleImages.add(epmDoc.getDisplayIdentity());
				}
				throw new WTException(
					"wt.epm.util.EPMResource",
					"230",
					new Object[] {new LocalizableMessageCollection(displayIdsWithStaleImages)}
				);

			}

			// Make sure build sources are up to date.
			WTKeyedMap devMaster2repTargets = validateOutOfDateImages(infos, reps);
			if (devMaster2repTargets != null && devMaster2repTargets.size() > 0) {
				Collection errors = new ArrayList();
				for (Iterator i = devMaster2repTargets.wtKeySet().persistableIterator(); i.hasNext(); ) {
					EPMDocument above = (EPMDocument)i.next();
					WTCollection targets = (WTCollection)devMaster2repTargets.get(above);
					List desc = new ArrayList();
					for (Iterator j = targets.persistableIterator(); j.hasNext(); ) {
						desc.add(((
							EPMDocument)j.next()).getDisplayIdentity());
					}
					Object[] args_SR = {new LocalizableMessageCollection(desc)};
					WTMessage msg = new WTMessage(
						"wt.epm.util.EPMResource",
						"368", args_SR);
					errors.add(new EPMErrorElement(above, msg));
				}
				throw new EPMNonOverrideableConflictException(errors);
			}
		}
	}

	/**
	 * for the build sources in the set of checked out epms, the
	 * primary derived image must be up to date. Note that we
	 * use those primary images version of the history, not the working
	 * copy reps.
	 **/
	private WTKeyedMap validateOutOfDateImages(CopyObjectInfo[] infos,
											   WTCollection reps)
		throws WTException {
		WTHashSet originals = new WTHashSet();
		WTHashSet wcs = new WTHashSet();
		for (int i = 0; i < infos.length; i++) {
			RevisionControlled o = infos[i].getOriginal();
			if (o instanceof EPMDocument) {
				EPMDocument epm = (EPMDocument)o;
				originals.add(epm);
				if (WorkInProgressHelper.isWorkingCopy(epm)) {
					wcs.add(epm);
				}
			}
		}
		WTValuedMap wcs2origs = new WTValuedHashMap(wcs.size());
		if (!wcs.isEmpty()) {
			// Working copies are mapped to their originals in one call; without any, the map stays
			// empty.
			wcs2origs = WorkInProgressHelper.service.getWorkingToOriginalMap(wcs);
		}

		WTKeyedMap originals2stories = new WTKeyedHashMap(originals.size(), 2);
		for (Iterator i = originals.persistableIterator(); i.hasNext(); ) {
			EPMDocument above = (EPMDocument)i.next();
			EPMDocument below = null;
			if (wcs2origs.containsKey(above)) {
				below = (EPMDocument)wcs2origs.getPersistable(above);
			}
			WTHashSet stories = (WTHashSet)originals2stories.get(below == null ? above : below);
			if (stories == null) {
				stories = new WTHashSet();
				originals2stories.put(below == null ? above : below, stories);
			}
			stories.add(above);
		}

		WTKeyedMap wcTargets2OrigDesc = new WTKeyedHashMap();
		for (Iterator i = reps.persistableIterator(); i.hasNext(); ) {
			EPMDerivedRepHistory story = (EPMDerivedRepHistory)i.next();
			BuildSource master = story.getBuiltBy();
			BuildTarget target = story.getBuilt();
			if (originals2stories.containsKey(master)) {
				WTHashSet stories = (WTHashSet)originals2stories.get(master);
				WTHashSet copyOfStories = new WTHashSet(stories);
				copyOfStories.remove(master);
				if (!copyOfStories.isEmpty()) {
					WTCollection theOnesToBeInvalidated = (WTCollection)wcTargets2OrigDesc.get(target);
					if (theOnesToBeInvalidated == null) {
						theOnesToBeInvalidated = new WTHashSet();
						wcTargets2OrigDesc.put(target, theOnesToBeInvalidated);
					}
					theOnesToBeInvalidated.addAll(copyOfStories);
				}
			}
		}
		return wcTargets2OrigDesc;
	}

	/**
	 * For each history whose built document is a copied derived original, creates a matching rule
	 * and history between the copies; a source that was not copied stays as the original source.
	 * Histories sharing an original rule id share one new id: two histories under rule 41 get the
	 * same fresh pool id, though each gets its own new rule object.
	 */
	private void copyForwardEPMDerivedRepHistory(CopyObjectInfo[] infos)
		throws WTException, WTPropertyVetoException {
		if (infos == null) {
			return;
		}
		WTValuedHashMap o2n = new WTValuedHashMap();
		WTHashSet originals = new WTHashSet();
		EPMDocument tmpEPMDoc;
		for (int i = 0; i < infos.length; i++) {
			RevisionControlled o = infos[i].getOriginal();
			if (o instanceof EPMDocument) {
				tmpEPMDoc = (EPMDocument)o;
				if (tmpEPMDoc.isDerived()) {
					originals.add(tmpEPMDoc);
				}
				o2n.put(tmpEPMDoc, infos[i].getCopy());
			}
		}
		if (originals.size() > 0) {
			WTHashSet list = (WTHashSet)
				EPMSrvStructureHelper.service.expand(originals,
													 EPMDerivedRepHistory.class,
													 "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet())
			);
			// Inflates the built role with the originals already in hand.
			LinkUtilities.inflateRoleObjects(list,
											 EPMDerivedRepHistory.class,
											 "roleBObject",
											 originals);
			HashMap originalsRuleIDToNewRuleID = new HashMap();
			if (list.size() > 0) {
				WTHashSet newStories = new WTHashSet();
				WTHashSet newRules = new WTHashSet();
				EPMDerivedRepHistory origStory;
				EPMDerivedRepRule newRule;
				EPMDocument describedByCopy;
				EPMDocument buildSourceCopy;
				Long origRuleID;
				Long copyRuleID;
				boolean directValue;
				Iterator i = list.persistableIterator();
				while (i.hasNext()) {
					origStory = (EPMDerivedRepHistory)i.next();
					describedByCopy = (EPMDocument)o2n.getPersistable(origStory.getBuilt());
					buildSourceCopy = (EPMDocument)o2n.getPersistable(
						origStory.getBuiltBy());
					if (buildSourceCopy == null) {
						buildSourceCopy = (EPMDocument) origStory.getBuiltBy();
					}
					origRuleID = new Long(origStory.getBuildRuleID());
					if (originalsRuleIDToNewRuleID.get(origRuleID) == null) {
						// first time this rule id is seen: allocate a new one.
						originalsRuleIDToNewRuleID.put(origRuleID,
							new Long(
							epmDerivedRepRuleIDPool.next())
						);
					}
					directValue = origStory.isDirect();
					newRule = EPMDerivedRepRule.newEPMDerivedRepRule(
						buildSourceCopy, describedByCopy, directValue);
					copyRuleID = (Long) originalsRuleIDToNewRuleID.get(
						origRuleID);
					try {
						newRule.setUniqueID(copyRuleID);
					} catch (WTPropertyVetoException propertyVetoException) {
						throw new WTException(propertyVetoException);
					}
					newRules.add(newRule);
					newStories.add(EPMDerivedRepHistory.
								   newEPMDerivedRepHistory(buildSourceCopy,
							describedByCopy, copyRuleID.longValue(), directValue,
							 origStory.getAsStoredName()
						)
					);
				}
				if (newRules.size() > 0) {
					PersistenceServerHelper.manager.insert(newRules);
				}
				if (newStories.size() > 0) {
					PersistenceServerHelper.manager.insert(newStories);
				}
			}
		}
	}

	/**
	 * Builds a lookup key from hash codes only: key hash 12345 and reference hash -7 give
	 * "12345&&-7".
	 */
	private String getKey(QueryKey key, BuildReference ref) {
		long p = key.hashCode();
		return (new Long(p)).toString() + "&&" + ref.hashCode();
	}

	/**
	 * Any fabricated member link in the batch raises error 293.
	 */
	private void validateMemberLinks(WTCollection persistables)
		throws WTException {
		if (persistables.containsInstance(EPMMemberLink.class)) {
			EPMMemberLink memberLink;
			boolean hasFabricatedLinks = false;
			for (Iterator iter = persistables.persistableIterator(EPMMemberLink.class, true); iter.hasNext(); ) {
				memberLink = (EPMMemberLink) iter.next();
				if (memberLink.isFabricated()) {
					throw new WTException(
						"wt.epm.util.EPMResource",
						"293",
						new Object[] {}
					);
				}
			}
		}
	}

	/**
	 * For each family of originals, checks the first member that has a family-table copy. If both
	 * families are complete, instance counts must match (296) and every member must map to a copy
	 * in the copy's family (299); otherwise 297 is raised. The loop breaks after that member, so
	 * later members are not checked.
	 */
	private void checkFTCompletenessAndInstanceCount(QueryResult branchingFTsAffectedByChange,
													 WTKeyedMap membersInFTs,
													 WTValuedHashMap choicesToTheirMemberParts,
													 Collection errors)
		throws WTException {
		if (branchingFTsAffectedByChange == null) {
			return;
		}
		EPMFamily family;
		EPMDocument partAbove;
		EPMDocument partBelow;
		EPMFamily memberInFT;
		Object[] args = null;
		WTMessage msg = null;
		// Resets the result, which the caller has already read.
		branchingFTsAffectedByChange.reset();
		while (branchingFTsAffectedByChange.hasMoreElements()) {
			family = (EPMFamily)
				branchingFTsAffectedByChange.nextElement();
			for (Iterator i = family.getFamilyMembers().iterator(); i.hasNext(); ) {
				partAbove = (EPMDocument)i.next();
				partBelow = (EPMDocument)
							choicesToTheirMemberParts.getPersistable(partAbove);
				// Members without a copy, or with status 0 on either side, are skipped.
				if (partBelow == null ||
					partAbove.getFamilyTableStatus() == 0 ||
					partBelow.getFamilyTableStatus() == 0) {
					continue;
				}
				memberInFT = (EPMFamily) membersInFTs.get(partBelow);
				if (family.isComplete() && memberInFT.isComplete()) {
					// both families must be legal.
					if (family.getInstances().size() != memberInFT.getInstances().size()) {
						args = new Object[] {
							   partAbove.getDisplayIdentity(),
							   partBelow.getDisplayIdentity()
						};
						msg = new WTMessage("wt.epm.util.EPMResource",
											"296",
											args);
						errors.add(new EPMErrorElement(partBelow, msg));
						break;
					}
					// is this branch also broken?
					boolean brokenBranch = false;
					EPMDocument measureFromHere;
					// Stops at the first member whose copy is missing or in another family, adding
					// one 299 error.
					for (Iterator j = family.getFamilyMembers().iterator(); j.hasNext() && brokenBranch == false; ) {
						measureFromHere = (EPMDocument) choicesToTheirMemberParts.
							getPersistable((EPMDocument) j.next());
						if (measureFromHere != null && membersInFTs.get(measureFromHere) != null &&
							membersInFTs.get(measureFromHere).equals(memberInFT)) {
							continue;
						}
						brokenBranch = true; // quit looking for this branch
						args = new Object[] {
							   partAbove.getDisplayIdentity(),
							   partBelow.getDisplayIdentity(),
							   ((EPMSepFamilyTable) family.getFamilyTable()).
							   getName()
						};
						msg = new WTMessage("wt.epm.util.EPMResource",
											"299",
											args);
						errors.add(new EPMErrorElement(partBelow, msg));
					}
					break;
				}
				// Reached when either family is incomplete.
				args = new Object[] {
					   partAbove.getDisplayIdentity(),
					   partBelow.getDisplayIdentity()
				};
				msg = new WTMessage("wt.epm.util.EPMResource",
									"297",
									args);
				errors.add(new EPMErrorElement(partBelow, msg));
				break;
			}
		}
	}

  /**
   * Runs with access enforcement off, restored in finally, and only while a build is in process
   * and no check-in or move is. For superseded parts it finds the build rules that target them.
   * Those whose source is not a working copy go to StructureServiceUtility, with parallel maps
   * from a 1-based position to the rule's document and part.
   */
  private void createEPMBuildRuleAssociationLinks(WTValuedMap supersededIterations)
    throws WTException
  {
    boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      if (logger.isTraceEnabled())
      {
        logger.trace("Entering createEPMBuildRuleAssociationLinks with supersededIterations = " + supersededIterations);
      }

      if (!BuildHelper.isBuildInProcess())
      {
        if (logger.isTraceEnabled())
        {
          logger.trace("Leaving createEPMBuildRuleAssociationLinks");
        }
        return;
      }

      if (BaselineServiceUtility.isCheckinOrMoveInProgress())
      {
        return;
      }

      WTCollection parts = supersededIterations.wtKeySet().subCollection(WTPart.class, true);

      if (logger.isDebugEnabled()) {
        logger.debug("parts = " + parts);
      }

      if (parts.size() > 0)
      {
        WTHashSet partsHStore = new WTHashSet(parts.size(), 2);
        partsHStore.addAll(parts);

        // Expands the parts toward buildSource, giving the rules whose target is each part, keyed
        // by part.
        WTKeyedHashMap linksIn = (WTKeyedHashMap)EPMSrvStructureHelper.service.expand(partsHStore, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(partsHStore.size(), 2), false));

        // Connects the map keys to the given part objects, so lookups by part hit the same
        // instances.
        linksIn.wtKeySet().connectAll(partsHStore, false);

        WTHashSet wtHashSet = new WTHashSet();
        Iterator it = linksIn.wtKeySet().persistableIterator(WTPart.class, true);
        while (it.hasNext()) {
          WTPart part = (WTPart)it.next();
          WTCollection collection = (WTCollection)linksIn.get(part);
          wtHashSet.addAll(collection);
        }

        LinkUtilities.inflateRoleObjects(wtHashSet, EPMBuildRule.class, "roleBObject", parts);

        // rules, their documents and their parts share the rule's position as key
        ArrayList rules = new ArrayList();
        HashMap docOfRule = new HashMap();
        HashMap partOfRule = new HashMap();
        it = linksIn.wtKeySet().persistableIterator(WTPart.class, true);
        while (it.hasNext()) {
          WTPart part = (WTPart)it.next();
          WTCollection collection = (WTCollection)linksIn.get(part);
          if (logger.isDebugEnabled()) {
            logger.debug("part = " + part + " rules = " + collection);
          }
          Iterator cResult = collection.persistableIterator();
          while (cResult.hasNext()) {
            EPMBuildRule rule = (EPMBuildRule)cResult.next();
            EPMDocument doc = (EPMDocument)rule.getBuildSource();
            if (logger.isDebugEnabled()) {
              logger.debug("rule = " + rule + " doc = " + doc);
            }

            if (!WorkInProgressHelper.isWorkingCopy(doc))
            {
              rules.add(rule);
              // The key is the rule's 1-based position in rules, so the third rule added has key 3
              // in both maps.
              Integer keyInt = Integer.valueOf(rules.size());
              docOfRule.put(keyInt, doc);
              partOfRule.put(keyInt, part);
            }
          }
        }

        if (rules.size() > 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("creating associationLinks ");
          }

          StructureServiceUtility.createEPMBuildRuleAssociationLinks(rules, docOfRule, partOfRule);
        }
      }

      if (logger.isTraceEnabled()) {
        logger.trace("Leaving createEPMBuildRuleAssociationLinks");
      }
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
    }
  }

  private void checkFTStructureCompatibility(WTValuedHashMap orig2Copy, Collection errors) throws WTException
  {
    if ((orig2Copy == null) || (orig2Copy.isEmpty())) {
      return;
    }

    // Generics are navigated for all originals and all copies at once.
    WTKeyedMap genericOfOrigAll = navigateGeneric(orig2Copy.wtKeySet(), null, true);
    WTKeyedMap genericOfCopyAll = navigateGeneric(orig2Copy.wtValues(), null, true);
    Map originalsCADNamesVsCopiedCADNames = new HashMap();

    Iterator it = orig2Copy.wtKeySet().persistableIterator();
    while (it.hasNext()) {
      EPMDocument origDoc = (EPMDocument)it.next();
      EPMDocument targetDoc = (EPMDocument)orig2Copy.getPersistable(origDoc);
      originalsCADNamesVsCopiedCADNames.put(origDoc.getCADName(), targetDoc.getCADName());
    }

    WTMessage convMsg = null; if (logger.isDebugEnabled()) {
      logger.debug("  Orig2copy :  " + orig2Copy);
    }
    it = orig2Copy.wtKeySet().persistableIterator();
    while (it.hasNext()) {
      EPMDocument origDoc = (EPMDocument)it.next();
      EPMDocument targetDoc = (EPMDocument)orig2Copy.getPersistable(origDoc);

      if (((genericOfOrigAll.containsKey(origDoc)) && (!genericOfCopyAll.containsKey(targetDoc))) || ((!genericOfOrigAll.containsKey(origDoc)) && (genericOfCopyAll.containsKey(targetDoc))))
      {
        convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

        errors.add(new EPMErrorElement(targetDoc, convMsg));
      }
      else
      {
        WTSet origSet = (WTSet)genericOfOrigAll.get(origDoc);
        WTSet copySet = (WTSet)genericOfCopyAll.get(targetDoc);
        if ((origSet != null) && (copySet != null))
        {
          EPMDocumentMaster genericOfOrig = (EPMDocumentMaster)origSet.persistableIterator().next();
          EPMDocumentMaster genericOfCopy = (EPMDocumentMaster)copySet.persistableIterator().next();
          String nameOfCopyOfOrigGen = (String)originalsCADNamesVsCopiedCADNames.get(genericOfOrig.getCADName());
          if (logger.isDebugEnabled()) {
            logger.debug(" origDoc =" + origDoc.getCADName());
            logger.debug(" targetDoc =" + targetDoc.getCADName());
            logger.debug(" genericOfOrig =" + genericOfOrig.getCADName());
            logger.debug(" genericOfTarget =" + genericOfCopy.getCADName());
            if (nameOfCopyOfOrigGen != null) {
              logger.debug(" nameOfCopyOfOrigGen =" + nameOfCopyOfOrigGen);
            } else {
              logger.debug(" nameOfCopyOfOrigGen is NULL");
            }
          }

          if ((nameOfCopyOfOrigGen != null) && (!nameOfCopyOfOrigGen.equals(genericOfCopy.getCADName())))
          {
            convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

            errors.add(new EPMErrorElement(targetDoc, convMsg));
          }
        } else {
          if (((origSet != null) && (copySet == null)) || ((origSet == null) && (copySet != null)))
          {
            convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

            errors.add(new EPMErrorElement(targetDoc, convMsg));
          }
        }
      }
    }
  }

  /**
   * Finds the EPM document parents of the given documents, skipping the seed. A parent already in
   * dependants is removed there, so adding the returned set afterwards moves it behind the
   * documents found since: with [A, B, C] and B found again, the list becomes [A, C, ..., B].
   */
  private WTSet getParents(WTSet source, DependencyHelper dh, EPMDocument seedDoc, WTList dependants)
    throws WTException
  {
    WTSet parents = new WTHashSet();

    Iterator it = source.persistableIterator();
    while (it.hasNext()) {
      NavigationUnit[] navigationUnits = dh.getParents((EPMDocument)it.next());
      for (NavigationUnit navigationUnit : navigationUnits) {
        Persistable parent = navigationUnit.getStartNode();
        if ((!(parent instanceof EPMDocument)) || (parent.equals(seedDoc))) {
          continue;
        }
        if (dependants.contains(parent))
        {
          // keep only the latest position of a parent in the ordered list
          dependants.remove(parent);
        }
        parents.add(parent);
      }
    }
    return parents;
  }

  /**
   * Returns the documents the seed depends on through member links, under the given navigation
   * criteria, that have no direct image of the given authoring application. Leaves come first,
   * then parents level by level, each moved behind its latest appearance.
   */
  @Override
  public WTList checkImagesForDependantDocs(EPMDocument seedDoc, NavigationCriteria config_specs, EPMAuthoringAppType authApp)
    throws WTException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Entering checkImagesForDependantDocs");
    }

    if (logger.isTraceEnabled())
      logger.trace("seedDoc = " + seedDoc + " config specs = " + config_specs.getConfigSpecs() + " filters = " + config_specs.getFilters() + " authApp = " + authApp);
    if (seedDoc == null)
      throw new WTException("seedDoc is null");
    if (config_specs == null)
      throw new WTException("config-specs are not specified");
    if (authApp == null)
      throw new WTException("Authoring application is not specified");
    WTCollection traverse = new WTHashSet();
    traverse.add(seedDoc);
    // Depth -1 with required dependency tracing, limited to member links.
    CADRequest req = new CADRequest(traverse, config_specs, null, -1, DTRequest.DependencyTracing.REQUIRED);
    req.setLinks(CADRequest.Links.MEMBER_LINKS);
    DependencyHelper dh = new DependencyHelper(req);

    NavigatedGraph[] navigatedGraphs = dh.getCollectedNavigatedGraphs();

    WTSet directDependantDocs = new WTHashSet();

    WTList dependants = new WTArrayList();

    for (NavigatedGraph ng : navigatedGraphs) {
      Persistable directDep = ng.getEndNode();
      // End nodes that are not parents of anything are the leaves that start the ordering.
      if ((directDep instanceof EPMDocument) &&
        (!dh.isParent(directDep))) {
        directDependantDocs.add(directDep);
      }
    }

    dependants.addAll(directDependantDocs);

    WTSet parentDocs = directDependantDocs;
    // Climbs one parent level per pass until a pass finds none.
    for (;;)
    {
      parentDocs = getParents(parentDocs, dh, seedDoc, dependants);
      dependants.addAll(parentDocs);
      if (parentDocs.isEmpty()) {
        break;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("ordered dependants = " + dependants);
    }

    WTArrayList retItems = new WTArrayList(dependants);

    // Looks up direct-only images for the authoring application. Documents that are keys, meaning
    // they have images, are removed, and the rest keep their order.
    WTKeyedMap sourceVsImages = getImages(retItems, true, authApp);

    if (logger.isTraceEnabled()) {
      logger.trace("sourceVsImages = " + sourceVsImages);
    }
    retItems.removeAll(sourceVsImages.wtKeySet());
    if (logger.isTraceEnabled()) {
      logger.trace("retList = " + retItems);
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("Exiting checkImagesForDependantDocs");
    }
    return retItems;
  }

  @Override
  public WTKeyedMap canCreateImage(WTCollection sourceDocs) throws WTException
  {
    // Null or empty input returns the shared empty map.
    if ((sourceDocs == null) || (sourceDocs.isEmpty())) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }

    WTKeyedMap imagesDoNotExist = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(sourceDocs.size()));

    // New objects are fetched once for the whole collection before the loop.
    WTSet newObjects = EPMWorkspaceHelper.manager.getNewObjects(sourceDocs);

    Iterator it = sourceDocs.persistableIterator();
    while (it.hasNext()) {
      EPMDocument doc = (EPMDocument)it.next();

      // working copies and new objects cannot get an image
      if (WorkInProgressHelper.isWorkingCopy(doc))
      {
        imagesDoNotExist.put(doc, Boolean.valueOf(false));
      }
      else
      {
        if (newObjects.contains(doc))
        {
          imagesDoNotExist.put(doc, Boolean.valueOf(false));
          continue;
        }

        imagesDoNotExist.put(doc, Boolean.valueOf(true));
      }
    }
    return imagesDoNotExist;
  }

  /**
   * Returns null for null input. Otherwise it selects the choice links whose role A is one of the
   * given objects.
   */
  private Collection<ChoiceMappableChoiceLink> getChoiceLinks(Collection<ChoiceMappable> cmAs) throws WTException {
    if (cmAs == null) {
      return null;
    }
    Collection<ChoiceMappableChoiceLink> cmALinks = new ArrayList();
    long[] ids = EPMQueryHelper.extractIds(cmAs);
    QuerySpec qs = new QuerySpec();
    int idx = qs.appendClassList(ChoiceMappableChoiceLink.class, true);
    // appendClassList with select true puts the link class in the result, so each row is an array
    // whose first element is the link.
    qs.appendWhere(new SearchCondition(ChoiceMappableChoiceLink.class, "roleAObjectRef.key.id", ids), new int[] { idx });
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
    while (qr.hasMoreElements()) {
      cmALinks.add((ChoiceMappableChoiceLink)((Persistable[])qr.nextElement())[0]);
    }
    return cmALinks;
  }

  /**
   * Selects AlternateRepContainerLink rows whose aid matches the id of one of the given documents.
   */
  private Collection queryRepresentationLink(WTCollection containers) throws WTException
  {
    long[] ids = EPMQueryHelper.extractIds(containers);

    String hql = " select l  from   wt.epm.alternaterep.AlternateRepContainerLink l,         wt.epm.EPMDocument d  where  l.aid=d.id and    d.id in (:ids)";

    Query query = new Query(hql);
    query.setParam("ids", new Object[] { ids });

    return query.executeList("l");
  }

  /**
   * True when MethodContext holds the migration key; pre-store then skips unique link id
   * assignment.
   */
  private boolean isMigrationInProgress() throws WTException {
    MethodContext migrationContext = MethodContext.getContext();

    return (migrationContext != null) && (migrationContext.get("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY") != null);
  }

  /**
   * Groups ModelItemContainedIn links by their aid, then rekeys each group by a reference to the
   * EPMDocument with that id, the form prepareForSaveAs connects back to the copies.
   */
  private Map<ObjectReference, Collection<ModelItemContainedIn>> queryModlItemContainedIn(WTCollection devDocs) throws WTException
  {
    String hql = "SELECT link, link.aid  FROM wt.epm.modelitems.ModelItemContainedIn link  WHERE link.aid IN (:containers) ";

    Query query = new Query(hql);
    query.setParam("containers", devDocs);

    // executeNoDistinct returns the link lists keyed by the aid value.
    Map<? extends Number, Collection<ModelItemContainedIn>> structMap = query.executeNoDistinct(Number.class, ModelItemContainedIn.class, "link.aid", "link");

    Map<ObjectReference, Collection<ModelItemContainedIn>> refMap = new HashMap();

    for (Map.Entry<? extends Number, Collection<ModelItemContainedIn>> entry : structMap.entrySet()) {
      ObjectIdentifier oid = new ObjectIdentifier(EPMDocument.class, ((Number)entry.getKey()).longValue());
      refMap.put(ObjectReference.newObjectReference(oid), entry.getValue());
    }
    return refMap;
  }
}
