/*
 * Repairs build rules, the links from a build source to a build target, when a PRE_UNDO_CHECKOUT
 * event arrives, so that each rule ends up on the object that survives the undo. processEvent
 * sorts each rule into one of three groups: rules to re-point, rules to validate, and new copy
 * links. validateBuildRules then checks all of them before any copy or update is persisted. After
 * that the links are copied, copyAttributesOnBuildRules carries attributes over to the copies, the
 * re-pointed rules are updated and one NOTIFY_CHANGE_BUILDRULE event is dispatched.
 * Externalization writes only a version number; reading accepts the current number or one older
 * number and throws on any other.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import wt.build.BuildRule;
import wt.build.BuildServiceUtility;
import wt.build.BuildSource;
import wt.build.BuildSourceEventDelegate;
import wt.build.BuildTarget;
import wt.build.BuildTargetEventDelegate;
import wt.build.buildResource;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.identity.IdentityFactory;
import wt.pds.PDSObjectInput;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Serves both as a source-side and a target-side event delegate with the same processEvent. It has
 * no instance fields, so its serialized form is only the version long.
 */
public class EPMBuildRuleUndoCheckoutEventDelegate implements BuildSourceEventDelegate, BuildTargetEventDelegate, Externalizable
{
    private static final String RESOURCE = "wt.epm.build.buildResource";
    private static final String CLASSNAME = EPMBuildRuleUndoCheckoutEventDelegate.class.getName();
    static final long serialVersionUID = 1L;
    /**
     * Written by writeExternal and compared in readVersion to pick the current-format reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Only other version number readOldVersion accepts; reading it from a persisted blob also
     * requests a rewrite.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 3598985941990461549L;
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final String BUILD_RESOURCE = "wt.build.buildResource";
    /**
     * Used for the start/elapsed timing around processEvent and for debug tracing of each rule
     * decision.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMBuildRuleUndoCheckoutEventDelegate.class);
    
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Only the version is written because there is no state to store; readExternal reads back
        // exactly this one long.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }
    
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        final long v = in.readLong();
        // The leading long alone chooses the reader path; neither path consumes further bytes from
        // the stream.
        this.readVersion(this, in, v, false, false);
    }
    
    /**
     * Returns true on both paths unless readOldVersion throws. For an older version read from a
     * PDSObjectInput, it asks EvolvableHelper to rewrite the stored blob so later reads take the
     * current-format path.
     */
    protected boolean readVersion(final EPMBuildRuleUndoCheckoutEventDelegate thisObject, final ObjectInput in, final long v, final boolean oldForm, final boolean supernow) throws IOException, ClassNotFoundException {
        boolean i = true;
        if (v == EXTERNALIZATION_VERSION_UID) {
            i = readVersion957977401221134810L(in, v, supernow);
        }
        else {
            i = readOldVersion(in, v, oldForm, supernow);
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return i;
    }
    
    /**
     * Accepts only OLD_FORMAT_VERSION_UID. For any other number, e.g. 5, it throws
     * InvalidClassException quoting both the stream value and EXTERNALIZATION_VERSION_UID.
     */
    private boolean readOldVersion(final ObjectInput in, final long v, final boolean oldForm, final boolean supernow) throws IOException, ClassNotFoundException {
        final boolean i = true;
        if (v != OLD_FORMAT_VERSION_UID) {
            throw new InvalidClassException(EPMBuildRuleUndoCheckoutEventDelegate.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + v + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return i;
    }
    
    @Override
    public void processEvent(final BuildRule[] rules, final KeyedEvent event) throws WTException {
        // Timing starts before the event type is checked, so the elapsed-time line is logged even
        // for events this method ignores.
        final long starttiming = EPMBuildRuleUndoCheckoutEventDelegate.logger.starttiming("Start processing PRE_UNDO_CHECKOUT event...");
        if (event instanceof WorkInProgressServiceEvent) {
            final String name = event.getEventType();
            if (name.equals("PRE_UNDO_CHECKOUT")) {
                // The keys of this map are the original versions and the values are their working
                // copies, as the loop below shows by pairing each key with getPersistable(key);
                // objectsToUndoCheckOut holds the working copies.
                final WTValuedMap eventTarget = (WTValuedMap)((WorkInProgressServiceEvent)event).getEventTarget();
                final WTHashSet objectsToUndoCheckOut = new WTHashSet(eventTarget.wtValues());
                final WTValuedHashMap validLinksMap = new WTValuedHashMap();
                WTKeyedHashMap validLinksMapSource = new WTKeyedHashMap();
                final WTSet rulesToUpdate = new WTHashSet();
                final WTSet rulesToValidate = new WTHashSet();
                // Only keys that are build sources or targets are recorded. The capacity is sized
                // to the key count.
                final WTValuedHashMap originalVersion2WorkingCopy = new WTValuedHashMap(eventTarget.wtKeySet().size(), 2);
                final Iterator iter = eventTarget.wtKeySet().persistableIterator();
                while (iter.hasNext()) {
                    final Iterated obj = (Iterated)iter.next();
                    if (obj instanceof BuildSource || obj instanceof BuildTarget) {
                        originalVersion2WorkingCopy.put(obj, eventTarget.getPersistable(obj));
                    }
                }
                if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                    EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("originalVersion2WorkingCopy = " + originalVersion2WorkingCopy);
                }
                for (int i = 0; i < rules.length; ++i) {
                    final BuildRule rule = rules[i];
                    final Workable buildSource = (Workable)rule.getRoleAObject();
                    final Workable buildTarget = (Workable)rule.getRoleBObject();
                    boolean originalLink = false;
                    boolean sourceGettingUndoCheckout = false;
                    boolean targetGettingUndoCheckout = false;
                    // True when the rule hangs on an original version in the event rather than on
                    // a working copy.
                    originalLink = (originalVersion2WorkingCopy.containsKey(buildSource) || originalVersion2WorkingCopy.containsKey(buildTarget));
                    // An end counts as undergoing undo whether the rule references its working
                    // copy or its original.
                    sourceGettingUndoCheckout = (objectsToUndoCheckOut.contains(buildSource) || originalVersion2WorkingCopy.containsKey(buildSource));
                    targetGettingUndoCheckout = (objectsToUndoCheckOut.contains(buildTarget) || originalVersion2WorkingCopy.containsKey(buildTarget));
                    if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                        EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("Processing rule " + rule + " buildSource " + buildSource + " buildTarget " + buildTarget);
                        EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("sourceGettingUndoCheckout " + sourceGettingUndoCheckout + " targetGettingUndoCheckout = " + targetGettingUndoCheckout + " originalLink = " + originalLink);
                    }
                    // only rules where exactly one end is having its checkout undone
                    if ((!sourceGettingUndoCheckout || !targetGettingUndoCheckout) && (sourceGettingUndoCheckout || targetGettingUndoCheckout)) {
                        if (sourceGettingUndoCheckout) {
                            // The rule sits on the source's working copy, which is about to
                            // disappear, so it may be moved back to the original source.
                            if (!originalLink) {
                                // The entry pairs the original source (key) with its working copy
                                // (value), matching the eventTarget layout.
                                final WTKeyedMap.WTEntry entry = BuildServiceUtility.getEntry(eventTarget, ObjectReference.newObjectReference(buildSource));
                                final Workable oldSource = (Workable) ((WTReference)entry.getKey()).getObject();
                                final Workable currentSource = (Workable) ((WTReference)entry.getValue()).getObject();
                                // Rules on private working copies are not moved here.
                                if (!WorkInProgressHelper.isPrivateWorkingCopy(currentSource)) {
                                    // The undo is refused when both the original source and the
                                    // original of the target are older than their latest
                                    // iteration, and the target is checked out by the same user
                                    // but not itself being undone.
                                    if (!oldSource.isLatestIteration() && BuildServiceUtility.isCheckedOutToSameUser(currentSource, buildTarget)) {
                                        final Workable originalBuildTarget = WorkInProgressHelper.service.originalCopyOf(buildTarget);
                                        if (!originalBuildTarget.isLatestIteration() && !objectsToUndoCheckOut.contains(buildTarget)) {
                                            final Object[] args = { IdentityFactory.getDisplayIdentity(oldSource), IdentityFactory.getDisplayIdentity(buildTarget) };
                                            throw new WTException("wt.epm.util.EPMResource", EPMResource.UNDO_CHECKOUT_BUILD_SOURCE, args);
                                        }
                                    }
                                    // Re-pointing happens only when the working copy and target
                                    // are checked out to the same user. The change is made in
                                    // memory here and persisted in the batch update further down.
                                    if (BuildServiceUtility.isCheckedOutToSameUser(currentSource, buildTarget)) {
                                        rule.setRoleAObject(oldSource);
                                        rulesToUpdate.add(rule);
                                        if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                                            EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("updated build rule " + rule + " new source = " + oldSource);
                                        }
                                    }
                                }
                            }
                            else if (!WorkInProgressHelper.isCheckedOut(buildTarget) && FolderHelper.inPersonalCabinet((CabinetBased)buildTarget)) {
                                rulesToValidate.add(rule);
                            }
                        }
                        else if (targetGettingUndoCheckout && originalLink) {
                            rulesToValidate.add(rule);
                            final Workable workingCopySource = BuildServiceUtility.workingCopyOf(buildSource, rules, true);
                            if (workingCopySource != null && BuildServiceUtility.isCheckedOutToSameUser(workingCopySource, buildTarget)) {
                                // The copy replaces only the buildSource role with the working
                                // copy. It is not saved here; copyLink over validLinksMap persists
                                // it after validation.
                                final BinaryLink linkNew = PersistenceServerHelper.newCopyLink(rule, workingCopySource, "buildSource", null);
                                validLinksMap.put(rule, linkNew);
                                if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                                    EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("copying build rule between source " + workingCopySource + " and target " + buildTarget);
                                }
                            }
                            final WTCollection privateWorkingCopies = BuildServiceUtility.privateWorkingCopiesOf(buildSource);
                            Object newValue = null;
                            if (privateWorkingCopies != null && !privateWorkingCopies.isEmpty()) {
                                final Iterator privateWorkingCopyIterator = privateWorkingCopies.persistableIterator();
                                while (privateWorkingCopyIterator.hasNext()) {
                                    final Workable privateWorkingCopy = (Workable)privateWorkingCopyIterator.next();
                                    if (BuildServiceUtility.isCheckedOutToSameUser(privateWorkingCopy, buildTarget)) {
                                        final BinaryLink link = PersistenceServerHelper.newCopyLink(rule, privateWorkingCopy, "buildSource", null);
                                        // Collects the private-copy links per rule. The first hit
                                        // creates a new list and later hits append to it, so one
                                        // rule can map to several links.
                                        final WTCollection collection = (WTCollection)validLinksMapSource.get(rule);
                                        if (collection == null) {
                                            newValue = new WTArrayList();
                                        }
                                        else {
                                            newValue = collection;
                                        }
                                        ((WTCollection)newValue).add(link);
                                        validLinksMapSource.put(rule, newValue);
                                        if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                                            EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("copying build rule between source " + privateWorkingCopy + " and target " + buildTarget);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Starts from every incoming rule so that the final notification also covers rules
                // that were not changed.
                final WTCollection totalRulesToProcess = new WTHashSet(Arrays.asList(rules));
                // All pending copies and re-pointed rules are validated together with the plain
                // validation set before any copy or update is written here. A failure throws and
                // stops the whole method.
                if (validLinksMap.size() > 0 || rulesToUpdate.size() > 0 || rulesToValidate.size() > 0 || validLinksMapSource.size() > 0) {
                    if (validLinksMap.size() > 0) {
                        rulesToValidate.addAll(validLinksMap.wtValues());
                    }
                    if (validLinksMapSource.size() > 0) {
                        final Iterator aii = validLinksMapSource.values().iterator();
                        while (aii.hasNext()) {
                            final WTCollection col = (WTCollection)aii.next();
                            rulesToValidate.addAll(col);
                        }
                    }
                    if (rulesToUpdate.size() > 0) {
                        rulesToValidate.addAll(rulesToUpdate);
                    }
                    if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                        EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("validating build rules " + rulesToValidate);
                    }
                    this.validateBuildRules(rulesToValidate);
                }
                if (validLinksMapSource.size() > 0) {
                    // Each private-copy link is copied through its own one-entry map, and
                    // attributes are carried over for each result. The copies are then added to
                    // the set to be notified.
                    final Iterator linkToDeleteIterator = validLinksMapSource.wtKeySet().persistableIterator();
                    while (linkToDeleteIterator.hasNext()) {
                        final BuildRule oldlink = (BuildRule)linkToDeleteIterator.next();
                        final WTCollection collection = (WTCollection)validLinksMapSource.get(oldlink);
                        final Iterator link2 = collection.persistableIterator();
                        while (link2.hasNext()) {
                            final BuildRule newlink = (BuildRule)link2.next();
                            final WTValuedHashMap map = new WTValuedHashMap();
                            map.put(oldlink, newlink);
                            final WTValuedHashMap copyLinkMap = PersistenceServerHelper.manager.copyLink(map);
                            this.copyAttributesOnBuildRules(copyLinkMap);
                        }
                        totalRulesToProcess.addAll(collection);
                    }
                }
                if (validLinksMap.size() > 0) {
                    // The working-copy links are copied in one batch, and attributes are carried
                    // over for the whole result map.
                    final WTValuedHashMap copyLinkMap = PersistenceServerHelper.manager.copyLink(validLinksMap);
                    this.copyAttributesOnBuildRules(copyLinkMap);
                }
                if (EPMBuildRuleUndoCheckoutEventDelegate.logger.isDebugEnabled()) {
                    EPMBuildRuleUndoCheckoutEventDelegate.logger.debug("updating links " + rulesToUpdate);
                }
                if (rulesToUpdate.size() > 0) {
                    PersistenceServerHelper.manager.update(rulesToUpdate);
                }
                // The updated rules come from the incoming array, so they are already in the set;
                // WTHashSet drops the duplicates.
                totalRulesToProcess.addAll(rulesToUpdate);
                totalRulesToProcess.addAll(validLinksMap.wtValues());
                final WTKeyedMap wfParameterMap = new WTKeyedHashMap();
                // Role data for every processed rule goes into wfParameterMap. The change event
                // fires only when that map ends up non-empty.
                EPMBuildServiceUtility.cacheRolesFromBinaryLinks(totalRulesToProcess, wfParameterMap);
                if (!wfParameterMap.isEmpty()) {
                    EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", wfParameterMap.wtKeySet(), null, wfParameterMap);
                }
            }
        }
        EPMBuildRuleUndoCheckoutEventDelegate.logger.elapsedTime("Finished processing PRE_UNDO_CHECKOUT event.", starttiming);
    }
    
    /**
     * For each key rule in linkMap that has an attribute slot equal to 3, it finds the rule's
     * attribute objects by navigating RuleBuildAttributes. It then creates a new attribute with
     * the same definition and publishedOn for the rule that linkMap maps it to, and inserts them
     * all in one batch.
     */
    private void copyAttributesOnBuildRules(final WTValuedHashMap linkMap) throws WTException {
        final WTHashSet rulesWithAttributes = new WTHashSet(10, linkMap.wtKeySet().getKeyMask());
        final Iterator copielator = linkMap.wtKeySet().persistableIterator();
        while (copielator.hasNext()) {
            final BuildRule copiedRule = (BuildRule)copielator.next();
            if (copiedRule instanceof EPMBuildRule) {
                final EPMBuildRule copy = (EPMBuildRule)copiedRule;
                // A rule is skipped when none of slots 1 to 4 returns 3, since there are no
                // attributes to copy.
                if (copy.getAttributes(2) != 3 && copy.getAttributes(4) != 3 && copy.getAttributes(1) != 3 && copy.getAttributes(3) != 3) {
                    continue;
                }
                rulesWithAttributes.add(copy);
            }
        }
        if (rulesWithAttributes.size() > 0) {
            final NavigateCollectors.Links coll = new NavigateCollectors.Links(new WTHashSet());
            // Expands from the selected rules along RuleBuildAttributes, collecting the link
            // objects that connect each rule to its attributes.
            final WTSet attrs = (WTSet)EPMSrvStructureHelper.service.expand(new WTHashSet(rulesWithAttributes), RuleBuildAttributes.class, "roleBObject", null, coll);
            final WTHashSet attrsToSave = new WTHashSet();
            final Iterator it = attrs.persistableIterator();
            while (it.hasNext()) {
                final RuleBuildAttributes ruleAttrs = (RuleBuildAttributes)it.next();
                final EPMBuildAttribute attr = ruleAttrs.getBuildAttributes();
                // Looks up the partner rule of the rule this attribute belongs to; the new
                // attribute is created on that partner.
                final EPMBuildRule origRule = (EPMBuildRule)linkMap.getPersistable(attr.getRule());
                try {
                    final EPMBuildAttribute saved = EPMBuildAttribute.newEPMBuildAttribute(origRule, attr.getDefinition(), attr.getPublishedOn());
                    attrsToSave.add(saved);
                }
                catch (WTPropertyVetoException wtpve) {
                    // A veto on any attribute aborts before the insert, so no attributes are saved
                    // for this map.
                    throw new WTException(wtpve);
                }
            }
            if (attrsToSave.size() > 0) {
                // One batch insert after all attributes are built.
                PersistenceServerHelper.manager.insert(attrsToSave);
            }
        }
    }
    
    private boolean readVersion957977401221134810L(final ObjectInput in, final long v, final boolean supernow) throws IOException, ClassNotFoundException {
        // The current format carries nothing after the version, so there is nothing more to read.
        final boolean i = true;
        return i;
    }
    
    /**
     * validateEPMBuildRules maps each failing rule to the rule it clashes with. The clash is
     * charged to whichever end the two share, and it is ignored when the clashing rule is itself
     * in coll. All reported objects are gathered into one
     * CANNOT_UNDOCHECKOUT_WITHOUT_ASSOCIATED_PART_DOC exception.
     */
    private void validateBuildRules(final WTCollection coll) throws WTException {
        WTKeyedMap failedValidations = EPMBuildServiceUtility.validateEPMBuildRules(coll);
        if (failedValidations.size() > 0) {
            final WTHashSet failedObjects = new WTHashSet();
            final Iterator it = failedValidations.wtKeySet().persistableIterator();
            while (it.hasNext()) {
                final EPMBuildRule curr = (EPMBuildRule)it.next();
                final EPMBuildRule newRule = (EPMBuildRule)failedValidations.get(curr);
                Persistable obj = null;
                // The target is checked first, so when both ends match, the target is reported.
                if (curr.getRoleBObjectRef().equals(newRule.getRoleBObjectRef())) {
                    obj = curr.getBuildTarget();
                }
                else if (curr.getRoleAObjectRef().equals(newRule.getRoleAObjectRef())) {
                    obj = curr.getBuildSource();
                }
                // Nothing is reported when neither end matches (obj stays null) or when the clash
                // is with another rule validated in the same call.
                if (obj != null && !coll.contains(newRule)) {
                    failedObjects.add(obj);
                }
            }
            if (failedObjects.size() > 0) {
                final ArrayList displayIdentities = new ArrayList();
                final Iterator iter1 = failedObjects.persistableIterator();
                while (iter1.hasNext()) {
                    final Persistable failedObj = (Persistable)iter1.next();
                    displayIdentities.add(IdentityFactory.getDisplayIdentity(failedObj));
                }
                // All display identities go into a single message argument, so the user sees every
                // blocked object at once.
                final Object[] args2 = { new LocalizableMessageCollection(displayIdentities) };
                throw new WTException("wt.build.buildResource", buildResource.CANNOT_UNDOCHECKOUT_WITHOUT_ASSOCIATED_PART_DOC, args2);
            }
        }
    }
}
