package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Accepts pre-check-in events without further action and rejects any other event.
 * @see BuildTargetEventDelegate
 * @see BuildSourceEventDelegate
 */
public class ObjectToObjectLinkBuildRuleCheckInEventDelegate implements BuildTargetEventDelegate, BuildSourceEventDelegate, Externalizable {
    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = ObjectToObjectLinkBuildRuleCheckInEventDelegate.class.getName();
    

/**
 * the one and only constructor (takes no arguments).
 */
    public  ObjectToObjectLinkBuildRuleCheckInEventDelegate() {
        super();
    }

    static final long serialVersionUID = 1;

    /**
     * This has the same value as the tags of the other delegates in the package. Each class
     * compares only against its own constant, so the shared value does not clash.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The previously released format UID.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -3301961040673325230l;


    /**
     * Writes the serialized form of this object to the stream.
     */
    public void writeExternal(ObjectOutput output) throws IOException   
    {
        // Only the tag is written, because the class has no state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Restores this object to the same state it was
     * in when output to the stream.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads the serialized state of the specified version of this class.
     */
    protected boolean readVersion(ObjectToObjectLinkBuildRuleCheckInEventDelegate newObj, ObjectInput input,
                                final long readUID, final boolean needToCheckForOrphans,
                                final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        // The current tag needs nothing more read. An accepted old tag read through PDSObjectInput
        // triggers a rewrite of the stored blob.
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
        throw new InvalidClassException(CLASSNAME,
                                                    "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID +
                                                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

	/**
	 * Processes a BuildRuleEvent that is fired from the underlying build rules. 
     * This basically just tries to catch you if you messed up.
     * @param buildRules the build rules to process.
     * @param event the event that was fired; must be a pre-check-in event.
	 * @exception wt.util.WTException if something goes wrong.
	 */
	public void processEvent(BuildRule[] buildRules, KeyedEvent event) throws WTException {
        // The null checks come before the type check, so a null event gets message 0 rather than
        // message 10.
        if (buildRules == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"buildRules"});
        if (event == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"event"});

        // Only a WorkInProgressServiceEvent of type PRE_CHECKIN is accepted, and the rules are
        // left untouched. Any other event throws message 10, naming the actual class and the
        // expected class.
        if ((event instanceof WorkInProgressServiceEvent) && event.getEventType().equals("PRE_CHECKIN")) {
            // allow no-op
        } else {
            throw new WTException(RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, new Object[] {"event", event.getClass().getName(), WorkInProgressServiceEvent.class.getName()});
        }
	}
    
    /** reads current version of the object */
    private boolean readVersion957977401221134810L(ObjectInput input,
                                final long readUID, final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        return true;
    }
    
    
}
