package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.vc.Versioned;

/**
 * Action delegate for version history. It applies to any Versioned object, and instances
 * externalize only a version id.
 */
public class VersionHistoryActionDelegate
    implements ActionDelegate, Externalizable {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    private static final String CLASSNAME = VersionHistoryActionDelegate.class.getName();

    public static final String CONTEXT_SERVICE_NAME = "VERSIONHISTORY";

    /**
     * Object Serialization version identifier for this class.
     * @see wt.fc._Persistable
     * @see wt.method.Dispatcher
     * @see java.io.Serializable
     */
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID =
        957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = -15032624596082209L;

    /**
     * Save this object to an external stream.
     * @param output - the stream to write to
     * @exception java.io.IOException
     */
    public void writeExternal( ObjectOutput output) throws IOException
    {
        // There is no instance state, so the stream holds just this id.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Read this object to an external stream.
     *     - If this Externalizable class requires persist information, then
     * the needed retrievals should be placed inside the
     * <code>persistReadExternal</code> method.
     * @param input - stream to read from
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     * @exception wt.fc.WTPersistenceException
     *     - if method <code>persistReadExternal method</code> throws an
     * exception.
     * @exception  java.io.InvalidClassException
     *     - if the serialVersionUID of this Externalizable class is
     * not the same as the serialVersionUID of the input stream
     * @see wt.fc._Persistable
     */
    public void readExternal( ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(),
                    false, false);
    }

    protected boolean readVersion( VersionHistoryActionDelegate persistable, ObjectInput input,
                                   long theVUID, boolean callSuperPersistRead, boolean compatible )
       throws java.io.IOException, ClassNotFoundException
    {
        boolean cs = true;
        if (theVUID == EXTERNALIZATION_VERSION_UID)
        {
            cs = readVersion957977401221134810L(input, theVUID, compatible);
        }
        else
        {
            cs = readOldVersion(input, theVUID, callSuperPersistRead,
                    compatible);

            // A stream in the old format carries no data either, but reading it from
            // PDSObjectInput requests a rewrite in the current format.
            if( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return cs;
    }

    private boolean readOldVersion( ObjectInput input, long theVUID,
                                    boolean callSuperPersistRead,
                                    boolean compatible)
                    throws java.io.IOException, ClassNotFoundException
    {
       boolean cs;
       // Only the current id and OLD_FORMAT_VERSION_UID are accepted. Any other id throws, even in
       // compatible mode.
       if (theVUID == OLD_FORMAT_VERSION_UID)
        {
            cs = true;
        }
        else {
            // if not Compatible and still haven't found one
            throw new InvalidClassException( CLASSNAME,
                   "Local class not compatible:" +" stream classdesc externalizationVersionUID="
                    +theVUID +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
        }
        return cs;
    }

    /**
     * Determine if valid for this object.
     * @param object - the object
     * @return Boolean
     */
    public Boolean valid( Object object)
    {
        // Null yields false, since instanceof is false for null.
        return new Boolean(object instanceof Versioned);
    }

    /**
     * Determine if object is enableable.
     * @param object - the object
     * @return Boolean
     * @exception WTException
     */
    public Boolean enableable( Object object) throws WTException
    {
        // Enableability matches validity; no further state of the object is checked.
        if(!valid(object))
		    return new Boolean(false);

        return new Boolean(true);
    }

    /**
     * Return the action delegates context service name.
     * @return String - context service name for action delegate
     */
    public String getContextServiceName()
    {
       // Always the constant, since the setter below stores nothing.
       return CONTEXT_SERVICE_NAME;
    }

    protected void setContextServiceName(String contextServiceName)
    {
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long theVUID, boolean compatible )
         throws java.io.IOException, ClassNotFoundException
    {
        return true;
    }

}
