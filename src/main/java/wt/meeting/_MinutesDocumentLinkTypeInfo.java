/*
 * Carries no fields of its own: its stream form is only a version marker, written first and
 * checked on read, and its persistent-store methods read and write nothing. Reading dispatches in
 * readVersion, which accepts the current marker and passes any other to readOldVersion, which
 * throws InvalidClassException.
 */
package wt.meeting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.WTIntrospectionException;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _MinutesDocumentLinkTypeInfo
    implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.meeting.meetingResource";
    static final String CLASSNAME = MinutesDocumentLinkTypeInfo.class.getName();

    public String toString()
    {
        // The text form is just the conceptual class name, the same string getConceptualClassname
        // returns.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The marker is the whole stream form; readExternal reads back exactly this one long.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        // The marker read here decides in readVersion whether reading succeeds or throws.
        readVersion((MinutesDocumentLinkTypeInfo)this, input, readSerialVersionUID, false, false);
    }

    /**
     * Stores nothing, since the type has no fields to map to columns.
     */
    public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException
    {
    }

    public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException
    {
    }

    boolean readVersion957977401221134810L(ObjectInput input, long readSerialVersionUID, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        // Nothing follows the marker, so a matching version has nothing to read and reports
        // success.
        return true;
    }

    protected boolean readVersion(MinutesDocumentLinkTypeInfo thisObject, ObjectInput input, long readSerialVersionUID, boolean noArgConstruction, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        if(EXTERNALIZATION_VERSION_UID == readSerialVersionUID)
            return readVersion957977401221134810L(input, readSerialVersionUID, calledFromSuper);
        // Any marker other than EXTERNALIZATION_VERSION_UID goes to readOldVersion.
        boolean constructed = readOldVersion(input, readSerialVersionUID, noArgConstruction, calledFromSuper);
        // an object read from an older stream version is to be stored again in the current form
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return constructed;
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean noArgConstruction, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        // Names both the stream's marker and the local one so a mismatch can be traced.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
