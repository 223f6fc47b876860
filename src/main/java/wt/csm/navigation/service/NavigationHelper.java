package wt.csm.navigation.service;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;

/**
 * A helper class for the service {@link NavigationService}.
 */

public class NavigationHelper implements Externalizable
{

    /** Resource name for exception messages */
    private static final String RESOURCE = "wt.csm.navigation.service.serviceResource";

    /** Class name */
    private static final String CLASSNAME = NavigationHelper.class.getName();

    /**
     * The value associated with this static field is an instance object that
     * implements the service methods declared by the {@link NavigationService}
     * interface, obtained from the
     * {@link wt.services.ServiceFactory#getService(Class) ServiceFactory}.
     * <p>
     * Example usage:
     * 
     * 
     * <BLOCKQUOTE>
     * 
     * <PRE>
     * NavigationHelper.service.&lt;<I>operation</I>&gt;;
     * </PRE>
     * 
     * </BLOCKQUOTE>
     * 
     * @see wt.services.ServiceFactory
     */
    public static final NavigationService service = ServiceFactory.getService(NavigationService.class);

    /** Externalization methods ------------- * */

    static final long serialVersionUID = 1;

    /**
     * Written before any data. Readers compare it to choose the decoding path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The one older format still accepted. Any other UID is rejected as incompatible.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 1130472269764772987L;

    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The helper has no instance state, so its serialized form is only the version UID.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(NavigationHelper object, ObjectInput input, long readUID, boolean isInitialized, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        boolean doResolve = true;
        if (readUID == EXTERNALIZATION_VERSION_UID)
        {
            return (readVersion957977401221134810L(input, readUID, hasVersionRead));
        }

        // Reaching here means the UID is not the current one. A rewrite in the current format is
        // requested only for objects read from persistent storage.
        doResolve = readOldVersion(input, readUID, isInitialized, hasVersionRead);
        // An old format was read; have the blob rewritten in the current format on the next store.
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return (doResolve);

    }

    private boolean readOldVersion(ObjectInput input, long readUID, boolean isInitialized, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        boolean doResolve = true;
        // The old format carries no fields, so there is nothing to read after the UID.
        if (readUID == OLD_FORMAT_VERSION_UID)
        {
        }
        else
        {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return (doResolve);
    }

    /** End Externalization methods ------------- * */

    private boolean readVersion957977401221134810L(ObjectInput input, long readUID, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        // The current format also carries nothing beyond the UID.
        return (true);
    }

}
