/*
 * Carries the name, enabled flag and identity of a life cycle template master on a cached object
 * reference, and moves them through Java externalization. writeExternal writes a version number
 * first, then the superclass state, then enabled, identity and name in that order. readExternal
 * reads the number back and readVersion sends it to the reader for that version, which must take
 * the fields in the same order. On a PDS stream both sides stop after the superclass state, so
 * these three fields travel only on other streams. A version number that does not match goes to
 * readOldVersion, which here always throws.
 */
package wt.lifecycle;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _LifeCycleTemplateMasterReference extends CachedObjectReference implements Evolvable
{
    static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    /**
     * Names the concrete subclass LifeCycleTemplateMasterReference, not this abstract class, so
     * getConceptualClassname and the introspection lookup report that subclass.
     */
    static final String CLASSNAME = LifeCycleTemplateMasterReference.class.getName();
    static final long serialVersionUID = 1;

    /**
     * Name
    **/
    public String getName()
    {
        return name;
    }
    public static final String NAME = "name";
    static int NAME_UPPER_LIMIT = -1;


    /**
     * Whether the template is enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    public static final String ENABLED = "enabled";


    /**
     * Identity string used to match up this master with a "built-in"
     * lifecycle template.
    **/
    public String getIdentity()
    {
        return identity;
    }
    public static final String IDENTITY = "identity";
    static int IDENTITY_UPPER_LIMIT = -1;


    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo (getConceptualClassname());
    }


    /**
     * writeExternal writes this value first and readVersion compares the first long it reads
     * against it; after a change, every stream written with the old value falls to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

    // name
    String name;
    // enabled
    boolean enabled;
    // identity
    String  identity;

    protected void super_writeExternal_LifeCycleTemplateMasterReference (ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // PDS streams get only the version and the superclass state;
        // readVersion474185184433863156L returns at the same point, so the two checks must stay in
        // step.
        if (output instanceof PDSObjectOutput)
        {
            return;
        }

        // The order enabled, identity, name must match the read order in
        // readVersion474185184433863156L, or values land in the wrong fields or the String casts
        // fail.
        output.writeBoolean(enabled);
        output.writeObject(identity);
        output.writeObject(name);
    }

    protected void super_readExternal_LifeCycleTemplateMasterReference (ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();

        // false, false means no look-ahead result is passed in and the superclass state is read as
        // well.
        readVersion((LifeCycleTemplateMasterReference) this, input, version, false, false);
    }


    /**
     * Database store and retrieve only delegate to the superclass; name, enabled and identity are
     * not handled in these two methods.
     */
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    /**
     * Reads the fields of the current version.
     * Called by readVersion().
    **/
    boolean readVersion474185184433863156L (ObjectInput input, long version, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        if (!excludeSuperClass)
        {
	    // The superclass state is read before the fields because writeExternal wrote it before
	    // them.
	    super.readExternal(input);
        }
        if (input instanceof PDSObjectInput)
        {
            return true;
        }

        enabled = input.readBoolean();
        identity = (String) input.readObject();
        name = (String) input.readObject();

        return true;
    }

    protected boolean readVersion (LifeCycleTemplateMasterReference mySelf, ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion474185184433863156L(input, version, excludeSuperClass);
        }
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return mySelf.readVersion474185184433863156L(input, version, excludeSuperClass);
        }

        // Reached only when the version differs from EXTERNALIZATION_VERSION_UID; the
        // readOldVersion shown here throws, so the rewrite request below runs only if an override
        // returns normally.
        boolean result = readOldVersion(input, version, lookAheadResult, excludeSuperClass);
        if (input instanceof PDSObjectInput)
        {
            // For a PDS blob read in an older format, this asks EvolvableHelper to have the
            // evolved blob rewritten.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_LifeCycleTemplateMasterReference (_LifeCycleTemplateMasterReference mySelf, ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        return super.readVersion(mySelf, input, version, lookAheadResult, excludeSuperClass);
    }

    /**
     * Overriden (and appropriately reversioned) by a subclass whenever
     * the subclass's version changes (as it does, for example,
     * whenever a field is added to, removed from, or has its type
     * changed in the class.)  Only needs to read versions older than
     * the current version as the current version is always read by
     * readVersion().
     *
     * Subclasses that override readOldVersion should also override
     * readVersion to invoke themselves for versions unique to that
     * subclass.
    **/
    boolean readOldVersion (ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        // Example: a stream whose first long is 1 reaches this line, and the message reports
        // stream 1 against local 474185184433863156.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                        " stream classdesc externalizationVersionUID=" + version +
                                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
