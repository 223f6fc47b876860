/*
 * Validates EPM build rules against the rules already stored, decides which rules need a build by
 * comparing rule sources with build histories, and rebuilds histories for a reverse build. It also
 * turns rule data into BuildReferences for usage links and occurrences, and matches ModelItemLinks
 * or EPMMemberLinks to PartUsesOccurrences by name. validateEPMBuildRules queries existing rules,
 * inflates both ends of every rule in one batch, then runs checkExistingRule,
 * updateCadRepLinkConflict and updateStructureLinkConflict in that order. Each check runs only
 * while the earlier ones found no conflict. The static logger and the ECAD authoring-type set are
 * the only shared state, and nothing here writes to them.
 */
package wt.epm.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildDelegateFactory;
import wt.build.BuildHelper;
import wt.build.BuildHistoryDelegate;
import wt.build.BuildReference;
import wt.build.BuildRule;
import wt.build.BuildServiceEvent;
import wt.build.BuildTarget;
import wt.build.buildResource;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.LinkInfo;
import wt.part.PartUsesOccurrence;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.pds.DatabaseInfoUtilities;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * This class contains various routines that are common to the methods in the
 * server based implementation of the Build Service for EPM.
 * 
 */
public class EPMBuildServiceUtility {

	/**
	 * Property that is used to describe whether or not rules were saved by The
	 * Import Export Utility.
	 */
	public static final String RULES_SAVED_BY_IMPORT_EXPORT = "rules.saved.by.import.export";

	/**
	 * Used for trace output on method entry and exit, debug dumps of intermediate maps in
	 * needsBuild, and info output of the summary messages.
	 */
	private static final EPMLogger logger = EPMLogger
			.getLogger(EPMBuildServiceUtility.class);

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	/**
	 * Resource bundle name passed to every WTMessage built in needsBuild.
	 */
	private static final String BUILDRESOURCE = "wt.build.buildResource";

	/**
	 * Client name passed with every PreferenceHelper lookup in this class.
	 */
	private static final String PREFERENCE_CLIENT = "WINDCHILL";
	/**
	 * Preference key read in needsBuild from the container of each CAD-representation-only rule's
	 * target part.
	 */
	private static final String BUILD_IMAGES = "build.images";
	/**
	 * Preference key read in validateEPMBuildRules from the container of each argument rule's
	 * build target; a null value counts as false there.
	 */
	private static final String ALLOW_MULTIPLE_REP_ASSOCIATIONS = "allow.multiple.rep.associations";

	/**
	 * Authoring application types are resolved from their names once, at class load; the code
	 * reads them only through membership in ecadAuthoringAppSet.
	 */
	private static final EPMAuthoringAppType APP_CADENCE_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADENCE_SCH");
	private static final EPMAuthoringAppType APP_CADENCE = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADENCE");
	private static final EPMAuthoringAppType APP_CADENCE_ADW_DM = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADENCE_ADW_DM");
	private static final EPMAuthoringAppType APP_CADENCE_APD = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADENCE_APD");
	private static final EPMAuthoringAppType APP_MENTORB_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("MENTORB_SCH");
	private static final EPMAuthoringAppType APP_MENTORB = EPMAuthoringAppType
			.toEPMAuthoringAppType("MENTORB");
	private static final EPMAuthoringAppType APP_MENTORD = EPMAuthoringAppType
			.toEPMAuthoringAppType("MENTORD");
	private static final EPMAuthoringAppType APP_MENTORE_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("MENTORE_SCH");
	private static final EPMAuthoringAppType APP_MENTORE = EPMAuthoringAppType
			.toEPMAuthoringAppType("MENTORE");
	private static final EPMAuthoringAppType APP_PADS_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("PADS_SCH");
	private static final EPMAuthoringAppType APP_PADS = EPMAuthoringAppType
			.toEPMAuthoringAppType("PADS");
	private static final EPMAuthoringAppType APP_ORCAD_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("ORCAD_SCH");
	private static final EPMAuthoringAppType APP_ORCAD = EPMAuthoringAppType
			.toEPMAuthoringAppType("ORCAD");
	private static final EPMAuthoringAppType APP_ZUKENCR5_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("ZUKENCR5_SCH");
	private static final EPMAuthoringAppType APP_ZUKENCR5 = EPMAuthoringAppType
			.toEPMAuthoringAppType("ZUKENCR5");
	private static final EPMAuthoringAppType APP_PROTEL_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("PROTEL_SCH");
	private static final EPMAuthoringAppType APP_PROTEL = EPMAuthoringAppType
			.toEPMAuthoringAppType("PROTEL");
	private static final EPMAuthoringAppType APP_RSD = EPMAuthoringAppType
			.toEPMAuthoringAppType("RSD");
	private static final EPMAuthoringAppType APP_CADSTAR_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADSTAR_SCH");
	private static final EPMAuthoringAppType APP_CADSTAR = EPMAuthoringAppType
			.toEPMAuthoringAppType("CADSTAR");
	private static final EPMAuthoringAppType APP_VISULA_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("VISULA_SCH");
	private static final EPMAuthoringAppType APP_VISULA = EPMAuthoringAppType
			.toEPMAuthoringAppType("VISULA");
	private static final EPMAuthoringAppType APP_PCAD_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("PCAD_SCH");
	private static final EPMAuthoringAppType APP_PCAD = EPMAuthoringAppType
			.toEPMAuthoringAppType("PCAD");
	private static final EPMAuthoringAppType APP_ZUKENCR5GW_SCH = EPMAuthoringAppType
			.toEPMAuthoringAppType("ZUKENCR5GW_SCH");
	private static final EPMAuthoringAppType APP_BLUEPRINTPCB = EPMAuthoringAppType
			.toEPMAuthoringAppType("BLUEPRINTPCB");
	private static final EPMAuthoringAppType APP_CAM350 = EPMAuthoringAppType
			.toEPMAuthoringAppType("CAM350");
	private static final EPMAuthoringAppType APP_ECADNEUTRAL = EPMAuthoringAppType
			.toEPMAuthoringAppType("ECADNEUTRAL");

	/**
	 * isECADAuthoringApp tests membership in this set. In needsBuild it decides whether a
	 * CAD-representation rule for a model item is dropped even when images are enabled.
	 */
	private static final HashSet ecadAuthoringAppSet = new HashSet<>(
			Arrays.asList(APP_CADENCE_SCH, APP_CADENCE, APP_CADENCE_ADW_DM,
					APP_CADENCE_APD, APP_MENTORB_SCH, APP_MENTORB, APP_MENTORD,
					APP_MENTORE_SCH, APP_MENTORE, APP_PADS_SCH, APP_PADS,
					APP_ORCAD_SCH, APP_ORCAD, APP_ZUKENCR5_SCH, APP_ZUKENCR5,
					APP_PROTEL_SCH, APP_PROTEL, APP_RSD, APP_CADSTAR_SCH,
					APP_CADSTAR, APP_VISULA_SCH, APP_VISULA, APP_PCAD_SCH,
					APP_PCAD, APP_ZUKENCR5GW_SCH, APP_BLUEPRINTPCB, APP_CAM350,
					APP_ECADNEUTRAL));

	/**
	 * Marks a WTPartUsageLink as built from the given EPMDocumentMaster, using
	 * the application tag of the BuildRule.
	 * 
	 * @param targetLink
	 *            - this is the WTPartUsageLink object that we are changing the
	 *            state of.
	 * 
	 * @param buildRule
	 *            - this is the BuildRule that describes the build structure.
	 * 
	 * @param at
	 *            - this is the specific EPMDocumentMaster that was used to build
	 *            the targetLink.
	 * 
	 * @throws WTException -
	 *             for general exceptions
	 * 
	 */

