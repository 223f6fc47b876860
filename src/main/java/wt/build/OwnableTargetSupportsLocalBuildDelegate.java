package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.EvolvableHelper;
import wt.identity.IdentityFactory;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.session.SessionHelper;
import wt.util.WTException;

/******************************************************************************
*
*  Currently, the validation is as follows:
*  
*  <pre>
*  if (!(target instanceof Ownable)) {
*      throw("It can only support Ownables");
*  } else if(!isOwned(target) || !isOwnedBy(target, session)) {
*      throw("You must check out the target");
*  } 
*  </pre>
*
*******************************************************************************/
public class OwnableTargetSupportsLocalBuildDelegate implements TargetSupportsLocalBuildDelegate, Externalizable {
    private static final String RESOURCE = "wt.build.buildResource";
    private static final String CLASSNAME = OwnableTargetSupportsLocalBuildDelegate.class.getName();
    

/**
 * Standard constructor.
 */
    public OwnableTargetSupportsLocalBuildDelegate() {
        super();
    }

    static final long serialVersionUID = 1;

    /**
     * This must match the first long read by readExternal; older stored streams are accepted only
     * under OLD_FORMAT_VERSION_UID.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The previously released format UID.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -162116517201132975l;

    /**
     * Writes the serialized form of this object to the stream.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Only the tag is written, because the class has no fields.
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
    protected boolean readVersion(OwnableTargetSupportsLocalBuildDelegate newObj, ObjectInput input,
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
	 * Validates that the target is ok for a local build to get started. Currently, the validation is as follows:
     * <pre>
     * if (!(target instanceof Ownable)) {
     *     throw("It can only support Ownables");
     * } else if(!isOwned(target) || !isOwnedBy(target, session)) {
     *     throw("You must check out the target");
     * } 
     * </pre>
     * @param target the build target for the buildable input and you want to make sure it's ok to build
	 * @exception wt.util.WTException if something goes wrong.
	 */
	public void validateTargetForLocalBuild(BuildTarget target) throws WTException {

        // A null target is rejected with message 0 before any ownership check.
        if (target == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"target"});

        // Non-Ownable targets fail with message 10, naming the actual class and Ownable.
        if (!(target instanceof wt.ownership.Ownable)) {
            throw new WTException(RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, new Object[] {"target", target.getClass().getName(), wt.ownership.Ownable.class.getName()});
        } 

        // The target must be owned, and owned by the session principal. An unowned target fails
        // even if nobody else holds it.
        if (!OwnershipHelper.isOwned((Ownable)target) || !OwnershipHelper.isOwnedBy((Ownable)target, SessionHelper.manager.getPrincipal())) {
            // A readable target gets message 46, naming it. Otherwise message 15 has no fillers,
            // so the identity of an unreadable target is not shown.
            if (AccessControlHelper.manager.checkAccess(target, AccessPermission.READ)) {
                throw new WTException(RESOURCE, buildResource.OWNABLE_WITH_ACCESS_CAN_NOT_BE_BUILT_LOCALLY, new Object[] {IdentityFactory.getDisplayIdentifier(target)});
            }
            throw new WTException(RESOURCE, buildResource.OWNABLE_CAN_NOT_BE_BUILT_LOCALLY, (Object[])null);
        }
    }
    
    
    /** reads current version of the object */
    private boolean readVersion957977401221134810L(ObjectInput input,
                                final long readUID, final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        return true;
    }

    
    
}
