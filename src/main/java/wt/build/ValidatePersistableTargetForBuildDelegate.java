/*
 * Checks that a build target is non-null and Persistable, and raises a WTException with a
 * resource-bundle message for either failure. The delegate itself has no fields, so serialization
 * writes and reads a single long marker. On reading, the current marker is accepted directly. The
 * one older marker is also accepted and may request a rewrite of stored data. Any other value
 * throws InvalidClassException.
 */
package wt.build;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTException;

// This ValidateTargetForBuild delegate ensures that the BuildTarget is Persistable.

public class ValidatePersistableTargetForBuildDelegate implements ValidateTargetForBuildDelegate, Externalizable {
    /**
	 *Resource file For wt.build package
	 **/
    private final static String RESOURCE = "wt.build.buildResource";
    private final static String CLASSNAME = ValidatePersistableTargetForBuildDelegate.class.getName();

    static final long serialVersionUID = 1;

	/**
	 * Marks the current format; writeExternal writes it, and readVersion checks incoming streams
	 * against it.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The legacy marker that readOldVersion still accepts; every other non-current value is
     * rejected.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 920391442952294159L;

    public void writeExternal (ObjectOutput output)
        throws java.io.IOException
    {
        // This single long is the whole serialized state, because the delegate keeps no fields.
        output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

    public void readExternal (ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
		// The first two boolean flags start false because this class has no superclass state to
		// read; the result is not used.
		readVersion (this, input, ver, false, false);
	}

    /**
     * Read serialization information, and restore state, for the specified
     * object and input stream.
     **/
    protected boolean readVersion (ValidatePersistableTargetForBuildDelegate obj, ObjectInput input, long localEVUID, boolean superDone, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        boolean thisDone = false;

        if (localEVUID == EXTERNALIZATION_VERSION_UID) {
            thisDone = readVersion957977401221134810L (input, localEVUID, superCalled);
        }
        else {
            thisDone = readOldVersion (input, localEVUID, superDone, superCalled);

            // After an old-format read, data that came from a PDS stream is marked for rewriting,
            // so it can later be stored with the current marker.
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
            // The message reports both the marker found in the stream and the current one, to show
            // why the class cannot load it.
            throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + localEVUID +  " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return thisDone;
    }

    /**
     * Ensure that the <code>target</code> is <code>Persistable</code>
     * 
     * @param target  
     *        The <code>target</code> to be validated, must be <code>Persistable</code> and must not be <code>null</code>
     */
    public void validateTargetForBuild ( wt.build.BuildTarget target ) throws WTException
    {
        // Must precede the instanceof test so that getClass() is never called on null.
        if (target == null)
        {
            Object args [] = {"target"};
            throw new WTException (RESOURCE, buildResource.NULL_ARGUMENT, args);
        }
        
        if (!(target instanceof wt.fc.Persistable))
        {
            // Arguments: the parameter name, the runtime class of the target and the Persistable
            // class name.
            Object args [] = {"target", target.getClass().getName(), wt.fc.Persistable.class.getName()};
            throw new WTException (RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, args);
        }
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
