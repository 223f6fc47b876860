/*
 * Links an EPMStructureAnnotationData in role A to an EPMStructureAnnotation in role B on top of
 * ForeignKeyLink, which holds both roles. The class adds no fields of its own: the typed getters
 * and setters cast to and from the role objects. Serialization only puts a version long before the
 * superclass stream, and readExternal checks that long before handing the rest back to the
 * superclass. The super_ methods let subclasses reach the superclass behaviour after overriding
 * these methods.
 */
package wt.epm.annotation;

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

/**
 * Foreign key link between an EPMStructureAnnotationData (role A) and an
 * EPMStructureAnnotation (role B).
 */
public abstract class _EPMStructureAnnotationDataLink
        extends ForeignKeyLink
        implements Externalizable
{
    static final long    serialVersionUID = 1;
    static final String  RESOURCE         = "wt.epm.annotation.annotationResource";
    /**
     * Points at the concrete link class; getClassInfo and getType look up this name.
     */
    static final String  CLASSNAME        =
            EPMStructureAnnotationDataLink.class.getName();

    /**
     * data
     **/
    public static final String DATA_ROLE = "data";

    public EPMStructureAnnotationData getData( )
    {
        // Casts role A, so it throws ClassCastException if that role holds something other than an
        // EPMStructureAnnotationData.
        return ( EPMStructureAnnotationData ) getRoleAObject();
    }

    public void setData(
            EPMStructureAnnotationData _data )
            throws WTPropertyVetoException
    {
        // No local validation is added; any veto comes from setRoleAObject.
        setRoleAObject( _data );
    }

    /**
     * annotation
     **/
    public static final String ANNOTATION_ROLE = "annotation";

    public EPMStructureAnnotation getAnnotation( )
    {
        // Casts role B in the same way, to EPMStructureAnnotation.
        return ( EPMStructureAnnotation ) getRoleBObject();
    }

    public void setAnnotation(
            EPMStructureAnnotation _annotation )
            throws WTPropertyVetoException
    {
        setRoleBObject( _annotation );
    }

    public String getConceptualClassname( )
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo( ) throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public String getType( )
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException wie )
        {
            return WTStringUtilities
                    .tail( getConceptualClassname(), '.' );
        }

    }

    /**
     * Specifies how externalization and evolution of this class is to take
     * place.
     **/
    public static final long EXTERNALIZATION_VERSION_UID =
            2454203546147727912L;

    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // The version must come before the superclass data, because readExternal consumes one long
        // before delegating.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    //
    // external access to super's method
    //
    protected void super_writeExternal_EPMStructureAnnotationDataLink(
            ObjectOutput output )
            throws IOException
    {
        // Lets a subclass that overrides writeExternal still write the superclass data, without
        // this class's version prefix.
        super.writeExternal( output );
    }

    public void readExternal( ObjectInput input )
            throws IOException, ClassNotFoundException
    {
        long serialVersion = input.readLong();

        // Both flags are false: the stream carries no optional data and is not being evolved, so
        // the matching-version reader delegates to the superclass.
        readVersion( ( EPMStructureAnnotationDataLink ) this, input,
                serialVersion, false, false );
    }

    //
    // external access to super's method
    //
    protected void super_readExternal_EPMStructureAnnotationDataLink(
            ObjectInput input )
            throws IOException, ClassNotFoundException
    {
        super.readExternal( input );
    }

    /** Writes the persistent fields to the datastore. **/
    public void writeExternal( PersistentStoreIfc output )
            throws SQLException, DatastoreException
    {
        // There are no local columns, so datastore storage and retrieval are left entirely to the
        // superclass.
        super.writeExternal( output );
    }

    /** Reads the persistent fields from the datastore. **/
    public void readExternal( PersistentRetrieveIfc input )
            throws SQLException, DatastoreException
    {
        super.readExternal( input );
    }

    /** Methods via which Externalizable evolution to new schema is executed. **/
    boolean readVersion2454203546147727912L(
            ObjectInput input,
            long serialVersion,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // When isEvolving is true nothing more is read here; the method returns true in either
        // case.
        if ( !isEvolving )
        {
            super.readExternal( input );
        }

        return true;
    }

    protected boolean readVersion(
            EPMStructureAnnotationDataLink _EPMStructureAnnotationDataLink,
            ObjectInput input,
            long serialVersion,
            boolean hasOptionalData,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // Only the current version has a reader; any other value goes to readOldVersion, which as
        // defined here throws InvalidClassException.
        boolean success = true;
        //
        // _EPMStructureAnnotationDataLink serialVersionUID:
        //
        // 2454203546147727912L: <no local definition changes>,
        //
        if ( serialVersion == EXTERNALIZATION_VERSION_UID )
            return readVersion2454203546147727912L(
                    input,
                    serialVersion,
                    isEvolving );

        //
        // must be an old version
        //
        success = readOldVersion(
                input,
                serialVersion,
                hasOptionalData,
                isEvolving );

        //
        // request re-write of evolved object if via PDS
        //
        if ( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return success;
    }

    //
    // external access to super's method
    //
    protected boolean super_readVersion_EPMStructureAnnotationDataLink(
            _EPMStructureAnnotationDataLink _EPMStructureAnnotationDataLink,
            ObjectInput input,
            long serialVersion,
            boolean hasOptionalData,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // Exposes ForeignKeyLink's readVersion so a subclass that overrides readVersion can still
        // run it.
        return super.readVersion(
                _EPMStructureAnnotationDataLink,
                input,
                serialVersion,
                hasOptionalData,
                isEvolving );
    }

    boolean readOldVersion(
            ObjectInput input,
            long serialVersion,
            boolean hasOptionalData,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // For example, a stream version of 7 produces a message naming 7 and the local constant,
        // so a mismatch is reported instead of the superclass data being misread.
        throw new InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + serialVersion
                        + " local class externalizationVersionUID=" +
                        EXTERNALIZATION_VERSION_UID );
    }
}