	public static void markAsBuilt(WTPartUsageLink targetLink,
			EPMBuildRule buildRule, EPMDocumentMaster at) throws WTException {

		// The reference pairs the rule's application tag with the master's object id written as a
		// decimal string. The "" + concatenation turns the long id into text, so an id of 12345
		// becomes "12345".
		BuildHelper.markAsBuilt(
				targetLink,
				BuildReference.newBuildReference(buildRule
						.getApplicationTag(),
						"" + PersistenceHelper.getObjectIdentifier(at).getId()));

	}

	/**
	 * Same as the master overload, but the reference value is the member link's unique link ID as
	 * a string, so the usage link points back to one member link instead of a whole master.
	 */
	public static void markAsBuilt(WTPartUsageLink targetLink,
			EPMBuildRule buildRule, EPMMemberLink at) throws WTException {

		BuildHelper.markAsBuilt(
				targetLink,
				BuildReference.newBuildReference(buildRule
						.getApplicationTag(),
						"" + at.getUniqueLinkID()));

	}

	/**
	 * Marks a PartUsesOccurrence as built from the given EPMMemberLink.
	 */
	public static void markAsBuilt(PartUsesOccurrence targetLink,
			EPMBuildRule buildRule, EPMMemberLink at) throws WTException {

		// Uses the same application-tag plus unique-link-ID reference as the WTPartUsageLink
		// overload, so both kinds of target can be traced back to the same member link.
		BuildHelper.markAsBuilt(
				targetLink,
				BuildReference.newBuildReference(buildRule
						.getApplicationTag(),
						"" + at.getUniqueLinkID()));

	}

	/**
	 * This method will perform a validation on the collection of EPMBuildRules
	 * against the EPMBuildRules that exist in the database.
	 * 
	 * @param buildRuleCol
	 *            - This is a collection of EPMBuildRules for which we will
	 *            search the database for others to validate against.
	 * 
	 * @return a WTKeyedHashMap with a key describing the EPMBuildRule and a
	 *         value describing the EPMBuildRule that is in a conflicting state.
	 */
	public static WTKeyedHashMap validateEPMBuildRules(WTCollection buildRuleCol)
			throws WTException {
		// Passing false leaves private working copies and rules on checked-out objects among the
		// existing rules they are compared against.
		return validateEPMBuildRules(buildRuleCol, false);
	}

