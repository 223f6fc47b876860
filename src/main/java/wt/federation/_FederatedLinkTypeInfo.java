/*
 * Supplies the persistence and serialization plumbing for FederatedLinkTypeInfo, which carries no
 * fields of its own. Java serialization writes a single long, the externalization version UID.
 * Reading takes that long and hands it to readVersion, which accepts only the local UID and reads
 * nothing more. Any other value goes to readOldVersion, which throws InvalidClassException. The
 * datastore read and write hooks do nothing, so no columns are stored for this type.
 */
package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _FederatedLinkTypeInfo
    implements ObjectMappable, Externalizable
{

    /**
     * Every instance prints the same text, the conceptual class name, rather than any per-object
     * state.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        // Metadata is found by the conceptual name, so a subclass that does not override
        // getConceptualClassname shares FederatedLinkTypeInfo's ClassInfo.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Nothing follows the UID, so readExternal must consume exactly this one long to keep the
        // stream aligned.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        // The cast needs the runtime object to be a FederatedLinkTypeInfo, and both flags are
        // passed as false.
        readVersion((FederatedLinkTypeInfo)this, input, externalizationVersion, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
    }

    boolean readVersion957977401221134810L(ObjectInput input, long externalizationVersion, boolean superClassImplemented)
        throws IOException, ClassNotFoundException
    {
        return true;
    }

    protected boolean readVersion(FederatedLinkTypeInfo thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        boolean readDummies = true;
        // On a match the callee receives superClassProper in its superClassImplemented slot and
        // returns true without reading anything further.
        if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, externalizationVersion, superClassProper);
        readDummies = readOldVersion(input, externalizationVersion, superClassImplemented, superClassProper);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return readDummies;
    }

    boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(externalizationVersion).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = FederatedLinkTypeInfo.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

}
