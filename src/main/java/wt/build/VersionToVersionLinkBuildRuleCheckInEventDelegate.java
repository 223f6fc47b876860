package wt.build;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 *This Delegate maintains version to version linkage through CheckIn
 **/

public class VersionToVersionLinkBuildRuleCheckInEventDelegate implements BuildSourceEventDelegate,
        BuildTargetEventDelegate, Externalizable {
    /**
	 *Resource file For wt.build package
	 **/
    private final static String RESOURCE = "wt.build.buildResource";
    private final static String CLASSNAME = VersionToVersionLinkBuildRuleCheckInEventDelegate.class.getName();

    static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L ;
    protected static final long OLD_FORMAT_VERSION_UID = 1751768869775537980L;

    public void writeExternal (ObjectOutput output)
        throws java.io.IOException
    {
        output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

    public void readExternal (ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
		readVersion (this, input, ver, false, false);
	}

    /**
     * Read serialization information, and restore state, for the specified
     * object and input stream.
     **/
    protected boolean readVersion (VersionToVersionLinkBuildRuleCheckInEventDelegate obj, ObjectInput input, long localEVUID, boolean superDone, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        boolean thisDone = false;

        if (localEVUID == EXTERNALIZATION_VERSION_UID) {
            thisDone = readVersion957977401221134810L (input, localEVUID, superCalled);
        }
        else {
            thisDone = readOldVersion (input, localEVUID, superDone, superCalled);

            if (input instanceof wt.pds.PDSObjectInput)
                 wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return thisDone;
    }

    /**
     * Non-current readVersion, for backward compatibility.
     **/
    private boolean readOldVersion (ObjectInput input, long localEVUID, boolean superDone, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        boolean thisDone = false;
       
        if (localEVUID == OLD_FORMAT_VERSION_UID) {
             thisDone = true;
        }
        else {
            throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + localEVUID +  " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return thisDone;
    }

    /**
     * Update the VersionToVersion link
     * 
     * @param buildRules  The array of BuildRules to be examined.
     * @param event  Event of Type (WorkInProgressServiceEvent.PRE_CHECKIN)
     */
    public void processEvent ( wt.build.BuildRule[] buildRules, wt.events.KeyedEvent event ) throws WTException
    {
        // A null array or event throws with key "0" and the argument name.
        if (buildRules == null)
        {
            Object args [] = {"buildRules"};
            throw new WTException (RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        
        if (event == null)
        {
            Object args [] = {"event"};
            throw new WTException (RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        
        // Any other event, including a WorkInProgressServiceEvent of another type, is rejected
        // with key "10". The event target is then assumed to be a WTValuedMap.
        if (!(event instanceof WorkInProgressServiceEvent)
            	|| !event.getEventType().equals(WorkInProgressServiceEvent.PRE_CHECKIN))
        {
            Object args [] = {"event", event.getClass().getName(), WorkInProgressServiceEvent.class.getName()};
            throw new WTException (RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, args);
        }
            
		WTValuedMap eventTarget = (WTValuedMap) (((WorkInProgressServiceEvent) event).getEventTarget());

		WTValuedHashMap copyList = new WTValuedHashMap();
		WTSet updateList = new WTHashSet();
		WTSet deleteList = new WTHashSet();

		for (int i = 0; i < buildRules.length; i++) {
			BuildRule buildRule = (BuildRule)buildRules[i];
			Workable versionA = (Workable)buildRule.getRoleAObject();
			Workable versionB = (Workable)buildRule.getRoleBObject();


			// True when at least one of the two role objects is a key of the event map, not only
			// when both are.
			boolean containsBothRoles = 
				(eventTarget.containsKey(versionA) || eventTarget.containsKey(versionB));

			// A role counts as present when its object is either a key or a value of the map.
			boolean containsRoleA =
				(eventTarget.containsValue(versionA) || eventTarget.containsKey(versionA));
			boolean containsRoleB =
				(eventTarget.containsValue(versionB) || eventTarget.containsKey(versionB));

			if (containsRoleA && containsRoleB) {

				// if both roles contain the applicable versions, check the roles to see if the links still
				// apply otherwise delete the link
				if (containsBothRoles) {

					// remove the link
					deleteList.add(buildRule);

				} else {

					// transfer the source/target pair to new versions
					
					// graph:
					// key - value
					// roleA - checkedOut A - roleB - newVersion A - newVersion B - checkedOutB - roleA
					// roleA - checkedOut A - roleB - newVersion A - roleB - checkedOutB - newVersion B
					// roleA - newVersion A - roleB - checkedOutB
					// roleA - checkedOut A - roleB - checkedOutB

					Workable checkedOutB = (Workable)
						((WTReference)BuildServiceUtility.getEntryByValue(eventTarget, ObjectReference.newObjectReference(versionB)).getKey()).getObject();
					
					// Both roles are present and neither is a key, so both are values. Each role
					// is moved to the key that maps to it.
					buildRule.setRoleAObject((Workable)
						((WTReference)BuildServiceUtility.getEntryByValue(eventTarget, ObjectReference.newObjectReference(versionA)).getKey()).getObject());
					buildRule.setRoleBObject(checkedOutB);
					
					updateList.add(buildRule);
				}
			} else if (containsRoleA || containsRoleB) {
				
				Workable otherVersion = containsRoleA ? versionB : versionA;
				
				// The entry is looked up by key. Its value is compared with the rule's role
				// object, and its key becomes the new role object.
				WTKeyedMap.WTEntry entry = 
					BuildServiceUtility.getEntry(eventTarget, ObjectReference.newObjectReference(containsRoleA ? versionA : versionB)); 
				Workable newVersion = (Workable)((WTReference)entry.getValue()).getObject();
				Workable checkedInObject = (Workable)((WTReference)entry.getKey()).getObject();

				// only one role contains an applicable version
				if (containsRoleB) {
					
					// if roleB in the current BuildRule is the new version, move the link onto the
					// checked in object
					//
					// otherwise remove
					if (newVersion.equals(buildRule.getRoleBObject())) {

						buildRule.setRoleObject(checkedInObject, BuildRule.BUILD_TARGET);
						updateList.add(buildRule);

						// make a copy if the object on the other role was checked out at the
						// time of check in
						if (wt.vc.wip.WorkInProgressHelper.isCheckedOut(otherVersion,
								SessionHelper.manager.getPrincipal())) {

							wt.fc.PersistenceServerHelper.manager.copyLink(buildRule, checkedInObject, BuildRule.BUILD_TARGET,
								wt.vc.wip.WorkInProgressHelper.service.originalCopyOf(otherVersion));
						}
					} else {
						deleteList.add(buildRule);
					}

				} else if (containsRoleA) {
					
					// if roleA in the current BuildRule is the new version, move the link onto the
					// checked in object
					if (newVersion.equals(buildRule.getRoleAObject())) {

						// update only if the object on the other role is checkedOut, otherwise remove
						if (!wt.vc.wip.WorkInProgressHelper.isCheckedOut(otherVersion,
							SessionHelper.manager.getPrincipal())) {
							deleteList.add(buildRule);
						} else {

							buildRule.setRoleObject(checkedInObject, BuildRule.BUILD_SOURCE);
							updateList.add(buildRule);
						}
					}
				}
			}
		}

		// Nothing in this method adds to copyList, so this branch is skipped.
		if (copyList.size() > 0)
			wt.fc.PersistenceServerHelper.manager.copyLink(copyList);
		
        // Updates run one object at a time, before the removals. Because both lists are sets, a
        // rule given twice in the array is written or removed once. An empty array performs no
        // persistence calls.
        if ( updateList.size() > 0 )
        {
        	for (Iterator iterator = updateList.persistableIterator(); iterator.hasNext(); ) 
        		wt.fc.PersistenceServerHelper.manager.update((wt.fc.Persistable)iterator.next());
        }
        
        if ( deleteList.size() > 0 )
			wt.fc.PersistenceServerHelper.manager.remove(deleteList);
    }

    /**
     * Current version; there are no fields to restore.
     **/
    private boolean readVersion957977401221134810L (ObjectInput input, long localEVUID, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        return true;
    }
}