	/**
	 * Same as validateEPMBuildRules(WTCollection); when ignorePWC is set,
	 * private working copies and rules on checked out objects are filtered
	 * out of the existing rules first.
	 */
	public static WTKeyedHashMap validateEPMBuildRules(
			WTCollection buildRuleCol, boolean ignorePWC) throws WTException {

		// Result map from an argument rule to the single rule it conflicts with. The helper checks
		// fill it, and it stays empty when nothing conflicts.
		WTKeyedHashMap existingBuildRule = new WTKeyedHashMap();

		Iterator buildRuleItr;

		// Starts true, so the finally block re-enables enforcement even if the call that reads the
		// previous state throws before assigning it.
		boolean enforceFlag = true;
		try {
			// Access enforcement is switched off so the queries and the inflation see every rule
			// and role object, whatever the session user's permissions; the previous setting is
			// kept for the finally block.
			enforceFlag = SessionServerHelper.manager.setAccessEnforced(false);

			// collect the role A and role B references of the argument rules
			WTHashSet roleAObjectCol = new WTHashSet(10, 2);
			WTHashSet roleBObjectCol = new WTHashSet(10, 2);
			// The role A and role B references of the argument rules become the search keys. They
			// go into sets, so duplicates shared by several argument rules are queried once.
			buildRuleItr = buildRuleCol.persistableIterator(EPMBuildRule.class,
					true);
			EPMBuildRule buildRule;
			while (buildRuleItr.hasNext()) {
				buildRule = (EPMBuildRule) buildRuleItr.next();
				roleAObjectCol.add(buildRule.getRoleAObjectRef());
				roleBObjectCol.add(buildRule.getRoleBObjectRef());
			}

			// If the argument holds no EPMBuildRule both sets are empty, no query runs and the
			// empty map is returned.
			if (roleAObjectCol.size() > 0 || roleBObjectCol.size() > 0) {
				// Search the database for EPMBuildRules that reference either
				// the role A or the role B objects of the argument rules.
				Iterator ruleIter = DatabaseInfoUtilities
						.getValidSubClassInfos(EPMBuildRule.class).iterator();
				while (ruleIter.hasNext()) {
					WTHashSet buildRuleV = new WTHashSet();
					LinkInfo buildRuleInfo = (LinkInfo) ruleIter.next();
					Class classImpl = buildRuleInfo.getBusinessClass();
					// Class of the buildSource role of this subclass; it is used only for the join
					// that filters private working copies.
					Class buildSources = buildRuleInfo.getRole(
							"buildSource").getValidClass();
					// The two references are converted to long arrays and matched against the
					// branchId column of role A here and role B in qs2. Rules are therefore found
					// on any iteration of the same branch, not only the exact iteration.
					QuerySpec qs1 = new QuerySpec(classImpl);
					SearchCondition searchCond = EPMQueryHelper.buildExpression(
							classImpl, "roleAObjectRef.key.branchId",
							roleAObjectCol.toArray(new long[roleAObjectCol
									.size()]));
					qs1.appendWhere(searchCond, new int[] { 0 });

					QuerySpec qs2 = new QuerySpec(classImpl);
					searchCond = EPMQueryHelper.buildExpression(classImpl,
							"roleBObjectRef.key.branchId",
							roleBObjectCol.toArray(new long[roleBObjectCol
									.size()]));
					qs2.appendWhere(searchCond, new int[] { 0 });

					// Only qs2, the role B side, gets the working-copy filter. It joins the build
					// source class on its iteration branchId equal to the rule's role A branchId,
					// then adds a condition on the source's PRIVATE_WORKING state; qs1 stays
					// unfiltered.
					if (ignorePWC) {
						int indexBS = qs2.addClassList(buildSources, false);
						qs2.appendAnd();
						qs2.appendWhere(
								new SearchCondition(new ClassAttribute(
										buildSources, "iterationInfo.branchId"),
										SearchCondition.EQUAL,
										new ClassAttribute(classImpl,
												"roleAObjectRef.key.branchId")),
								new int[] { indexBS, 0 });
						qs2.appendAnd();
						qs2.appendWhere(WorkInProgressHelper.getSearchCondition(
								buildSources,
								WorkInProgressState.PRIVATE_WORKING, false),
								new int[] { indexBS });
					}

					try {
						// The union merges both queries into one database round trip. Nested
						// parentheses keep each component's where clause grouped, so qs2's extra
						// AND conditions do not attach to qs1.
						CompoundQuerySpec cqs = new CompoundQuerySpec();
						cqs.setIncludeNestedParantheses(true);
						cqs.setSetOperator(SetOperator.UNION);
						cqs.setAdvancedQueryEnabled(true);
						cqs.addComponent(qs1);
						cqs.addComponent(qs2);
						buildRuleV.addAll(PersistenceServerHelper.manager.query(
								cqs).getObjectVectorIfc().getVector());

					} catch (WTPropertyVetoException ve) {
						// The veto exception from the compound-query setters is rethrown as a
						// WTException carrying only its localized message.
						throw new WTException(ve.getLocalizedMessage());
					}

					// Got the objects, now add the argument objects to the
					// collection
					WTHashSet combinedCollection = new WTHashSet();
					combinedCollection.addAll(buildRuleV);
					combinedCollection.addAll(buildRuleCol);

					// Inflate the BuildSource and BuildTarget ends of all
					// rules at once.
					inflateEndsOfLinks(combinedCollection);

					// After inflation, stored rules whose source is checked out are dropped in two
					// cases, decided by the target's state.
					if (ignorePWC) {
						// first get checked out objects in set
						WTHashSet checkedOutObjects = getCheckedOutDocs(buildRuleV);

						Iterator iter = buildRuleV.persistableIterator();
						WTPart target;
						EPMDocument source;
						while (iter.hasNext()) {
							EPMBuildRule ruleV = (EPMBuildRule) iter.next();
							target = (WTPart) ruleV.getBuildTarget();
							source = (EPMDocument) ruleV.getBuildSource();

							// target is not a working copy but lives in a
							// personal cabinet
							if (!WorkInProgressHelper
									.isWorkingCopy(target)
									&& FolderHelper
											.inPersonalCabinet(target)) {
								// if source is checked out, remove rule
								if (checkedOutObjects.contains(source)) {
									// Removing through the persistable iterator drops the rule
									// from buildRuleV itself, so it is never mapped or compared
									// below.
									iter.remove();
								}
							} else {

								// target checked out by the current user and
								// neither target nor source is a working copy,
								// remove rule
								if (WorkInProgressHelper.isCheckedOut(
										target,
										SessionHelper.manager.getPrincipal())
										&& (!WorkInProgressHelper
												.isWorkingCopy(target))
										&& (!WorkInProgressHelper
												.isWorkingCopy(source))) {
									iter.remove();
								}
							}
						}
					}

					// Remove the objects in the arguments
					buildRuleV.removeAll(buildRuleCol);

					// Map the existing EPMBuildRules by their role A and
					// role B objects.
					WTKeyedHashMap roleAObjectsMap = new WTKeyedHashMap(10, 2);
					WTKeyedHashMap roleBObjectsMap = new WTKeyedHashMap(10, 2);
					Iterator queryEPMBuildRuleItr = buildRuleV
							.persistableIterator();
					while (queryEPMBuildRuleItr.hasNext()) {
						EPMBuildRule epmBuildRule = (EPMBuildRule) queryEPMBuildRuleItr
								.next();
						WTHashSet epmBuildRuleCol = (WTHashSet) roleAObjectsMap
								.get(epmBuildRule.getRoleAObject());
						if (epmBuildRuleCol == null) {
							epmBuildRuleCol = new WTHashSet();
							roleAObjectsMap.put(epmBuildRule.getRoleAObject(),
									epmBuildRuleCol);
						}
						epmBuildRuleCol.add(epmBuildRule);

						epmBuildRuleCol = (WTHashSet) roleBObjectsMap
								.get(epmBuildRule.getRoleBObject());
						if (epmBuildRuleCol == null) {
							epmBuildRuleCol = new WTHashSet();
							roleBObjectsMap.put(epmBuildRule.getRoleBObject(),
									epmBuildRuleCol);
						}
						epmBuildRuleCol.add(epmBuildRule);
					}

					// Check every argument rule against the existing ones.
					Iterator buildRuleIter = buildRuleCol
							.persistableIterator(EPMBuildRule.class, true);
					// Here true means no conflict has been found for the current argument rule, so
					// it may be added to the maps below.
					boolean dontAdd = false;
					while (buildRuleIter.hasNext()) {
						EPMBuildRule argEPMBuildRule = (EPMBuildRule) buildRuleIter
								.next();
						// First check: a stored rule sharing this rule's role B with identical
						// role A and role B references and the same or absent model item master.
						dontAdd = checkExistingRule(existingBuildRule,
								argEPMBuildRule, roleBObjectsMap);

						// if part has multiple rep associations set
						Boolean multipleRepAssoc = (Boolean) PreferenceHelper.service.getValue((WTContainerRef)((WTContained)argEPMBuildRule.getBuildTarget()).getContainerReference(),
								ALLOW_MULTIPLE_REP_ASSOCIATIONS,
								PREFERENCE_CLIENT, null);
						if (multipleRepAssoc == null) {
							multipleRepAssoc=false;
						}
						// The CAD-representation check runs only when multiple representation
						// associations are disallowed and the exact-match check found nothing.
						if (!multipleRepAssoc && dontAdd) {
							dontAdd = updateCadRepLinkConflict(
									existingBuildRule, argEPMBuildRule,
									roleAObjectsMap);
						}

						// The structure check gets the preference flag because it decides whether
						// structure rules on the same source are also compared.
						if (dontAdd) {
							dontAdd = updateStructureLinkConflict(
									existingBuildRule, argEPMBuildRule,
									roleAObjectsMap, roleBObjectsMap,
									multipleRepAssoc);
						}

						// An argument rule without a conflict joins both maps. Later argument
						// rules in the same collection, and in later subclass passes only through
						// the result map, are then compared against it as well as against the
						// stored rules.
						if (dontAdd) {

							WTHashSet epmBuildRuleCol = (WTHashSet) roleAObjectsMap
									.get(argEPMBuildRule.getRoleAObject());
							if (epmBuildRuleCol == null) {
								epmBuildRuleCol = new WTHashSet();
								roleAObjectsMap.put(
										argEPMBuildRule.getRoleAObject(),
										epmBuildRuleCol);
							}
							epmBuildRuleCol.add(argEPMBuildRule);

							epmBuildRuleCol = (WTHashSet) roleBObjectsMap
									.get(argEPMBuildRule.getRoleBObject());
							if (epmBuildRuleCol == null) {
								epmBuildRuleCol = new WTHashSet();
								roleBObjectsMap.put(
										argEPMBuildRule.getRoleBObject(),
										epmBuildRuleCol);
							}
							epmBuildRuleCol.add(argEPMBuildRule);
						}
					}
				}
			}
		} finally {
			// Restores whatever enforcement state was in effect before, including when a query or
			// check throws.
			SessionServerHelper.manager.setAccessEnforced(enforceFlag);
		}
		return existingBuildRule;
	}

	/**
	 * Returns the build targets of the given rules that need to be modified:
	 * targets of structure or attribute rules, and targets that have a build
	 * history for the rule.
	 */
	public static WTCollection getTargetsNeedingModification(
			BuildRule[] buildRules) throws WTException {
		WTHashSet historyTargets = new WTHashSet();
		WTHashSet modifiedTargets = new WTHashSet();
		// Rules are copied into a WTArrayList so the first pass can remove entries without
		// touching the caller's array.
		WTArrayList ruleList = new WTArrayList(Arrays.asList(buildRules));
		Iterator ruleItr = ruleList.persistableIterator();
		while (ruleItr.hasNext()) {
			BuildRule rule = (BuildRule) ruleItr.next();
			// Rules that are not EPMBuildRules are skipped in both passes and never add a target.
			if (rule instanceof EPMBuildRule) {
				EPMBuildRule epmRule = (EPMBuildRule) rule;
				// A rule with neither structure nor attributes role adds its target only if a
				// history shows the target was built by that rule. Any other EPM rule adds its
				// target at once and is removed so the second pass ignores it.
				if (!epmRule.isBuildStructureRole()
						&& !epmRule.isBuildAttributesRole()) {
					historyTargets.add(epmRule.getBuildTarget());
					continue;
				}
				modifiedTargets.add(epmRule.getBuildTarget());
				ruleItr.remove();
			}
		}

		// One expand call fetches the builtBy EPMBuildHistory links of all candidate targets; the
		// Links collector returns the link objects themselves.
		WTHashSet histories = (WTHashSet) EPMSrvStructureHelper.service.expand(
				historyTargets, EPMBuildHistory.class, "builtBy", null,
				new NavigateCollectors.Links(new WTHashSet()));

		// target -> ids of the rules it was built by
		WTKeyedHashMap targetRuleIds = new WTKeyedHashMap();
		Iterator historyItr = histories.persistableIterator();
		while (historyItr.hasNext()) {
			EPMBuildHistory history = (EPMBuildHistory) historyItr.next();
			HashSet ruleIds = (HashSet) targetRuleIds.get(history.getBuilt());
			if (ruleIds == null) {
				ruleIds = new HashSet<>();
				targetRuleIds.put(history.getBuilt(), ruleIds);
			}
			ruleIds.add(history.getBuildRuleID());
		}

		ruleItr = ruleList.persistableIterator();
		while (ruleItr.hasNext()) {
			BuildRule rule = (BuildRule) ruleItr.next();
			if (rule instanceof EPMBuildRule) {
				EPMBuildRule epmRule = (EPMBuildRule) rule;
				HashSet ruleIds = (HashSet) targetRuleIds.get(epmRule
						.getBuildTarget());
				// For example, a target with histories for rule IDs 7 and 9 is added by the rule
				// with unique ID 9 but not by one with ID 8. A target without histories has no
				// entry and is never added here.
				if (ruleIds != null && ruleIds.contains(epmRule.getUniqueID())) {
					modifiedTargets.add(epmRule.getBuildTarget());
				}
			}
		}
		// Targets are collected in a set, so a target selected by several rules appears once.
		return modifiedTargets;
	}

