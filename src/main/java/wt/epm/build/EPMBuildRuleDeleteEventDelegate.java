package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import wt.build.BuildRule;
import wt.build.BuildRuleEventDelegate;
import wt.build.BuildServiceUtility;
import wt.build.buildResource;
import wt.epm.EPMDocument;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.StructureServiceUtility;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.LinkUtilities;
import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;

/**
 * This event delegate class processes the deletion of EPMBuildRules and EPMDerivedRepRules.
 * 
 * <p> When the event is delegated to this class the build structure role objects of the EPMBuildRules are set
 * non-built and the corresponding EPMBuildHistory or EPMDerivedRepHistory objects are deleted.
 */
public class EPMBuildRuleDeleteEventDelegate implements BuildRuleEventDelegate, Externalizable {

	/**
	 * Stays fixed; compatibility of the stream is checked against EXTERNALIZATION_VERSION_UID
	 * instead.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Changing this value makes every stream written with the old value fail in readExternal with
	 * InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	private static final String RESOURCE = "wt.build.buildResource";
	private static final String CLASSNAME = EPMBuildRuleDeleteEventDelegate.class.getName();

	public EPMBuildRuleDeleteEventDelegate() {
		super();
	}


	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version is written, since the delegate holds no state.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}


	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Any value other than the local version is rejected rather than read.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return;
		} else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc " + "externalizationVersionUID="
					+ version + " local class " + "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	}


	/**
	 * This event delegate method is called when an EPMBuildRule or EPMDerivedRepRule is deleted.
	 * 
	 * @param rules the target rule objects of the delete event.
	 * @param event the keyed event.
	 * @exception WTException if a target is neither an EPMBuildRule nor an EPMDerivedRepRule, or if a
	 *            WTException is encountered during processing.
	 */
	@Override
	public void processEvent(BuildRule[] rules, KeyedEvent event) throws WTException {

		// All targets are sorted by type first, so an unsupported target throws before anything is
		// deleted. A null target throws NullPointerException in the else branch when its class is
		// read.
		WTHashSet derivedRepRules = new WTHashSet();
		WTHashSet epmBuildRules = new WTHashSet();
		for (int ii = 0; ii < rules.length; ii++) {
			BuildRule bRule = rules[ii];
			if (bRule instanceof EPMBuildRule) {
				epmBuildRules.add(bRule);
			} else if (bRule instanceof EPMDerivedRepRule) {
				derivedRepRules.add(bRule);
			} else {
				Object[] errorParam = { "BuildRuleDeleteEventDelegate event target", bRule.getClass(), "EPMBuildRule" };
				throw new WTException(RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, errorParam);
			}
		}

		if (epmBuildRules.size() > 0) {
			WTHashSet roles = new WTHashSet();
			WTHashSet structRoles = new WTHashSet();
			// Sized to the set, and the loop below fills each slot exactly once.
			long[] ruleIDs = new long[epmBuildRules.size()];
			int ruleIndex = 0;

			QueryResult qr;
			QuerySpec qs;

			Iterator iter = epmBuildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule rule = (EPMBuildRule) iter.next();
				ruleIDs[ruleIndex++] = rule.getUniqueID();
				roles.add(rule.getRoleBObject());
				// Only role objects of build-structure rules are marked non-built, but all role
				// objects restrict the history query.
				if (rule.isBuildStructureRole())
					structRoles.add(rule.getRoleBObject());
			}

			// delete the other build rules of the same role objects that share the unique ids of the deleted rules
			deleteBuildRulesWithSources(epmBuildRules);

			BuildServiceUtility.markAsNonBuilt(structRoles);

			// remove the build histories of the deleted rules
			qs = new QuerySpec(EPMBuildHistory.class);
			// A history is removed only if it matches both a deleted rule id and one of the
			// deleted rules' role objects.
			qs.appendWhere(new SearchCondition(EPMBuildHistory.class, "buildRuleID", ruleIDs), 0, -1);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(EPMBuildHistory.class, "roleBObjectRef.key.id", EPMQueryHelper
					.extractIds(roles)));
			qr = PersistenceHelper.manager.find(qs);
			PersistenceServerHelper.manager.remove(new WTHashSet(qr.getObjectVectorIfc().getVector()));

			// notify the build service about the roles cached from binary links
			WTKeyedMap roleBinforms = new WTKeyedHashMap();
			// The change event is sent only when at least one role was cached from binary links.
			EPMBuildServiceUtility.cacheRolesFromBinaryLinks(epmBuildRules, roleBinforms);

