package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
Handles the POST_CHECKOUT event for BuildSource and BuildTarget
objects so that the dependent BuildRule objects point at the
correct BuildSource and BuildTarget objects.
*/
public class BuildRuleCheckOutEventDelegate implements BuildSourceEventDelegate, BuildTargetEventDelegate, Externalizable  {

    /**
     * Key "0" reports a null argument by name. Key "10" reports an event whose class or type this
     * delegate does not handle.
     */
    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = BuildRuleCheckOutEventDelegate.class.getName();
    
	//----------------------------------------------------------------------------
    //  Constructors
	//----------------------------------------------------------------------------
    /**
    *   0- Required (No Argument) Constructor
    **/
    public BuildRuleCheckOutEventDelegate() { }

	/**
	* implement BuildSourceEventDelegate and 
	*               BuildTargetEventDelegate interfaces
	*/
	public void processEvent(BuildRule[] rules, KeyedEvent event) throws WTException
	{
		// check arguments
		if(null == rules)
		{
			throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] { "buildRules" });
		}
		else if(null == event)
		{
			throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] { "event" });
		}
		else if(event instanceof WorkInProgressServiceEvent && event.getEventType().equals("POST_CHECKOUT"))
		{
			// Cast the event
			WorkInProgressServiceEvent wipEvent = (WorkInProgressServiceEvent)event;
			
			// Gets the map to replace {original object => work copy object} in the context of the event
			WTKeyedMap targetMap = wipEvent.getTargetMap();

			// Intialize a Map to collect and store the persistable copies
			WTValuedHashMap addMap = new WTValuedHashMap();
			// The branches below exclude each other, so a rule ends up in at most one of addMap,
			// updateSet and deleteSet, or in none.
			WTSet updateSet = new WTHashSet();
			WTSet deleteSet = new WTHashSet();

			// Check each Build rule to see if an update is required
			for(int i=0; i<rules.length; i++)
			{
				// Cast to BuildRule
				BuildRule aRule = (BuildRule)rules[i];

				// Retrieve source and target from rule
				BuildSource buildSource =(BuildSource)aRule.getRoleAObject();
				// These casts throw ClassCastException if a rule's roles hold other types.
				BuildTarget buildTarget = (BuildTarget)aRule.getRoleBObject();

				// Check if this rule requires an update
				boolean goodSource = targetMap.containsKey(buildSource);
				// targetMap is keyed by the originals, so a hit means that end was checked out in
				// this event.
				boolean goodTarget = targetMap.containsKey(buildTarget);

				// If the rule involves two changed objects
				if(goodSource && goodTarget)
				{
					// Both ends changed, so the rule is copied onto both working copies. Nothing
					// in this method removes the original rule in this case.
					addMap.put((Persistable)aRule,
								PersistenceServerHelper.newCopyLink( (Persistable)aRule,
																	 (BuildSource)targetMap.get(buildSource),
														  			 "buildSource",
														  			 (BuildTarget)targetMap.get(buildTarget)));
				}
				else if(goodSource || goodTarget)
				{
					// Get reference to the Workable object on the other side of the rule
					Workable wable = ((Workable)aRule.getRoleObject(goodSource ? "buildTarget" : "buildSource"));

					// If the other side of the rule is checked out by the current principal,
					// its working copy decides how the rule is handled; otherwise the
					// link is merely copied onto the new working copy.
					if(WorkInProgressHelper.isCheckedOut(wable, SessionHelper.manager.getPrincipal()))
					{
						// If only the source changed and the other end is the checked-out original
						// rather than its working copy, neither test matches and the rule is left
						// untouched.
						if(goodSource && WorkInProgressHelper.isWorkingCopy(wable))
						{
							// This changes the rule in memory only; the update loop below persists
							// it.
							aRule.setRoleObject((BuildSource)targetMap.get(buildSource), "buildSource");
							updateSet.add((Persistable)aRule);
						}
						if(goodTarget)
						{
							// If the source side is the working copy, then we mark the rule for
							// deletion.  Otherwise the rule is copied onto the working copies
							// of both ends.
							if(WorkInProgressHelper.isWorkingCopy(wable))
							{
								deleteSet.add((Persistable)aRule);
							}
							else
							{
								// The source end comes from the working copy of the checked-out
								// original, so the new link joins the two working copies.
								addMap.put((Persistable)aRule,
											PersistenceServerHelper.newCopyLink( 
											(Persistable)aRule,
											(BuildTarget)targetMap.get(buildTarget),
											"buildTarget",
											WorkInProgressHelper.service.workingCopyOf( 
											(Workable)wable )));
							}
						}
					}
					else
					{
						// Only one end changed, so the copy replaces just that role and null is
						// passed for the other end.
						Object persistable = null;
						String targetRole = null;
						if(goodSource)
						{
							persistable = targetMap.get(buildSource);
							targetRole = "buildSource";
						}
						else
						{
							persistable = targetMap.get(buildTarget);
							targetRole = "buildTarget";
						}

						addMap.put((Persistable)aRule,
									PersistenceServerHelper.newCopyLink( (Persistable)aRule,
														  				 (Persistable)persistable,
														  				 targetRole, null));
					}
				}
			}
			// Save the changes
			if(addMap.size()>0) {
				// Each save step is skipped when its collection is empty. Copies are made first,
				// then in-place updates, then removals.
				PersistenceServerHelper.manager.copyLink(addMap);
			}
			if(updateSet.size()>0) {
				Iterator updates = updateSet.persistableIterator();
				while(updates.hasNext()) {
					// Updates are issued one rule at a time, unlike the batched copy and remove
					// calls.
					PersistenceServerHelper.manager.update((Persistable)updates.next());
				}
			}
			if(deleteSet.size()>0) {
				PersistenceServerHelper.manager.remove(deleteSet);
			}
		}
		else
		{
			// Unlike the pre-delete delegate, this one raises an error for any other event class
			// or type instead of ignoring it.
			throw new WTException(RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, new Object[] { "event", 
																 event.getClass().getName(), 
																 WorkInProgressServiceEvent.class.getName() });
		}
	}

    //------------------
    // Externalizable interface methods - BEGIN
    //------------------
    static final long serialVersionUID = 1; 


    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -4237885095592549208L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(BuildRuleCheckOutEventDelegate localObj, ObjectInput input, 
        long readVersion, boolean fatalError, boolean isObjectIdentical) 
        throws IOException, ClassNotFoundException
    {
        if (readVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, readVersion, isObjectIdentical);
        }

        boolean oldFormatUsed = readOldVersion(input, readVersion, fatalError, isObjectIdentical);

        // Request a rewrite of the blob in the current format
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return oldFormatUsed;
    }

    private boolean readOldVersion(ObjectInput input, long readVersion, boolean fatalError,
        boolean isObjectIdentical) 
        throws IOException, ClassNotFoundException {
        boolean oldFormatUsed = true;

        if (readVersion == OLD_FORMAT_VERSION_UID)
        {
            return oldFormatUsed;
        }
        throw new InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID=" + 
            readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long readVersion, boolean isObjectIdentical) 
        throws IOException, ClassNotFoundException 
    {

        return true;
    }

    //------------------
    // Externalizable interface methods - END
    //------------------



}
