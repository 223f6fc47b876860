/*
 * Keeps build rules consistent when a work-in-progress pre-check-in event covers one or both of
 * their roles. processEvent accepts only that event type and reads the event target as a map. It
 * sorts each rule by whether its role A and role B objects appear there as keys or as values. Each
 * rule is then deleted, repointed at entry keys, or left alone; repointed rules are updated one at
 * a time, and deleted rules are removed together afterwards. The externalized form is a single
 * version long; reading accepts the current or one older UID, and the older one asks for the
 * stored blob to be rewritten.
 */
package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Does everything necessary to make sure the build rule is valid if a Build Source or Target is checked in.
 * This includes changing what the link points to, or removing the link if the target and source are
 * inter-related.
 * @see wt.build.BuildSource
 * @see wt.build.BuildTarget
 */
public class ObjectToVersionLinkBuildRuleCheckInEventDelegate implements BuildTargetEventDelegate, BuildSourceEventDelegate, Externalizable {
    /**
     * Bundle for every WTException message processEvent raises.
     */
    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = ObjectToVersionLinkBuildRuleCheckInEventDelegate.class.getName();
    
/**
 * The standard no-arg constructor.
 */
    public ObjectToVersionLinkBuildRuleCheckInEventDelegate() {
        super();
    }

    static final long serialVersionUID = 1;

    /**
     * The only value writeExternal writes; readVersion treats it as the current format.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * A second accepted UID whose stream holds no further data; reading it requests a blob
     * rewrite.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -8226552469891467459l;

 
       /**
     * Writes the serialized form of this object to the stream.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The class has no fields, so this long is its whole serialized form.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Restores this object to the same state it was
     * in when output to the stream.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The result of readVersion is discarded; an unknown UID surfaces as an
        // InvalidClassException.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads the serialized state of the specified version of this class.
     */
    protected boolean readVersion(ObjectToVersionLinkBuildRuleCheckInEventDelegate newObj, ObjectInput input,
                                final long readUID, final boolean needToCheckForOrphans,
                                final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        if (readUID == EXTERNALIZATION_VERSION_UID) {
            // the latest version
            return readVersion957977401221134810L(input, readUID, wcoInPBO);
        }
        // backwards compatibility (not the evolution mechanism).
        boolean unresolvedFKRef = readOldVersion(input, readUID, needToCheckForOrphans, wcoInPBO);
        // an old format was read, so the blobbed object gets rewritten
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return unresolvedFKRef;
    }