	/**
	 * Replaces the build histories of the targets of the given EPMBuildRules
	 * with histories from the build history delegates, dispatching the
	 * PRE_REVERSE_BUILD and POST_REVERSE_BUILD events.
	 * 
	 * @return the newly created build histories
	 */
	public static WTCollection createReverseBuildHistory(
			WTCollection buildRules) throws WTException {
		// Only the EPMBuildRule members are processed; other entries of the argument are ignored
		// throughout.
		WTCollection epmBuildRules = buildRules.subCollection(
				EPMBuildRule.class, true);
		WTHashSet roleObjects = new WTHashSet(epmBuildRules.size(), 2);
		Iterator ruleItr = epmBuildRules.persistableIterator();
		while (ruleItr.hasNext()) {
			EPMBuildRule rule = (EPMBuildRule) ruleItr.next();
			roleObjects.add(rule.getRoleAObjectRef());
			roleObjects.add(rule.getRoleBObjectRef());
		}
		// Deflating and then inflating reloads the role objects, so the MODIFY check runs against
		// the stored objects. checkAccess throws if the user lacks MODIFY on any of them, before
		// anything is removed.
		roleObjects.deflate();
		roleObjects.inflate();
		AccessControlHelper.manager.checkAccess(roleObjects,
				AccessPermission.MODIFY);

		// The pre-event carries a map from each rule's role B object to the set of its role A
		// objects and is sent only when there is at least one rule.
		if (epmBuildRules.size() > 0) {
			WTKeyedMap preRolesCache = new WTKeyedHashMap();
			cacheRolesFromBinaryLinks(epmBuildRules, preRolesCache);
			dispatchBuildServiceEvent("PRE_REVERSE_BUILD",
					preRolesCache.wtKeySet(), null, preRolesCache);
		}

		WTHashSet targets = new WTHashSet();
		ruleItr = epmBuildRules.persistableIterator();
		while (ruleItr.hasNext()) {
			targets.add(((EPMBuildRule) ruleItr.next()).getBuildTarget());
		}

		// remove the existing build histories of the targets
		WTHashSet oldHistories = (WTHashSet) EPMSrvStructureHelper.service
				.expand(targets, EPMBuildHistory.class, "builtBy", null,
						new NavigateCollectors.LinksObjects(new WTHashSet()));
		WTKeyedMap rolesCache = new WTKeyedHashMap();
		// Roles of the old histories are cached before deletion, so the post-event reports the
		// pairs that were removed as well as the new ones.
		cacheRolesFromBinaryLinks(oldHistories, rolesCache);
		PersistenceServerHelper.manager.remove(oldHistories);

		WTHashSet newHistories = new WTHashSet();
		// The factory groups the rules by the history delegate that handles them, and each
		// delegate builds histories for its own group.
		Map delegateMap = new BuildDelegateFactory()
				.getBuildHistoryDelegateMap((BuildRule[]) epmBuildRules
						.toArray(new BuildRule[0]));
		for (BuildHistoryDelegate delegate : (Set<BuildHistoryDelegate>) delegateMap
				.keySet()) {
			Object[] delegateRules = (Object[]) delegateMap.get(delegate);
			WTCollection histories = delegate.getBuildHistory(new WTHashSet(
					Arrays.asList(delegateRules)));
			if (histories != null && histories.size() > 0) {
				Iterator historyItr = histories.persistableIterator();
				while (historyItr.hasNext()) {
					EPMBuildHistory history = (EPMBuildHistory) historyItr
							.next();
					try {
						// Every history written here gets status 2. needsBuild treats any status
						// other than 0 as not fully built, so these targets are rebuilt later even
						// when sources match.
						history.setStatus(2);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e.getMessage());
					}
					newHistories.add(history);
				}
			}
		}

