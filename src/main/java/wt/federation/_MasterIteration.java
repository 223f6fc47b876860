package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _MasterIteration extends ForeignKeyLink
    implements Externalizable
{

    /**
     * Stores the ProxyDocument as the link's role B object; setRoleBObject can refuse it with
     * WTPropertyVetoException.
     */
    protected void setIteration(ProxyDocument iteration)
        throws WTPropertyVetoException
    {
        setRoleBObject(iteration);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name; if introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name on '.' rather than propagating the
     * exception.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException ex)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The UID must precede the superclass data, because readExternal reads it before anything
        // else to choose how to parse the rest.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_MasterIteration(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        // Both flags are false, so on a matching UID the superclass data is always read on this
        // path.
        readVersion((MasterIteration)this, input, externalizationVersion, false, false);
    }

    protected void super_readExternal_MasterIteration(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long externalizationVersion, boolean superClassImplemented)
        throws IOException, ClassNotFoundException
    {
        // ForeignKeyLink's data is read only when superClassImplemented is false; a caller passing
        // true must leave the stream positioned past that data.
        if(!superClassImplemented)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(MasterIteration thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        boolean readDummies = true;
        if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, externalizationVersion, superClassProper);
        readDummies = readOldVersion(input, externalizationVersion, superClassImplemented, superClassProper);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return readDummies;
    }

    /**
     * Exposes ForeignKeyLink's readVersion so a subclass that overrides readVersion can still run
     * the superclass version check.
     */
    protected boolean super_readVersion_MasterIteration(_MasterIteration thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObject, input, externalizationVersion, superClassImplemented, superClassProper);
    }

    boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(externalizationVersion).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = MasterIteration.class.getName();
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
