/*
 * Decides, for every path of the given navigation units, whether it is shown, hidden with
 * traversal kept, or substituted, by applying ordered definition rules held in an
 * EPMDefinitionRuleMarkerCache. mark gathers the root assemblies and paths of the batch and
 * initializes the cache on its first call from the external-simplified-rep-to-design links. It
 * then fires each rule through a service-provided delegate, or reuses cached results when a filter
 * instruction targets other rules, and stores the resulting path-to-result-rule maps. Next it
 * walks each path, takes its own result rule or the nearest ancestor's, sets the filtered status
 * and tags, and hands an EPMRuleInfo to every registered tag handler. updateCacheForReMark applies
 * the instruction's add, insert, edit, delete or reorder to the cache before a re-mark; the fields
 * resultRule2DefRule, defNdPath2defRuleIDs and rootAssemblies are rebuilt by each mark call and
 * read by its helpers.
 */
package wt.epm.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepResultRule;
import wt.alternaterep.FilterInstruction;
import wt.alternaterep.RuleOperationType;
import wt.epm.EPMDocument;
import wt.epm.alternaterep.EPMAlternateRepRuleProcessor;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.ResultRulePathInfo;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.annotation.EPMClientAnnotationHelper;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.occurrence.EPMPathToOccurrenceIdEncoder;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.filter.FilteredStatus;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.navigation.AbstractNavigationMarker;
import wt.navigation.NavigationMarkerCache;
import wt.navigation.NavigationMarkerInstruction;
import wt.navigation.NavigationMarkerWorker;
import wt.navigation.NavigationUnit;
import wt.navigation.NavigationUnitChangeListener;
import wt.navigation.PathFinder;
import wt.navigation.QuestionMarkTag;
import wt.navigation.RuleInfo;
import wt.navigation.TagHandler;
import wt.occurrence.PathToOccurrence;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Acts as both marker and marker worker. Besides the per-call fields rebuilt by mark, it keeps
 * definition-rule delegates, the filter instruction, the path finder and the change listener
 * across calls, so one instance carries state from one mark call to the next.
 */
public class EPMDefinitionRuleMarker extends AbstractNavigationMarker implements NavigationMarkerWorker {
	private static final EPMLogger logger = EPMLogger.getLogger(EPMDefinitionRuleMarker.class);

	/**
	 * Stands in for the root node of an assembly, which has no member link of its own, so that
	 * root-level result rules can be keyed in the same path maps as real occurrences. A null
	 * uniqueNDId is the key of the default rule (a definition rule with null scope); ROOTNODEPATH
	 * is the key of a rule scoped to the top node. Keys are compared by value through equals, so a
	 * freshly built key finds an entry stored earlier.
	 */
	static class RootPathToOccurrence implements EPMPathToOccurrence, Evolvable {

		/**
		 * Assembly this root key belongs to; equals dereferences it, so a null root makes equals
		 * return false through its catch.
		 */
		WTReference root = null;
		/**
		 * Within this file only null (default-rule key) or ROOTNODEPATH (top-node key) is passed
		 * in.
		 */
		String uniqueNDId = null;

		/**
		 * Public no-argument constructor lets externalization create an empty instance that
		 * readExternal then fills.
		 */
		public RootPathToOccurrence() {
		}