		if (newHistories.size() > 0) {
			// New histories are inserted in one batch, and their roles are added to the same cache
			// that already holds the removed ones.
			PersistenceServerHelper.manager.insert(newHistories);
			cacheRolesFromBinaryLinks(newHistories, rolesCache);
		}
		// The post-event is sent only if some history was removed or inserted, and it is keyed by
		// the same built objects as the cache.
		if (!rolesCache.isEmpty()) {
			dispatchBuildServiceEvent("POST_REVERSE_BUILD",
					rolesCache.wtKeySet(), null, rolesCache);
		}
		return newHistories;
	}

	public static String getReferenceDesignatorName(EPMMemberLink memberLink) {
		if (logger.isTraceEnabled())
			logger.trace("Entering getReferenceDesignatorName with memberLink = "
					+ memberLink);

		// Returns null when the link has no name; otherwise "" + turns the name into a String.
		String refdes = null;
		if (memberLink.getName() != null) {
			refdes = "" + memberLink.getName();
		}

		if (logger.isTraceEnabled())
			logger.trace("Leaving getReferenceDesignatorName with refdes = "
					+ refdes);
		return refdes;
	}

	public static String getReferenceDesignatorName(ModelItemLink modelItemLink) {
		if (logger.isTraceEnabled())
			logger.trace("Entering getReferenceDesignatorName with modelItemLink = "
					+ modelItemLink);

		// Returns null when the link has no reference designator; otherwise "" + turns it into a
		// String.
		String refdes = null;
		if (modelItemLink.getReferenceDesignator() != null) {
			refdes = "" + modelItemLink.getReferenceDesignator();
		}

		if (logger.isTraceEnabled())
			logger.trace("Leaving getReferenceDesignatorName with refdes = "
					+ refdes);
		return refdes;
	}

	/**
	 * Checks a CAD representation rule against the existing CAD
	 * representation rules with the same role A object. Rules conflict when
	 * both have no model item master or both reference the same one.
	 */
	private static boolean updateCadRepLinkConflict(
			WTKeyedHashMap conflictingRules, EPMBuildRule argEPMBuildRule,
			WTKeyedHashMap roleAObjectsMap) throws WTException {

		// Stays true unless a stored CAD-representation rule on the same role A object matches.
		// Each matching rule's result overwrites it, so the value from the last match is returned.
		boolean dontAdd = true;

		if (argEPMBuildRule.isCadRepresentationRole()) {
			// can be null if no existing rule references this role A object
			WTHashSet epmBuildRuleCol = (WTHashSet) roleAObjectsMap
					.get(argEPMBuildRule.getRoleAObject());
			if (epmBuildRuleCol != null) {
				Iterator arr = epmBuildRuleCol.persistableIterator();
				EPMBuildRule testBuildRule;
				// these are build rules that already exist where roleA matches
				// argEPMBR
				while (arr.hasNext()) {
					testBuildRule = (EPMBuildRule) arr.next();

					if (testBuildRule.isCadRepresentationRole()) {
						boolean bothReferenceDesignatorsArea = true;
						boolean referenceDesignatorsAreSame = true;

						ObjectReference argRef = argEPMBuildRule
								.getModelItemMasterReference();

						ObjectReference testRef = testBuildRule
								.getModelItemMasterReference();

						// both object refs are null or have a null key
						bothReferenceDesignatorsArea =( (argRef == null) ||
								(argRef != null  && argRef
										.getKey() == null))
								&& ((testRef == null) ||
										(testRef != null  && testRef
												.getKey() == null));
						// Only a non-null argument reference can match. Two absent references are
						// covered by the previous flag instead.
						referenceDesignatorsAreSame = argRef != null
								&& argRef.equals(testRef);

						if (bothReferenceDesignatorsArea
								|| referenceDesignatorsAreSame) {

							dontAdd = updateConflictingRules(conflictingRules,
									argEPMBuildRule.getRoleAObjectRef(),
									argEPMBuildRule, testBuildRule);

						}
					}
				}
			}
		}
		return dontAdd;
	}

	/**
	 * Compares a structure rule with stored structure rules on the same role B object. If multiple
	 * representation associations are disallowed and no conflict was found yet, it also compares
	 * with structure rules on the same role A object whose model item master is the same or absent
	 * on both. Rules of other roles return true at once.
	 */
	private static boolean updateStructureLinkConflict(
			WTKeyedHashMap conflictingRules, EPMBuildRule argEPMBuildRule,
			WTKeyedHashMap roleAObjectsMap, WTKeyedHashMap roleBObjectsMap,
			Boolean multipleRepAssoc) throws WTException {
		boolean dontAdd = true;

		if (argEPMBuildRule.isBuildStructureRole()) {
			WTHashSet epmBuildRuleCol = (WTHashSet) roleBObjectsMap
					.get(argEPMBuildRule.getRoleBObject());
			// can be null if no existing rule references this role B object
			if (epmBuildRuleCol != null) {
				Iterator arr = epmBuildRuleCol.persistableIterator();
				EPMBuildRule testBuildRule;
				while (arr.hasNext()) {
					testBuildRule = (EPMBuildRule) arr.next();
					// another structure rule on the same build target
					if (testBuildRule.isBuildStructureRole()) {
						dontAdd = updateConflictingRules(conflictingRules,
								argEPMBuildRule.getRoleBObjectRef(),
								argEPMBuildRule, testBuildRule);

					}
				}
			}

			// don't allow multiple structure links if multiple rep
			// associations are not allowed
			if (multipleRepAssoc==false
					&& dontAdd) {
				epmBuildRuleCol = (WTHashSet) roleAObjectsMap
						.get(argEPMBuildRule.getRoleAObject());
				// can be null if no existing rule references this role A
				// object
				if (epmBuildRuleCol != null) {
					Iterator arr = epmBuildRuleCol.persistableIterator();
					EPMBuildRule testBuildRule;
					while (arr.hasNext()) {
						testBuildRule = (EPMBuildRule) arr.next();
						if (testBuildRule.isBuildStructureRole()) {

							boolean bothReferenceDesignatorsArea = true;
							boolean referenceDesignatorsAreSame = true;

							ObjectReference argRef = argEPMBuildRule
									.getModelItemMasterReference();

							ObjectReference testRef = testBuildRule
									.getModelItemMasterReference();

							// both object refs are null or have a null key
							bothReferenceDesignatorsArea = ((argRef == null) || (argRef != null && argRef
									.getKey() == null))
									&& ((testRef == null) || (testRef != null && testRef
											.getKey() == null));
							referenceDesignatorsAreSame = argRef != null
									&& argRef.equals(testRef);

							if (bothReferenceDesignatorsArea
									|| referenceDesignatorsAreSame) {
								dontAdd = updateConflictingRules(
										conflictingRules,
										argEPMBuildRule.getRoleAObjectRef(),
										argEPMBuildRule, testBuildRule);
							}
						}
					}// end loop
				}
			}
		}
		return dontAdd;
	}

	/**
	 * Reports an exact duplicate: a stored rule with the same role B object whose role A and role
	 * B references are equal and whose model item master references are both absent or equal. Only
	 * rules sharing the role B object are candidates. The first match is recorded as argument rule
	 * to stored rule, and false is returned.
	 */
	private static boolean checkExistingRule(WTKeyedHashMap conflictingRules,
			EPMBuildRule argEPMBuildRule, WTKeyedHashMap roleBObjectsMap)
			throws WTException {

		boolean dontAdd = true;

		WTHashSet epmBuildRuleCol = (WTHashSet) roleBObjectsMap
				.get(argEPMBuildRule.getRoleBObject());
		if (epmBuildRuleCol != null) {
			Iterator arr = epmBuildRuleCol.persistableIterator();

			EPMBuildRule testBuildRule;
			while (arr.hasNext()) {
				testBuildRule = (EPMBuildRule) arr.next();
				boolean bA = argEPMBuildRule.getRoleAObjectRef().equals(
						testBuildRule.getRoleAObjectRef());
				boolean bB = argEPMBuildRule.getRoleBObjectRef().equals(
						testBuildRule.getRoleBObjectRef());

				boolean argRef = true;
				boolean testRef = true;

				ObjectReference argObjRef = argEPMBuildRule
						.getModelItemMasterReference();
				ObjectReference oRef = testBuildRule
						.getModelItemMasterReference();
				// object ref is null or the key is null
				argRef = ((argObjRef == null) || (argObjRef != null && argObjRef
						.getKey() == null));
				testRef = ((oRef == null) || (oRef != null && oRef.getKey() == null));

				// For example, with equal role references, null on one side and a null-key
				// reference on the other give dontAdd false and a conflict. With two different
				// non-null model item references, dontAdd stays true.
				dontAdd = !(bA
						&& bB && ((argRef && testRef) || (argObjRef != null && argObjRef
						.equals(oRef))));

				if (!dontAdd) {
					// found exact match
					conflictingRules.put(argEPMBuildRule, testBuildRule);
					break;
				}
			}
		}

		return dontAdd;
	}

	/**
	 * Decides whether two rules conflict and records the pair, new rule to old, when they do.
	 * Rules with the same unique ID are compared only if the new rule is not yet persistent;
	 * otherwise true is returned at once. A conflict needs both role objects in the same version
	 * series with equivalent masters, and model item masters both absent or equal. The reference
	 * parameter is not read here.
	 */
	private static boolean updateConflictingRules(
			WTKeyedHashMap conflictingRules, WTReference buildRuleRef,
			EPMBuildRule newEPMBuildRule, EPMBuildRule oldEPMBuildRule)
			throws WTException {

		boolean b = true;

		if (oldEPMBuildRule != null
				&& newEPMBuildRule != null
				&& ((newEPMBuildRule.getUniqueID() != oldEPMBuildRule
						.getUniqueID()) || (!PersistenceHelper
						.isPersistent(newEPMBuildRule)))) {

			// A non-persistent rule with the same unique ID and role A reference whose role B is a
			// different iteration of the same master is treated as the same rule, so no conflict
			// is recorded.
			if (newEPMBuildRule.getUniqueID() == oldEPMBuildRule.getUniqueID()
					&& newEPMBuildRule.getRoleAObjectRef().equals(
							oldEPMBuildRule.getRoleAObjectRef())
					&& !newEPMBuildRule.getRoleBObjectRef().equals(
							oldEPMBuildRule.getRoleBObjectRef())
					&& PersistenceHelper.isEquivalent(
							((RevisionControlled) newEPMBuildRule
									.getRoleBObject()).getMaster(),
							((RevisionControlled) oldEPMBuildRule
									.getRoleBObject()).getMaster())) {
				// existing rule is equivalent to the new one
				return true;
			}

			// Series comparison and master equivalence together mean both rules sit on the same
			// master within the same version series, whichever iterations they reference.
			boolean roleAEquivalent =VersionControlHelper.getVersionIdentifier((Versioned) newEPMBuildRule.getRoleAObject()).getSeries().
			equals(VersionControlHelper.getVersionIdentifier((Versioned) oldEPMBuildRule
							.getRoleAObject()).getSeries());

			boolean roleBEquivalent =VersionControlHelper.getVersionIdentifier((Versioned) newEPMBuildRule.getRoleBObject()).getSeries().
			equals(VersionControlHelper.getVersionIdentifier((Versioned) oldEPMBuildRule.
					getRoleBObject()).getSeries());
			
			roleAEquivalent = roleAEquivalent && PersistenceHelper.isEquivalent(
					((RevisionControlled) newEPMBuildRule.
							getRoleAObject()).getMaster(),
							((RevisionControlled) oldEPMBuildRule.
									getRoleAObject()).getMaster());
			
			roleBEquivalent = roleBEquivalent && PersistenceHelper.isEquivalent(
					((RevisionControlled) newEPMBuildRule.
							getRoleBObject()).getMaster(),
							((RevisionControlled) oldEPMBuildRule.
									getRoleBObject()).getMaster());	
			
			ObjectReference argRef = null;
			ObjectReference testRef = null;

			argRef = newEPMBuildRule
					.getModelItemMasterReference();
			testRef = oldEPMBuildRule
					.getModelItemMasterReference();
			// object ref is null or the key is null
			boolean argRefNull = ((argRef == null) || (argRef != null && argRef
					.getKey() == null));
			boolean testRefNull = ((testRef == null) || (testRef != null && testRef
					.getKey() == null));

			// b is false only when both roles are equivalent and the model item masters are both
			// absent or equal. For example, two rules on the same document and part masters, both
			// without a model item, conflict.
			b = !(roleAEquivalent
						&&roleBEquivalent
						&& ((argRefNull && testRefNull) || (argRef != null && argRef	.equals(testRef))) );

			if (!b) {
				conflictingRules.put(newEPMBuildRule, oldEPMBuildRule);
			}

		}

		return b;
	}

	/**
	 * Inflates the role A and role B objects of all the given rules with a
	 * single inflate call.
	 * 
	 * @param buildRuleCol
	 *            - a WTHashSet of EPMBuildRule Link objects to inflate.
	 * @throws WTException -
	 *             for general errors
	 */
	private static void inflateEndsOfLinks(WTHashSet buildRuleCol)
			throws WTException {

		// An empty collection returns without building a reference list or issuing any query.
		if (buildRuleCol.size() > 0) {
			// Connect all of the roleObjects into a single collection to do a
			// single inflate query.
			WTArrayList refCollection = new WTArrayList(10, 2);
			Iterator buildRuleItr2 = buildRuleCol.persistableIterator();
			EPMBuildRule buildHistory2;
			while (buildRuleItr2.hasNext()) {
				buildHistory2 = (EPMBuildRule) buildRuleItr2.next();
				refCollection.add(buildHistory2.getRoleAObjectRef());
				refCollection.add(buildHistory2.getRoleBObjectRef());
			}
			// One inflate call loads every role object of every rule, not one query per rule.
			refCollection.inflate();
		}
	}

	/**
	 * Determines which of the given rules need to be built. Not synchronized.
	 */
	public static WTCollection needsBuild(WTCollection alwaysRules,
			WTCollection buildIfRequiredRules, boolean forStateSync,
			WTCollection needsRebuildTargetsOrSources, ArrayList msgSummary)
			throws WTException {

		// Returns the always-build rules that survive the images preference, plus those
		// buildIfRequired rules whose target's histories do not show a full build from exactly the
		// current sources. Up to two WTMessages are appended to msgSummary. Dropped and skipped
		// objects go into needsRebuildTargetsOrSources as targets when forStateSync is set, else
		// as sources. The returned set is the one named skipped.
		if (logger.isTraceEnabled())
			logger.trace("Entering needsBuild with alwaysBuildRules = "
					+ alwaysRules + " buildIfRequiredRules = "
					+ buildIfRequiredRules);

		WTHashSet result = new WTHashSet();
		WTHashSet skipped = new WTHashSet();

		// With both inputs null, an empty set is returned and no message is added.
		if (alwaysRules == null && buildIfRequiredRules == null)
			return result;

		WTHashSet alway = new WTHashSet();
		if (alwaysRules != null)
			alway.addAll(alwaysRules);
		WTHashSet bRequired = new WTHashSet();
		if (buildIfRequiredRules != null)
			bRequired.addAll(buildIfRequiredRules);

		// check if we have any because of preference
		// remove them from alway and buildIfRequired
		boolean change = false;
		// Collects the objects reported as not built because of the images preference; the
		// forStateSync flag decides whether targets or sources are reported.
		WTHashSet buildPreferenceSources = new WTHashSet();
		WTCollection tmp = new WTHashSet();
		tmp.addAll(alway);
		tmp.addAll(bRequired);

		// The preference filter runs over the union of both rule sets, so a rule present in both
		// is evaluated once and removed from both.
		Iterator allRulesIter = tmp.persistableIterator();
		while (allRulesIter.hasNext()) {
			EPMBuildRule buildRule = (EPMBuildRule) allRulesIter.next();

			WTPart part;
			EPMDocument cad;

			// Only rules whose sole role is CAD representation are filtered; a rule that also
			// builds attributes or structure always passes.
			if (buildRule.isCadRepresentationRole()
					&& !buildRule.isBuildAttributesRole()
					&& !buildRule.isBuildStructureRole()) {

				part = (WTPart) buildRule.getBuildTarget();

				WTContainerRef containerRef = part.getContainerReference();

				Boolean buildImages = (Boolean) PreferenceHelper.service.getValue(containerRef,
						BUILD_IMAGES, PREFERENCE_CLIENT, null);

				boolean massRepAssoc = false;
				// is this rule for an ECAD model item
				ObjectReference modelItemObjRef = buildRule
						.getModelItemMasterReference();
				// A model item reference with a key marks the rule as a model item rule; its role
				// A document's authoring application decides whether it is ECAD.
				if (modelItemObjRef != null && modelItemObjRef.getKey() != null) {

					cad = (EPMDocument) buildRule.getRoleAObject();

					EPMAuthoringAppType appType = cad
							.getAuthoringApplication();

					massRepAssoc = isECADAuthoringApp(appType);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("rule = " + buildRule + " buildImages = "
							+ buildImages + " ruleForECADModelItem = "
							+ massRepAssoc);
				}
				// A CAD representation-only rule is kept only when the build.images preference is
				// true and the rule is not for an ECAD model item; otherwise it is dropped from
				// both sets and reported under message 60. A null preference value counts as
				// false here.
				if (!(Boolean.TRUE.equals(buildImages) && !massRepAssoc)) {
					change = true;
					alway.remove(buildRule);
					bRequired.remove(buildRule);
					// For state sync the part target is reported; otherwise the CAD source
					// document is.
					if (forStateSync) {
						buildPreferenceSources.add(buildRule.getBuildTarget());
					} else {
						buildPreferenceSources.add(buildRule.getBuildSource());
					}
				}
			}
		}
		if (change) {

			// One message lists the display identifiers of every object dropped by the preference
			// check.
			Object[] objs = new Object[] { new LocalizableMessageCollection(
					Arrays.asList(IdentityFactory
							.getDisplayIdentifiers(buildPreferenceSources))) };

			WTMessage msg = new WTMessage(BUILDRESOURCE, buildResource.IMAGES_NOT_BUILT, objs);

			msgSummary.add(msg);
			// The dropped objects are also handed back through the caller's collection, next to
			// the message.
			needsRebuildTargetsOrSources.addAll(buildPreferenceSources);
			if (logger.isInfoEnabled()) {
				logger.info(msg.toString());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("alwaysBuild = " + alway + " buildIfRequired = "
					+ bRequired);
		}

		WTHashSet skippedTargetsOrSources = new WTHashSet();

		// build target -> sources of the buildIfRequired rules
		WTKeyedHashMap rebuildTargetsToSources = new WTKeyedHashMap();

		WTKeyedHashMap containerModelItems = new WTKeyedHashMap();

		// only the buildIfRequired rules are checked against the histories
		WTHashSet targets = new WTHashSet();
		WTKeyedMap allBuildHistoriesMap = null;

		Iterator ruleItr = bRequired.persistableIterator();

		EPMBuildRule buildRule;
		ObjectReference refObj;
		while (ruleItr.hasNext()) {
			buildRule = (EPMBuildRule) ruleItr.next();

			targets.add(buildRule.getBuildTarget());

			if (logger.isDebugEnabled()) {

				logger.debug("rule = " + buildRule + " target = "
						+ buildRule.getBuildTarget() + " ["
						+ IdentityFactory.getDisplayIdentity(buildRule.getBuildTarget())
						+ " ]");
			}
		}

		// now lookup these buildTargets in history
		// targets may have multiple histories
		allBuildHistoriesMap = (WTKeyedMap) EPMSrvStructureHelper.service.expand(
				targets, EPMBuildHistory.class, "builtBy", null,
				new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

		if (logger.isDebugEnabled()) {
			logger.debug("buildHistories = " + allBuildHistoriesMap);
		}

		// collect the sources of rules that reference a model item
		WTHashSet modelItemSources = new WTHashSet();
		ruleItr = bRequired.persistableIterator();

		while (ruleItr.hasNext()) {
			buildRule = (EPMBuildRule) ruleItr.next();

			buildRule.getBuildTarget();

			refObj = buildRule.getModelItemMasterReference();

			if (refObj != null && refObj.getKey() != null) {
				modelItemSources.add(buildRule.getBuildSource());

			}
		}

		if (modelItemSources.size() > 0) {

			// Navigates ModelItemContainedIn from the item side, giving each source document's
			// contained model items as a map keyed by document.
			WTKeyedMap conModels = (WTKeyedMap) EPMSrvStructureHelper.service
					.expand(modelItemSources, ModelItemContainedIn.class, "item", null,
							new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

			Iterator sourceItr = modelItemSources.persistableIterator();
			EPMDocument doc;
			while (sourceItr.hasNext()) {
				// map each source to its ModelItemMaster -> ModelItem
				doc = (EPMDocument) sourceItr.next();

				// these are ModelItems for each source
				WTCollection conModelItems = (WTCollection) conModels.get(doc);

				if (conModelItems != null) {
					// Model item master maps to the model item contained in this document, so a
					// rule's master reference resolves to the item inside its own source.
					WTValuedHashMap masterModels = new WTValuedHashMap();
					Iterator masterModelItr = conModelItems
							.persistableIterator();
					while (masterModelItr.hasNext()) {
						ModelItem item = (ModelItem) masterModelItr.next();
						masterModels.put(item.getMaster(), item);
					}
					containerModelItems.put(doc, masterModels);
				}
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug(" container2ModelItemMaster2ModelItems = "
					+ containerModelItems);
		}

		ruleItr = bRequired.persistableIterator();
		// iterate through rules and map targets to multiple sources
		while (ruleItr.hasNext()) {
			buildRule = (EPMBuildRule) ruleItr.next();

			// Groups each target's current sources: a model item rule contributes the resolved
			// ModelItem, and any other rule contributes its source document.
			BuildTarget target = (BuildTarget) buildRule.getBuildTarget();

			WTHashSet sources = (WTHashSet) rebuildTargetsToSources.get(target);

			if (sources == null) {
				sources = new WTHashSet();
				rebuildTargetsToSources.put(target, sources);
			}

			refObj = buildRule.getModelItemMasterReference();

			if (refObj != null && refObj.getKey() != null) {

				WTValuedHashMap masterModels = (WTValuedHashMap) containerModelItems
						.get(buildRule.getBuildSource());

				// No model items were found for this source document, so the rule adds nothing to
				// its target's source set.
				if (masterModels != null) {
					sources.add((ModelItem) masterModels
							.getPersistable(refObj));
				}

			} else {

				sources.add(buildRule.getBuildSource());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" target2Sources = " + rebuildTargetsToSources);
		}

		boolean builtTargetsSkipped = false;

		Iterator targetItr = rebuildTargetsToSources.wtKeySet()
				.persistableIterator();
		while (targetItr.hasNext()) {
			BuildTarget target = (BuildTarget) targetItr.next();

			if (logger.isDebugEnabled()) {
				logger.debug("Processing target = " + target);
			}

			// Any history of the target with a status other than 0 forces a rebuild, even when its
			// sources match.
			boolean builtAllOfThem = true;

			// Hash of All buildRule sources
			WTHashSet ruleSources = new WTHashSet();
			WTHashSet histRuleSources = new WTHashSet();

			if (rebuildTargetsToSources.containsKey(target)) {
				ruleSources
						.connectAll((WTCollection) rebuildTargetsToSources
								.get(target));

			}

			// A target without histories keeps an empty histRuleSources set, so any current source
			// makes the size test below fail and the target is built.
			if (allBuildHistoriesMap.containsKey(target)) {
				ruleItr = ((WTCollection) allBuildHistoriesMap.get(target))
						.persistableIterator(EPMBuildHistory.class, true);

				EPMBuildHistory epmHistory;
				while (ruleItr.hasNext()) {
					epmHistory = (EPMBuildHistory) ruleItr.next();

					histRuleSources.add(epmHistory.getBuiltBy());

					if (epmHistory.getStatus() != 0) {
						builtAllOfThem = false;
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(" sources = " + ruleSources
						+ " buildFrom = " + histRuleSources);
			}

			// skip the target if it was built from exactly these sources
			if (builtAllOfThem
					&& (ruleSources.size() == histRuleSources.size())
					&& ruleSources.containsAll(histRuleSources)) {

				builtTargetsSkipped = true;

				// A skipped target is reported as the target itself for state sync, otherwise as
				// all of its current sources.
				if (forStateSync) {
					skippedTargetsOrSources.add(target);
				} else {
					skippedTargetsOrSources.addAll(ruleSources);
				}

				if (logger.isDebugEnabled()) {

					logger.debug("builtTargetsSkipped target = " + target);

				}
			} else {
				result.add(target);
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("targetsToBeBuild = " + result);
		}

		// Every buildIfRequired rule whose target must be built is returned, so all rules on that
		// target run together, including those whose source already appears in a history.
		if (result.size() > 0) {
			// these are build rules that need to be build, pick them
			Iterator itr = bRequired.persistableIterator();
			while (itr.hasNext()) {
				BuildRule rule = (BuildRule) itr.next();
				if (result.contains(rule.getBuildTarget()))
					skipped.add(rule);

			}
		}
		// rules that are always built
		skipped.addAll(alway);

		if (builtTargetsSkipped) {

			// One message lists every target or source skipped as already built, and the same
			// objects go to the caller's collection.
			Object[] objs = new Object[] { new LocalizableMessageCollection(
					Arrays.asList(IdentityFactory
							.getDisplayIdentifiers(skippedTargetsOrSources))) };

			WTMessage msg = new WTMessage(BUILDRESOURCE, buildResource.ALREADY_BUILT_NOT_BUILT, objs);

			msgSummary.add(msg);
			needsRebuildTargetsOrSources.addAll(skippedTargetsOrSources);
			if (logger.isInfoEnabled()) {
				logger.info(msg.toString());
			}
		}

		if (logger.isTraceEnabled())
			logger.trace("Leaving needsBuild with rulesToBeBuild = " + skipped);

		return skipped;
	}

	public static BuildReference getUsageLinkBuildReference(
			EPMBuildRule buildRule, EPMBuildRule histRule, ModelItemLink mlink)
			throws WTException {

		String appTag = "";
		// The reference value depends on the quantity. An amount of exactly 1 in EA uses the child
		// master's object id, for example id 500 gives "500". Any other amount or unit, such as 2
		// EA, uses the link's unique id. The empty appTag adds nothing in front.
		QuantityUnit qu = mlink.getQuantity().getUnit();
		double ct = mlink.getQuantity().getAmount();
		String tag;
		if (ct == 1 && qu.equals(QuantityUnit.EA)) {
			// single each: reference the child master
			tag = appTag
					+ PersistenceHelper.getObjectIdentifier(
							mlink.getChildMaster()).getId();

		} else {
			// otherwise reference the link's unique id
			tag = appTag +""+ mlink.getUniqueId();
		}
		// The rule's application tag becomes the reference's tag and the computed string its
		// value; the history rule argument is not read.
		return BuildReference.newBuildReference(buildRule
				.getApplicationTag(), tag);

	}

	private static boolean isECADAuthoringApp(EPMAuthoringAppType appType) {
		// True only for the ECAD types listed in ecadAuthoringAppSet; every other authoring
		// application counts as non-ECAD.
		return ecadAuthoringAppSet.contains(appType);
	}

	// this matches ModelItemLink to PartUsesOcc..
	protected static PartUsesOccurrence findMatchingOccurrence(
			ModelItemLink modelItemLink, WTCollection usages)
			throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("Entering findMatchingOccurrence with modelItemLink = "
					+ modelItemLink + " occurrences = " + usages);

		// Three passes run in priority order: reference designator, then item name, then unique
		// id. Within a pass the first occurrence in iteration order wins. Occurrence names are
		// trimmed before comparing; the link values are not. For example, an occurrence named " R1
		// " matches designator "R1". Null is returned when no pass matches.
		Iterator itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals(modelItemLink.getReferenceDesignator())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by name) with occurrence = "
									+ o);
				return o;
			}
		}

		itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			// The item name is turned into a String with "" + before comparing.
			if (name != null && name.trim().equals("" + modelItemLink.getItemName())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by item name) with occurrence = "
									+ o);
				return o;
			}
		}

		itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals(""+ modelItemLink.getUniqueId())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by uniqueId) with occurrence = "
									+ o);
				return o;
			}
		}
		if (logger.isTraceEnabled())
			logger
					.trace("Leaving findMatchingOccurrence with null");
		return null;
	}

	protected static PartUsesOccurrence findMatchingOccurrence(
			EPMMemberLink memberLink, WTCollection usages)
			throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("Entering findMatchingOccurrence with memberLink = "
					+ memberLink + " occurrences = " + usages);

		// Four passes run in priority order: member link name, identifier, unique ND id, then
		// unique link ID. Within a pass the first occurrence in iteration order wins. Occurrence
		// names are trimmed and occurrences without a name are skipped; null is returned when
		// nothing matches.
		Iterator itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals(memberLink.getName())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by name) with occurrence = "
									+ o);
				return o;
			}
		}

		itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals("" + memberLink.getIdentifier())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by identifier) with occurrence = "
									+ o);
				return o;
			}
		}

		itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals(memberLink.getUniqueNDId())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by uniqueND id) with occurrence = "
									+ o);
				return o;
			}
		}
		itr = usages.persistableIterator(PartUsesOccurrence.class, true);
		while (itr.hasNext()) {
			PartUsesOccurrence o = (PartUsesOccurrence) itr.next();
			// step through all occurrences looking for a name match...
			String name = o.getName();
			if (name != null && name.trim().equals("" + memberLink.getUniqueLinkID())) {
				if (logger.isTraceEnabled())
					logger
							.trace("Leaving findMatchingOccurrence(matching by uniqueLink id) with occurrence = "
									+ o);
				return o;
			}
		}
		if (logger.isTraceEnabled())
			logger
					.trace("Leaving findMatchingOccurrence with null");
		return null;
	}

	public static void cacheRolesFromBinaryLinks(WTCollection binaryLinks,
			WTKeyedMap rolesCache) throws WTException {
		// Adds to the caller's map, which may already hold entries, each link's role B object
		// mapped to the set of its role A objects. For example, links D1 to P, D2 to P and D1 to Q
		// give P mapped to {D1, D2} and Q to {D1}. Each member of the collection must be a
		// BinaryLink.
		Iterator links = binaryLinks.persistableIterator();

		WTCollection temp;
		BinaryLink link;
		Persistable roleBObj;
		while (links.hasNext()) {
			link = (BinaryLink) links.next();
			Persistable roleAObj = link.getRoleAObject();
			roleBObj = link.getRoleBObject();
			// An existing set for the role B object is reused and extended; a new set is put in
			// the map only when the key is absent.
			if ((temp = (WTCollection) rolesCache.get(roleBObj)) == null) {
				temp = new WTHashSet();
			}
			if (!temp.contains(roleAObj)) {
				temp.add(roleAObj);
			}
			if (!rolesCache.containsKey(roleBObj)) {
				rolesCache.put(roleBObj, temp);
			}
		}
	}

	public static void dispatchBuildServiceEvent(String eventName,
			WTCollection data, ConfigSpec configSpec, WTKeyedMap rolesCache)
			throws WTException {
		// Listeners can veto the event by throwing, which propagates to the caller. The event key
		// comes from the event name, so listeners register per name, such as PRE_REVERSE_BUILD.
		ManagerServiceFactory.getDefault().dispatchVetoableEvent(
				new BuildServiceEvent(eventName, data, configSpec, rolesCache),
				BuildServiceEvent.generateEventKey(eventName));
	}

	public static WTHashSet getCheckedOutDocs(WTCollection buildSourceRules)
			throws WTException {

		// Returns the build sources of the given rules that are checked out as originals, plus
		// those found locked. An empty input gives an empty set without any query.
		WTHashSet checkouts = new WTHashSet();

		if (!buildSourceRules.isEmpty()) {
			// Sources go into a set first, so a document used by several rules is checked only
			// once.
			WTCollection buildSources = new WTHashSet();
			EPMBuildRule ruleV;
			Iterator subr = buildSourceRules.persistableIterator();
			while (subr.hasNext()) {
				ruleV = (EPMBuildRule) subr.next();
				buildSources.add((EPMDocument) ruleV.getBuildSource());
			}

			Iterator iter = buildSources.persistableIterator();

			WTCollection liters = new WTHashSet();

			EPMDocument doc;
			while (iter.hasNext()) {
				doc = (EPMDocument) iter.next();
				// never add a working copy to the checked out list;
				// objects checked out to a sandbox are skipped
				if (WorkInProgressHelper.isCheckedOut(doc)) {
					if (!WorkInProgressHelper.isWorkingCopy(doc)) {
						checkouts.add(doc);
					}
					continue;
				}
				if (SandboxHelper.isCheckedOutToSandbox(doc)) {
					continue;
				}
				// Sources that are neither checked out nor checked out to a sandbox are gathered
				// for one batched lock query.
				liters.add(doc);
			}

			if (!liters.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Checking " + liters.size()
							+ " objects for locked status: " + liters);
				}
				// A single getLocked call covers all remaining sources, and the locked ones are
				// added to the result.
				WTCollection lockedParts = WorkInProgressHelper.service.getLocked(liters);
				if (logger.isDebugEnabled()) {
					logger.debug(lockedParts.size()
							+ " objects are locked: " + lockedParts);
				}
				checkouts.addAll(lockedParts);
			}
		}
		return checkouts;
	}
}
