/*
 * Loads neutral CAD data (documents, family tables and derived representation sets) into a
 * workspace inside one database transaction. execute() indexes the neutral documents by CAD name
 * and builds upload objects: family table members through processMember, and whatever documents
 * remain as standalones. It then has the Cache query everything the upload touches. Next it runs
 * ordered phases over standalones and top generics: preUpload, resolveDocument, upload, choice
 * links, dependencies and model items, alternate representations, and postUpload. Conflicts from
 * each phase are collected in two per-instance maps and raised by processConflicts before the next
 * phase. Derived representation rules and histories are then validated and built, the cache is
 * flushed, and workspace membership, baseline and organizations are updated.
 */
package wt.epm.upload;

import com.ptc.windchill.option.delegate.AbstractOptionSetFetcherDelegate;
import com.ptc.windchill.option.delegate.OptionSetDelegateResult;
import com.ptc.windchill.option.delegate.OptionSetDelegateResultEntry;
import com.ptc.windchill.option.delegate.OptionSetFetcherDelegateFactory;
import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.Option;
import com.ptc.windchill.option.service.OptionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlServerHelper;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ConflictStoreHelper;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.epm.CADNameNamespaceHelper;
import wt.epm.CADNamespaceManager;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMAuthoringAppVersion;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentMasterIdentity;
import wt.epm.EPMDocumentType;
import wt.epm.EPMGhostResolver;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.build.EPMDerivedRepRuleSequence;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.ndi.EPMDerivedRepNeutralData;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDDependency;
import wt.epm.ndi.EPMNDDerivedFrom;
import wt.epm.ndi.EPMNDDerivedRepSet;
import wt.epm.ndi.EPMNDDerivedRepresentation;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.epm.ndi.EPMNDModelItem;
import wt.epm.ndi.EPMNDModelItemExt;
import wt.epm.ndi.EPMNDModelItemPartLink;
import wt.epm.ndi.EPMNeutralData;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMCadnameUniquenessHelper;
import wt.epm.util.EPMCadnameUniquenessObject;
import wt.epm.util.EPMException;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.ListMap;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.SequencePool;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.generic.GenericType;
import wt.iba.value.DefaultAttributeContainer;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.QuantityUnit;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * Instance state belongs to a single upload. The cache, the wrapped neutral data, the two conflict
 * maps and the lazily built name set and document options are filled during one execute call and
 * read by the helper methods and by the upload objects that receive this instance.
 */
public class EPMUpload {
	public static final QuantityUnit DEFAULT_QUANTITY_UNIT = QuantityUnit.EA;

	private static final String RESOURCE = "wt.epm.epmResource";

	/**
	 * Package-visible tolerance of 1e-12. It fits the epsilon argument of valuesEqual(Double,
	 * Double, Double), where a difference strictly below it counts as equal.
	 */
	static final double EPSILON = 1.e-12;

	private Cache cache;
	/**
	 * Holds the filtering wrapper built by setNeutralData. It stays null when the constructor gets
	 * anything but document neutral data, and in that case execute does nothing.
	 */
	private EPMDocumentNeutralData neutralData = null;
	/**
	 * Stays null unless the input is derived-rep neutral data whose set collection is non-null.
	 */
	private EPMDerivedRepNeutralData derivedRepNeutralData = null;
	private DocumentOptions documentOptions = null;
	/**
	 * CAD names of the non-placeholder neutral documents, built on the first getNDDocNames call.
	 */
	private Set m_NDDocNames = null;
	private UploadGhostResolver ghostResolver = null;
	/**
	 * Overridable conflict lists keyed by ConflictType. The map is a LinkedHashMap, so
	 * processConflicts validates the lists in the order their types were first reported.
	 */
	private Map m_overridableConflicts = new LinkedHashMap();
	/**
	 * Non-overridable conflict lists keyed by the exception class they will throw, also kept in
	 * first-report order.
	 */
	private Map m_nonOverridableConflicts = new LinkedHashMap();
	/**
	 * CAD names of family table instances. When this collection is non-empty, execute has
	 * processFamilyTables check out the existing family tables that contain any of them.
	 */
	private Collection<String> instanceCADNames;
	/**
	 * Static pool that supplies the shared uniqueID for each derived representation set whose
	 * rules are created in processDerivedRepSets.
	 */
	private static SequencePool epmDerivedRepRuleIDPool = null;
	/**
	 * Static, so once an execute call with trace logging enabled creates a tracer, every instance
	 * in the JVM logs through it.
	 */
	static Tracer tracer = null;
	/**
	 * Placeholder documents removed from getDocuments, keyed by CAD name. The map is rebuilt each
	 * time the wrapper's getDocuments runs.
	 */
	private Map<String , EPMNDDocument> ndGhostsMap;
	private static final EPMLogger logger = EPMLogger.getLogger(EPMUpload.class);
	/**
	 * These type and subtype constants are compared by isConfigurableAssembly and
	 * isConfigurableModule.
	 */
	private static final EPMDocumentType DOCTYPE_ASSM = EPMDocumentType.toEPMDocumentType("CADASSEMBLY");
	private static final EPMDocSubType DOCSUBTYPE_CONFIGURATION_MODULE = EPMDocSubType.toEPMDocSubType("CONFIGURATION_MODULE");
	private static final EPMDocSubType DOCSUBTYPE_CONFIGURATION_ASSEMBLY = EPMDocSubType.toEPMDocSubType("CONFIGURATION_ASSEMBLY");
	
	/**
	 * Object-type keys of the per-document choice maps. processMissingChoices and
	 * processAmbiguousChoices pick the conflict type and message key from them, and any other key
	 * throws.
	 */
	protected static final String DOCUMENT = "DOCUMENT";
	protected static final String DEPENDENCY = "DEPENDENCY";

	private static final String ALLOW_UPLOAD_NUM_CONFLICT =  "AllowUploadWithNumberingConflict";
	/**
	 * Read once, when the instance is created. When it is true, execute asks the cache for
	 * same-number information just before flushing.
	 */
	private Boolean prefValue = ((Boolean) PreferenceHelper.service.getValue(ALLOW_UPLOAD_NUM_CONFLICT, "WINDCHILL"));

