/*
 * Vetoes a pending delete whenever build rules still reference the source: on a PRE_DELETE event
 * with at least one rule it throws a CAN_NOT_DELETE WTException naming the rule's build source,
 * while null arguments raise NULL_ARGUMENT. Other event types and an empty rule array return
 * without effect. The object carries no state, so externalization writes and reads only a version
 * marker. readExternal accepts the current or the old marker; the old one also asks a PDS stream
 * to rewrite the blob, and any other value is rejected.
 */
package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.identity.IdentityFactory;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
Vetoes the PRE_DELETE event of a BuildSource that is still
referenced by BuildRule objects.
*/
public class BuildRuleBuildSourcePreDeleteEventDelegate implements BuildSourceEventDelegate, Externalizable  {

    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = BuildRuleBuildSourcePreDeleteEventDelegate.class.getName();
    
	//----------------------------------------------------------------------------
    //  Constructors
	//----------------------------------------------------------------------------
    /**
    *   0- Required (No Argument) Constructor
    **/
    public BuildRuleBuildSourcePreDeleteEventDelegate() { }
	/**
	* implement BuildSourceEventDelegate interface
	*/
	public void processEvent(BuildRule[] rules, KeyedEvent event) throws WTException
	{
		// check arguments
		if(null == rules)
		{
			// Null rules are reported before the event is checked, so when both are null the
			// message names "buildRules".
			throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] { "buildRules" });
		}
		else if(null == event)
		{
			throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] { "event" });
		}
		else
		{
			// Process the event
			if(event.getEventType().equals("PRE_DELETE"))
			{
				// The loop throws on its first pass, so the message only ever holds the display
				// identity of rules[0]'s source and the ", " branch is never reached.
				String baseSourceNames = null;
				for(int i=0; i<rules.length; i++)
				{
					BuildRule aRule = (BuildRule)rules[i];
					baseSourceNames = (baseSourceNames==null)
														? (IdentityFactory.getDisplayIdentity(
															(BuildSource)aRule.getBuildSource()).toString())
														: (baseSourceNames + ", " + 
															(IdentityFactory.getDisplayIdentity(
															(BuildSource)aRule.getBuildSource()).toString()));
					// The deletion is vetoed at the first referencing rule
					throw new WTException(RESOURCE, buildResource.CAN_NOT_DELETE, new Object[] { baseSourceNames });
				}
			}
		}
	}

    //------------------
    // Externalizable interface methods - BEGIN
    //------------------
    static final long serialVersionUID = 1; 


    /**
     * This long is the entire serialized form, and a reader accepts only it or
     * OLD_FORMAT_VERSION_UID.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -8633731229601541041L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The boolean result is discarded, so an unreadable stream shows up only as the thrown
        // InvalidClassException.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(BuildRuleBuildSourcePreDeleteEventDelegate localObj, ObjectInput input, 
        long readVersion, boolean fatalError, boolean isObjectIdentical) 
        throws IOException, ClassNotFoundException
    {
        if (readVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, readVersion, isObjectIdentical);
        }

        // readOldVersion either returns true or throws, so the rewrite request below happens only
        // for a matching old marker.
        boolean oldFormatUsed = readOldVersion(input, readVersion, fatalError, isObjectIdentical);

        // Request a rewrite of the blob in the current format
        if (input instanceof PDSObjectInput) {
            // The rewrite is requested only for PDS persistence input, not for plain object
            // streams.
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
        // Any marker matching neither known value, for example 0, ends here.
        throw new InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID=" + 
            readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long readVersion, boolean isObjectIdentical) 
        throws IOException, ClassNotFoundException 
    {

        // The current format has no fields after the marker, so nothing more is read.
        return true;
    }

    //------------------
    // Externalizable interface methods - END
    //------------------



}
