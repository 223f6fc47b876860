/*
 * Abstract base for a persistent link between two IndependentNode objects, built on
 * ForeignKeyLink, with role A exposed as children and role B as parent. Java serialization writes
 * EXTERNALIZATION_VERSION_UID before the superclass state, and reading takes that long first and
 * hands it to readVersion. A matching version reads the superclass state; any other value goes to
 * readOldVersion, which here throws InvalidClassException. Datastore reads and writes pass
 * straight through to ForeignKeyLink.
 */
package wt.csm.navigation;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

public abstract class _IndependentNodeLink extends ForeignKeyLink implements Externalizable
{	
	
	static final long serialVersionUID = 1 ;

    static final String RESOURCE = "wt.csm.navigation.navigationResource";
    static final String CLASSNAME = IndependentNodeLink.class.getName ();

    public static final String CHILDREN_ROLE = "children";
    public static final String PARENT_ROLE = "parent";

    /**
     * Returns role A of the link cast to IndependentNode, so a link whose role A holds another
     * type raises ClassCastException here.
     */
    public IndependentNode getChildren()
    {
        return (IndependentNode) getRoleAObject();
    }

    public void setChildren( IndependentNode _roleAObject ) throws wt.util.WTPropertyVetoException 
    {
        setRoleAObject(_roleAObject);
    }

    /**
     * Returns role B, cast to IndependentNode the same way.
     */
    public IndependentNode getParent() 
    {
        return (IndependentNode) getRoleBObject();
    }

    public void setParent( IndependentNode _roleBObject ) throws wt.util.WTPropertyVetoException 
    {
        setRoleBObject(_roleBObject);
    }

    public java.lang.String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Introspection metadata is keyed by CLASSNAME, the name of IndependentNodeLink, rather than
     * by the runtime class.
     */
    public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /**
     * If introspection fails, the display type is derived from the conceptual class name with
     * WTStringUtilities.tail on '.', instead of the exception propagating.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException introspectionException )
        {
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }


    public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException
    {
        // The version long must come before the superclass data, because readExternal reads it
        // first to decide how to decode the rest.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    protected void super_writeExternal_IndependentNodeLink(
            java.io.ObjectOutput output
    ) throws java.io.IOException {
        super.writeExternal( output );
    }


    public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Example: a stream written by this class starts with 2454203546147727912, which equals
        // EXTERNALIZATION_VERSION_UID and selects the current reader; any other value goes to
        // readOldVersion.
        long version = input.readLong();
        readVersion( (IndependentNodeLink) this, input, version, false, false);
    }

    protected void super_readExternal_IndependentNodeLink(
            java.io.ObjectInput input
    ) throws java.io.IOException, java.lang.ClassNotFoundException {
        super.readExternal( input );
    }


    public void writeExternal( wt.pds.PersistentStoreIfc pstore ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal( pstore );
    }

    public void readExternal( wt.pds.PersistentRetrieveIfc pstore ) throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal( pstore );
    }

    /**
     * For the current version, this reads the superclass state unless skipRead is set, and it
     * always reports success.
     */
    boolean readVersion2454203546147727912L( 
              ObjectInput input, 
              long version, 
              boolean skipRead) throws java.io.IOException, java.lang.ClassNotFoundException { 
        if (!skipRead)
            super.readExternal( input );
        return true;
    }


    protected boolean readVersion( IndependentNodeLink _this,
        java.io.ObjectInput input, long version, boolean skipRead, boolean skipHead) 
        throws java.io.IOException, java.lang.ClassNotFoundException {

        if ( version == EXTERNALIZATION_VERSION_UID ) {
            return readVersion2454203546147727912L(  input, version, skipHead );
        }

        // As written here readOldVersion always throws, so the rewrite request below is reached
        // only when a subclass in this package overrides it and returns.
        boolean didRead = readOldVersion( input, version, skipRead, skipHead );
      
        // an older stream was read, so the stored blob should be rewritten
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return didRead;
    }

    protected boolean super_readVersion_IndependentNodeLink(
        _IndependentNodeLink _this,
        java.io.ObjectInput input,
        long version,
        boolean skipRead,
        boolean skipHead
    ) throws java.io.IOException, java.lang.ClassNotFoundException {
        return ( super.readVersion( _this, input, version, skipRead, skipHead ) );
    }

    boolean readOldVersion( ObjectInput input, 
                               long version, 
                               boolean skipRead, 
                               boolean skipHead)
                           throws java.io.IOException, java.lang.ClassNotFoundException {
        // The message carries both the stream's and the local version numbers so the mismatch is
        // visible.
        throw new InvalidClassException( CLASSNAME, 
              "Local class not compatible: " + 
                "stream classdesc externalizationVersionUID=" + version + 
                " local class externalizationVersionUID=" + 
                EXTERNALIZATION_VERSION_UID  );
    }



    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