		/**
		 * Reads the two fields in the same order writeExternal writes them, root first; changing
		 * one method requires the same change in the other.
		 */
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			root = (WTReference) input.readObject();
			uniqueNDId = (String) input.readObject();
		}

		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeObject(root);
			output.writeObject(uniqueNDId);

		}

		/**
		 * Used by mark and its helpers to build both the keys stored in the cache and the keys
		 * used to look them up.
		 */
		RootPathToOccurrence(WTReference root, String uniqueId) throws WTException {
			super();
			this.root = root;
			this.uniqueNDId = uniqueId;
		}

		@Override
		public WTReference getRoot() throws WTException {
			return root;
		}

		@Override
		public String getUniqueNDId() {
			return uniqueNDId;
		}

		@Override
		public String[] getUniqueNDIdSequence() {
			// Null for the default-rule key; a one-element array holding ROOTNODEPATH for the
			// top-node key.
			return uniqueNDId == null ? null : new String[] { EPMMarkerUtility.ROOTNODEPATH };
		}

		@Override
		public long getComponentId() {
			// The root has no member link, so -1 is used, the same component id mark passes to
			// createResultRuleFromDefinition and ResultRulePathInfo for top-node rules.
			return -1;
		}

		@Override
		public long[] getComponentIdSequence() {
			// Mirrors getUniqueNDIdSequence: null for the default-rule key, a single -1 entry for
			// the top-node key.
			return uniqueNDId == null ? null : new long[] { -1 };
		}

		@Override
		public boolean isSubstitute() {
			return false;
		}

		@Override
		public String getOccID() {
			return getUniqueNDId();
		}

		@Override
		public String[] getOccIDSequence() {
			return getUniqueNDIdSequence();
		}

		@Override
		public String getPathIDString() {
			String[] myID = getOccIDSequence();
			// Null for the default-rule key; otherwise the encoder's string for the one-element id
			// sequence.
			return myID == null ? null : EPMPathToOccurrenceIdEncoder.toPathIDString(myID);
		}

		@Override
		public long getPathID() {
			return 0L;
		}

		@Override
		public PathToOccurrence getSubPathToOccurrence() {
			// A root key has no parent path.
			return null;
		}

		@Override
		public Matrix4d getTransform() {
			return null;
		}

		/**
		 * Two keys are equal when their roots are equal and their ids are both null or equal
		 * strings, so the default-rule key and the top-node key of one assembly stay distinct. Any
		 * exception during the comparison is printed and treated as not equal.
		 */
		public boolean equals(Object obj) {
			try {
				boolean result = false;
				if (obj != null && obj instanceof RootPathToOccurrence) {
					if (root.equals(((RootPathToOccurrence) obj).getRoot())) {
						String uniqueID = ((RootPathToOccurrence) obj).getUniqueNDId();
						if (this.uniqueNDId != null && uniqueID != null) {
							result = this.uniqueNDId.equals(uniqueID);
						} else if (this.uniqueNDId == null && uniqueID == null) {
							result = true;
						}
					}
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * A constant hash keeps equal instances on equal hashes, as hash-based maps and sets
		 * require; every instance lands in the same bucket, so lookups are decided by equals.
		 */
		public int hashCode() {
			return 1;
		}

		@Override
		public ClassInfo getClassInfo() throws WTIntrospectionException {
			// No introspection info is offered for this synthetic key.
			return null;
		}

		@Override
		public String getConceptualClassname() {
			return RootPathToOccurrence.class.getName();
		}

		public String toString() {
			return "RootPathToOccurrence >> root=" + root + ", uniqueNDId=" + uniqueNDId;
		}

	}

	/**
	 * Action-type constants resolved once; mark compares result action types with == against them,
	 * while childExcludedByParentRule uses equals.
	 */
	private static final EPMRuleActionType INCLUDE = EPMRuleActionType.toEPMRuleActionType("INCLUDE");
	private static final EPMRuleActionType EXCLUDE = EPMRuleActionType.toEPMRuleActionType("EXCLUDE");
	private static final EPMRuleActionType INCLUDE_THIS_ONLY = EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY");
	private static final EPMRuleActionType SUBSTITUTE = EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE");
	private static final EPMRuleActionType SUBSTITUTE_BY_ENVELOPE = EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE");
	/**
	 * Operation types of a FilterInstruction; updateCacheForReMark dispatches on them, and mark
	 * uses REORDER_RULE and DELETE_RULE to decide that no rule is fired again.
	 */
	private static final RuleOperationType NEW_RULE = RuleOperationType.NEW_RULE;
	private static final RuleOperationType INSERT_RULE = RuleOperationType.INSERT_RULE;
	private static final RuleOperationType EDIT_RULE = RuleOperationType.EDIT_RULE;
	private static final RuleOperationType DELETE_RULE = RuleOperationType.DELETE_RULE;
	private static final RuleOperationType REORDER_RULE = RuleOperationType.REORDER_RULE;
	/**
	 * One delegate per definition rule, created on first use and kept across mark calls; the root
	 * assembly is set on a delegate only when it is created, while the rule id and path finder are
	 * set before each processRule call.
	 */
	private Map<EPMDefinitionRule, ARRuleDelegate> defRuleToDelegateMap = new HashMap<EPMDefinitionRule, ARRuleDelegate>();
	/**
	 * Set by setNavigationMarkerInstruction. When null, mark fires every rule of each root
	 * assembly; when set, mark collects the batch paths and fires only the instruction's rules,
	 * and updateCacheForReMark acts on it.
	 */
	private FilterInstruction filterInstruction = null;
	/**
	 * Dependency type that mark treats as a default-envelope substitute link; such substitutes are
	 * shown only when the parent path has a SUBSTITUTE_BY_ENVELOPE result rule with the
	 * DEFAULT_ENVELOPE representation type.
	 */
	private static final int DEFAULT_ENV_DEP_TYPE = -9;
	private NavigationUnitChangeListener _navUnitChangeListener;
	/**
	 * Set through setPathFinder; used to resolve navigation units for paths in
	 * getIDSpaceNameSequences and processSubstituteComponent, and passed to delegates and tag
	 * handlers.
	 */
	private PathFinder pathFinder = null;
	/**
	 * Result rule to the definition rule that produced it, rebuilt on each mark call; rule infos
	 * read it to name the defining rule, and SUBSTITUTE_BY_ENVELOPE handling reads it to reach the
	 * referenced envelope rule.
	 */
	Map<AlternateRepResultRule, AlternateRepDefinitionRule> resultRule2DefRule = null;
	/**
	 * Scope key to the ids of the definition rules with that scope, in firing order. Keys come
	 * from getScopePathForDefinitionRule and are looked up by getId2DefRuleMap through
	 * getScopePathForPath, so both must build the same string for the same node.
	 */
	Map<String, List<Long>> defNdPath2defRuleIDs = null;
	/**
	 * Root assemblies of the current batch: end nodes of master reference links from ESR units
	 * plus the root of every path. processSubstituteComponent reads its first element.
	 */
	private WTSet rootAssemblies = null;

	/**
	 * Runs in two passes: first every definition rule is fired or its cached results are reused,
	 * then each path gets its status, tags and rule info from the merged cache. The cache must be
	 * an EPMDefinitionRuleMarkerCache, as newMarkerCache returns.
	 */
	@SuppressWarnings({ "unchecked" })
	public <T extends NavigationUnit> void mark(Collection<T> navunits, NavigationMarkerCache cache) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("mark:: >>Processing " + navunits.size() + " NavigationUnit objects");
		}

		long timeStart = 0L;
		if (logger.isTimeDebugEnabled()) {
			timeStart = logger.starttiming("marker " + navunits.size() + " units");
		}

		if (!(cache instanceof EPMDefinitionRuleMarkerCache)) {
			throw new WTException("MarkerCache is not a EPMDefinitionRuleMarkerCache. It is " + cache.getClass().getName());
		}

		EPMDefinitionRuleMarkerCache myCache = (EPMDefinitionRuleMarkerCache) cache;

		// Get the rootAssemblies
		rootAssemblies = new WTHashSet();
		// Filled only while the cache is not yet initialized, with each ESR start node mapped to
		// its design-assembly end node; the cache is initialized from it below.
		WTValuedMap simpRepAndDesignAssems = new WTValuedHashMap();
		// True once any unit in this batch links an ESR to its master assembly; root-level results
		// for default and top-node rules are created only when it is true.
		boolean simpRepMasterFnd = false;
		// Paths of this batch, gathered only under a filter instruction, including both root keys
		// of each master assembly so that cached default and top-node results survive the trimming
		// of cached results below.
		Set allNavUnitPaths = new HashSet();
		resultRule2DefRule = new HashMap<AlternateRepResultRule, AlternateRepDefinitionRule>();
		// Scope key of each path to the unit holding it, handed to EPMSimpleRuleDelegate during
		// processRule; when two paths build the same key the later unit wins.
		Map rootToNavUnitPaths = new HashMap();

		for (NavigationUnit nu : navunits) {

			// Units starting at an external simplified representation carry the reference link to
			// the master assembly, which is added as a root assembly.
			if (((EPMDocument) nu.getStartNode()).getDocSubType() == EPMMarkerUtility.DST_EXT_SIMP_REP) {

				if (logger.isDebugEnabled()) {
					logger.debug("mark::NavigationUnit found with ESR as start node - \n" + nu);
				}

				Set refsSet = nu.getElements(EPMReferenceLink.class, true);
				if (refsSet != null && refsSet.size() > 0) {

					Iterator it = refsSet.iterator();
					while (it.hasNext()) {
						EPMReferenceLink current = (EPMReferenceLink) it.next();
						if (current.getReferenceType() == EPMMarkerUtility.RT_SIMP_REP_MASTER) {
							if (logger.isDebugEnabled()) {
								logger.debug("mark::NavigationUnit has the reference link with type as SIMP_REP_MASTER.");
								logger.debug("mark::Collect the end node as root assembly.");
							}
							rootAssemblies.add(nu.getEndNode());
							simpRepMasterFnd = true;
							if (!myCache.isInitialized()) {
								simpRepAndDesignAssems.put(nu.getStartNode(), nu.getEndNode());
							}
							if (filterInstruction != null) {
								ObjectReference root = ObjectReference.newObjectReference(nu.getEndNode());
								allNavUnitPaths.add(new RootPathToOccurrence(root, null));
								allNavUnitPaths.add(new RootPathToOccurrence(root, EPMMarkerUtility.ROOTNODEPATH));
							}
						}
					}
				}
			}

			// Every path of the unit adds its root, so units whose paths belong to several roots
			// widen rootAssemblies.
			Set<EPMPathToOccurrence> pathToOccurs = nu.getElements(EPMPathToOccurrence.class, true);

			for (EPMPathToOccurrence occ : pathToOccurs) {
				rootAssemblies.add(occ.getRoot());
				if (filterInstruction != null) {
					allNavUnitPaths.add(occ);
				}
				// Key example: root R with unique id sequence {a, b} gives "R|a|b".
				String pathsAsString = getScopePathForPath(occ.getRoot(), occ.getUniqueNDIdSequence());
				rootToNavUnitPaths.put(pathsAsString, nu);
				// Paths whose component id is temporary register the unit's start document as an
				// annotated assembly in the cache.
				recordAnnotatedAssemblies(myCache, occ, nu);
			}
		}

		// Loading the marker cache and mapping ESRoot to Design objects
		if (!myCache.isInitialized()) {
			// The first call must include the ESR-to-design unit; otherwise there is nothing to
			// initialize the cache with and mark fails.
			if (simpRepAndDesignAssems.isEmpty()) {
				throw new WTException(
						"Marker cache cannot be initialized as NavigationUnit from ESR to Design assembly is not sent during first invocation");
			}
			myCache.initialize(simpRepAndDesignAssems);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("mark:: rootAssemblies = " + rootAssemblies);
			logger.debug("mark:: allNavUnitPaths = \n" + allNavUnitPaths);
		}

		// Fetching the definition rule identifiers from the passed FilterInstruction
		Set filterInstRuleIds = null;
		if (filterInstruction != null) {
			// With an instruction, cached results are matched against one assembly's rule ids, so
			// a batch spanning several roots is rejected.
			if (rootAssemblies.size() > 1) {
				// Currently cannot process navigation units which belong to different
				// rootassemblies
				throw new WTException("Passed navigation units should belong to same root assembly.");
			}
			// Only EPMDefinitionRule rules of the instruction count; a rule whose id lands in this
			// set is fired again, all others reuse cached results.
			filterInstRuleIds = new HashSet();
			List<AlternateRepDefinitionRule> filterInstrRules = filterInstruction.getRules();

			if (filterInstrRules != null) {
				Iterator<AlternateRepDefinitionRule> filtrRulesIt = filterInstrRules.iterator();
				while (filtrRulesIt.hasNext()) {
					AlternateRepDefinitionRule alternateRepDefinitionRule = (AlternateRepDefinitionRule) filtrRulesIt.next();
					if (alternateRepDefinitionRule instanceof EPMDefinitionRule) {
						filterInstRuleIds.add(filterInstruction.getRuleIdentifier(alternateRepDefinitionRule));
					}
				}
			}
		}

		EPMDefinitionRule defRule = null;
		EPMResultRule resultRule = null;
		Map path2Rule = null;
		String defNdPathName = null;
		List ruleIdList = null;
		// Rebuilt here so it lists only the rules processed in this call.
		defNdPath2defRuleIDs = new HashMap<String, List<Long>>();

		// Processing and firing the definition rules in the order of the rule ids
		// held by the cache for each root assembly.

		for (Iterator it = rootAssemblies.referenceIterator(); it.hasNext();) {

			WTReference assem = (WTReference) it.next();
			// Rule ids in the order the cache keeps for this assembly; this is the firing order,
			// which add, insert and reorder operations change through updateCacheForReMark.
			List defRules = myCache.getDefinitionRuleIds(assem);

			if (logger.isDebugEnabled()) {
				logger.debug("mark:: assembly = " + assem + ": DefinitionRules = " + defRules);
			}

			for (Iterator defRuleIt = defRules.iterator(); defRuleIt.hasNext();) {

				resultRule = null;
				defRule = null;
				defNdPathName = null;
				ruleIdList = null;
				Long ruleID = (Long) defRuleIt.next();
				defRule = myCache.getDefinitionRule(ruleID);

				if (logger.isDebugEnabled()) {
					logger.debug("\n\nmark::Processing definition rule - \n\truleID: " + ruleID + "\n\tdefRule: " + defRule);
				}

				// Only rules whose rule type is null are processed; others get no scope entry and
				// no results in this call.
				if (defRule.getRuleType() == null) {

					Map results = null;
					Map resultInfo = null;
					String[] scope = defRule.getScope();
					// Example: assembly R with scope {ROOTNODEPATH, a, b} gives "R|a|b" and scope
					// {ROOTNODEPATH} gives "R"; a null scope gives a null key, so all default
					// rules share the null entry.
					defNdPathName = getScopePathForDefinitionRule(assem, scope);

					// Get List<Long> of rule ids
					ruleIdList = defNdPath2defRuleIDs.get(defNdPathName);
					if (ruleIdList == null) {
						ruleIdList = new ArrayList<Long>();
						defNdPath2defRuleIDs.put(defNdPathName, ruleIdList);
					}
					ruleIdList.add(ruleID);

					if (logger.isDebugEnabled()) {
						logger.debug("mark::defNdPath2defRuleIDs - " + defNdPath2defRuleIDs);
					}

					// If a filter instruction is set, the existing rules are not fired
					// again; their results are fetched from cache instead.
					// Only the rules of the instruction are fired, and none of them
					// for reorder and delete operations.
					if (filterInstruction != null && (!filterInstRuleIds.contains(ruleID) || REORDER_RULE == filterInstruction.getOperationType()
							|| DELETE_RULE == filterInstruction.getOperationType())) {

						if (logger.isDebugEnabled()) {
							logger.debug("mark::Fetch the result rules from cache.");
						}

						// Cached results may cover paths outside this batch; only paths present in
						// this batch are kept, so the bookkeeping below stays within the current
						// units.
						results = myCache.getResultRulesForDefRule(assem, ruleID);

						// Delete the entries from the results map for the paths that are not
						// present in allNavUnitPaths set.
						if (results != null && !results.isEmpty()) {
							Map filteredResults = new HashMap();
							for (Iterator pathIt = results.keySet().iterator(); pathIt.hasNext();) {
								PathToOccurrence pathToOcc = (PathToOccurrence) pathIt.next();
								if (allNavUnitPaths.contains(pathToOcc)) {
									filteredResults.put(pathToOcc, results.get(pathToOcc));
								}
							}
							results = filteredResults;
						}
					} else {

						try {

							// A null scope is the default rule, stored under the default root key
							// with isDefault true. The continue skips the bookkeeping after the
							// branch, so this result is not entered in resultRule2DefRule and gets
							// no path info, and rule infos for it carry no definition rule.
							if (scope == null) {

								if (simpRepMasterFnd) {
									if (logger.isDebugEnabled()) {
										logger.debug("mark::Creating default result rule. ActionType: " + defRule.getActionType());
									}
									// Create the default result rule for root node
									resultRule = EPMMarkerUtility.createResultRuleFromDefinition(defRule, null, null, null);
									results = new HashMap(1);
									results.put(new RootPathToOccurrence(assem, null), resultRule);
									myCache.addResult(assem, ruleID, results, null, true);
								}

								continue;
							}

							// Process the rule based on type
							String defRuleType = EPMAlternateRepRuleProcessor.getDefinitionRuleType(defRule);
							if (logger.isDebugEnabled()) {
								logger.debug("mark::defRuleType - " + defRuleType);
							}

							// A rule scoped exactly to the top node and with no definition rule
							// type is stored under the top-node root key.
							if (defRuleType == null && scope.length == 1 && EPMMarkerUtility.ROOTNODEPATH.equals(scope[0])) {

								if (simpRepMasterFnd) {
									if (logger.isDebugEnabled()) {
										logger.debug("mark::Creating rule for top node. ActionType: " + defRule.getActionType());
									}

									// Create the result rule for the defRule
									resultRule = EPMMarkerUtility.createResultRuleFromDefinition(defRule, Integer.valueOf(-1), null, EPMMarkerUtility.ROOTNODEPATH);
									results = new HashMap(1);
									resultInfo = new HashMap(1);
									RootPathToOccurrence rootPathToOccurrence = new RootPathToOccurrence(assem, EPMMarkerUtility.ROOTNODEPATH);
									results.put(rootPathToOccurrence, resultRule);

									// One-element arrays: ROOTNODEPATH as unique id, -1 as
									// component id and a null identifier space name, the same
									// shape getIDSpaceNameSequences returns for a root key.
									resultInfo.put(rootPathToOccurrence,
											new ResultRulePathInfo(new String[] { EPMMarkerUtility.ROOTNODEPATH }, new Integer[] { Integer.valueOf(-1) }, new String[] { null }));
									myCache.addResult(assem, ruleID, results, resultInfo, false);
								}

								continue;
							}

							// Inner cache for this rule and rule type, passed to processRule.
							EPMRuleCache ruleCache = myCache.getInnerCache(defRule, defRuleType);
							ARRuleDelegate delegate = defRuleToDelegateMap.get(defRule);

							// The delegate comes from the service provider keyed by the rule type
							// and rule; an existing delegate keeps the root assembly it was
							// created with.
							if (delegate == null) {
								delegate = (ARRuleDelegate) DefaultServiceProvider.getService(ARRuleDelegate.class, defRuleType, defRule);
								delegate.setRootAssembly(assem);
								defRuleToDelegateMap.put(defRule, delegate);
							}

							// The path map is set only for the duration of processRule and cleared
							// in finally, so the delegate holds no reference to this batch
							// afterwards, even when processRule throws.
							try {
								delegate.setRuleID(ruleID);
								delegate.setPathFinder(pathFinder);
								if (delegate instanceof EPMSimpleRuleDelegate) {
									((EPMSimpleRuleDelegate) delegate).setPathMap(rootToNavUnitPaths);
								}
								results = (Map) delegate.processRule((Collection<NavigationUnit>) (Collection) navunits, defRule, ruleCache);
								if (logger.isDebugEnabled()) {
									logger.debug("mark::Delegate returned path2Rule - " + results);
								}
							} finally {
								if (delegate instanceof EPMSimpleRuleDelegate) {
									((EPMSimpleRuleDelegate) delegate).setPathMap(null);
								}
							}
						} catch (WTPropertyVetoException wpe) {
							// Property veto failures from rule processing surface as WTException.
							throw new WTException(wpe);
						}
					}

					if (logger.isDebugEnabled()) {
						logger.debug("mark::Result rule created - " + results);
					}

					// Results from either branch land here. isDefaultRule can be true only on the
					// cache-reuse branch, because the firing branch continues past this block for
					// a null scope.
					if (results != null && !results.isEmpty()) {
						boolean isDefaultRule = (scope == null);
						// Fill the resultRule2DefRule map
						addResultRuleToDefRule(results.values(), defRule, resultRule2DefRule);

						// Process the result rule returned by each defination rule.
						resultInfo = new HashMap();
						String[] nameSequence = null;
						// Each result path gets its unique id sequence, component id path and
						// identifier space names, stored beside the result in the cache.
						for (Iterator pathIt = results.keySet().iterator(); pathIt.hasNext();) {
							EPMPathToOccurrence pathToOccurrence = (EPMPathToOccurrence) pathIt.next();
							// Resolves navigation units through the path finder, so mark fails
							// here when no path finder was set.
							nameSequence = getIDSpaceNameSequences(pathToOccurrence);
							resultInfo.put(pathToOccurrence,
									new ResultRulePathInfo(EPMMarkerUtility.getUniqueNDIDSeq(pathToOccurrence), EPMMarkerUtility.getComponentIDPath(pathToOccurrence),
											nameSequence));
						}
						// Cache the result
						myCache.addResult(assem, ruleID, results, resultInfo, isDefaultRule);
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("mark::Iterate over the passed navigation units to mark the filtered status.");
		}

		// End: Processing and firing the definition rules

		// Iterate over the passed navigation units to process the paths
		EPMPathToOccurrence parentPath = null;
		EPMResultRule ancestorRule = null;
		FilteredStatus filteredStatus = null;
		EPMResultRule result = null;

		// Path-to-result-rule map from the cache after all rules are processed; the status pass
		// and processSubstituteComponent look rules up in it.
		path2Rule = myCache.getPath2RuleMap();
		if (logger.isDebugEnabled()) {
			logger.debug("mark::Cache returned allPath2Rule - " + path2Rule);
		}

		// Set the filtered status and Rule on each path of the navigation unit
		Map id2DefRuleMap = null;
		for (NavigationUnit unit : navunits) {

			if (logger.isDebugEnabled()) {
				logger.debug("\n\nmark::Processing navigation unit - \n" + unit);
			}

			// A child reads its parent's status from the cache, so a parent marked earlier, in
			// this batch or a previous call, drives the child.
			Set<EPMPathToOccurrence> pathToOccurrences = unit.getElements(EPMPathToOccurrence.class, true);
			for (EPMPathToOccurrence pathToOccur : pathToOccurrences) {

				filteredStatus = null;
				ancestorRule = null;
				result = null;

				if (logger.isDebugEnabled()) {
					logger.debug("mark::Processing path - " + pathToOccur);
				}

				// Checking if the current path is filtered by navigation filter
				if (unit.getFilteredStatus(pathToOccur) == FilteredStatus.FILTERED) {

					if (logger.isDebugEnabled()) {
						logger.debug("mark::Current path is FILTERED, so create an EXCLUDE rule and continue.");
					}

					Map rules = new HashMap();
					Map ruleInfos = new HashMap();
					try {
						result = EPMResultRule.newEPMResultRule(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"), null, EPMMarkerUtility.getComponentID(pathToOccur),
								pathToOccur.getUniqueNDId());
						// The EXCLUDE result carries the representation cached for the path's root
						// and is flagged as defined.
						result.setRepresentationReference(myCache.getRepresentation(pathToOccur.getRoot()));
						result.setDefined(true);
						rules.put(pathToOccur, result);
						String[] nameSequence = getIDSpaceNameSequences(pathToOccur);
						ruleInfos.put(pathToOccur, new ResultRulePathInfo(EPMMarkerUtility.getUniqueNDIDSeq(pathToOccur), EPMMarkerUtility.getComponentIDPath(pathToOccur),
								nameSequence));
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					myCache.setFilteredStatus(pathToOccur, FilteredStatus.FILTERED);
					// Stored with null assembly and rule id, so it is not tied to any definition
					// rule.
					myCache.addResult(null, null, rules, ruleInfos, false);
					continue;
				}

				// Fetch the MemberLink for current path
				Set pathParents = unit.getParnts(pathToOccur, EPMMemberLink.class, true);
				Iterator pathParentsIt = pathParents.iterator();
				EPMMemberLink memLink = (EPMMemberLink) pathParentsIt.next();
				if (memLink == null) {
					throw new WTException("Member link not found for the following path: " + pathToOccur);
				}

				// -- substitute component related
				boolean substituteMember = false;

				// For substitute links the status is decided here; the rule info later comes from
				// the nearest ancestor rule when the path has none of its own.
				if (memLink.isSubstitute()) {
					substituteMember = true;

					// Example: a parent result SUBSTITUTE_BY_ENVELOPE with DEFAULT_ENVELOPE gives
					// NOT_FILTERED; any other parent rule, or none, gives
					// FILTERED_RETAIN_TRAVERSE.
					if (memLink.getDepType() == DEFAULT_ENV_DEP_TYPE) {
						if (logger.isDebugEnabled()) {
							logger.debug("mark :: Found link with default envelope :: link.DepType() :: " + DEFAULT_ENV_DEP_TYPE);
						}

						EPMPathToOccurrence parentPathToOccurrence = (EPMPathToOccurrence) pathToOccur.getSubPathToOccurrence();
						EPMResultRule parentResultRule = (EPMResultRule) path2Rule.get(parentPathToOccurrence);

						if (parentResultRule != null && (parentResultRule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE"))
								&& (parentResultRule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("DEFAULT_ENVELOPE"))) {
							filteredStatus = FilteredStatus.NOT_FILTERED;
							if (logger.isDebugEnabled()) {
								logger.debug("mark :: setting filter status as :: " + filteredStatus
										+ " as substitute by default envelope rule found on parent path :: " + parentPathToOccurrence);
							}
						} else {
							filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
							if (logger.isDebugEnabled()) {
								logger.debug("mark :: setting filter status as :: " + filteredStatus
										+ " as substitute by default envelope rule not found on parent path :: " + parentPathToOccurrence);
							}
						}
					} else {

						if (logger.isDebugEnabled()) {
							logger.debug("mark::Substitute component path: " + pathToOccur + " found for memberlink : " + memLink);
						}

						// The path is recorded as processed before checking activation. If a
						// SUBSTITUTE rule handled later names this path, that handling finds it
						// processed and calls processSubstituteComponent to switch it to
						// NOT_FILTERED; if the rule came first, the path is already active here.
						String uniqueNDPath = EPMMarkerUtility.getUniqueNDIDPath(pathToOccur);
						myCache.addProcessedSubstitutePath(uniqueNDPath);

						if (myCache.isActiveSubstitutePath(uniqueNDPath)) {
							if (logger.isDebugEnabled()) {
								logger.debug("mark::Active substitute component found.");
							}
							filteredStatus = FilteredStatus.NOT_FILTERED;
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("mark::Inactive substitute component found.");
							}
							// Marking the inactive substitute path as FILTERED_RETAIN_TRAVERSE (using ? mark)
							filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
						}
					}
				}
				// -- substitute component related

				// Fetch the result rule of the current path from the cache
				result = (EPMResultRule) path2Rule.get(pathToOccur);
				boolean fromAncestor = false;

				if (result == null) {
					fromAncestor = true;
				}

				if (substituteMember) {
					// Substitute components without a result rule of their own
					// take the rule of their ancestor
					if (logger.isDebugEnabled()) {
						logger.debug("mark::substituteMember path");
					}
					if (fromAncestor) {
						ancestorRule = getAncestorRule(pathToOccur, path2Rule);
					}

				} else {

					if (result != null) {

						if (logger.isDebugEnabled()) {
							logger.debug("mark::Result rule found in cache, so mark the appropriate filtered status on navigation unit.");
						}

						EPMRuleActionType resultActionType = result.getActionType();

						// INCLUDE and INCLUDE_THIS_ONLY show the path; the effect of
						// INCLUDE_THIS_ONLY on children is applied when the children look up their
						// nearest rule.
						if (resultActionType == INCLUDE || resultActionType == INCLUDE_THIS_ONLY) {

							filteredStatus = FilteredStatus.NOT_FILTERED;

						} else if (resultActionType == EXCLUDE) {

							filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;

						} else if (resultActionType == SUBSTITUTE) {

							filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;

							String componentId = result.getSubstituteNDId();

							if (componentId != null) {
								// Example: substitute id c7 activates the path string of
								// {ROOTNODEPATH, c7} and, if that path was already processed,
								// processSubstituteComponent looks up occurrence {c7}.
								String path = EPMMarkerUtility
										.getPathAsString(new String[] { EPMMarkerUtility.ROOTNODEPATH, componentId });

								myCache.addActiveSubstitutePath(path);

								if (myCache.isSubstitutePathProcessed(path)) {
									// process and change filtered status place holders
									processSubstituteComponent(new String[] { componentId }, path2Rule, pathFinder, myCache);
								}
							}
						} else if (resultActionType == SUBSTITUTE_BY_ENVELOPE) {
							// For envelope substitution the envelope comes from the definition
							// rule referenced by the defining rule of this result; a missing link
							// at any step fails mark.
							if (result.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")) {

								filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;

								AlternateRepDefinitionRule rule = (AlternateRepDefinitionRule) resultRule2DefRule.get(result);
								EPMDefinitionRule defrule = null;

								if (rule == null) {
									throw new WTException("Substitute definition rule not found for the result rule with path: " + pathToOccur);
								}

								defrule = ((EPMDefinitionRule) rule).getReferencedRule();

								if (defrule == null) {
									throw new WTException("Envelope definition rule not found for the substitute result rule with path: " + pathToOccur);
								}

								String[] definitionRulePath = defrule.getScope();
								if (definitionRulePath == null) {
									throw new WTException("Scope for envelope definition rule is null");
								}

								String path = EPMMarkerUtility.getPathAsString(definitionRulePath);

								myCache.addActiveSubstitutePath(path);

								if (myCache.isSubstitutePathProcessed(path)) {
									// process and change filtered status place holders
									processSubstituteComponent(Arrays.copyOfRange(definitionRulePath, 1, definitionRulePath.length), path2Rule, pathFinder, myCache);
								}

							} else if (result.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("DEFAULT_ENVELOPE")) {
								filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
							}

						} else {
							// Any other action type aborts the whole mark call.
							throw new WTException("Cannot set FILTERED_STATUS for rule with action type: " + resultActionType);
						}

					} else {

						if (logger.isDebugEnabled()) {
							logger.debug("mark:: Result rule not found in cache, so find the parent path.");
						}

						// With no result of its own, a non-substitute path inherits from the
						// nearest ancestor with a rule, or from the root node rule.
						parentPath = (EPMPathToOccurrence) pathToOccur.getSubPathToOccurrence();
						if (logger.isDebugEnabled()) {
							logger.debug("mark:: parentPath - " + parentPath);
						}

						if (parentPath == null) {

							if (logger.isDebugEnabled()) {
								logger.debug("mark:: parentPath is NULL, so fetch the rule for root node.");
							}

							// For a top-level path the root rule is the top-node rule, else the
							// default rule; example: a root INCLUDE_THIS_ONLY rule hides every
							// top-level path with traversal kept.
							ancestorRule = getRootResultRule(pathToOccur, path2Rule);

							if (logger.isDebugEnabled()) {
								logger.debug("mark:: parent(root node) rule is " + ancestorRule.getActionType());
							}

							if (childExcludedByParentRule(ancestorRule)) {
								if (logger.isDebugEnabled()) {
									logger.debug("mark:: child is excluded by parent rule.");
								}
								filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
							} else {
								filteredStatus = FilteredStatus.NOT_FILTERED;
							}
						} else {

							if (logger.isDebugEnabled()) {
								logger.debug("mark:: parentPath is NOT NULL, so fetch the parent rule from cache.");
							}

							// The parent's recorded status is the starting point, so a hidden
							// parent keeps its children hidden; below it is only ever overridden
							// toward FILTERED_RETAIN_TRAVERSE, never toward NOT_FILTERED.
							filteredStatus = myCache.getFilteredStatus(parentPath);
							ancestorRule = (EPMResultRule) myCache.getRule(parentPath);

							if (ancestorRule == null) {

								if (logger.isDebugEnabled()) {
									logger.debug("mark::parentRule is NULL, so determine the representationType from ancestor parentRule.");
								}

								// Walks up through sub-paths until the cache has a rule for one,
								// falling back to the root rule below when the walk runs out.
								while (parentPath != null) {

									parentPath = (EPMPathToOccurrence) parentPath.getSubPathToOccurrence();
									ancestorRule = (EPMResultRule) myCache.getRule(parentPath);

									if (ancestorRule != null) {
										if (logger.isDebugEnabled()) {
											logger.debug("mark::parentRule found in cache for path - " + parentPath);
										}
										break;
									}
								}

								if (ancestorRule == null) {

									if (logger.isDebugEnabled()) {
										logger.debug("mark::No parent rule found in cache. Fetching the rule for root node.");
									}

									ancestorRule = getRootResultRule(pathToOccur, path2Rule);
								}

								// Any excluding ancestor rule forces FILTERED_RETAIN_TRAVERSE
								// whatever the parent's status was.
								if (childExcludedByParentRule(ancestorRule)) {

									if (logger.isDebugEnabled()) {
										logger.debug("mark:: Child excluded by parent rule.");
									}
									filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
								}

							} else {

								if (logger.isDebugEnabled()) {
									logger.debug("mark::parentRule is NOT NULL.");
								}
								if (childExcludedByParentRule(ancestorRule)) {
									if (logger.isDebugEnabled()) {
										logger.debug("mark:: child excluded by parent rule.");
									}
									filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
								}
							}
						}
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("mark:: Final filteredStatus = " + filteredStatus);
				}
				// Tags and status are set on the unit first, then recorded in the cache so that
				// children processed later read this status.
				setFilteredStatus(unit, pathToOccur, filteredStatus, myCache);

				myCache.setFilteredStatus(pathToOccur, filteredStatus);

				// Lists every definition rule whose scope is exactly this path, or null when there
				// is none, independent of which rule decided the status.
				id2DefRuleMap = getId2DefRuleMap(pathToOccur.getRoot(), pathToOccur.getUniqueNDIdSequence(), myCache);
				// An inherited rule is reported without a definition rule; an own rule is reported
				// with the definition rule that produced it.
				RuleInfo ruleInfo = new EPMRuleInfo(fromAncestor ? ancestorRule : result, fromAncestor ? null : resultRule2DefRule.get(result), id2DefRuleMap,
						fromAncestor);
				setTag(unit, pathToOccur, pathFinder, ruleInfo);
			}

			// start node of nav unit is an external simplified representation
			if (((EPMDocument) unit.getStartNode()).getDocSubType() == EPMMarkerUtility.DST_EXT_SIMP_REP) {

				Set refsSet = unit.getElements(EPMReferenceLink.class, true);
				if (refsSet != null && refsSet.size() > 0) {
					for (Iterator it = refsSet.iterator(); it.hasNext();) {
						EPMReferenceLink current = (EPMReferenceLink) it.next();
						if (current.getReferenceType() == EPMMarkerUtility.RT_SIMP_REP_MASTER) {
							// set the filter status and rule on root node

							if (logger.isDebugEnabled()) {
								logger.debug("mark:: Set the filteredStatus on root node.");
							}

							ObjectReference assemblyReference = ObjectReference.newObjectReference((EPMDocument) unit.getEndNode());
							RootPathToOccurrence rootPathToOccurrence = new RootPathToOccurrence(assemblyReference, EPMMarkerUtility.ROOTNODEPATH);
							// Rule for the root node. Not the default rule.
							result = (EPMResultRule) path2Rule.get(rootPathToOccurrence);

							boolean isDefaultRule = false;

							if (result == null) {
								// Get the default result rule
								rootPathToOccurrence = new RootPathToOccurrence(assemblyReference, null);
								result = (EPMResultRule) path2Rule.get(rootPathToOccurrence);
								if (result == null) {
									throw new WTException("Default result rule not found in cache.");
								}
								isDefaultRule = true;
							}

							filteredStatus = null;

							if (result.getActionType() == EPMRuleActionType.toEPMRuleActionType("EXCLUDE")) {
								filteredStatus = FilteredStatus.FILTERED_RETAIN_TRAVERSE;
							} else {
								filteredStatus = FilteredStatus.NOT_FILTERED;
							}

							if (logger.isDebugEnabled()) {
								logger.debug("mark:: root node filteredStatus = " + filteredStatus);
							}

							// The target is the document, not a path, so setFilteredStatus adds an
							// update-path tag only when the status is FILTERED_RETAIN_TRAVERSE.
							setFilteredStatus(unit, unit.getEndNode(), filteredStatus, myCache);

							// A null sequence makes the key the assembly string alone, which
							// matches rules with scope {ROOTNODEPATH}.
							id2DefRuleMap = getId2DefRuleMap(assemblyReference, null, myCache);
							RuleInfo ruleInfo = new EPMRuleInfo(result, isDefaultRule ? null : resultRule2DefRule.get(result), id2DefRuleMap, isDefaultRule);
							if (logger.isDebugEnabled()) {
								logger.debug("Calling taghandlers on root node");
							}
							setTag(unit, unit.getEndNode(), pathFinder, ruleInfo);
						}
					}
				}
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("\n\n\n################ PRINTING FILTERED NUs ##################");
			EPMMarkerUtility.printNavigationUnits((Collection) navunits);
			logger.trace("\n\n################ EXITING MARKER ##################");
		}

		// Elapsed time is added to a total kept in the cache across calls.
		if (logger.isTimeDebugEnabled()) {
			logger.elapsedTime("marker " + navunits.size() + " units", timeStart);
			myCache.addCumulativeTimeInFilter(System.currentTimeMillis() - timeStart);
			logger.timedebug("marker Cumulative Elapsed time: " + myCache.getCumulativeTimeInFilter());
		}

	}

	/**
	 * Switches a substitute component that was hidden before its activating rule was seen. It
	 * finds the path whose occurrence id sequence equals path exactly, marks it NOT_FILTERED in
	 * its unit and the cache, finds its own or nearest ancestor rule, collects ENABLED_ENVELOPE
	 * rules scoped to it, and calls the tag handlers. Nothing happens when no such path or unit is
	 * found.
	 */
	private void processSubstituteComponent(String[] path, Map<PathToOccurrence, AlternateRepResultRule> path2Rule, PathFinder pathfinder,
			EPMDefinitionRuleMarkerCache myCache) throws WTException {
		List paths = pathfinder.getPathToOccurrenceByOccurrenceIdentifier(path, true);
		EPMPathToOccurrence pathToOccurrence = null;
		if (paths != null && !paths.isEmpty()) {
			Iterator i = paths.iterator();
			while (i.hasNext()) {
				PathToOccurrence pathToOccurrence1 = (PathToOccurrence) i.next();
				// Only an exact match of the whole sequence is used, so a lookup returning several
				// paths cannot mark the wrong one.
				if (Arrays.equals(pathToOccurrence1.getOccIDSequence(), path)) {
					pathToOccurrence = (EPMPathToOccurrence) pathToOccurrence1;
					break;
				}
			}
		}

		if (pathToOccurrence != null) {
			NavigationUnit nu = pathfinder.getNavigationUnitByPathToOccurrence(pathToOccurrence);
			if (nu != null) {
				setFilteredStatus(nu, pathToOccurrence, FilteredStatus.NOT_FILTERED, myCache);
				myCache.setFilteredStatus(pathToOccurrence, FilteredStatus.NOT_FILTERED);
				AlternateRepResultRule rule = myCache.getRule(pathToOccurrence);
				// Find all definition rules that will affect this envelope.
				String substitutePath = EPMMarkerUtility.getUniqueNDIDPath(pathToOccurrence);
				boolean fromAncestor = false;

				// The fallback tries only the top-node key, so rule is null when no ancestor or
				// top-node rule exists.
				if (rule == null) {

					EPMPathToOccurrence parentPath = pathToOccurrence;
					WTReference root = parentPath.getRoot();
					fromAncestor = true;
					while (parentPath != null) {
						// Trying the next parent path
						parentPath = (EPMPathToOccurrence) parentPath.getSubPathToOccurrence();
						rule = (EPMResultRule) myCache.getRule(parentPath);
						if (rule != null) {
							break;
						}
					}

					if (rule == null) {
						if (logger.isDebugEnabled()) {
							logger.debug("mark::No parent rule found in cache. Fetching the rule for root node.");
						}
						rule = myCache.getRule(new RootPathToOccurrence(root, EPMMarkerUtility.ROOTNODEPATH));
					}
				}

				Map id2DefRuleMap = new HashMap();

				// Rule ids come from the first root assembly collected by the current mark call.
				List defRuleIds = myCache.getDefinitionRuleIds((WTReference) rootAssemblies.referenceIterator().next());
				EPMDefinitionRule enabledEnvelopeRule = null;
				for (Iterator defRuleIt = defRuleIds.iterator(); defRuleIt.hasNext();) {
					Long ruleID = (Long) defRuleIt.next();
					EPMDefinitionRule defRule = myCache.getDefinitionRule(ruleID);
					if (defRule.getActionType() == EPMRuleActionType.toEPMRuleActionType("ENABLED_ENVELOPE")) {
						// Matches when the rule's scope path equals this substitute's unique-ND
						// path string; each match is listed in id2DefRuleMap, and the last match
						// is reported as the defining rule.
						if (substitutePath.equals(EPMMarkerUtility.getScopePath(defRule.getScope()))) {
							enabledEnvelopeRule = defRule;
							id2DefRuleMap.put(ruleID, enabledEnvelopeRule);
						}
					}
				}

				RuleInfo ruleInfo = new EPMRuleInfo(rule, enabledEnvelopeRule, id2DefRuleMap, fromAncestor);

				setTag(nu, pathToOccurrence, pathfinder, ruleInfo);
			}
		}
	}

	/**
	 * Each tag handler registered on the marker receives the same unit, target and rule info; the
	 * target may be a path or a document.
	 */
	private void setTag(NavigationUnit navUnit, Object memberLink, PathFinder pathfinder, RuleInfo ruleInfo) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("setTag::unit - " + navUnit);
			logger.debug("setTag::object - " + memberLink);
			logger.debug("setTag::ruleInfo - " + ruleInfo);
		}
		for (TagHandler handler : registeredTagHandlers) {
			handler.setTag(navUnit, memberLink, pathfinder, ruleInfo);
		}
	}

	/**
	 * Example: root R and sequence {a, b} look up "R|a|b". Returns null when no rule has that
	 * scope, otherwise an unmodifiable map from id to definition rule.
	 */
	private Map<Long, AlternateRepDefinitionRule> getId2DefRuleMap(WTReference root, String[] pathSequence, EPMDefinitionRuleMarkerCache cache) throws WTException {
		List ruleIdList = (List) defNdPath2defRuleIDs.get(getScopePathForPath(root, pathSequence));
		Map id2DefRuleMap = null;
		if (ruleIdList != null && ruleIdList.size() > 0) {
			id2DefRuleMap = new HashMap();

			for (Iterator it = ruleIdList.iterator(); it.hasNext();) {
				Long id = (Long) it.next();
				EPMDefinitionRule rule = cache.getDefinitionRule(id);
				id2DefRuleMap.put(id, rule);
			}
			id2DefRuleMap = Collections.unmodifiableMap(id2DefRuleMap);
		}
		return id2DefRuleMap;
	}

	/**
	 * Each result rule maps to the one definition rule; a result rule already present is
	 * overwritten by a later rule.
	 */
	private void addResultRuleToDefRule(Collection<AlternateRepResultRule> rules, EPMDefinitionRule defRule, Map<AlternateRepResultRule, AlternateRepDefinitionRule> resultRule2DefRule) {

		for (Iterator<AlternateRepResultRule> i = rules.iterator(); i.hasNext();) {
			AlternateRepResultRule resultRule = i.next();
			resultRule2DefRule.put(resultRule, defRule);
		}
	}

	/**
	 * A non-FilterInstruction instruction causes a ClassCastException; null returns mark to firing
	 * every rule.
	 */
	public void setNavigationMarkerInstruction(NavigationMarkerInstruction instruction) {

		filterInstruction = (FilterInstruction) instruction;
	}

	/**
	 * Applies the instruction's change to the cache's rule list before a re-mark, so mark then
	 * fires or reuses rules in the new order. It does nothing without an instruction and requires
	 * an initialized cache holding rules for at most one assembly.
	 */
	public void updateCacheForReMark(NavigationMarkerCache cache) throws WTException {

		if (filterInstruction == null) {
			return;
		}

		if (!(cache instanceof EPMDefinitionRuleMarkerCache)) {
			throw new WTException("MarkerCache is not a EPMDefinitionRuleMarkerCache. It is " + cache.getClass().getName());
		}

		EPMDefinitionRuleMarkerCache myCache = (EPMDefinitionRuleMarkerCache) cache;

		if (logger.isDebugEnabled()) {
			logger.debug("updateCacheForReMark:: Cache before update - " + myCache);
		}

		if (!myCache.isInitialized()) {
			throw new WTException("EPMDefinitionRuleMarkerCache is not initialized");
		}

		if (myCache.getAssemblyToDefRule().size() > 1) {
			throw new WTException("Cannot proceed as multiple assemblies found in EPMDefinitionRuleMarkerCache.");
		}

		RuleOperationType opType = filterInstruction.getOperationType();

		if (logger.isDebugEnabled()) {
			logger.debug("updateCacheForReMark::opType - " + opType);
		}

		List rules = null;

		// Edit and delete may not touch envelope substitution rules (SUBSTITUTE_BY_ENVELOPE action
		// with that representation type) or ENABLED_ENVELOPE rules; such an instruction is
		// rejected before the cache changes.
		if (opType == EDIT_RULE || opType == DELETE_RULE) {
			// check if the rule matches substitute_by_envelope rule or enabledenvelope
			// scheme not allowed for edit and delete operation
			rules = filterInstruction.getRules();
			for (Iterator iterator = rules.iterator(); iterator.hasNext();) {
				// Every rule of an edit or delete instruction is cast to EPMDefinitionRule.
				EPMDefinitionRule rule = (EPMDefinitionRule) iterator.next();
				if (((rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE"))
						&& (rule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")))
						|| rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("ENABLED_ENVELOPE")) {
					throw new WTException("modfication for definiton rule on path " + RuleProcessorUtil.getPathAsString(rule.getScope()) + " is not allowed");
				}
			}
		}

		// Any other operation type leaves the cache unchanged.
		if (NEW_RULE == opType) {
			myCache.addDefinitionRules(filterInstruction);

		} else if (INSERT_RULE == opType) {

			myCache.insertDefinitionRules(filterInstruction);

		} else if (EDIT_RULE == opType) {
			myCache.modifyDefinitionRules(filterInstruction);

		} else if (DELETE_RULE == opType) {
			myCache.deleteDefinitionRules(filterInstruction);

		} else if (REORDER_RULE == opType) {
			myCache.reorderDefinitionRules(filterInstruction);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("updateCacheForReMark:: Cache after update - " + myCache);
		}
	}

	/**
	 * The cache type that mark and updateCacheForReMark require.
	 */
	public NavigationMarkerCache newMarkerCache() {

		return new EPMDefinitionRuleMarkerCache();
	}

	public String[] getRequiredCollectionModifiers() {

		return new String[] { "do_not_auto_configure_result_rules_filter" };
	}

	public boolean requiresExpandAll() {

		return true;
	}

	/**
	 * Only one listener is kept; a later registration replaces the earlier one.
	 */
	public void registerNavigationChangeUnitListener(NavigationUnitChangeListener ulistener) throws WTException {
		_navUnitChangeListener = ulistener;
	}

	public NavigationUnitChangeListener getNavigationUnitChangeListener() {
		return _navUnitChangeListener;
	}

	/**
	 * Changes are forwarded to the registered listener; with none registered they are only logged.
	 */
	public void navigationUnitChange(Object changedObject, NavigationUnit containingNavUnit) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("navigationUnitChange:: \nchangedObject = " + changedObject + "\ncontainingNavUnit = " + containingNavUnit);
		}
		if (getNavigationUnitChangeListener() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("navigationUnitChange:: Sending changes to listener.");
			}
			getNavigationUnitChangeListener().navigationUnitChanged(changedObject, containingNavUnit);
		}
	}

	/**
	 * Tags first, then status. A FILTERED_RETAIN_TRAVERSE path gets a QuestionMarkTag and a
	 * non-path target an EPMUpdatePathTag. For any other status, a path gets an EPMUpdatePathTag
	 * when it has no parent or the cache does not show its parent as NOT_FILTERED; a non-path
	 * target gets no tag.
	 */
	private void setFilteredStatus(NavigationUnit unit, Object target, FilteredStatus filteredStatus, EPMDefinitionRuleMarkerCache cache) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("setFilteredStatus :: filteredStatus :: " + filteredStatus);
			logger.debug("setFilteredStatus :: object :: " + target);
			logger.debug("setFilteredStatus :: navigationUnit :: " + unit);
		}

		if (filteredStatus == FilteredStatus.FILTERED_RETAIN_TRAVERSE) {// set ? if it is PathToOccurrence

			if (target instanceof PathToOccurrence) {

				QuestionMarkTag tag = new QuestionMarkTag();
				if (logger.isDebugEnabled()) {
					logger.debug("setFilteredStatus :: Adding QuestionMarktag on " + target);
				}
				unit.addTag(target, tag);
			} else {

				EPMUpdatePathTag tag = new EPMUpdatePathTag(cache);
				if (logger.isDebugEnabled()) {
					logger.debug("setFilteredStatus :: Ading UpdatePathtag on " + target);
				}
				unit.addTag(target, tag);

			}

		} else {

			// set UpdatePath if object is a path and parent is not marked as
			// NOT_FILTERED
			if (target instanceof PathToOccurrence) {
				EPMPathToOccurrence parentPathToOccurrence = (EPMPathToOccurrence) ((PathToOccurrence) target).getSubPathToOccurrence();
				if (parentPathToOccurrence != null) {
					FilteredStatus parentFilterStatus = cache.getFilteredStatus(parentPathToOccurrence);
					// Example: a shown child under a hidden or not yet recorded parent gets the
					// update-path tag; under a shown parent it gets none.
					if (parentFilterStatus != FilteredStatus.NOT_FILTERED) {
						EPMUpdatePathTag tag = new EPMUpdatePathTag(cache);
						if (logger.isDebugEnabled()) {
							logger.debug("setFilteredStatus :: Ading UpdatePathtag on " + target);
						}
						unit.addTag(target, tag);
					}
				} else {
					EPMUpdatePathTag tag = new EPMUpdatePathTag(cache);
					if (logger.isDebugEnabled()) {
						logger.debug("setFilteredStatus :: Ading UpdatePathtag on " + target);
					}
					unit.addTag(target, tag);
				}
			}

		}

		// The status is written only when it differs, so an unchanged status triggers no update on
		// the unit.
		FilteredStatus currentFilterStatus = unit.getFilteredStatus(target);

		if (currentFilterStatus != filteredStatus) {
			unit.setFilteredStatus(target, filteredStatus, null);
		}
	}

	/**
	 * Rules that keep a node but not its subtree: INCLUDE_THIS_ONLY, EXCLUDE and both
	 * substitutions; a child whose nearest rule is one of these is hidden with traversal kept,
	 * while INCLUDE lets children through.
	 */
	private boolean childExcludedByParentRule(EPMResultRule parentRule) {
		return parentRule.getActionType().equals(INCLUDE_THIS_ONLY) || parentRule.getActionType().equals(EXCLUDE) || parentRule.getActionType().equals(SUBSTITUTE)
				|| parentRule.getActionType().equals(SUBSTITUTE_BY_ENVELOPE);
	}

	/**
	 * Used for substitute paths without a rule of their own. Looks in the given map at the parent,
	 * then further ancestors, then the root rule, and fails only when the root lookup fails.
	 */
	private EPMResultRule getAncestorRule(EPMPathToOccurrence pathToOccur, Map<PathToOccurrence, AlternateRepResultRule> allPath2Rule) throws WTException {

		EPMResultRule ancestorRule = null;
		EPMPathToOccurrence parentPath = (EPMPathToOccurrence) pathToOccur.getSubPathToOccurrence();

		if (logger.isDebugEnabled()) {
			logger.debug("getAncestorRule:: parentPath - " + parentPath);
		}

		AlternateRepResultRule parentRule = null;
		if (parentPath == null) {

			if (logger.isDebugEnabled()) {
				logger.debug("getAncestorRule:: parentPath is NULL, so fetch the rule for root node.");
			}
			ancestorRule = getRootResultRule(pathToOccur, allPath2Rule);

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("getAncestorRule:: parentPath is NOT NULL, so fetch the parent rule.");
			}

			parentRule = (EPMResultRule) allPath2Rule.get(parentPath);
			if (parentRule == null) {

				if (logger.isDebugEnabled()) {
					logger.debug("getAncestorRule::parentRule is NULL for path: " + parentPath);
				}
				while (parentPath != null) {
					parentPath = (EPMPathToOccurrence) parentPath.getSubPathToOccurrence();
					parentRule = (EPMResultRule) allPath2Rule.get(parentPath);
					if (parentRule != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("getAncestorRule::parentRule found for path - " + parentPath);
						}
						break;
					}
				}
				if (parentRule == null) {

					if (logger.isDebugEnabled()) {
						logger.debug("getAncestorRule::No parent rule found. Fetching the rule for root node.");
					}
					parentRule = (EPMResultRule) getRootResultRule(pathToOccur, allPath2Rule);
				}
				ancestorRule = (EPMResultRule) parentRule;
			} else {
				ancestorRule = (EPMResultRule) parentRule;
			}
		}
		return ancestorRule;
	}

	/**
	 * Top-node key first, then default key; mark fails when an assembly has neither, since status
	 * decisions end at the root rule when no ancestor has one.
	 */
	private EPMResultRule getRootResultRule(EPMPathToOccurrence pathToOccur, Map<PathToOccurrence, AlternateRepResultRule> allPath2Rule) throws WTException {
		EPMResultRule ancestorRule;
		// Look up the rule defined for the root node.
		PathToOccurrence rootPathToOccurrence = new RootPathToOccurrence(pathToOccur.getRoot(), EPMMarkerUtility.ROOTNODEPATH);
		ancestorRule = (EPMResultRule) allPath2Rule.get(rootPathToOccurrence);
		if (ancestorRule == null) {
			// Get the default result rule
			if (logger.isDebugEnabled()) {
				logger.debug("filter::Rule for root node not found in cache. Fetching the default rule.");
			}
			rootPathToOccurrence = new RootPathToOccurrence(pathToOccur.getRoot(), null);
			ancestorRule = (EPMResultRule) allPath2Rule.get(rootPathToOccurrence);
		}
		if (ancestorRule == null) {
			throw new WTException("Default rule not created for the assembly - " + pathToOccur.getRoot());
		}
		return ancestorRule;
	}

	/**
	 * Builds the scope key of a definition rule: a leading ROOTNODEPATH becomes the assembly
	 * string and later elements are joined with "|". Example: {ROOTNODEPATH, a} gives "R|a"; {a,
	 * b}, with no leading root marker, gives "a|b" without the assembly.
	 */
	private String getScopePathForDefinitionRule(WTReference assem, String[] scope) {
		String path = "";
		if (scope == null) {
			return null;
		}
		for (String sVal : scope) {
			if (path.length() < 1) {
				if (sVal.equals(EPMMarkerUtility.ROOTNODEPATH)) {
					path = path + assem.toString();
				} else {
					path = path + sVal;
				}
			} else {
				path = path + "|" + sVal;
			}
		}
		return path;
	}

	/**
	 * Builds the key of an occurrence: the assembly string followed by each id, each preceded by
	 * "|"; a null sequence gives the assembly string alone.
	 */
	private String getScopePathForPath(WTReference assem, String[] scope) {
		String path = assem.toString();

		if (scope == null) {
			return path;
		}

		for (String sVal : scope) {
			path = path + "|" + sVal;
		}
		return path;
	}

	/**
	 * Returns the unit's start document when the path's component id is temporary and the start
	 * node is an EPMDocument, else null; a null path gives null.
	 */
	private EPMDocument checkPathForTempID(PathToOccurrence path, NavigationUnit unit) throws WTException {

		Integer componentId = null;
		if (path != null) {
			componentId = EPMMarkerUtility.getComponentID((EPMPathToOccurrence) path);
			// Condition satisified only if a link has temp identifier AND start
			// node of NU is EPMDocument
			Persistable startNode = unit.getStartNode();
			if (startNode instanceof EPMDocument) {
				if (EPMClientAnnotationHelper.isEPMMemberLinkIdentifierTemporary(componentId)) {
					EPMDocument epm = (EPMDocument) startNode;
					if (logger.isDebugEnabled()) {
						logger.debug("Temp ID " + componentId + " found for " + epm);
					}
					return epm;
				}
			}
		}
		return null;
	}

	/**
	 * Records the unit's start document as annotated for this path when checkPathForTempID finds a
	 * temporary id.
	 */
	private void recordAnnotatedAssemblies(EPMDefinitionRuleMarkerCache myCache, PathToOccurrence occ, NavigationUnit nu) throws WTException {

		EPMDocument epm = checkPathForTempID(occ, nu);
		if (epm != null) {
			myCache.addAnnotatedAssembly(epm, occ);
		}

	}

	/**
	 * mark needs this set: getIDSpaceNameSequences throws without it.
	 */
	public void setPathFinder(PathFinder finder) {
		pathFinder = finder;

	}

	/**
	 * Root-first identifier space names along a path, one per level plus a leading null for the
	 * root. Example: path a/b collects name(b), name(a), adds null, and reverses to {null,
	 * name(a), name(b)}. A root key yields {null}; a null path yields null.
	 */
	private String[] getIDSpaceNameSequences(PathToOccurrence occurrence) throws WTException {

		String[] result = null;

		if (occurrence == null) {
			return result;
		}

		if (pathFinder == null) {
			throw new WTException("PathFinder not set on EPMDefinitionRuleMarkerCache");
		}

		EPMPathToOccurrence currentPath = (EPMPathToOccurrence) occurrence;

		if (currentPath instanceof RootPathToOccurrence) {
			return new String[] { null };
		}

		NavigationUnit currentNu = null;
		Set parents = null;
		EPMMemberLink link = null;
		List<String> identifiers = new ArrayList<String>();

		// Walk up the path and collect the identifier space name of each member link
		while (currentPath != null) {
			// Each level's unit must be found, otherwise the call fails; the first EPMMemberLink
			// parent of the path at that level gives the name.
			currentNu = pathFinder.getNavigationUnitByPathToOccurrence(currentPath);
			if (currentNu == null) {
				throw new WTException("Navigation unit not found for path: " + currentPath);
			}
			parents = currentNu.getParnts(currentPath, EPMMemberLink.class, true);
			link = (EPMMemberLink) parents.iterator().next();
			identifiers.add(link.getIdentifierSpaceName());
			currentPath = (EPMPathToOccurrence) currentPath.getSubPathToOccurrence();
		}

		identifiers.add(null); // for root path
		Collections.reverse(identifiers);

		result = new String[identifiers.size()];

		return (String[]) identifiers.toArray(result);
	}
}
