package wt.epm.structure;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import wt.build.BuildReference;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.enterprise.CopyObjectInfo;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMFamily;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMFeatureValueContainerLink;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMParameterValueContainerLink;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.util.EPMLinkModificationException;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.StandardManager;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;

public class EPMStandardStructureService extends StandardManager
implements EPMStructureService, EPMSrvStructureService, Serializable
{

	private static SequencePool epmDerivedRepRuleIDPool;

	private static final EPMLogger logger;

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
			// Keys are the links as changed in memory and values their persisted copies. The built
			// flag is cleared only when the described document (role B) has changed and the flag
			// is still set, and only the persisted copies are updated.
			if (!bar.getRoleBObjectRef().equals(truePersistentCopy.getRoleBObjectRef()) && truePersistentCopy.isBuiltFlag()) {
				try {
					truePersistentCopy.setBuiltFlag(false);
					foo.add(truePersistentCopy);
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
		}
		// Skips the database call when no link needed clearing.
		if (foo.size() > 0) {
			PersistenceServerHelper.manager.update(foo);
		}
	}

	private void copyForwardEPMParameterValues(WTCollection original)
		throws WTException {
		try {
			WTCollection epmDocuments = original.subCollection(EPMDocument.class, true);
			// Maps each working copy to the document it was derived from. Values are read from the
			// original and attached to the working copy.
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
					// An original with no parameter links adds nothing for its working copy.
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

	private void checkPermissionsForParamsAndFeatures(WTCollection workingCopies)
		throws WTException {
		// A set, so a container shared by several values is checked only once.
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
			// Permission is checked on the owning containers, not on the values themselves.
			PersistenceHelper.manager.prepareForModification(containers);
		}
	}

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
		// Container links are rejected outright on delete or modify, before any permission check
		// on the values is made.
		if (persistables.containsInstance(EPMFeatureValueContainerLink.class)) {
			Object[] args = {EPMFeatureValueContainerLink.class};
			throw new EPMLinkModificationException(
				"wt.epm.util.EPMResource",
				"18", args);
		}
		if (persistables.containsInstance(EPMParameterValueContainerLink.class)) {
			Object[] args = {EPMParameterValueContainerLink.class};
			throw new EPMLinkModificationException(
				"wt.epm.util.EPMResource",
				"18", args);
		}

		if (persistables.containsInstance(EPMParameterValue.class) ||
			persistables.containsInstance(EPMFeatureValue.class)) {
			checkPermissionsForParamsAndFeatures(persistables);
		}

	}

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
				// A missing reference type is filled in with UNSET before store instead of failing
				// the store.
				refer.setReferenceType(EPMReferenceType.toEPMReferenceType("UNSET"));
				referencesMissingReferenceType.add(PersistenceHelper.getObjectIdentifier(refer));
			}
		}
		if (referencesMissingReferenceType.size() > 0 && logger.isWarnEnabled()) {
			// Prints one stack trace per batch, so the caller that left types unset can be found;
			// each affected link is then logged.
			new Exception("Reference Type is not set").printStackTrace();
			for (Iterator iterator = referencesMissingReferenceType.iterator(); iterator.hasNext();) {
				logger.warn("No reference type on " + iterator.next());
			}
		}
	}

	private void validateSBCheckedOutImages(WTSet workingCopiesBeingCheckedIn)
		throws WTException, WTPropertyVetoException {

		WTCollection epmDocumentsWithStaleImages =
			StructureServiceUtility.validateAllImages(workingCopiesBeingCheckedIn);
		// Any stale image blocks check-in, and the message lists every affected document, not just
		// the first.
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
		if (infos == null) {
			return;
		}
		// Only derived originals take part; if there are none, no validation is done.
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
			// Out-of-date sources are reported as a non-overrideable conflict, one error per built
			// target, listing the working copies that are ahead of it.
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
			wcs2origs = WorkInProgressHelper.service.getWorkingToOriginalMap(wcs);
		}

		// Groups every original by the document it was checked out from: a working copy A' is
		// filed under its original A, anything else under itself. If both A and A' are passed in,
		// the group for A is {A, A'}.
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
				// Dropping the build source itself leaves only its working copies, so with group
				// {A, A'} and a history where A built T, T is recorded against {A'}. A source with
				// no working copy in the batch yields an empty set and records nothing.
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
		// Maps each built target to the working copies of its build source. The map is empty,
		// never null, when nothing matches.
		return wcTargets2OrigDesc;
	}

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
				// Every EPM document is mapped to its copy, derived or not, because the source
				// side of a history is looked up here too.
				o2n.put(tmpEPMDoc, infos[i].getCopy());
			}
		}
		if (originals.size() > 0) {
			WTHashSet list = (WTHashSet)
				EPMSrvStructureHelper.service.expand(originals,
													 EPMDerivedRepHistory.class,
													 "builtBy", null, new NavigateCollectors.LinksObjects(new WTHashSet())
			);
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
					// If the build source was not copied in this batch, the new rule and history
					// keep pointing at the original source.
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
				// Rules are inserted before the histories that carry their IDs.
				if (newRules.size() > 0) {
					PersistenceServerHelper.manager.insert(newRules);
				}
				if (newStories.size() > 0) {
					PersistenceServerHelper.manager.insert(newStories);
				}
			}
		}
	}

	private String getKey(QueryKey key, BuildReference ref) {
		long p = key.hashCode();
		// Joins the two hash codes, for example 42 and 17 give "42&&17".
		return (new Long(p)).toString() + "&&" + ref.hashCode();
	}

	private void validateMemberLinks(WTCollection persistables)
		throws WTException {
		if (persistables.containsInstance(EPMMemberLink.class)) {
			EPMMemberLink memberLink;
			boolean hasFabricatedLinks = false;
			for (Iterator iter = persistables.persistableIterator(EPMMemberLink.class, true); iter.hasNext(); ) {
				memberLink = (EPMMemberLink) iter.next();
				// The first fabricated member link aborts the whole batch.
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
		// Rewinds the result so every family is read from the start, even if the result was
		// iterated before.
		branchingFTsAffectedByChange.reset();
		while (branchingFTsAffectedByChange.hasMoreElements()) {
			family = (EPMFamily)
				branchingFTsAffectedByChange.nextElement();
			for (Iterator i = family.getFamilyMembers().iterator(); i.hasNext(); ) {
				partAbove = (EPMDocument)i.next();
				partBelow = (EPMDocument)
							choicesToTheirMemberParts.getPersistable(partAbove);
				// Members with no chosen part below, or where either side has family table status
				// 0, are skipped.
				if (partBelow == null ||
					partAbove.getFamilyTableStatus() == 0 ||
					partBelow.getFamilyTableStatus() == 0) {
					continue;
				}
				memberInFT = (EPMFamily) membersInFTs.get(partBelow);
				// Both family tables complete: their instance counts must match and every member
				// must map into the same family below.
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
						// One instance count error ends the checks for this family.
						break;
					}
					// is this branch also broken?
					boolean brokenBranch = false;
					EPMDocument measureFromHere;
					// Stops at the first member whose part below is missing or lies in another
					// family, so at most one branch error is added per family.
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
					// Only the first member that passes the skip test is checked; the family is
					// finished here whatever the outcome.
					break;
				}
				// Reached only when either family table is incomplete.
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

}