			if (!roleBinforms.isEmpty()) {
				EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", roleBinforms.wtKeySet(), null, roleBinforms);
			}
		}

		// Derived representation rules have no non-built marking or event; only their histories
		// are removed.
		if (derivedRepRules.size() > 0) {
			WTHashSet roles = new WTHashSet();
			long[] ruleIDs = new long[derivedRepRules.size()];
			int ruleIndex = 0;

			QueryResult qr;
			QuerySpec qs;

			Iterator iter = derivedRepRules.persistableIterator();
			while (iter.hasNext()) {
				EPMDerivedRepRule rule = (EPMDerivedRepRule) iter.next();
				ruleIDs[ruleIndex++] = rule.getUniqueID();
				roles.add(rule.getRoleBObject());
			}

			// remove the derived representation histories of the deleted rules
			qs = new QuerySpec(EPMDerivedRepHistory.class);
			qs.appendWhere(new SearchCondition(EPMDerivedRepHistory.class, "buildRuleID", ruleIDs), 0, -1);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(EPMDerivedRepHistory.class, "roleBObjectRef.key.id",
					EPMQueryHelper.extractIds(roles)));
			qr = PersistenceHelper.manager.find(qs);
			PersistenceServerHelper.manager.remove(new WTHashSet(qr.getObjectVectorIfc().getVector()));
		}
	}


	/**
	 * Deletes the other build rules of the deleted rules' role objects that share a unique id with a deleted rule
	 * and whose build source is a working copy, a sandbox copy, or abandoned, terminal or deprecated.
	 * 
	 * @param deletedRules the deleted EPMBuildRules.
	 * @exception WTException if a WTException is encountered.
	 */
	private void deleteBuildRulesWithSources(WTCollection deletedRules) throws WTException {

		// An empty input returns without querying.
		if (!deletedRules.isEmpty()) {

			Iterator iter;
			WTHashSet roles = new WTHashSet();
			WTHashSet epmBuildRules = null;
			HashSet epmBuildRulesOids = new HashSet();

			iter = deletedRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule deletedRule = (EPMBuildRule) iter.next();
				// Other rules of the same role objects that share one of these unique ids are
				// candidates for removal.
				epmBuildRulesOids.add(deletedRule.getUniqueID());
				roles.add(deletedRule.getRoleBObject());
			}

			// get the build rules of the role objects of the deleted rules
			epmBuildRules = (WTHashSet) EPMSrvStructureHelper.service.expand(roles, EPMBuildRule.class, "buildSource", null,
					new NavigateCollectors.LinksObjects(new WTHashSet()));

			// refresh the role objects of the deleted rules
			LinkUtilities.inflateRoleObjects(deletedRules, EPMBuildRule.class, "roleBObject", roles);

			// get the build rules to be removed
			ArrayList rulesToRemove = new ArrayList();
			iter = epmBuildRules.persistableIterator();
			while (iter.hasNext()) {
				EPMBuildRule epmBuildRule = (EPMBuildRule) iter.next();

				// The deleted rules themselves are excluded. Build sources are cast to
				// EPMDocument, so any other source type throws ClassCastException.
				if (!(deletedRules.contains(epmBuildRule)) && epmBuildRulesOids.contains(epmBuildRule.getUniqueID())) {
					// check that the source document is a working copy, a sandbox copy, or abandoned, terminal or deprecated
					EPMDocument source = (EPMDocument) epmBuildRule.getBuildSource();
					WTContainerRef sourceContainerRef = ((WTContained) epmBuildRule.getRoleBObject()).getContainerReference();
					if (WorkInProgressHelper.isPrivateWorkingCopy(source) || isSandboxCopy(source, sourceContainerRef)
							|| SandboxHelper.isObjectAbandoned(source) || SandboxHelper.isObjectTerminal(source)
							|| SandboxHelper.isObjectDeprecated(source)) {
						rulesToRemove.add(epmBuildRule);
					}
				}
			}

			if (!rulesToRemove.isEmpty()) {
				// Runs before the removal, while the rules still exist.
				StructureServiceUtility.createEPMBuildRuleAssociationLinks(rulesToRemove);

				// now delete the build rules
				PersistenceServerHelper.manager.remove(new WTHashSet(rulesToRemove));
			}
		}
	}


	/**
	 * Checks whether the object is stored in the given container.
	 * 
	 * @param versioned the EPMDocument to be tested.
	 * @param buildSourceRef the container ref to compare with.
	 * @return true if the container reference of the object equals the given container ref.
	 */
	private boolean isSandboxCopy(Versioned versioned, WTContainerRef buildSourceRef) {

		// Throws ClassCastException if the object is not WTContained.
		WTContained contained = (WTContained) versioned;

		return contained.getContainerReference().equals(buildSourceRef);
	}
}