	static {
		try {
			// A failure to create the pool becomes ExceptionInInitializerError, so the class fails
			// to initialise instead of running with a null pool.
			epmDerivedRepRuleIDPool = new SequencePool(EPMDerivedRepRuleSequence.class);
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Indented console tracer used while trace logging is on. shift pushes the current indent and
	 * appends more, and back pops it. The phase loops in execute pair every shift with a back. For
	 * example, shift() from "" gives "  ", and back() restores "".
	 */
	static class Tracer {
		private String shift = "";
		private java.util.ArrayList stack = new java.util.ArrayList();

		public Tracer shift() {
			return shift("  ");
		}

		public Tracer shift(String add) {
			stack.add(shift);
			shift += add;
			return this;
		}

		public Tracer back() {
			// Has to follow a matching shift, because a back on an empty stack throws
			// IndexOutOfBoundsException from remove.
			shift = (String) stack.remove(stack.size() - 1);
			return this;
		}

		public Tracer log(String message) {
			// Writes to standard output rather than to the class logger.
			System.out.println(shift + message);
			return this;
		}
	}

	public EPMUpload(EPMWorkspace workspace, EPMNeutralData nd, Cache cache) throws WTException {
		// Passing a null instance name collection turns off the family table checkout step in
		// execute.
		this(workspace, nd, cache, (Collection<String>) null);
	}

	/**
	 * The cache is bound to the workspace and the neutral data is wrapped before the null check,
	 * and the derived rep data is wrapped after it. setNeutralData hands this partly built
	 * instance to the new UploadGhostResolver.
	 */
	public EPMUpload(EPMWorkspace workspace, EPMNeutralData nd, Cache cache, Collection<String> instanceCADNames)
			throws WTException {
		// Only checked when assertions are enabled. Otherwise a null cache fails at the next line
		// with a NullPointerException.
		assert cache != null : "Upload cache should be created";
		this.cache = cache;
		this.cache.setWorkspace(workspace);
		this.instanceCADNames = instanceCADNames;
		setNeutralData(nd);
		if (workspace == null) {
			throw new WTException("Workspace is null.");
		}
		setDerivedRepNeutralData(nd);
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Wraps document neutral data so that getDocuments leaves out null entries and placeholders,
	 * while family tables and the ghost resolver delegate pass through unchanged. Each
	 * getDocuments call filters again into a new list and replaces ndGhostsMap, so repeated calls
	 * from execute and the conflict checks give fresh but equal collections.
	 */
	protected void setNeutralData(final EPMNeutralData nd) throws WTException {
		if (nd != null && (nd instanceof EPMDocumentNeutralData)) {
			final EPMDocumentNeutralData docNd = (EPMDocumentNeutralData) nd;
			neutralData = new EPMDocumentNeutralData() {
				@Override
				public Collection<EPMNDDocument> getDocuments() throws WTException {
					// Example: a source list [a, g, null], where g is a placeholder, returns [a]
					// and leaves ndGhostsMap holding g under its CAD name. The null entry is only
					// traced.
					Collection documents = docNd.getDocuments();
					if (documents != null) {
						Collection ndDocs = new ArrayList(documents.size());
						ndGhostsMap = new HashMap<>(documents.size());
						for (Object object : documents) {
							EPMNDDocument doc = (EPMNDDocument) object;
							if (doc != null) {
								if (!doc.isPlaceHolder()) {
									
									ndDocs.add(doc);
								} else {
									// Two placeholders with the same CAD name keep only the later
									// one in the map.
									ndGhostsMap.put(doc.getCadName(), doc);
									if (tracer != null) {
										tracer.log("Place holder was ingnored: " + doc.getCadName());
									}
								}
							} else if (tracer != null) {
								tracer.log("NDDocument is null.");
							}
						}
						return ndDocs;
					} else {
						// When the source returns null, the empty list returned here is immutable,
						// and ndGhostsMap keeps whatever an earlier call stored.
						return Collections.EMPTY_LIST;
					}
				}

				@Override
				public Collection<EPMNDFamilyTable> getFamilyTables() throws WTException {
					return docNd.getFamilyTables();
				}

				@Override
				public EPMGhostResolver.EPMGhostResolverDelegate getGhostResolverDelegate() throws WTException {
					return docNd.getGhostResolverDelegate();
				}
			};
			// The ghost resolver exists only for document neutral data. execute reaches
			// getGhostResolver().resolve() only on that path.
			ghostResolver = new UploadGhostResolver(this);
		}
	}

	protected EPMNeutralData getNeutralData() {
		return neutralData;
	}

	/**
	 * Takes the list of sets from the source at construction. Every call to the wrapper's
	 * getDerivedRepresentationSets then builds new wrapper objects for sets, representations and
	 * derived-from entries. The collection structure is copied on each call, while each scalar
	 * getter still reads the source object.
	 */
	protected void setDerivedRepNeutralData(final EPMNeutralData nd) throws WTException {
		if (nd != null && (nd instanceof EPMDerivedRepNeutralData)) {
			final Collection derivedRepSets = ((EPMDerivedRepNeutralData) nd).getDerivedRepresentationSets();
			if (derivedRepSets != null) {
				derivedRepNeutralData = new EPMDerivedRepNeutralData() {
					@Override
					public Collection<EPMNDDerivedRepSet> getDerivedRepresentationSets() throws WTException {
						Collection _derivedRepSets = new ArrayList<EPMNDDerivedRepSet>(derivedRepSets.size());
						for (Object object : derivedRepSets) {
							final EPMNDDerivedRepSet _derivedRepSet = (EPMNDDerivedRepSet) object;
							final Collection derivedReps = _derivedRepSet.getDerivedRep();
							Collection _derivedRepCol = new ArrayList<EPMNDDerivedRepresentation>(derivedReps.size());
							for (Object derivedRep : derivedReps) {
								final EPMNDDerivedRepresentation rep = (EPMNDDerivedRepresentation) derivedRep;
								Collection derivedFroms = rep.getDerivedFrom();
								Collection<EPMNDDerivedFrom> _derivedFroms = new ArrayList<>(derivedFroms.size());
								for (Object object2 : derivedFroms) {
									final EPMNDDerivedFrom derivedFrom = (EPMNDDerivedFrom) object2;
									// Every getter forwards to the source entry, so CAD names and
									// object ids are read live on each access.
									_derivedFroms.add(new EPMNDDerivedFrom() {
										@Override
										public String getCADName() throws WTException {
											return derivedFrom.getCADName();
										}

										@Override
										public String getAsStoredName() throws WTException {
											return derivedFrom.getAsStoredName();
										}

										@Override
										public ObjectIdentifier getMasterObjectId() throws WTException {
											return derivedFrom.getMasterObjectId();
										}

										@Override
										public ObjectIdentifier getIterationObjectId() throws WTException {
											return derivedFrom.getIterationObjectId();
										}

										@Override
										public boolean isDirectRepresentationOf() throws WTException {
											return derivedFrom.isDirectRepresentationOf();
										}
									});
								}
								final Collection<EPMNDDerivedFrom> _derivedFromsCol = _derivedFroms;
								// Each representation wrapper returns the derived-from list copied
								// in this call, not the source's list.
								_derivedRepCol.add(new EPMNDDerivedRepresentation() {
									public String getCADName() throws WTException {
										return rep.getCADName();
									}

									public ObjectIdentifier getObjectId() throws WTException {
										return rep.getObjectId();
									}

									public Collection<EPMNDDerivedFrom> getDerivedFrom() {
										return _derivedFromsCol;
									}
								});
							}
							final Collection<EPMNDDerivedRepresentation> derivedRepresentationCol = _derivedRepCol;
							_derivedRepSets.add(new EPMNDDerivedRepSet() {
								@Override
								public Collection<EPMNDDerivedRepresentation> getDerivedRep() {
									return derivedRepresentationCol;
								}
							});
						}
						return _derivedRepSets;
					}
				};
			}
		}
	}

	protected EPMDerivedRepNeutralData getDerivedRepNeutralData() {
		return derivedRepNeutralData;
	}

	/**
	 * Returns a newly built collection on each call. processDerivedRepSets keys its rulesPerSet
	 * map by the set objects of one call, so those keys stay consistent within that method.
	 */
	protected Collection<EPMNDDerivedRepSet> getDerivedRepSets() throws WTException {
		return derivedRepNeutralData.getDerivedRepresentationSets();
	}

	protected UploadGhostResolver getGhostResolver() {
		return ghostResolver;
	}

	/**
	 * Built from the cache's workspace on first use and reused for every document that
	 * createNewEPMDocument creates.
	 */
	protected DocumentOptions getDocumentOptions() throws WTException {
		if (documentOptions == null)
			documentOptions = new DocumentOptions(cache.getWorkspace());
		return documentOptions;
	}

	/**
	 * Built once from the filtered documents and then kept. These are document CAD names, as
	 * isNDForCADName expects.
	 */
	protected Set getNDDocNames() throws WTException {
		// Calling getDocuments here also rebuilds ndGhostsMap as a side effect.
		if (m_NDDocNames == null) {
			Collection ndDocuments = neutralData.getDocuments();
			m_NDDocNames = new HashSet(ndDocuments.size());
			for (Object item : ndDocuments) {
				m_NDDocNames.add(((EPMNDDocument) item).getCadName());
			}
		}
		return m_NDDocNames;
	}
	
	public Map<String, EPMNDDocument> getNdGhostsMap() {
		return ndGhostsMap;
	}

	/**
	 * Returns the one list per exception class and creates it on first use. If the constructor
	 * throws WTException, the method returns null and caches nothing, so a later call tries again.
	 */
	private EPMNonoverridableConflicts getNonOverridableConflicts(Class exceptionClass) {
		EPMNonoverridableConflicts conflictsList = (EPMNonoverridableConflicts) m_nonOverridableConflicts
				.get(exceptionClass);
		if (conflictsList == null) {
			try {
				conflictsList = new EPMNonoverridableConflicts(EPMUploadConflictsRB.class.getName(), null, exceptionClass);
				m_nonOverridableConflicts.put(exceptionClass, conflictsList);
			} catch (WTException ex) {
				conflictsList = null;
			}
		}
		return conflictsList;
	}

	/**
	 * Returns the list for the given conflict type and creates and records it on first use.
	 */
	private EPMOverridableActions.EPMOverridableActionImpl getOverridableConflicts(ConflictType exceptionClass) {
		EPMOverridableActions.EPMOverridableActionImpl conflictsList = (EPMOverridableActions.EPMOverridableActionImpl) m_overridableConflicts
				.get(exceptionClass);
		if (conflictsList == null) {
			conflictsList = new EPMOverridableActions.EPMOverridableActionImpl(exceptionClass);
			m_overridableConflicts.put(exceptionClass, conflictsList);
		}
		return conflictsList;
	}

	/**
	 * Non-overridable lists are checked first, and the first one that reports conflicts is asked
	 * to throw its exception. After that, each overridable list with conflicts has validateAction
	 * called. Neither map is cleared here, so lists filled in earlier phases are seen again on
	 * every later call.
	 */
	private void processConflicts() throws WTException {
		if (!m_nonOverridableConflicts.isEmpty()) {
			EPMNonoverridableConflicts list = null;
			for (Iterator i = m_nonOverridableConflicts.values().iterator(); i.hasNext();) {
				list = (EPMNonoverridableConflicts) i.next();
				if (list.isConflicts()) {
					list.throwException();
				}
			}
		}
		if (!m_overridableConflicts.isEmpty()) {
			EPMOverridableActions.EPMOverridableActionImpl conflicts = null;
			for (Iterator i = m_overridableConflicts.values().iterator(); i.hasNext();) {
				conflicts = (EPMOverridableActions.EPMOverridableActionImpl) i.next();
				if (conflicts.hasConflicts()) {
					conflicts.validateAction();
				}
			}
		}
	}

	/**
	 * Turns a thrown conflict into an entry in the matching per-type list, so a phase can go on
	 * with the next document and report everything at once. Any other EPMUploadConflictException
	 * subtype records nothing and returns false. The stack trace of a recorded conflict goes to
	 * standard output.
	 */
	public boolean processConflictException(EPMUploadConflictException ex) throws WTException {
		boolean conflictProcessed = false;
		if (ex instanceof EPMUploadNonoverridableConflictException) {
			EPMUploadNonoverridableConflictException _ex = (EPMUploadNonoverridableConflictException) ex;
			EPMNonoverridableConflicts conflictsList = getNonOverridableConflicts(_ex.getType());
			conflictsList.addErrors(_ex.getConflictSource(), _ex.getMsgKey(), _ex.getMsgParams());
			conflictProcessed = true;
		} else if (ex instanceof EPMUploadOverridableConflictException) {
			EPMUploadOverridableConflictException _ex = (EPMUploadOverridableConflictException) ex;
			EPMOverridableActions.EPMOverridableActionImpl conflictsList = getOverridableConflicts(_ex.getType());
			conflictsList.addElements(_ex.getConflictSource(), _ex.getResolutions(),
					new WTMessage(_ex.getRBName(), _ex.getMsgKey(), _ex.getMsgParams()));
			conflictProcessed = true;
		}
		if (conflictProcessed) {
			logger.debug("DEBUG: EPMUploadConflictException:");
			ex.printStackTrace(System.out);
		}
		return conflictProcessed;
	}

	/**
	 * Walks one family table member recursively and builds its upload object. The member's
	 * document is removed from documentsByCadName, so it does not also become a standalone, and
	 * its CAD name is put into visitedCadNames with a null value. A null parent means the top
	 * member and gives a top generic. A member with instances becomes a middle generic unless it
	 * is the top, and its children are added recursively. A leaf with no columns becomes an
	 * instance, and a leaf with columns becomes a middle generic. Example: top T with instances A
	 * (which has A1) and B gives T as the top generic, A as a middle generic with instance A1, and
	 * B as an instance.
	 */
	private EPMUploadInstance processMember(EPMNDFamilyTable ndFamilyTable, EPMNDFamilyTableMember ndm,
			EPMUploadGeneric parent, Map documentsByCadName, HashMap visitedCadNames) throws WTException {
		EPMUploadInstance instance = null;
		// Get CAD name for member, and find document with that CAD name for member
		// document.
		EPMNDDocument docND = null;
		String cadName = ndm.getCadName();
		if (cadName != null) {
			docND = (EPMNDDocument) documentsByCadName.remove(cadName);
			// When called from execute this map is dependentsByCadName, so a member's CAD name
			// replaces any master id gathered from dependencies with null.
			visitedCadNames.put(cadName, null);
		}
		// If parent is null then we are dealing with a top-level generic, so construct
		// accordingly.
		if (parent == null) {
			instance = createUploadTopGeneric(ndFamilyTable, ndm, docND);
		}
		// Store member instances as generics if there are instances. If they are
		// generics
		// then they must have instances. Otherwise try to construct instance.
		Collection memberNDInstances = ndm.getInstances();
		if (memberNDInstances != null && memberNDInstances.size() > 0) {
			// If we don't have instance yet then this member is a generic nested in
			// another generic, so construct a middle generic.
			if (instance == null)
				instance = createUploadMiddleGeneric(ndFamilyTable, ndm, docND, parent);
			// Process the instance members that are generics.
			EPMUploadGeneric uploadGeneric = (EPMUploadGeneric) instance;
			Iterator it = memberNDInstances.iterator();
			while (it.hasNext()) {
				EPMNDFamilyTableMember member = (EPMNDFamilyTableMember) it.next();
				uploadGeneric.addInstance(processMember(ndFamilyTable, member, uploadGeneric, documentsByCadName,
						visitedCadNames));
			}
		} else if (instance == null) {
			// If we don't have instance, and there is no generic instance for it, then we
			// know this is the only instance possible.
			List modificationRows = ndm.getColumns();
			// If there is modification rows then it is a generic that has no
			// instances otherwise it is true instance.
			if (modificationRows == null || modificationRows.size() == 0) {
				// Reached only for a non-top member without child instances and without
				// modification columns.
				instance = createUploadInstance(ndFamilyTable, ndm, docND, parent);
			} else
				instance = createUploadMiddleGeneric(ndFamilyTable, ndm, docND, parent);
		}
		return instance;
	}

	/**
	 * Collects the target part master ids of every model item part link on the document's extended
	 * model items. documentsByPartMaster keeps, for each master, the last document that links to
	 * it, and execute later uses this to find the document to blame for a master that no longer
	 * exists.
	 */
	private void accumateWTPartMasters(WTCollection partMasters, EPMNDDocument nd,
			Map<ObjectIdentifier, EPMNDDocument> documentsByPartMaster) throws WTException {
		Collection modelItems = nd.getModelItems();
		if (modelItems != null && !modelItems.isEmpty()) {
			for (Iterator it = modelItems.iterator(); it.hasNext();) {
				EPMNDModelItem nmi = (EPMNDModelItem) it.next();
				if (nmi instanceof EPMNDModelItemExt) {
					Collection relatedPartLinks = ((EPMNDModelItemExt) nmi).getRelatedPartLinks();
					if (relatedPartLinks != null && !relatedPartLinks.isEmpty()) {
						for (Iterator ms = relatedPartLinks.iterator(); ms.hasNext();) {
							EPMNDModelItemPartLink nmpl = (EPMNDModelItemPartLink) ms.next();
							partMasters.add(nmpl.getToPartMasterId());
							documentsByPartMaster.put(nmpl.getToPartMasterId(), nd);
						}
					}
				}
			}
		}
	}

	/**
	 * Records the target CAD name of each dependency, mapped to its target master id. The id is
	 * kept only when its class name starts with "wt.epm."; otherwise the value is null. A later
	 * document that depends on the same CAD name overwrites the earlier entry. Repeated uniqueIds
	 * within one document's dependencies throw, and this check also runs for dependencies that
	 * have no target CAD name.
	 */
	private void accumulateDependents(HashMap dependentsByCadName, EPMNDDocument nd) throws WTException {
		Collection col = nd.getDependencies();
		if (col != null) {
			Set uniqueIDs = new HashSet(col.size());
			for (Iterator i = col.iterator(); i.hasNext();) {
				EPMNDDependency ndD = (EPMNDDependency) i.next();
				String cadName = ndD.getToCadName();
				if (cadName != null) {
					ObjectIdentifier toCADName = null;
					if (ndD.getToMasterId() != null && (ndD.getToMasterId() instanceof ObjectIdentifier)) {
						toCADName = ndD.getToMasterId();
						if (!toCADName.getClassname().startsWith("wt.epm.")) {
							toCADName = null;
						}
					}
					dependentsByCadName.put(cadName, toCADName);
				}
				if (!uniqueIDs.add(ndD.getUniqueId())) {
					throw new WTException("NDI ERROR: two dependencies have same uniqueID \"" + ndD.getUniqueId() + "\".");
				}
			}
		}
	}

	public void execute() throws WTException {
		EPMNeutralData nd = getNeutralData();
		// Any other kind of neutral data returns without opening a transaction.
		if (nd != null && (nd instanceof EPMDocumentNeutralData)) {
			EPMDocumentNeutralData ndX = (EPMDocumentNeutralData) nd;
			if (logger.isDebugEnabled()) {
				EPMNDDump.dump(nd);
				EPMNDDump.dump(getDerivedRepNeutralData());
			}
			if (logger.isTraceEnabled()) {
				tracer = new Tracer();
			}
			Collection col;
			EPMNDDocument nd2;
			Cache cache = getCache();
			// The whole upload runs in this transaction. The catch block rolls it back and sets
			// trx to null, so the finally block commits only when nothing was thrown.
			Transaction trx = new Transaction();
			trx.start();
			try {
				// Lists to store the various kinds of part, so we can manage them
				// once they are constructed.
				Collection standalones;
				Map familyTableInstances;
				col = ndX.getDocuments();
				// A null or empty document list only prints a warning and commits the unused
				// transaction.
				if (col != null && !col.isEmpty()) {
					HashMap dependentsByCadName = new HashMap(col.size());
					Map documentsByCadName = new HashMap(col.size());
					WTHashSet partMasters = new WTHashSet();
					Map documentsByPartMaster = new HashMap();
					for (Iterator i = col.iterator(); i.hasNext();) {
						nd2 = (EPMNDDocument) i.next();
						// These are assertions, so without -ea a second document with the same CAD
						// name silently replaces the first one in documentsByCadName.
						assert nd2 != null : "NDI ERROR: neutral data document list contains null";
						String cadName = nd2.getCadName();
						assert cadName != null && cadName.length() > 0 : "NDI ERROR: invalid document CAD name";
						Object previous = documentsByCadName.put(cadName, nd2);
						assert previous == null : "NDI ERROR: two documents have same CAD name \"" + cadName + "\"";
						accumulateDependents(dependentsByCadName, nd2);
						accumateWTPartMasters(partMasters, nd2, documentsByPartMaster);
					}
					familyTableInstances = new HashMap(col.size());
					// A copy, so processMember can remove family table members from it and leave
					// only standalone documents. documentsByCadName stays complete for the cache
					// query.
					Map standaloneDocuments = new HashMap(documentsByCadName);
					Collection familyTables = ndX.getFamilyTables();
					if (familyTables != null) {
						boolean processInstances = instanceCADNames != null && !instanceCADNames.isEmpty();
						Collection instanceFamilyTableNames = null;
						if (processInstances) {
							instanceFamilyTableNames = new HashSet(familyTables.size());
							if (logger.isTraceEnabled()) {
								logger.trace("Family table instance CADNames=" + instanceCADNames);
							}
						}
						EPMNDFamilyTable ndFamilyTable;
						EPMNDFamilyTableMember topNd;
						for (Iterator i = familyTables.iterator(); i.hasNext();) {
							ndFamilyTable = (EPMNDFamilyTable) i.next();
							topNd = ndFamilyTable.getTopMember();
							assert topNd != null : "NDI ERROR: no top member in family table \""
									+ ndFamilyTable.getName() + "\"";
							// dependentsByCadName is passed as the visited map, so every family
							// member's CAD name also reaches queryAndCacheDependentDocuments, with
							// a null master id.
							EPMUploadInstance top = processMember(ndFamilyTable, topNd, null, standaloneDocuments,
									dependentsByCadName);
							familyTableInstances.put(top.getNDCADName(), top);
							// Only family tables whose member tree contains one of
							// instanceCADNames are named for checkout.
							if (processInstances
									&& hasInstanceSpecialInstruction(topNd, top.getNDCADName())) {
								instanceFamilyTableNames.add(ndFamilyTable.getName());
							}
						}
						if (processInstances && !instanceFamilyTableNames.isEmpty()) {
							// The checkout conflicts are raised right away, before any standalone
							// upload object is built.
							processFamilyTables(cache.getWorkspace(), instanceFamilyTableNames);
							processConflicts();
						}
					}
					// Construct the standalone objects. Note that all documents
					// left through which did not match a document in
					// the family table list.
					standalones = new ArrayList(standaloneDocuments.size());
					for (Iterator i = standaloneDocuments.values().iterator(); i.hasNext();) {
						nd2 = (EPMNDDocument) i.next();
						EPMUploadDocument uploadDocument = createUploadStandalone(nd2);
						standalones.add(uploadDocument);
					}
					// Pass the new documents to Cache to query. 
					try {
						// A conflict from the main query is recorded and raised at once, because
						// the later cache queries and checks rely on these documents being cached.
						cache.queryAndCacheDocumentsWithDependents(documentsByCadName, new ArrayList(familyTableInstances.keySet()));
					} catch (EPMUploadConflictException ex) {
						processConflictException(ex);
						processConflicts();
					}
					// query and cache dependents
					cache.queryAndCacheDependentDocuments(dependentsByCadName);
					// query and cache new objects in workspace
					cache.queryAndCacheNewInWorkspace();
					// query and cache alternate representations
					cache.queryAndCacheAlternateRepresentations();
					// query and cache derived rep rules for existing documents
					cache.queryAndCacheDerivedRepRules(col, getDerivedRepSets());
					// query and cache choice mappable choice links
					cache.queryAndCacheChoiceMappableChoiceLinks();
					// query and cache model item part links
					cache.queryAndCacheModelItemPartLink();
					if (logger.isDebugEnabled()) {
						cache.dump("AFTER QUERY AND CACHE:");
					}
					// Duplicate-name and needs-checkout checks run only after every query, and
					// their conflicts stop the upload before phase 1.
					checkConflicts();
					processConflicts();
					// Phase 1. standalone and top generic preUpload				
					EPMUploadDocument uploadDocument;
					// Every phase follows the same pattern: standalones first, then top generics.
					// A conflict is recorded per document so the loop continues, and
					// processConflicts after both loops reports all conflicts of the phase
					// together.
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("preUpload(st): " + uploadDocument).shift();
						}
						try {
							uploadDocument.preUpload();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("preUpload(tg): " + uploadDocument).shift();
						}
						try {
							uploadDocument.preUpload();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					// Closes phase 1. Resolution starts only when no pre-upload conflict was
					// found.
					processConflicts();
					// Phase 2. resolve top generic and standalone documents
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("resolveDocument(st): " + uploadDocument).shift();
						}
						try {
							uploadDocument.resolveDocument();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						// Resolve document by CAD name
						if (tracer != null) {
							tracer.log("resolveDocument(tg): " + uploadDocument).shift();
						}
						try {
							uploadDocument.resolveDocument();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					// Closes phase 2. The next block checks that every part master named by a
					// model item part link still exists.
					processConflicts();
					WTCollection checkPartMasters = new WTHashSet(partMasters);
					// The refresh uses a RefreshSpec with delete action 1. When it returns fewer
					// masters than were asked for, removing the returned ones from a copy leaves
					// the missing ones. Example: 3 masters requested and 2 returned leaves 1 in
					// checkPartMasters.
					RefreshSpec rs = new RefreshSpec();
					rs.setDeleteAction(1);
					WTCollection hcPartMasters = CollectionsHelper.manager.refresh(partMasters, rs);
					if (hcPartMasters.size() != checkPartMasters.size()) {
						if (checkPartMasters.removeAll(hcPartMasters)) {
							// Groups the missing masters by the document that linked to them, so
							// each document gets one error with message "66" that lists all of its
							// missing masters.
							ListMap<EPMNDDocument,ObjectIdentifier> errorMap = new ListMap<EPMNDDocument,ObjectIdentifier>();  //document to part map.
							Iterator it = checkPartMasters.referenceIterator();
							while (it.hasNext()) {
								ObjectIdentifier oid = ((ObjectReference)it.next()).getObjectId(); // get all the masters not processed
								EPMNDDocument d = (EPMNDDocument) documentsByPartMaster.get(oid); // get all the documents for those part masters
								errorMap.put(d, oid);
							}
							EPMNonoverridableConflicts conflictsList = getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class);
							Iterator<EPMNDDocument> ecl = errorMap.keySet().iterator();
							while (ecl.hasNext()) {
								EPMNDDocument errorDoc = ecl.next();
								// Looks up the cached document by the neutral object id, so the
								// error is attached to the persistable EPMDocument.
								CacheDocument cDoc = getCache().getCacheDocumentByObjectIdentifier(errorDoc.getObjectId());
								EPMDocument epmErrorDoc = (EPMDocument)cDoc.getPersistableObject();
								List errorParts =  errorMap.get(errorDoc);
								WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "66",
										new Object[] {epmErrorDoc.getDisplayIdentifier(), errorParts });
								WTCollection col2 = new WTArrayList();
								col2.add(epmErrorDoc);
								conflictsList.addErrors(col2, m);
							}
							processConflicts();
						}
					}
					// Caches the masters that were actually returned by the refresh.
					cache.cacheWTPartMaster(hcPartMasters);
					// Phase 3 upload top generic and standalone documents
					WTCollection choiceContainers;
					EPMUploadStandalone standalone;
					choiceContainers = new WTHashSet();
					@SuppressWarnings("rawtypes")
					Map choiceMap = new HashMap();
					WTOrganization org;
					AbstractOptionSetFetcherDelegate optionSetDelegate = null;
					OptionSetDelegateResult optionSetResult = null;
					WTCollection docsForOptionSetIds = new WTArrayList();
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("upload(st): " + uploadDocument).shift();
						}
						try {
							uploadDocument.upload();
							@SuppressWarnings("rawtypes")
							Map choices = new HashMap();
							uploadDocument.populateChoiceInfo(choiceContainers, choices);
							if (!choices.isEmpty()) {
								EPMDocument document = uploadDocument.getCachedDocument().getDocument();
								choiceMap.put(document, choices);
								if (uploadDocument.isPersistent()) {
									// The delegate comes from the first persistent document that
									// has choices and is reused for the batch query over all
									// collected documents.
									if (optionSetDelegate == null) {
										optionSetDelegate = OptionSetFetcherDelegateFactory.getDelegate(document);
									}
									docsForOptionSetIds.add(document);
								}
							}
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("upload(tg): " + uploadDocument).shift();
						}
						try {
							uploadDocument.upload();
							@SuppressWarnings("rawtypes")
							Map choices = new HashMap();
							uploadDocument.populateChoiceInfo(choiceContainers, choices);
							if (!choices.isEmpty()) {
								EPMDocument document = uploadDocument.getCachedDocument().getDocument();
								choiceMap.put(document, choices);
								if (uploadDocument.isPersistent()) {
									if (optionSetDelegate == null) {
										optionSetDelegate = OptionSetFetcherDelegateFactory.getDelegate(document);
									}
									docsForOptionSetIds.add(document);
								}
							}
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					processConflicts();
					// Ghosts are resolved only after the upload phase has raised no conflict.
					getGhostResolver().resolve();
					Map choices;
					WTKeyedMap OptionSetIdsMap = null;
					EPMDocument _document;
					String optionSetId;
					@SuppressWarnings("rawtypes")
					Iterator choiceIterator;
					Collection picks;
					Collection combinedMcIdentities = null;
					// Flattens every pick into a String[] identity for one batch lookup. When an
					// option set key is known for the document, it is appended to the pick list
					// itself. The same list stays in choiceMap, so prepareChoiceId later joins all
					// three parts. Example: ["Color","Red"] with option set key k becomes
					// ["Color","Red",k] and the id "Color|Red|k".
					if (!choiceMap.isEmpty()) {
						// Collect mappable choices from neutral data
						combinedMcIdentities = new ArrayList();
						if (!docsForOptionSetIds.isEmpty()) { 
							optionSetResult = optionSetDelegate.getAssignedOptionSets(docsForOptionSetIds);
							if (optionSetResult != null) {
								OptionSetIdsMap = new WTKeyedHashMap();
								for (Iterator iter = choiceMap.keySet().iterator(); iter.hasNext();) {
									_document = (EPMDocument) iter.next();
									OptionSetDelegateResultEntry entry = optionSetResult.getResultEntry(ObjectReference.newObjectReference(_document));
									if (entry != null) {
										// Stores the key string of the option set reference as the
										// set's identifier.
										optionSetId = ((ObjectReference) entry.getOptionSet()).getKey().toString();
										OptionSetIdsMap.put(_document, optionSetId);
									}
								}
							}
						}
						Map.Entry e;
						String optionSetName = null;
						for (@SuppressWarnings("rawtypes")
						Iterator it = choiceMap.entrySet().iterator(); it.hasNext();) {
							e = (Map.Entry) it.next();
							optionSetName = null;
							_document = (EPMDocument) e.getKey();
							choices = (Map) e.getValue();
							
							// Runs only when at least one document has an option set. Documents
							// without an entry get a null name passed to setOptionSetName, and a
							// document missing from the cache aborts the upload.
							if (OptionSetIdsMap != null && !OptionSetIdsMap.isEmpty()) {
								optionSetName = (String)OptionSetIdsMap.get(_document);
								CacheDocument cacheDoc = cache.getCacheDocumentByCADName(_document.getCADName());
								if(cacheDoc == null){
									throw new WTException("CacheDocument not found in cache for document with cadName: "+_document.getCADName() );
								}
								else{
									cacheDoc.setOptionSetName(optionSetName);
								}
							}
							choiceIterator = choices.values().iterator();
							while (choiceIterator.hasNext()) {
								picks = (Collection) choiceIterator.next();
								Iterator approvals = picks.iterator();
								while (approvals.hasNext()) {
									List approval = (List) approvals.next();
									if (optionSetName != null) {
										approval.add(optionSetName);
									}
									combinedMcIdentities.add(approval.toArray(new String[approval.size()]));
								}
							}
						}
					}
					
					Map pickedChoices = new HashMap();
					if (combinedMcIdentities != null && !combinedMcIdentities.isEmpty()) {
						// The identity lookup runs with access enforcement off. The finally block
						// restores the previous setting even when the lookup throws.
						boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
						Map mcsByIdentity;
						try {
							mcsByIdentity = OptionHelper.service.getChoicesByIdentity(combinedMcIdentities);
						} finally {
							SessionServerHelper.manager.setAccessEnforced(acl);
						}
						Map ambiguousChoices = new HashMap();
						Map missingChoices = new HashMap();
						// Sorts each pick into exactly one outcome: one match goes into
						// pickedChoices, no match into missingChoices, and several matches into
						// ambiguousChoices. Both problem maps are keyed by document and then by
						// object type.
						prepareChoicesForCaching(choiceMap, mcsByIdentity, pickedChoices, ambiguousChoices, missingChoices);
						if (!ambiguousChoices.isEmpty()) {
							Map ambiguousMap;
							Map.Entry e;
							for (@SuppressWarnings("rawtypes")
							Iterator it = ambiguousChoices.entrySet().iterator(); it.hasNext();) {
								e = (Map.Entry) it.next();
								_document = (EPMDocument) e.getKey();
								ambiguousMap = (Map) e.getValue();
								if (ambiguousMap != null && !ambiguousMap.isEmpty()) {
									for (@SuppressWarnings("rawtypes")
									Iterator it2 = ambiguousMap.entrySet().iterator(); it2.hasNext();) {
										e = (Map.Entry) it2.next();
										String objType = (String) e.getKey();
										Collection col2 = (Collection) e.getValue();
										try {
											// Throws unless the stored resolution for this
											// document removes the ambiguous choices, and a throw
											// is recorded so the loop continues.
											processAmbiguousChoices(_document, objType, col2);
										} catch (EPMUploadConflictException ex) {
											processConflictException(ex);
										}
									}
								}
							}
						}
						if (!missingChoices.isEmpty()) {
							Map ambiguousMap;
							Map.Entry e;
							for (@SuppressWarnings("rawtypes")
							Iterator it = missingChoices.entrySet().iterator(); it.hasNext();) {
								e = (Map.Entry) it.next();
								_document = (EPMDocument) e.getKey();
								ambiguousMap = (Map) e.getValue();
								if (ambiguousMap != null && !ambiguousMap.isEmpty()) {
									for (@SuppressWarnings("rawtypes")
									Iterator it2 = ambiguousMap.entrySet().iterator(); it2.hasNext();) {
										e = (Map.Entry) it2.next();
										String objType = (String) e.getKey();
										Collection col2 = (Collection) e.getValue();
										try {
											// Same as above for picks with no match.
											processMissingChoices(_document, objType, col2);
										} catch (EPMUploadConflictException ex) {
											processConflictException(ex);
										}
									}
								}
							}
						}
					}
					if (!choiceContainers.isEmpty()) {
						// Iterating persistables may read from the database, so access enforcement
						// is switched off around it and restored in finally.
						boolean acl = SessionServerHelper.manager.setAccessEnforced(false);
						try {
							Choice so;
							for (Iterator it = choiceContainers.persistableIterator(); it.hasNext();) {
								so = (Choice) it.next();
								// Already persistable choices are keyed by their object identifier
								// string, alongside the matched picks keyed by joined name.
								pickedChoices.put(PersistenceHelper.getObjectIdentifier(so).getStringValue(), so);
							}
						} finally {
							SessionServerHelper.manager.setAccessEnforced(acl);
						}
					}
					if (!pickedChoices.isEmpty()) {
						cache.cacheChoices(pickedChoices);
					}
					// process choice links
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						// The cast requires every standalone and every top generic upload object
						// to be an EPMUploadStandalone.
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processChoiceLinks();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processChoiceLinks();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					processConflicts();
					// Phase 4. upload model items and dependencies
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						// Phase 4. Dependencies and model items share one try, so a conflict in
						// processDependencies skips processModelItemsAndModelItemLinks for that
						// document.
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processDependencies();
							standalone.processModelItemsAndModelItemLinks();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processDependencies();
							standalone.processModelItemsAndModelItemLinks();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					processConflicts();
					// Phase 5. upload alternate representations
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						// Phase 5 processes alternate representations.
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processAlternateRepresentations();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						standalone = (EPMUploadStandalone) i.next();
						try {
							standalone.processAlternateRepresentations();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
					}
					processConflicts();
					// Phase 6. execute post-upload methods.
					for (Iterator i = standalones.iterator(); i.hasNext();) {
						// Phase 6 runs each document's postUpload.
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("postUpload(st): " + uploadDocument).shift();
						}
						try {
							uploadDocument.postUpload();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					for (Iterator i = familyTableInstances.values().iterator(); i.hasNext();) {
						uploadDocument = (EPMUploadDocument) i.next();
						if (tracer != null) {
							tracer.log("postUpload(tg): " + uploadDocument).shift();
						}
						try {
							uploadDocument.postUpload();
						} catch (EPMUploadConflictException ex) {
							processConflictException(ex);
						}
						if (tracer != null) {
							tracer.back();
						}
					}
					processConflicts();
					CacheDocument doc;
					// The family-table status flag is refreshed only for cache documents that do
					// not carry STATUS_REMOVE_FROM_WORKSPACE. The same status marks the objects removed from the
					// workspace after the flush.
					for (Iterator it = cache.getCacheDocuments().iterator(); it.hasNext();) {
						doc = (CacheDocument) it.next();
						if (!doc.isStatusSet(CacheDocument.STATUS_REMOVE_FROM_WORKSPACE))
							doc.updateFamilyTableStatusFlag();
					}
					// track new doc organizations
					WTKeyedHashMap organizations = new WTKeyedHashMap();
					// Collects organization changes for documents that are new in the workspace
					// and whose neutral organization differs from the current one. The key is the
					// master, and the changes are applied after the flush through an identity
					// change.
					for (Iterator i = col.iterator(); i.hasNext();) {
						nd2 = (EPMNDDocument) i.next();
						CacheDocument cd = cache.getCacheDocumentByObjectIdentifier(nd2.getObjectId());
						if (cd != null) {
							EPMDocument doc2 = cd.getDocument();
							// update organization for the new objects.
							if (cd.isNewInWorkspace()) {
								org = nd2.getOrganization();
								if (org != null && !org.equals(doc2.getOrganization())) {
									organizations.put((EPMDocumentMaster) doc2.getMaster(), org);
								}
							}
						}
					}
					// With CAD names unique per organization, each new top generic is checked so
					// that its instances, recursively, end up in the same organization, counting
					// the pending changes.
					if (isOnDemandMode()) {
						checkOrganization(cache.getCacheObjects(new Cache.Filter() {
							@Override
							public boolean accept(CacheObject co) throws WTException {
								boolean result = false;
								if (co instanceof CacheDocument) {
									CacheDocument d = (CacheDocument) co;
									// The operators are non-short-circuit &, so all three
									// predicates are evaluated for every cache document.
									result = d.isGeneric() & !d.isInstance() & d.isNew();
								}
								return result;
							}
						}), organizations);
						processConflicts();
					}
					// Each derived-rep check only records conflicts. processConflicts raises them
					// before any rule or history is built.
					checkDerivedRepDataConflicts(getDerivedRepSets(), nd);
					processConflicts();
					// Builds new rule objects in the cache and deletes the old histories of
					// rebuilt targets. The returned histories are inserted after the flush.
					WTHashSet derivedRepHistories = processDerivedRepSets(getDerivedRepSets());
					
					if(prefValue){
						cache.querryAndCacheSameNumberInformation();
					}
					if (logger.isDebugEnabled()) {
						cache.dump("BEFORE FLUSHING:");
					}
					// Writes the cache to the database. The returned flusher tells which objects
					// were created.
					Cache.Flusher flusher = cache.flush();
					// Objects marked STATUS_REMOVE_FROM_WORKSPACE leave the workspace only after
					// the flush.
					Collection deleted = getCache().getPersistables(new Cache.Filter() {
						@Override
						public boolean accept(CacheObject co) throws WTException {
							return co.isStatusSet(CacheDocument.STATUS_REMOVE_FROM_WORKSPACE);
						}
					});
					if (deleted != null && !deleted.isEmpty()) {
						EPMWorkspaceHelper.manager.removeFromWorkspace(cache.getWorkspace(), new WTArrayList(deleted));
					}
					
					// The workspace baseline receives the family tables created by this flush,
					// plus every cached persistable with STATUS_ADD_TO_WORKSPACE. A set is used so that an object
					// matched by both is added only once.
					Collection baselineCompCol = new HashSet();
					//collect sepFamilyTable created in cache
					WTCollection created = flusher.getObjectsForCreating();
					if (created != null) {
						baselineCompCol.addAll(EPMHelper.filterObjects(created, EPMSepFamilyTable.class));
					}
					java.util.Collection persistables = getCache().getPersistables(new Cache.Filter() {
						@Override
						public boolean accept(CacheObject object) throws WTException {
							return object.isStatusSet(CacheDocument.STATUS_ADD_TO_WORKSPACE);
						}
					});
					if (persistables != null)
						baselineCompCol.addAll(persistables);
					// add collected objects to the workspace baseline
					if(baselineCompCol.size()> 0){
						EPMBaselineHelper.service.add(cache.getWorkspace(), new Vector(baselineCompCol));
					}
					// store derived info
					if (derivedRepHistories.size() > 0) {
						// Inserted after the flush, by which point the cache has written the
						// documents these histories reference.
						PersistenceServerHelper.manager.insert(derivedRepHistories);
					}
					if (organizations.size() > 0) {
						// Each master gets its identification object with the new organization
						// reference, and all changes are applied in one changeIdentities call.
						WTKeyedHashMap entryMap = new WTKeyedHashMap();
						EPMDocumentMaster dm;
						EPMDocumentMasterIdentity dmi;
						for (Iterator it = organizations.wtKeySet().persistableIterator(); it.hasNext();) {
							dm = (EPMDocumentMaster) it.next();
							dmi = (EPMDocumentMasterIdentity) dm.getIdentificationObject();
							dmi.setOrganizationReference(
									WTPrincipalReference.newWTPrincipalReference((WTOrganization) organizations.get(dm)));
							entryMap.put(dm, dmi);
						}
						IdentityHelper.service.changeIdentities(entryMap);
					}
				} else {
					System.out.println("WARNING: neutral data document list empty or null.");
				}
			} catch (Throwable t) {
				// Any failure, including a runtime error, is printed and rolled back. A
				// non-WTException is wrapped so callers see only WTException.
				t.printStackTrace();
				trx.rollback();
				trx = null;
				if (t instanceof WTException) {
					throw (WTException) t;
				} else {
					throw new WTException(t);
				}
			} finally {
				if (trx != null) {
					trx.commit();
				}
			}
		}
	}

	/**
	 * Depth-first search that returns true when any instance below generic, at any depth, has a
	 * CAD name in instanceCADNames. That collection must be non-null, which execute ensures
	 * through processInstances. genericCADName is used only in the trace message. Example: T has
	 * A, A has A1, and the names are {A1}. The recursion into A checks A1 first, which has no
	 * instances, and then the lookup finds A1.
	 */
	private boolean hasInstanceSpecialInstruction(EPMNDFamilyTableMember generic, String genericCADName)
			throws WTException {
		List instances = generic.getInstances();
		if (instances != null && !instances.isEmpty()) {
			for (Iterator i = instances.iterator(); i.hasNext();) {
				EPMNDFamilyTableMember instance = (EPMNDFamilyTableMember) i.next();
				if (hasInstanceSpecialInstruction(instance, generic.getCadName())) {
					return true;
				}
				if (logger.isTraceEnabled()) {
					logger.trace("Family table member CADName=" + instance.getCadName() + ", generic NDCADName="
							+ genericCADName);
				}
				if (instanceCADNames.contains(instance.getCadName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds derived representation rules and histories in three stages. Existing rules of a set
	 * are kept only when compareSets finds that they match the neutral set pair for pair;
	 * otherwise they are marked for deletion. Kept rules are checked against the source iterations
	 * named in the neutral data, and mismatches raise an overridable conflict and drop the rules.
	 * Last, old histories of kept targets are removed, and missing rules and all histories are
	 * created. The method returns the new histories, which are not yet persisted.
	 */
	private WTHashSet processDerivedRepSets(Collection<EPMNDDerivedRepSet> derivedRepSets) throws WTException {
		WTHashSet results = new WTHashSet();
		if (derivedRepSets != null) {
			WTCollection builtTargets = new WTHashSet();
			EPMDerivedRepRule derivedRepRule;
			HashMap rulesPerSet = new HashMap();
			for (EPMNDDerivedRepSet derivedRepSet : derivedRepSets) {
				// Returns every cached rule that shares a uniqueID with a rule on any
				// representation of this set.
				WTHashSet derivedRepRules = getDerivedRepRules(derivedRepSet);
				if (derivedRepRules.size() != 0) {
					if (compareSets(derivedRepRules, derivedRepSet)) {
						rulesPerSet.put(derivedRepSet, derivedRepRules);
					} else {
						// Invalidate rules
						for (Iterator it = derivedRepRules.persistableIterator(); it.hasNext();) {
							derivedRepRule = (EPMDerivedRepRule) it.next();
							((CacheDocument.CacheDerivedRepRule) cache.getCacheObjectByPersistable(derivedRepRule)).markForDeletion();
						}
					}
				}
			}
			if (rulesPerSet.size() > 0) {
				// used to track and update if needed checked out source objects so that rules
				// can be populated before and after update
				WTValuedMap coMap;
				EPMDocument coDocument;
				WTHashSet sources = new WTHashSet();
				WTValuedMap workingCopiesMap = new WTValuedHashMap();
				// sources grows across all sets, so each getCheckedOutToWorkingMap call covers the
				// sources of every set seen so far.
				for (Iterator ruleIt = rulesPerSet.values().iterator(); ruleIt.hasNext();) {
					WTHashSet rulesOfSet1 = (WTHashSet) ruleIt.next();
					for (Iterator it = rulesOfSet1.persistableIterator(); it.hasNext();) {
						derivedRepRule = (EPMDerivedRepRule) it.next();
						sources.add((EPMDocument) derivedRepRule.getBuildSource());
					}
					coMap = WorkInProgressHelper.service.getCheckedOutToWorkingMap(sources);
					for (Iterator i = coMap.wtKeySet().persistableIterator(); i.hasNext();) {
						coDocument = (EPMDocument) i.next();
						// Keys are working copies and values are their checked-out originals.
						workingCopiesMap.put((EPMDocument) coMap.getPersistable(coDocument), coDocument);
					}
				}
				// derived rep rules validation
				for (EPMNDDerivedRepSet set : (Set<EPMNDDerivedRepSet>) rulesPerSet.keySet()) {
					// store build targets for deletion of EPMDerivedRepHistory
					WTHashSet derivedRepRuleSet = (WTHashSet) rulesPerSet.get(set);
					// Every target of a kept rule has its old histories deleted below, even when
					// its rules are later dropped.
					for (Iterator it = derivedRepRuleSet.persistableIterator(); it.hasNext();) {
						derivedRepRule = (EPMDerivedRepRule) it.next();
						EPMDocument target = (EPMDocument) derivedRepRule.getBuildTarget();
						builtTargets.add(target);
					}
					// validation below
					HashMap repRules = new HashMap();
					EPMNDDerivedRepresentation rep;
					EPMNDDerivedFrom nd_rule;
					// Maps target CAD name followed by source CAD name to the source iteration id
					// from the neutral data. For example, target "A" and source "B" give the key
					// "AB". Entries without an iteration id, which are new or placeholder sources,
					// are skipped.
					for (Iterator repsIT = set.getDerivedRep().iterator(); repsIT.hasNext();) {
						rep = (EPMNDDerivedRepresentation) repsIT.next();
						for (Iterator ruleIT = rep.getDerivedFrom().iterator(); ruleIT.hasNext();) {
							nd_rule = (EPMNDDerivedFrom) ruleIT.next();
							if (nd_rule.getIterationObjectId() != null) {
								repRules.put(rep.getCADName() + nd_rule.getCADName(), nd_rule.getIterationObjectId());
							}
						}
					}
					WTHashSet invalidRepDocs = new WTHashSet();
					for (Iterator i = derivedRepRuleSet.persistableIterator(); i.hasNext();) {
						derivedRepRule = (EPMDerivedRepRule) i.next();
						EPMDocument sourceDoc = (EPMDocument) derivedRepRule.getBuildSource();
						EPMDocument targetDoc = (EPMDocument) derivedRepRule.getBuildTarget();
						EPMDocument _ruleRep = null;
						// Builds the key in the same order as above, target first and then source.
						Object roleBObjectRef = repRules.get(targetDoc.getCADName() + sourceDoc.getCADName());
						if (roleBObjectRef != null) {
							_ruleRep = (EPMDocument) cache
									.getCacheObjectByObjectIdentifier((ObjectIdentifier) roleBObjectRef)
									.getPersistableObject();
						}
						if (_ruleRep != null) {
							if (sourceDoc.getBranchIdentifier() != _ruleRep.getBranchIdentifier()) {
								// is source a working copy matching document roleB's branch
								EPMDocument _wc = (EPMDocument) workingCopiesMap.getPersistable(sourceDoc);
								// Looks up sourceDoc as a working copy and takes its checked-out
								// original. The target is invalid when the rule's source is on a
								// different branch from the neutral iteration and no such original
								// matches that branch either.
								if (_wc == null || _wc.getBranchIdentifier() != _ruleRep.getBranchIdentifier()) {
									invalidRepDocs.add(targetDoc);
								}
							}
						}
					}
					if (invalidRepDocs.size() > 0) {
						WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "34",
								IdentityFactory.getDisplayIdentities(invalidRepDocs));
						EPMOverridableActions.EPMOverridableActionImpl conflictsList = getOverridableConflicts(EPMUploadConflictType.IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL);
						conflictsList.addElements(invalidRepDocs,
								new ResolutionType[] {EPMUploadResolutionType.UPDATE_IMAGE_TO_NEW_VERSION}, m);
						// Validation returns only when the stored resolution allows updating the
						// image. In that case every rule of this set is marked for deletion, so
						// the stage below creates new ones.
						conflictsList.validateAction();
						for (Iterator i = derivedRepRuleSet.persistableIterator(); i.hasNext();) {
							derivedRepRule = (EPMDerivedRepRule) i.next();
							((CacheDocument.CacheDerivedRepRule) cache.getCacheObjectByPersistable(derivedRepRule)).markForDeletion();
						}
					}
				}
			}
			if (builtTargets.size() > 0) {
				WTHashSet hist;
				// Expands the builtBy role to the existing EPMDerivedRepHistory links of these
				// targets and removes them immediately, within the upload transaction.
				hist = (WTHashSet) EPMSrvStructureHelper.service.expand(builtTargets, EPMDerivedRepHistory.class,
						"builtBy", null, new NavigateCollectors.Links(new WTHashSet()));
				PersistenceServerHelper.manager.remove(hist);
			}
			for (EPMNDDerivedRepSet set : derivedRepSets) {
				EPMNDDerivedFrom nd_from;
				EPMNDDerivedRepresentation rep;
				// One id is taken per set and given to every rule newly created for that set. The
				// shared uniqueID is what getDerivedRepRules uses to find all rules of a set
				// again.
				long uniqueID = epmDerivedRepRuleIDPool.next();
				CacheDocument coTarget;
				EPMDocument rule_from;
				Set targetRules;
				for (Iterator i = set.getDerivedRep().iterator(); i.hasNext();) {
					rep = (EPMNDDerivedRepresentation) i.next();
					String targetName = rep.getCADName();
					coTarget = cache.getCacheDocumentByCADName(targetName);
					HashMap rules = new HashMap();
					// Indexes the target's cached rules by source CAD name, so an existing rule is
					// reused instead of a second one being created for the same pair.
					if ((targetRules = coTarget.getDerivedRepRules()) != null) {
						for (Iterator it_rules = targetRules.iterator(); it_rules.hasNext();) {
							EPMDerivedRepRule targetRule = (EPMDerivedRepRule) ((CacheDocument.CacheDerivedRepRule) it_rules
									.next()).getPersistableObject();
							rules.put(((EPMDocument) targetRule.getBuildSource()).getCADName(), targetRule);
						}
					}
					for (Iterator j = rep.getDerivedFrom().iterator(); j.hasNext();) {
						nd_from = (EPMNDDerivedFrom) j.next();
						ObjectIdentifier id;
						// is null in case of new or place holder
						id = nd_from.getIterationObjectId();
						String fromCADName = nd_from.getCADName();
						if (id != null) {
							rule_from = (EPMDocument) cache.getCacheObjectByObjectIdentifier(id).getPersistableObject();
						} else {
							// A source without an iteration id is resolved through its CAD name in
							// the cache.
							rule_from = cache.getCacheDocumentByCADName(fromCADName).getDocument();
						}
						derivedRepRule = (EPMDerivedRepRule) rules.get(fromCADName);
						if (derivedRepRule == null) {
							derivedRepRule = EPMDerivedRepRule.newEPMDerivedRepRule(rule_from, coTarget.getDocument(),
									nd_from.isDirectRepresentationOf());
							cache.cacheDerivedRepRule(derivedRepRule);
							try {
								derivedRepRule.setUniqueID(uniqueID);
							} catch (WTPropertyVetoException wtpve) {
								throw new WTException(wtpve);
							}
						}
						// One history per derived-from entry. It carries the rule's uniqueID,
						// whether existing or new, the direct-representation flag, and the
						// as-stored name from the neutral data.
						EPMDerivedRepHistory rep2Doc = EPMDerivedRepHistory.newEPMDerivedRepHistory(rule_from,
								coTarget.getDocument(), derivedRepRule.getUniqueID(), nd_from.isDirectRepresentationOf(),
								nd_from.getAsStoredName());
						results.add(rep2Doc);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Collects the uniqueIDs of the rules cached on every representation of the set. It then
	 * returns all cached rules with any of those ids, which also picks up rules of the same set on
	 * targets outside this neutral set. The result is empty when no representation has rules.
	 */
	private WTHashSet getDerivedRepRules(EPMNDDerivedRepSet derivedRepSet) throws WTException {
		final WTHashSet results = new WTHashSet();
		final HashSet repRuleIds = new HashSet();
		EPMNDDerivedRepresentation derivedRepresentation;
		Collection derivedRepRules;
		for (Iterator i = derivedRepSet.getDerivedRep().iterator(); i.hasNext();) {
			derivedRepresentation = (EPMNDDerivedRepresentation) i.next();
			derivedRepRules = cache.getCacheDocumentByCADName(derivedRepresentation.getCADName()).getDerivedRepRules();
			if (derivedRepRules != null) {
				for (Iterator it_rep = derivedRepRules.iterator(); it_rep.hasNext();) {
					EPMDerivedRepRule rep = (EPMDerivedRepRule) ((CacheDocument.CacheDerivedRepRule) it_rep.next()).getPersistableObject();
					repRuleIds.add(new Long(rep.getUniqueID()));
				}
			}
		}

		if (repRuleIds.size() > 0) {
			results.addAll(cache.getPersistables(new Cache.ClassFilter(EPMDerivedRepRule.class) {
				@Override
				public boolean accept(CacheObject co) throws WTException {

					if (super.accept(co)) {
						EPMDerivedRepRule epmDerivedRepRule = (EPMDerivedRepRule) co.getPersistableObject();
						if (repRuleIds.contains(new Long(epmDerivedRepRule.getUniqueID())))
							return true;
					}
					return false;
				}
			}));
		}
		return results;
	}

	/**
	 * Returns true only when the existing rules and the neutral derived-from entries form the same
	 * source-target pairs. The counts must match, and each neutral pair must find and consume one
	 * existing pair. Example: neutral R from A and B, against rules A→R and B→R, gives the keys
	 * {"AR","BR"} and true. Rules A→R and C→R miss "BR" and give false.
	 */
	private boolean compareSets(WTCollection existingSet, EPMNDDerivedRepSet derivedRepSet) throws WTException {
		EPMNDDerivedRepresentation derivedRep;
		Collection derivedRepresentations;
		derivedRepresentations = derivedRepSet.getDerivedRep();
		int nd_count = 0;
		for (Iterator i = derivedRepresentations.iterator(); i.hasNext();) {
			derivedRep = (EPMNDDerivedRepresentation) i.next();
			nd_count += derivedRep.getDerivedFrom().size();
		}
		if (existingSet.size() != nd_count) {
			return false;
		}
		HashSet hs = new HashSet();
		EPMDerivedRepRule derivedRepRule;
		EPMDocument rule_from, rule_target;
		for (Iterator i = existingSet.persistableIterator(); i.hasNext();) {
			derivedRepRule = (EPMDerivedRepRule) i.next();
			rule_from = (EPMDocument) derivedRepRule.getBuildSource();
			rule_target = (EPMDocument) derivedRepRule.getBuildTarget();
			hs.add(rule_from.getCADName() + rule_target.getCADName());
		}
		EPMNDDerivedFrom nd_rule;
		for (Iterator it_rep = derivedRepresentations.iterator(); it_rep.hasNext();) {
			derivedRep = (EPMNDDerivedRepresentation) it_rep.next();
			String targetCADName = derivedRep.getCADName();

			for (Iterator it_rule = derivedRep.getDerivedFrom().iterator(); it_rule.hasNext();) {
				nd_rule = (EPMNDDerivedFrom) it_rule.next();
				String fromCADName = nd_rule.getCADName();

				if (!hs.contains(fromCADName + targetCADName)) {
					return false;
				} else {
					hs.remove(fromCADName + targetCADName);
				}
			}
		}
		return true;
	}

	/**
	 * A pending organization change recorded for the master takes precedence over the document's
	 * current organization.
	 */
	private WTOrganization getOrganization(EPMDocument doc, WTKeyedHashMap organizations) {
		WTOrganization org = (WTOrganization) organizations.get((EPMDocumentMaster) doc.getMaster());
		if (org == null) {
			org = doc.getOrganization();
		}
		return org;
	}

	/**
	 * Compares the document's effective organization with org and, for a generic, descends into
	 * every cached instance with the same expected org. A mismatch records ORGANIZATION_DIFFERS
	 * with the actual and the expected name, and it stops the descent below that document.
	 */
	private void checkOrganization(CacheDocument doc, WTOrganization org, WTKeyedHashMap organizations) {
		EPMDocument epmDoc = (EPMDocument) doc.getDocument();
		WTOrganization actualOrganization = getOrganization(epmDoc, organizations);
		if (actualOrganization.equals(org)) {
			if (doc.isGeneric()) {
				Set instances = doc.getInstances();
				if (instances != null) {
					Iterator it = instances.iterator();
					while (it.hasNext()) {
						checkOrganization((CacheDocument) it.next(), org, organizations);
					}
				}
			}
		} else {
			WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), EPMUploadConflictsRB.ORGANIZATION_DIFFERS,
					new String[] { actualOrganization.getName(), org.getName() });
			getNonOverridableConflicts(EPMUploadOrganizationConflictException.class).addError(epmDoc, m);
		}
	}

	/**
	 * The expected organization is the top document's own effective one, so only instances below
	 * it can produce a conflict.
	 */
	private void checkOrganization(Collection col, final WTKeyedHashMap organizations) {
		CacheDocument doc;
		WTOrganization org;
		for (Iterator i = col.iterator(); i.hasNext();) {
			doc = (CacheDocument) i.next();
			org = getOrganization(doc.getDocument(), organizations);
			checkOrganization(doc, org, organizations);
		}
	}

	private void preUpload(Collection documents) throws WTException {
		EPMUploadDocument uploadDocument;
		for (Iterator it = documents.iterator(); it.hasNext();) {
			uploadDocument = (EPMUploadDocument) it.next();
			if (tracer != null) {
				tracer.log("preUpload(tg): " + uploadDocument).shift();
			}
			uploadDocument.preUpload();
			if (tracer != null) {
				tracer.back();
			}
		}

	}

	
	
	/**
	 * Prepares existing family tables for an upload that adds instances without iterating the
	 * generic. The named tables already in the workspace must have a top generic at its latest
	 * iteration. A stale one records conflict "62" and returns without checking out any table.
	 * Each table is then moved to its latest iteration. A working copy must belong to this
	 * workspace, while the rest are checked out as a batch and converted to WORKING. A failed
	 * conversion records conflict "63" for the whole batch.
	 */
	private void processFamilyTables(EPMWorkspace workspace, Collection<String> familyTableNames) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("Starting to process FT to add instances without iterating generic");
		}
		EPMSepFamilyTable family;
		WTCollection families;
		families = EPMWorkspaceHelper.manager.getObjectsInWorkspace(workspace, EPMSepFamilyTable.class);
		WTCollection documentsList = EPMWorkspaceHelper.manager.getObjectsInWorkspace(workspace, EPMDocument.class);
		//populate new object list in ws
		WTCollection newFamilyList = EPMWorkspaceHelper.manager.getNewObjects(workspace);
		// New workspace objects are removed, so only family tables and documents that already
		// existed are considered.
		families.removeAll(newFamilyList.subCollection(EPMSepFamilyTable.class));
		documentsList.removeAll(newFamilyList.subCollection(EPMDocument.class));
		WTSet checkouts = new WTHashSet(families.size());
		workspace.getPrincipalReference().getPrincipal();
		for (Iterator it = families.persistableIterator(); it.hasNext();) {
			family = (EPMSepFamilyTable) it.next();
			if (familyTableNames.contains(family.getName())) {
				if (!validateLatestIterationForTopGeneric(family.getName(), documentsList)) {
					return;
				}
				// if it is not the latest iteration then get the latest
				if (!VersionControlHelper.isLatestIteration(family)) {
					// Non-latest tables are replaced by their latest iteration before the checkout
					// decision.
					family = (EPMSepFamilyTable) VersionControlHelper.getLatestIteration(family, false);
					if (logger.isTraceEnabled()) {
						logger.trace("Retrieved latest version of family table " + family + ", "
								+ family.getName() + " v." + getObjVersion(family));
					}
				}
				if (WorkInProgressHelper.isWorkingCopy(family)) {
					if (logger.isTraceEnabled()) {
						logger.trace("Check family table wc " + family + ", " + family.getName() + " v."
								+ getObjVersion(family));
					}
					// A working copy outside this workspace's family tables means the table is
					// checked out elsewhere, and the upload aborts with an exception instead of a
					// conflict entry.
					if (!families.contains(family)) {
						//If latest iteration is not checkout in WS can't perform upload.
						throw new WTException("Unable to perform upload. FamilyTable "
								+ "is checked out by the user in another workspace.");
					}
				} else {
					checkouts.add(family);
					if (logger.isTraceEnabled()) {
						logger.trace("Added family table for check out:" + family + ", " + family.getName() + " v."
								+ getObjVersion(family));
					}
				}
				// Both branches register the name, so the cache leaves the family table itself
				// unchanged.
				cache.addFtNameNotToBeUpdated(family.getName());
			}
		}
		WTValuedMap checkedOutVersions;
		if (!checkouts.isEmpty()) {
			checkedOutVersions = EPMWorkspaceHelper.manager.checkout(workspace, checkouts);
			try {
				// Checkout conversion to WORKING. Either failure records one conflict for the
				// whole batch and returns, and execute raises it through processConflicts.
				WorkInProgressHelper.service.convertCheckout(checkedOutVersions.wtValues(), false,
						WorkInProgressState.WORKING);
			} catch (WTException ex) {
				if (logger.isTraceEnabled()) {
					logger.trace("checked out FamilyTables failed. FamilyTables already checked out.");
				}
				getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(checkouts,
						new WTMessage(EPMUploadConflictsRB.class.getName(), "63", null));
				return;
			} catch (WTPropertyVetoException pve) {
				if (logger.isTraceEnabled()) {
					logger.trace("checked out FamilyTables failed. FamilyTables already checked out.");
				}
				getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(checkouts,
						new WTMessage(EPMUploadConflictsRB.class.getName(), "63", null));
				return;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Checked out FamilyTables size=" + checkouts.size());
			}
		}
	}

	/**
	 * Reports a conflict when the top generic document with the given name is not
	 * at its latest iteration.
	 *
	 * @return false if such a document was found
	 */
	private boolean validateLatestIterationForTopGeneric(String familyTableName, WTCollection documentsList)
			throws WTException {
		EPMDocument doc;
		for (Iterator it = documentsList.persistableIterator(); it.hasNext();) {
			doc = (EPMDocument) it.next();
			// Matching uses the top-generic flag and a CAD name equal to the family table name.
			// Only the first stale match is reported, and the method returns at once.
			if (doc.isTopGeneric() && doc.getCADName().equals(familyTableName)
					&& !VersionControlHelper.isLatestIteration(doc)) {
				EPMDocument latestDoc = (EPMDocument) VersionControlHelper.getLatestIteration(doc, false);
				String docVersion = getObjVersion(doc);
				String latestDocVersion = getObjVersion(latestDoc);
				WTCollection invalidDocuments = new WTHashSet(1);
				invalidDocuments.add(doc);
				getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(invalidDocuments,
						new WTMessage(EPMUploadConflictsRB.class.getName(), "62",
								new String[] { docVersion, latestDocVersion }));
				if (logger.isTraceEnabled()) {
					logger.trace("Found non latest iteration of generic epm document:" + doc + " v." + docVersion);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * This utility method creates a string containing the version and iteration
	 * identifiers values.
	 *
	 * @param vObj
	 *            the Object to be displayed
	 * @return the string constructed
	 */
	private static String getObjVersion(Object vObj) throws WTException {
		try {
			Iterated objectFor = (Iterated) vObj;
			String version = VersionControlHelper.getVersionIdentifier((Versioned) objectFor).getValue();
			String sequence = VersionControlHelper.getIterationIdentifier(objectFor).getValue();
			StringBuffer idValue = new StringBuffer(version);
			// Example: version "A" and iteration "3" give "A.3". A one-off with series value "1"
			// gives "A-1.3". A VersionControlException gives "".
			if ((vObj instanceof OneOffVersioned) && (VersionControlHelper.isAOneOff((OneOffVersioned) vObj))) {
				idValue.append('-');
				idValue.append(((OneOffVersioned) vObj).getOneOffVersionInfo().getIdentifier().getSeries().getValue());
			}
			idValue.append('.');
			idValue.append(sequence);
			return idValue.toString();
		} catch (VersionControlException exc) {
			return "";
		}
	}

	/**
	 * Decides whether organization takes part in CAD name uniqueness. checkConflicts groups new
	 * CAD names by organization in this mode, and execute runs the organization check.
	 */
	public static boolean isOnDemandMode() {
		return CADNameNamespaceHelper.isUniqueInOrganization();
	}

	/**
	 * Reports duplicate CAD names for a set of masters, deduplicated through a WTSet. Uniqueness
	 * objects come from the workspace container, and namespace masters come from
	 * CADNamespaceManager. Non-overridable duplicates are gathered in one list. An overridable
	 * duplicate is reported only when its master is also found in the namespace lookup, and
	 * validateAction runs after each one.
	 */
	private void reportDuplicationConflict(Collection masters, EPMWorkspace workspace, boolean overridable,
			Map<String, EPMNDDocument> docs) throws WTException {

		EPMDocumentMaster master;
		EPMCadnameUniquenessObject uniquenessObj;
		Set cadNames = new HashSet();
		WTSet uniqueMasters = new WTHashSet();
		uniqueMasters.addAll(masters);

		for (Iterator masterIter = uniqueMasters.persistableIterator(); masterIter.hasNext();) {
			master = (EPMDocumentMaster) masterIter.next();
			cadNames.add(master.getCADName());
		}
		Map uniquenessObjects = EPMCadnameUniquenessHelper.getUniquenessObjects(cadNames, workspace.getContainer());

		
		WTSet dupCADNameSpace = CADNamespaceManager.getMasters(cadNames, null);
		if (logger.isDebugEnabled()) {
			logger.debug("Processing documentMasters=" + masters.size() + ", cadNames=" + cadNames.size()
					+ ", objects=" + docs.size() + ", duplicate <CS> namespaces" + dupCADNameSpace.size());
		}

		EPMNonoverridableConflicts conflictsList = null;
		EPMOverridableActions.EPMOverridableActionImpl overConflictsList = null;		
		WTMessage m;
		for (Iterator masterIter = uniqueMasters.persistableIterator(); masterIter.hasNext();) {
			master = (EPMDocumentMaster) masterIter.next();
			uniquenessObj = (EPMCadnameUniquenessObject) uniquenessObjects.get(master.getCADName());
			if (logger.isDebugEnabled()) {
				logger.debug(dupCADNameSpace.contains(master) + ", " + overridable + ", unique master cadName="
						+ master + ":" + master.getCADName() + ", number=" + master.getNumber() + ", name="
						+ master.getName());
			}
			// CS namespace - overridable but not in CS namespace
			if (overridable && !dupCADNameSpace.contains(master))
				continue;
			
			// A null message, for a uniqueness object that is unrestricted and in a workspace,
			// means no conflict is reported for this master.
			m = createDuplicateNameErrorMessage(master, uniquenessObj, overridable);
			if (m == null) {
				continue;
			}
			
			if (!overridable) {
				if (conflictsList == null) {
					conflictsList = getNonOverridableConflicts(EPMUploadNameDuplicationConflictException.class);
				}
				conflictsList.addError(master, m);
			} else {
				if (overConflictsList == null) {
					overConflictsList = getOverridableConflicts(EPMUploadConflictType.UPLOAD_DOCUMENT_NAME_DUPLICATION);
				}
				WTCollection items = new WTArrayList();
				items.add(master);
				overConflictsList.addElements(items,
						new ResolutionType[] { EPMUploadResolutionType.OVERRIDE_DOCUMENT_IN_WORKSPACE }, m);
				overConflictsList.validateAction();
			}
		}
	}

	/**
	 * Picks the message key from the uniqueness state. No object, or a restricted one, gives "65"
	 * if overridable and "60" otherwise, with the master's identity. An object outside a workspace
	 * gives "64" or "59" and adds the container identity and the folder path. An unrestricted
	 * object inside a workspace gives null.
	 */
	private WTMessage createDuplicateNameErrorMessage(EPMDocumentMaster documentMaster, EPMCadnameUniquenessObject cdum,
			boolean overridable) throws WTException {
		WTMessage m = null;
		if (cdum == null || cdum.isRestricted()) {
			String requestedAction = (overridable ? "65" : "60");
			m = new WTMessage(EPMUploadConflictsRB.class.getName(), requestedAction,
					new Object[] { IdentityFactory.getDisplayIdentity(documentMaster) });
		} else if (!cdum.isWorkspace()) {
			Folder folder = (Folder) cdum.getFolder();
			String requestedAction = (overridable ? "64" : "59");
			m = new WTMessage(EPMUploadConflictsRB.class.getName(), requestedAction,
					new Object[] { IdentityFactory.getDisplayIdentity(documentMaster),
							IdentityFactory.getDisplayIdentity(cdum.getContainer()), FolderHelper.getFolderPath(folder) });
		}
		return m;
	}

	/**
	 * Files one error with message "38" per document, under the name-duplication exception class,
	 * so these errors are thrown together with the non-overridable duplicates.
	 */
	private void reportNeedCheckoutConflict(Collection<EPMDocument> checkoutRequired) throws WTException {
		if (checkoutRequired != null && (checkoutRequired.size() > 0)) {
			EPMNonoverridableConflicts conflictsList = getNonOverridableConflicts(EPMUploadNameDuplicationConflictException.class);
			WTMessage m;
			for (EPMDocument doc : checkoutRequired) {
				m = new WTMessage(EPMUploadConflictsRB.class.getName(), "38",
						new Object[] { doc.getDisplayIdentity() });
				conflictsList.addError(doc, m);
			}
		}
	}

	/**
	 * Sorts every neutral document by what the cache holds under its CAD name. A cached document
	 * with the same master, or with no persisted master id, must be modifiable, or it needs a
	 * checkout. A cached document with a different master is a duplicate name, overridable only
	 * when modifiable. An uncached name is grouped by organization and checked against existing
	 * masters, unless the conflict store is in store mode.
	 */
	private void checkConflicts() throws WTException {
		EPMNeutralData nd = getNeutralData();
		if (nd != null && (nd instanceof EPMDocumentNeutralData)) {
			Map docsByCADName = new HashMap();
			Collection documents = ((EPMDocumentNeutralData) nd).getDocuments();
			if (documents != null) {
				Cache cache = getCache();
				Set overDuplicationName = new HashSet();
				Set nonOverDuplicationName = new HashSet();
				Set checkoutRequired = new HashSet();
				CacheDocument cdoc;
				Map cadNameByOrgs = new HashMap();
				WTOrganization nullOrg = WTOrganization.newWTOrganization("null_organization_for_upload_unification");
				for (Object object : documents) {
					EPMNDDocument ndd = (EPMNDDocument) object;
					String cadName = ndd.getCadName();
					cdoc = cache.getCacheDocumentByCADName(cadName);
					docsByCADName.put(cadName, ndd);
					if (cdoc != null) {
						ObjectIdentifier oldMasterId = Cache
								.reference2ObjectId(cdoc.getDocument().getMasterReference());
						ObjectIdentifier newMasterId = ndd.getMasterObjectId();
						// A null master id on the cached document counts as the same master, so
						// only the modifiability check applies.
						if (oldMasterId == null || oldMasterId.equals(newMasterId)) { // current master and ND master
																						// compare
							if (!cdoc.isModifiable()) { // must be modifiable if not will cause upload failure
								checkoutRequired.add((EPMDocument) cdoc.getDocument());
							}
						} else {
							if (!cdoc.isModifiable()) {
								nonOverDuplicationName.add(cdoc.getDocument().getMaster());
							} else {
								overDuplicationName.add(cdoc.getDocument().getMaster());
							}
						}
					} else {
						WTOrganization org = isOnDemandMode() ? ndd.getOrganization() : nullOrg;
						Set cadNames = (Set) cadNameByOrgs.get(org);
						if (cadNames == null) {
							cadNames = new HashSet();
							cadNameByOrgs.put(org, cadNames);
						}
						cadNames.add(cadName);
					}
				}
				if (nonOverDuplicationName.size() > 0) {
					logger.debug("nonOverDuplicationName=" + nonOverDuplicationName.size());
					reportDuplicationConflict(nonOverDuplicationName, getCache().getWorkspace(), false, docsByCADName);
				}
				if (overDuplicationName.size() > 0) {
					logger.debug("overDuplicationName=" + overDuplicationName.size());
					reportDuplicationConflict(overDuplicationName, getCache().getWorkspace(), true, docsByCADName);
				}
				if (checkoutRequired.size() > 0) {
					reportNeedCheckoutConflict(checkoutRequired);
				}
				logger.debug("noObjectsInCacheOrgs=" + cadNameByOrgs.size());
				if (!ConflictStoreHelper.isStoreMode() && cadNameByOrgs.size() > 0) {
					for (Iterator i = cadNameByOrgs.keySet().iterator(); i.hasNext();) {
						WTOrganization uniqueOrg = (WTOrganization) i.next();
						Collection cadNames = (Collection) cadNameByOrgs.get(uniqueOrg);
						// Queries existing masters with these CAD names in the workspace
						// container. Any hit is a non-overridable duplicate, because the document
						// was not found in the cache.
						WTCollection objects = EPMDocumentHelper.getDocumentMastersByCADName(cadNames, null,
								cache.getWorkspace().getContainer(),
								(uniqueOrg.getName().equals("null_organization_for_upload_unification") ? null : uniqueOrg),
								false);
						if (objects != null && objects.size() > 0) {
							reportDuplicationConflict(objects, cache.getWorkspace(), false, docsByCADName);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs six checks that only record non-overridable conflicts. execute raises them afterwards.
	 * The checks that dereference derivedRepSet without a null test expect a non-null collection.
	 */
	private void checkDerivedRepDataConflicts(Collection<EPMNDDerivedRepSet> derivedRepSet, EPMNeutralData nd) throws WTException {
		checkInvalidRepresentationConflict(derivedRepSet);
		checkInvalidRepresentationIdConflict(derivedRepSet);
		checkInvalidOriginalConflict(derivedRepSet, nd);
		checkInvalidOriginalIdConflict(derivedRepSet);
		checkInvalidOriginalForUpdateConflict(derivedRepSet);
		checkForAllImagesInSet(derivedRepSet, nd);
	}

	/**
	 * Every target of a derived representation has to be supplied as a derived document in this
	 * neutral data. The targets that remain get DERIVED_HISTORIES_NOT_DERIVED.
	 */
	private void checkInvalidRepresentationConflict(Collection<EPMNDDerivedRepSet> derivedRepSet) throws WTException {
		if (derivedRepSet != null) {
			WTHashSet result = new WTHashSet();
			Collection reps;
			EPMDocument d;
			for (Iterator psIt = derivedRepSet.iterator(); psIt.hasNext();) {
				reps = ((EPMNDDerivedRepSet) psIt.next()).getDerivedRep();
				for (Iterator repIt = reps.iterator(); repIt.hasNext();) {
					String cadName = ((EPMNDDerivedRepresentation) repIt.next()).getCADName();
					d = cache.getCacheDocumentByCADName(cadName).getDocument();
					result.add(d);
				}
			}
			// representations supplied as derived documents in the neutral data are valid
			if (neutralData != null && (neutralData instanceof EPMDocumentNeutralData)) {
				Collection col = neutralData.getDocuments();
				if (col != null) {
					for (Iterator i = col.iterator(); i.hasNext();) {
						EPMNDDocument doc = (EPMNDDocument) i.next();
						if (doc.isDerived()) {
							result.remove(cache.getCacheDocumentByCADName(doc.getCadName()).getDocument());
						}
					}
				}
			}
			if (result.size() > 0) {
				WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), EPMUploadConflictsRB.DERIVED_HISTORIES_NOT_DERIVED,
						IdentityFactory.getDisplayIdentities(result));
				getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(result, m);
			}
		}
	}

	private void checkInvalidRepresentationIdConflict(Collection<EPMNDDerivedRepSet> derivedRepSet) throws WTException {
		if (derivedRepSet != null) {
			WTHashSet result = new WTHashSet();
			EPMDocument document;
			for (Iterator psIt = derivedRepSet.iterator(); psIt.hasNext();) {
				Collection reps = ((EPMNDDerivedRepSet) psIt.next()).getDerivedRep();
				for (Iterator repIt = reps.iterator(); repIt.hasNext();) {
					EPMNDDerivedRepresentation rep = (EPMNDDerivedRepresentation) repIt.next();
					CacheDocument commonSpaceDocument = cache.getCacheDocumentByCADName(rep.getCADName());
					document = (EPMDocument) commonSpaceDocument.getDocument();
					ObjectIdentifier cobjectIdentifier = PersistenceHelper.getObjectIdentifier(document);
					// Reports a target whose persisted object id differs from the id given in the
					// neutral representation. The check is skipped when either id is null.
					if (cobjectIdentifier != null && rep.getObjectId() != null
							&& !cobjectIdentifier.equals(rep.getObjectId())) {
						result.add(commonSpaceDocument.getDocument());
					}
				}
			}
			if (result.size() > 0) {
				WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "35",
						IdentityFactory.getDisplayIdentities(result));
				getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(result, m);
			}
		}
	}

	/**
	 * Reports with DERIVED_WITHOUT_HISTORIES every neutral document that is marked derived, has no
	 * cached rules, and is not a target in any set.
	 */
	private void checkInvalidOriginalConflict(Collection<EPMNDDerivedRepSet> derivedRepSet, EPMNeutralData nd) throws WTException {
		WTHashSet result = new WTHashSet();
		if (nd != null && (nd instanceof EPMDocumentNeutralData)) {
			WTHashSet derRepSets = new WTHashSet();
			Collection reps;
			for (Iterator psIt = derivedRepSet.iterator(); psIt.hasNext();) {
				reps = ((EPMNDDerivedRepSet) psIt.next()).getDerivedRep();
				for (Iterator repIt = reps.iterator(); repIt.hasNext();) {
					String cadName = ((EPMNDDerivedRepresentation) repIt.next()).getCADName();
					derRepSets.add(cache.getCacheDocumentByCADName(cadName).getDocument());
				}
			}
			Collection col = ((EPMDocumentNeutralData) nd).getDocuments();
			if (col != null) {
				for (Iterator i = col.iterator(); i.hasNext();) {
					EPMNDDocument doc = (EPMNDDocument) i.next();
					CacheDocument cDoc = cache.getCacheDocumentByCADName(doc.getCadName());
					Set rules = cDoc.getDerivedRepRules();
					// a derived image without rules must be one of the representations in the sets
					if (doc.isDerived() && (rules == null || (rules.size() == 0))) {
						if (!derRepSets.contains(cDoc.getDocument())) {
							result.add(cDoc.getDocument());
						}
					}
				}
			}
		}
		if (result.size() > 0) {
			WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), EPMUploadConflictsRB.DERIVED_WITHOUT_HISTORIES,
					IdentityFactory.getDisplayIdentities(result));
			getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(result, m);
		}
	}

	private void checkInvalidOriginalIdConflict(Collection<EPMNDDerivedRepSet> derivedRepSet) throws WTException {
		WTHashSet resultMasters = new WTHashSet();
		WTHashSet resultCADNames = new WTHashSet();
		if (derivedRepSet != null) {
			// compare objectIds
			Collection reps;
			for (Iterator psIt = derivedRepSet.iterator(); psIt.hasNext();) {
				reps = ((EPMNDDerivedRepSet) psIt.next()).getDerivedRep();
				for (Iterator repIt = reps.iterator(); repIt.hasNext();) {
					EPMNDDerivedRepresentation rep = (EPMNDDerivedRepresentation) repIt.next();
					Collection derivedFrom = rep.getDerivedFrom();
					for (Iterator it_rule = derivedFrom.iterator(); it_rule.hasNext();) {
						EPMNDDerivedFrom ndrule = (EPMNDDerivedFrom) it_rule.next();
						EPMDocument ruleSource = null;
						// The source is taken from the cache by iteration id when one is given,
						// and by CAD name otherwise.
						if (ndrule.getIterationObjectId() != null) {
							ruleSource = (EPMDocument) cache
									.getCacheObjectByObjectIdentifier(ndrule.getIterationObjectId())
									.getPersistableObject();
						} else {
							ruleSource = cache.getCacheDocumentByCADName(ndrule.getCADName()).getDocument();
						}
						// Sources whose master id differs from the neutral master id get message
						// "36", and sources whose CAD name differs get "37", each as one batch.
						if (ndrule.getMasterObjectId() != null) {
							ObjectIdentifier cmasterIdentifier = PersistenceHelper.getObjectIdentifier(ruleSource.getMaster());		
							if (!cmasterIdentifier.equals(ndrule.getMasterObjectId()))
								resultMasters.add(ruleSource);
						}
						if (ndrule.getCADName() != null) {
							if (!ruleSource.getCADName().equals(ndrule.getCADName()))
								resultCADNames.add(ruleSource);
						}
					}
				}
			}
		}
		if (resultMasters.size() > 0) {
			WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "36",
					IdentityFactory.getDisplayIdentities(resultMasters));
			getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(resultMasters, m);
		}
		if (resultCADNames.size() > 0) {
			WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "37",
					IdentityFactory.getDisplayIdentities(resultCADNames));
			getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(resultCADNames, m);
		}
	}

	/**
	 * Reports derived representations whose originals being uploaded are older
	 * iterations, on the same branch, than the originals the representation was
	 * previously built from.
	 */
	private void checkInvalidOriginalForUpdateConflict(Collection<EPMNDDerivedRepSet> derivedRepSets) throws WTException {
		if (derivedRepSets != null) {
			WTHashSet derivedDocList = new WTHashSet();
			for (Iterator oItr = derivedRepSets.iterator(); oItr.hasNext();) {
				EPMNDDerivedRepSet derivedRepSet = (EPMNDDerivedRepSet) oItr.next();
				Collection reps = derivedRepSet.getDerivedRep();
				for (Iterator repItr = reps.iterator(); repItr.hasNext();) {
					EPMNDDerivedRepresentation rep = (EPMNDDerivedRepresentation) repItr.next();
					String cadName = rep.getCADName();
					CacheDocument cDoc = cache.getCacheDocumentByCADName(cadName);
					derivedDocList.add(cDoc.getDocument());
				}
			}
			if (derivedDocList.size() > 0) {
				// Expands builtBy from each target to the originals of its existing histories,
				// giving a map from target to the set of previous sources.
				WTKeyedHashMap results = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(derivedDocList,
						EPMDerivedRepHistory.class, "builtBy", null,
						new NavigateCollectors.Endpoints(new WTKeyedHashMap(), false));
				EPMDocument rule_target, rule_from;
				WTHashSet resultDocs = new WTHashSet();
				for (Iterator oItr = derivedRepSets.iterator(); oItr.hasNext();) {
					EPMNDDerivedRepSet derivedRepSet = (EPMNDDerivedRepSet) oItr.next();
					Collection reps = derivedRepSet.getDerivedRep();
					for (Iterator repItr = reps.iterator(); repItr.hasNext();) {
						EPMNDDerivedRepresentation rep = (EPMNDDerivedRepresentation) repItr.next();
						String cadName = rep.getCADName();
						CacheDocument cDoc = cache.getCacheDocumentByCADName(cadName);
						rule_target = (EPMDocument) cDoc.getDocument();
						for (Iterator it_rule = rep.getDerivedFrom().iterator(); it_rule.hasNext();) {
							EPMNDDerivedFrom ndderivedFrom = (EPMNDDerivedFrom) it_rule.next();
							if (ndderivedFrom.getIterationObjectId() != null) {
								rule_from = (EPMDocument) cache
										.getCacheObjectByObjectIdentifier(ndderivedFrom.getIterationObjectId())
										.getPersistableObject();
							} else {
								rule_from = cache.getCacheDocumentByCADName(ndderivedFrom.getCADName()).getDocument();
							}
							Object obj = results.get(rule_target);
							if (obj != null) {
								WTSet tWSet = (WTSet) obj;
								for (Iterator itr = tWSet.persistableIterator(); itr.hasNext();) {
									EPMDocument rule_repTarget = (EPMDocument) itr.next();
									// Only the first previous source on the same master is
									// compared, and the loop breaks after it. Example: a history
									// from iteration 5 and an upload from iteration 3 of the same
									// branch flag the target with "33".
									if (PersistenceHelper.isEquivalent(rule_repTarget.getMaster(), rule_from.getMaster())) {
										if ((VersionControlHelper.getBranchIdentifier(rule_from)) == (VersionControlHelper.getBranchIdentifier(rule_repTarget))) {
											if ((rule_from.getIterationIdentifier().getSeries()).lessThan(rule_repTarget.getIterationIdentifier().getSeries())) {
												resultDocs.add(rule_target);
											}
										}
										break;
									}
								}
							}
						}
					}
				}
				if (resultDocs.size() > 0) {
					WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "33",
							IdentityFactory.getDisplayIdentities(resultDocs));
					getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(resultDocs, m);
				}
			}
		}
	}

	/**
	 * Checks that the images belonging to the same derived representation sets
	 * as the uploaded images are part of the upload as well.
	 */
	private void checkForAllImagesInSet(Collection<EPMNDDerivedRepSet> derivedRepSets, EPMNeutralData nd) throws WTException {
		// Targets are the set representations plus every cached document that is derived in the
		// database but not supplied as derived here.
		WTHashSet builtTargets = new WTHashSet();
		Collection reps;
		for (Iterator psIt = derivedRepSets.iterator(); psIt.hasNext();) {
			reps = ((EPMNDDerivedRepSet) psIt.next()).getDerivedRep();
			CacheDocument cd;
			for (Iterator repIt = reps.iterator(); repIt.hasNext();) {
				String cadName = ((EPMNDDerivedRepresentation) repIt.next()).getCADName();
				cd = cache.getCacheDocumentByCADName(cadName);
				builtTargets.add(cd.getDocument());
			}
		}
		// Requires document neutral data, because the argument is cast without a check.
		EPMDocumentNeutralData ndd = (EPMDocumentNeutralData) nd;
		Collection nncol = ndd.getDocuments();
		if (nncol != null) {
			EPMNDDocument doc;
			CacheDocument cd;
			boolean isDerived, supplied;
			for (Iterator i = nncol.iterator(); i.hasNext();) {
				doc = (EPMNDDocument) i.next();
				cd = cache.getCacheDocumentByCADName(doc.getCadName());
				isDerived = cd.getDocument().isDerived();
				supplied = doc.isDerived();
				if (!supplied && isDerived) {
					builtTargets.add(cd.getDocument());
				}
			}
		}
		// Takes every cached rule, then drops those whose build target is not among the targets
		// above.
		WTHashSet rules = new WTHashSet();
		rules.addAll(cache.getPersistables(new Cache.ClassFilter(EPMDerivedRepRule.class) {
			@Override
			public boolean accept(CacheObject co) throws WTException {

				if (super.accept(co)) {
					EPMDerivedRepRule derivedRepRule = (EPMDerivedRepRule) co.getPersistableObject();
					return true;
				}
				return false;
			}
		}));
		for (Iterator i = rules.persistableIterator(); i.hasNext();) {
			EPMDerivedRepRule rule = (EPMDerivedRepRule) i.next();
			if (!builtTargets.contains(rule.getBuildTarget())) {
				i.remove();
			}
		}
		// get sources for those rules
		HashSet rulesIds = new HashSet();
		// The sources of the remaining rules feed the database expansion below, and their
		// uniqueIDs identify the sets involved.
		WTHashSet sources = new WTHashSet(rules.size(), 2);
		for (Iterator i = rules.persistableIterator(); i.hasNext();) {
			EPMDerivedRepRule rule = (EPMDerivedRepRule) i.next();
			rulesIds.add(new Long(rule.getUniqueID()));
			sources.add(rule.getRoleAObjectRef());
		}
		if (rulesIds.size() <= 0) {
			return; // nothing to do as no rules involved.
		}
		long[] ids = new long[rulesIds.size()];
		int count = 0;
		for (Iterator i = rulesIds.iterator(); i.hasNext();) {
			ids[count++] = ((Long) i.next()).longValue();
		}
		// Restricts the expansion from those sources to rules whose uniqueID is among ids. This
		// finds every image the same sets produce, whether or not it is cached.
		QuerySpec qs = new QuerySpec(EPMDerivedRepRule.class);
		SearchCondition sc = new SearchCondition(EPMDerivedRepRule.class, "uniqueID", ids);
		qs.appendWhere(sc, 0);
		WTKeyedMap results = (WTKeyedMap) EPMSrvStructureHelper.service.expand(sources, EPMDerivedRepRule.class,
				"buildTarget", qs, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(rules.size(), 2), false));
		WTKeyedHashMap forTargets = new WTKeyedHashMap(2);
		// Regroups the rules found by build target.
		for (Iterator i = results.values().iterator(); i.hasNext();) {
			WTSet set = (WTSet) i.next();
			for (Iterator it = set.persistableIterator(); it.hasNext();) {
				EPMDerivedRepRule r = (EPMDerivedRepRule) it.next();
				EPMDocument target = (EPMDocument) r.getBuildTarget();
				WTSet value = (WTSet) forTargets.get(target);
				if (value == null) {
					value = new WTHashSet();
					forTargets.put(target, value);
				}
				value.add(r);
			}
		}

		WTPrincipal wtPrin = SessionHelper.manager.getPrincipal();
		WTSet docs = new WTHashSet();
		for (Iterator i = forTargets.wtKeySet().persistableIterator(); i.hasNext();) {
			EPMDocument rep = (EPMDocument) i.next();
			// Images in one of two checkout states are skipped: originals that the session user
			// has checked out, and working copies the user has not checked out.
			if ((!WorkInProgressHelper.isWorkingCopy(rep)) && WorkInProgressHelper.isCheckedOut(rep, wtPrin)) {
				i.remove();
				continue;
			} else if (WorkInProgressHelper.isWorkingCopy(rep) && !WorkInProgressHelper.isCheckedOut(rep, wtPrin)) {
				i.remove();
				continue;
			}
			// An image that is not in the cache, not part of the upload, or on a different branch
			// than the cached copy is reported with message "39".
			CacheDocument cc = cache.getCacheDocumentByCADName(rep.getCADName());
			if (cc == null) {
				docs.add(rep);
				break;
			}
			if (!cc.isStatusSet(CacheDocument.STATUS_PART_OF_UPLOAD)) {
				docs.add(rep);
				break;
			} else if (cc.isStatusSet(CacheDocument.STATUS_PART_OF_UPLOAD)) {
				// rep version changed - id version does not match
				if (cc.getDocument().getBranchIdentifier() != rep.getBranchIdentifier()) {
					docs.add(rep);
					break;
				}
			}
		}
		if (docs.size() > 0) {
			WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "39",
					IdentityFactory.getDisplayIdentities(docs));
			getNonOverridableConflicts(EPMUploadNonoverridableConflictException.class).addErrors(docs, m);
		}
	}

	private void fixResolution(ConflictType type) {
		MethodContext context = MethodContext.getContext();
		HashMap resolutionsStore = (HashMap) context.get("RESOLUTIONS_STORE");
		if (resolutionsStore == null) {
			resolutionsStore = new HashMap();
			context.put("RESOLUTIONS_STORE", resolutionsStore);
		}
		Vector resolutions = (Vector) resolutionsStore.get(type);
		if (resolutions == null) {
			resolutionsStore.put(type, new Vector());
		}
	}

	/**
	 * Membership in the non-placeholder CAD names of the neutral data. Placeholders return false.
	 */
	public boolean isNDForCADName(String CADName) throws WTException {
		return getNDDocNames().contains(CADName);
	}

	/**
	 * execute and processMember build their upload objects only through these four protected
	 * factories, so a subclass can substitute its own types.
	 */
	protected EPMUploadStandalone createUploadStandalone(EPMNDDocument doc) throws WTException {
		return new EPMUploadStandalone(this, doc);
	}

	protected EPMUploadTopGeneric createUploadTopGeneric(EPMNDFamilyTable nd, EPMNDFamilyTableMember ndm,
			EPMNDDocument doc) throws WTException {
		return new EPMUploadTopGeneric(this, nd, ndm, doc);
	}

	protected EPMUploadGeneric createUploadMiddleGeneric(EPMNDFamilyTable nd, EPMNDFamilyTableMember ndm,
			EPMNDDocument doc, EPMUploadGeneric parent) throws WTException {
		return new EPMUploadGeneric(this, nd, ndm, doc, parent);
	}

	protected EPMUploadInstance createUploadInstance(EPMNDFamilyTable nd, EPMNDFamilyTableMember ndm,
			EPMNDDocument doc, EPMUploadGeneric parent) throws WTException {
		return new EPMUploadInstance(this, nd, ndm, doc, parent);
	}

	/**
	 * Captures the workspace folder, team template and document lifecycle template when first
	 * built. The lifecycle template stays null when the workspace has no document lifecycle.
	 */
	protected static class DocumentOptions {
		private Folder folder;
		private TeamTemplate teamTemplate;
		private LifeCycleTemplate lifeCycleTemplate = null;

		public DocumentOptions(EPMWorkspace workspace) throws WTException {
			if (workspace == null) {
				throw new EPMException("DocumentOptions: workspace in null");
			}
			this.folder = workspace.getFolder();
			this.teamTemplate = workspace.getTeamTemplate();
			LifeCycleTemplateMaster lifeCycleTemplateMaster = workspace.getDocLifeCycle();
			if (lifeCycleTemplateMaster != null) {
				this.lifeCycleTemplate = lifeCycleTemplateMaster.getLifeCycleTemplate();
			}
		}

		public Folder getFolder() {
			return folder;
		}

		public TeamTemplate getTeamTemplate() {
			return this.teamTemplate;
		}

		public LifeCycleTemplate getLifeCycleTemplate() {
			return lifeCycleTemplate;
		}
	}

	/**
	 * A null document gives a null result without touching the cache.
	 */
	protected CacheDocument createCacheDocument(EPMDocument doc) throws WTException {
		CacheDocument result = null;
		if (doc != null) {
			result = getCache().cacheDocument(doc);
		}
		return result;
	}

	/**
	 * Builds an unsaved EPMDocument from the given attributes. A null container falls back to the
	 * workspace container, and a missing authoring application to the default. The folder, team
	 * template and lifecycle come from the workspace's DocumentOptions. A version label is applied
	 * only to a non-persistent document. Configuration subtypes are validated before security
	 * labels are set. Failures are printed and rethrown, with non-WTException causes wrapped in
	 * EPMException.
	 */
	public EPMDocument createNewEPMDocument(String name, String cadName, String number, EPMDocumentType docType,
			EPMDocSubType docSubType, int revisionNumber, boolean verified, EPMAuthoringAppVersion authVersion,
			WTContainer container, WTOrganization org, QuantityUnit quantityUnit, TypeDefinitionReference typeReference,
			boolean isDerived, Map<String, String> labels, String versionLabel, Double lengthScale,
			Integer minimumRequired, Integer maximumAllowed, boolean collapsible, GenericType docGenericType,String description)
			throws WTException {
		EPMDocument result = null;
		getNeutralData();
		Cache cache = getCache();
		DocumentOptions docOptions = getDocumentOptions();
		try {
			if (container == null) {
				EPMWorkspace workspace = (EPMWorkspace) cache.getWorkspace();
				if (workspace != null) {
					container = (WTContainer) workspace.getContainer();
				}
			}
			EPMDocumentType epmDocType = docType;
			EPMAuthoringAppType authoringAppType = null;
			if (authVersion != null) {
				authoringAppType = authVersion.getAuthoringApplication();
			}
			if (authoringAppType == null) {
				authoringAppType = EPMAuthoringAppType.getEPMAuthoringAppTypeDefault();
			}
			result = EPMDocument.newEPMDocument(name, number, authoringAppType, epmDocType, description, quantityUnit, cadName);
			if(docSubType != null) {
				result.setDocSubType(docSubType);
			}
			// A type definition reference is required; use the default soft type when
			// none is given.
			if (typeReference == null && (authoringAppType.toString().equals("ARBORTEXT") || authoringAppType.toString().equals("GRAPHICSEDITOR"))) {
				// The two named authoring application types need an explicit type definition.
				// Every other type falls back to the soft type returned for the new document.
				throw new WTException(" TypeDefinitionReference is NULL for " + authoringAppType + " Document - " + cadName + ".");
			}
			if(typeReference == null ) {
				WTCollection inputs = new WTArrayList(2);
				inputs.add(result);
				typeReference = (TypeDefinitionReference) EPMOperationWrapper.getSoftTypeInfos(inputs).get(result);
			}
			result.setTypeDefinitionReference(typeReference);
			result.setAuthoringAppVersion(authVersion);
			result.setRevisionNumber(revisionNumber);
			result.setVerified(verified);
			FolderHelper.assignLocation((FolderEntry) result, docOptions.getFolder());
			if (container != null) {
				result.setContainer(container);
			}
			if (org != null) {
				result.setOrganization(org);
			}
			TeamTemplate team = docOptions.getTeamTemplate();
			if (team != null) {
				// Both helpers return the document to use from then on, so result is reassigned.
				result = (EPMDocument) TeamHelper.setTeamTemplate(result, team);
			}
			LifeCycleTemplate lifeCycleTemplate = docOptions.getLifeCycleTemplate();
			if (lifeCycleTemplate != null) {
				result = (EPMDocument) LifeCycleHelper.setLifeCycle(result, lifeCycleTemplate);
			}
			if (versionLabel != null && versionLabel.trim().length() != 0
					&& !PersistenceHelper.isPersistent(result)) {
				try {
					// Works on a clone of the document's version series. The master receives the
					// clone's unique series name before the label is assigned.
					MultilevelSeries ms = (MultilevelSeries) VersionControlHelper.getVersionIdentifierSeries(result).clone();
					VersionIdentifier vid = VersionIdentifier.newVersionIdentifier(ms);
					MultilevelSeries series = vid.getSeries();
					result.getMaster().setSeries(series.getUniqueSeriesName());
					VersionControlHelper.assignVersionLabel(result, versionLabel);
				} catch (WTPropertyVetoException ex) {
					throw new WTException(ex);
				} catch (CloneNotSupportedException ex) {
					throw new WTException(ex);
				}
			}
			result.setAttributeContainer(new DefaultAttributeContainer());
			result.setDerived(isDerived);
			result.setLengthScale(lengthScale);
			result.setCollapsible(collapsible);
			if (maximumAllowed != null) {
				result.setMaximumAllowed(maximumAllowed.intValue());
			}
			
			if (minimumRequired != null) {
				result.setMinimumRequired(minimumRequired.intValue());
			}
			
			// A configuration module needs both limits present and equal to 1. For example,
			// minimum 1 and maximum 2 throws with message "53" and the CAD name.
			if (isConfigurableModule(docType, docSubType)
					&& (maximumAllowed == null || maximumAllowed.intValue() != 1 || minimumRequired == null
							|| minimumRequired.intValue() != 1)) {
				WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "53", new String[] { cadName });
				throw new WTException(m);
			}
			if (docGenericType != null) {
				((EPMDocumentMaster) result.getMaster()).setGenericType(docGenericType);
			}

			// Configuration modules and assemblies need the DYNAMIC generic type. A null or any
			// other value throws with message "54".
			if ((isConfigurableModule(docType, docSubType) || isConfigurableAssembly(docType, docSubType)) &&
					(docGenericType == null || !GenericType.DYNAMIC.equals(docGenericType))) {
				WTMessage m = new WTMessage(EPMUploadConflictsRB.class.getName(), "54", new String[] { cadName });
				throw new WTException(m);
			}
			if (labels != null) {
				AccessControlServerHelper.manager.setSecurityLabels(result, labels, false);
			}
		} catch (WTException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EPMException(ex);
		}
		return result;
	}

	/**
	 * docType must be non-null, because equals is called on it. A null subtype returns false.
	 */
	protected static boolean isConfigurableAssembly(EPMDocumentType epmDocType, EPMDocSubType epmDocSubType) {
		if (epmDocType.equals(DOCTYPE_ASSM) && (epmDocSubType != null)){
			if(epmDocSubType.equals(DOCSUBTYPE_CONFIGURATION_ASSEMBLY))
			return true;
		}
		return false;		
	}
	
	protected static boolean isConfigurableModule(EPMDocumentType epmDocType, EPMDocSubType epmDocSubType) {
		if (epmDocType.equals(DOCTYPE_ASSM) && (epmDocSubType != null)){
			if(epmDocSubType.equals(DOCSUBTYPE_CONFIGURATION_MODULE))
			return true;
		}
		return false;		
	}

	/**
	 * Looks up each pick by its first two entries, option name and choice name, using
	 * getMatchingChoices. No match goes to missing and several matches to ambiguous, both stored
	 * per document and type. A single match is stored in pickedChoices under prepareChoiceId of
	 * the whole pick. Documents and types without problems leave no entry in the problem maps.
	 */
	private void prepareChoicesForCaching(Map<EPMDocument, Map<String, Collection<List<String>>>> pendingChoices,
			Map<Option, Set<Choice>> mcsByIdentity, Map<String, Choice> pickedChoices,
			Map<EPMDocument, Map<String, Collection<String[]>>> ambiguousMcsMap,
			Map<EPMDocument, Map<String, Collection<String[]>>> missingMcsMap) throws WTException {
		if (pendingChoices == null || pendingChoices.isEmpty()) {
			return;
		}
		EPMDocument doc;
		Map<String, Collection<List<String>>> pickedByType;
		Map<String, Collection<String[]>> ambiguousByType;
		Map<String, Collection<String[]>> missingByType;
		Collection col, ambiguousList, missingList, choices;
		@SuppressWarnings("rawtypes")
		Map.Entry e;
		for (@SuppressWarnings("rawtypes")
		Iterator it = pendingChoices.entrySet().iterator(); it.hasNext();) {
			e = (Map.Entry) it.next();
			doc = (EPMDocument) e.getKey();
			pickedByType = (Map<String, Collection<List<String>>>) e.getValue();
			ambiguousByType = new HashMap<String, Collection<String[]>>();
			missingByType = new HashMap<String, Collection<String[]>>();
			for (@SuppressWarnings("rawtypes")
			Iterator it2 = pickedByType.entrySet().iterator(); it2.hasNext();) {
				e = (Map.Entry) it2.next();
				String objType = (String) e.getKey();
				col = (Collection) e.getValue();
				ambiguousList = new ArrayList();
				missingList = new ArrayList();
				for (@SuppressWarnings("rawtypes")
				Iterator it3 = col.iterator(); it3.hasNext();) {
					List pick = (List) it3.next();
					choices = getMatchingChoices((String) pick.get(0), (String) pick.get(1), mcsByIdentity);
					if (choices == null || choices.isEmpty()) {
						missingList.add(new String[] { (String) pick.get(0), (String) pick.get(1) });
					} else if (choices.size() > 1) {
						ambiguousList.add(new String[] { (String) pick.get(0), (String) pick.get(1) });
					} else {
						((Map) pickedChoices).put(prepareChoiceId(pick), choices.iterator().next()); // mark for caching
					}
				}
				if (!ambiguousList.isEmpty()) {
					ambiguousByType.put(objType, ambiguousList);
				}
				if (!missingList.isEmpty()) {
					missingByType.put(objType, missingList);
				}
			}
			if (!ambiguousByType.isEmpty()) {
				ambiguousMcsMap.put(doc, ambiguousByType);
			}
			if (!missingByType.isEmpty()) {
				missingMcsMap.put(doc, missingByType);
			}
		}
	}

	/**
	 * Returns quietly when the stored resolution for this document and type is
	 * REMOVE_MISSING_CHOICES. Otherwise it throws an overridable conflict that offers that
	 * resolution and lists the picks. Object types other than DOCUMENT and DEPENDENCY throw a
	 * plain WTException.
	 */
	protected static void processMissingChoices(EPMDocument document, String objectType,
			Collection<String[]> missingChoices) throws WTException {
		if (missingChoices == null || missingChoices.isEmpty()) {
			return;
		}
		EPMUploadConflictType type = null;
		String msgKey = null;
		if (DOCUMENT.equals(objectType)) {
			type = EPMUploadConflictType.DOC_MISSING_CHOICES;
			msgKey = "56";
		} else if (DEPENDENCY.equals(objectType)) {
			type = EPMUploadConflictType.LINK_MISSING_CHOICES;
			msgKey = "58";

		} else {
			throw new WTException("Cannot process ambiguous choices for type: " + objectType);
		}
		ResolutionType rsn = ConflictServerHelper.getResolution(document, type);
		if (rsn == null || !rsn.equals(EPMUploadResolutionType.REMOVE_MISSING_CHOICES)) {
			throw new EPMUploadOverridableConflictException(document, type,
					new ResolutionType[] { EPMUploadResolutionType.REMOVE_MISSING_CHOICES },
					EPMUploadConflictsRB.class.getName(), msgKey,
					new Object[] { prepareConflictMsgParam(missingChoices) });
		}
	}

	/**
	 * Same decision as processMissingChoices, but with the ambiguous conflict types, message keys
	 * "55" and "57", and REMOVE_AMBIGUOUS_CHOICES.
	 */
	private static void processAmbiguousChoices(EPMDocument document, String objectType,
			Collection<String[]> ambiguousChoices) throws WTException {
		if (ambiguousChoices == null || ambiguousChoices.isEmpty()) {
			return;
		}
		EPMUploadConflictType type = null;
		String msgKey = null;
		if (DOCUMENT.equals(objectType)) {
			type = EPMUploadConflictType.DOC_AMBIGUOUS_CHOICES;
			msgKey = "55";
		} else if (DEPENDENCY.equals(objectType)) {
			type = EPMUploadConflictType.LINK_AMBIGUOUS_CHOICES;
			msgKey = "57";
		} else {
			throw new WTException("Cannot process ambiguous choices for type: " + objectType);
		}
		ResolutionType rsn = ConflictServerHelper.getResolution(document, type);
		if (rsn == null || !rsn.equals(EPMUploadResolutionType.REMOVE_AMBIGUOUS_CHOICES)) {
			throw new EPMUploadOverridableConflictException(document, type,
					new ResolutionType[] { EPMUploadResolutionType.REMOVE_AMBIGUOUS_CHOICES },
					EPMUploadConflictsRB.class.getName(), msgKey,
					new Object[] { prepareConflictMsgParam(ambiguousChoices) });
		}
	}

	/**
	 * Joins every entry with "|", so ["Color","Red"] gives "Color|Red", and a pick with an
	 * appended option set key gives three parts. Fewer than two entries throws.
	 */
	protected static String prepareChoiceId(List<String> approved) throws WTException {
		if (approved == null || approved.size() < 2) {
			throw new WTException("Cannot prepare the local choice id as required Option/Choice name info is missing.");
		}
		String id = "";
		for (Iterator it = approved.iterator(); it.hasNext();) {
			if (id.length() > 0) {
				id += "|";
			}
			id += (String) it.next();
		}
		return id;
	}

	/**
	 * Example: [["Color","Red"],["Size","L"]] gives "[Color, Red], [Size, L]". An empty collection
	 * gives "".
	 */
	private static String prepareConflictMsgParam(Collection<String[]> choiceIdentifications) {
		String msgParam = "";
		String[] choiceId;
		for (Iterator it = choiceIdentifications.iterator(); it.hasNext();) {
			if (msgParam.length() > 0) {
				msgParam += ", ";
			}
			choiceId = (String[]) it.next();
			msgParam += "[" + choiceId[0] + ", " + choiceId[1] + "]";
		}
		return msgParam;
	}

	/**
	 * Matches option and choice names case-insensitively across every option in the map. Equal
	 * names under two options therefore produce two matches, which the caller treats as ambiguous.
	 * Any null argument, or an empty map, returns null, which the caller treats as missing.
	 */
	private Collection<Choice> getMatchingChoices(String option, String choice,
			Map<Option, Set<Choice>> mcsByIdentity) {
		if (option == null || choice == null || mcsByIdentity == null || mcsByIdentity.isEmpty()) {
			return null;
		}
		Collection col = new ArrayList();
		Set<Choice> st;
		Choice mc;
		Map.Entry<Option, Set<Choice>> e;
		for (Iterator it = mcsByIdentity.entrySet().iterator(); it.hasNext();) {
			e = (Map.Entry<Option, Set<Choice>>) it.next();
			if (!option.equalsIgnoreCase(((Option)e.getKey()).getName())) {
				continue;
			}
			st = (Set<Choice>) e.getValue();
			for (Iterator ist = st.iterator(); ist.hasNext();) {
				mc = (Choice) ist.next();
				if (choice.equalsIgnoreCase(mc.getName())) {
					col.add(mc);
				}
			}
		}
		return col;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null is not.
	 */
	public static boolean equal(Object id1, Object id2) {
		return (id1 == id2) || (id1 != null && id1.equals(id2));
	}

	// empty strings are treated as null
	public static boolean valuesEqual(Object value1, Object value2) {
		// Example: "" and null compare equal, and "" and " " do not.
		if (value1 instanceof String) {
			if (((String) value1).length() == 0) {
				value1 = null;
			}
		}
		if (value2 instanceof String) {
			if (((String) value2).length() == 0) {
				value2 = null;
			}
		}
		return equal(value1, value2);
	}

	/**
	 * All three arguments must be non-null. Double.equals handles exact matches, including NaN
	 * with NaN. Otherwise the absolute difference has to be strictly below epsilon. Example: 1.0
	 * and 1.0 + 5e-13 with EPSILON gives true, and a difference of exactly 1e-12 gives false.
	 */
	public static boolean valuesEqual(Double d1, Double d2, Double epsilon) {
		if (d1.equals(d2)) {
			return true;
		} else {
			double tolerance = Math.abs(d1.doubleValue() - d2.doubleValue());
			if (tolerance < epsilon.doubleValue()) {
				return true;
			}
		}
		return false;
	}
	
}