    /** reads older version of
     *  the object
     */
    private boolean readOldVersion(ObjectInput input,
                                final long readUID, final boolean needToCheckForOrphans,
                                final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        if (readUID == OLD_FORMAT_VERSION_UID) {
            // no data to read
            return true;
        }
        // Any UID other than the two known ones fails deserialization, with both values in the
        // message.
        throw new InvalidClassException(CLASSNAME,
                                                    "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID +
                                                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    
	/**
	 * Processes a BuildRuleEvent that is fired from the underlying build rules.
     * @param buildRules the rules that have to be trimmed.
     * @param event the event that was fired; must be a pre-check-in event.
     * @exception wt.util.WTException if something else goes wrong.
	 */
	public void processEvent(BuildRule[] buildRules, KeyedEvent event) throws WTException {
        // Null arguments fail with a message naming the parameter before the event type is
        // checked.
        if (buildRules == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"buildRules"});
        if (event == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"event"});

        // Only a work-in-progress event of type PRE_CHECKIN passes, which also makes the cast of
        // the event below valid; the empty branch means accepted.
        if ((event instanceof WorkInProgressServiceEvent) && event.getEventType().equals("PRE_CHECKIN")) {
        } else {
            throw new WTException(RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, new Object[] {"event", event.getClass().getName(), WorkInProgressServiceEvent.class.getName()});
        }

        WTValuedHashMap map1 = new WTValuedHashMap();
        // The event target is used as a map; containsKey and containsValue below classify each
        // role by where it appears in it.
        WTValuedMap entryMap = (WTValuedMap)((WorkInProgressServiceEvent)event).getEventTarget();
        WTValuedMap targets = entryMap;
        WTSet saves = new WTHashSet();
        WTSet deletes = new WTHashSet();
        for (int i = 0;i < buildRules.length;i++) {
            BuildRule br = (BuildRule)buildRules[i];
            Workable currentA = (Workable)br.getRoleAObject();
            Workable currentB = (Workable)br.getRoleBObject();
            // doBoth is true if either role is a key; doA and doB are true if that role is a key
            // or a value.
            boolean doBoth = targets.containsKey(currentA) || targets.containsKey(currentB);
            boolean doA = targets.containsValue(currentA) || targets.containsKey(currentA);
            boolean doB = targets.containsValue(currentB) || targets.containsKey(currentB);
            // Both roles covered: if either is a key the rule is deleted; otherwise role A becomes
            // the key of the entry whose value is role A, and role B the key of the entry whose
            // value is role B.
            if (doA && doB) {
                if (doBoth) {
                    deletes.add(br);
                } else {
                    WTReference refB = ObjectReference.newObjectReference(currentB);
                    WTKeyedMap.WTEntry entryObj = BuildServiceUtility.getEntryByValue(targets, refB);
                    Workable oldVersion = (Workable)((WTReference)entryObj.getKey()).getObject();
                    WTReference refA = ObjectReference.newObjectReference(currentA);
                    entryObj = BuildServiceUtility.getEntryByValue(targets, refA);
                    Workable newVersion = (Workable)((WTReference)entryObj.getKey()).getObject();
                    br.setRoleAObject(newVersion);
                    br.setRoleBObject(oldVersion);
                    saves.add(br);
                }
            } else if (doA || doB) {
                // Exactly one role is covered; old is the other role, and the entry found for the
                // covered role gives newVersion from its key and currentOld from its value.
                Workable old = doA ? currentB : currentA;
                WTKeyedMap.WTEntry entryObj = BuildServiceUtility.getEntry(targets, doA ? ObjectReference.newObjectReference(currentA) : ObjectReference.newObjectReference(currentB));
                Workable currentOld = (Workable)((WTReference)entryObj.getValue()).getObject();
                Workable newVersion = (Workable)((WTReference)entryObj.getKey()).getObject();
                if (doB) {
                    // The target is repointed only when it matched as the entry's value; when it
                    // matched as a key the rule is deleted.
                    if (currentOld.equals(br.getRoleBObject())) {
                        br.setRoleObject(newVersion, "buildTarget");
                        saves.add(br);
                        // If the session user has the source checked out, copyLink is also called
                        // with newVersion in the buildTarget role and the source's original copy.
                        if (WorkInProgressHelper.isCheckedOut(old, SessionHelper.manager.getPrincipal())) {
                            Workable workingCopy = WorkInProgressHelper.service.originalCopyOf(old);
                            PersistenceServerHelper.manager.copyLink(br, newVersion, "buildTarget", workingCopy);
                        }
                    } else {
                        deletes.add(br);
                    }
                } else if (doA) {
                    // A source that matched as a key leaves the rule untouched; one that matched
                    // as a value is repointed only while the target is checked out by the session
                    // user, otherwise the rule is deleted.
                    if (currentOld.equals(br.getRoleAObject())) {
                        if (WorkInProgressHelper.isCheckedOut(old, SessionHelper.manager.getPrincipal())) {
                            br.setRoleObject(newVersion, "buildSource");
                            saves.add(br);
                        } else {
                            deletes.add(br);
                        }
                    }
                }
            }
        }
        if (map1.size() > 0)
            PersistenceServerHelper.manager.copyLink(map1);
        // Saved rules are updated one by one, before the removals run.
        if (saves.size() > 0) {
            Iterator iter = saves.persistableIterator();
            while (iter.hasNext())
                PersistenceServerHelper.manager.update((Persistable)iter.next());
        }
        // All rules marked for deletion go out in one remove call; an empty set is skipped.
        if (deletes.size() > 0)
            PersistenceServerHelper.manager.remove(deletes);
	}

    /** reads current version of the object */
    private boolean readVersion957977401221134810L(ObjectInput input,
                                final long readUID, final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        // The current format has no fields, so reading succeeds with nothing consumed.
        return true;
    }

}
