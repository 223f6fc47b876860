/*
 * Holds one structure annotation as a persistable record: an enumerated annotation type, an
 * integer sequence, a required reference to the annotated object and a required reference to its
 * data, plus persistence metadata. Each setter runs a validation hook before it assigns, and the
 * two reference hooks veto null or wrongly typed references. Fields leave the object by two paths.
 * The stream path writes a version long, then the fields in a fixed order that
 * readVersion_2828121805212702402L reads back. The datastore path stores and reads each field
 * under its name constant.
 */
package wt.epm.annotation;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.navigation.NavigationTag;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Annotation of an {@link wt.epm.annotation.EPMStructureAnnotatable}, holding
 * its type, sequence and a reference to its data.
 */
public abstract class _EPMStructureAnnotation
        implements NavigationTag, Persistable, Externalizable
{
    static final long    serialVersionUID = 1;
    static final String  RESOURCE         = "wt.epm.annotation.annotationResource";
    /**
     * CLASSNAME names the concrete EPMStructureAnnotation class rather than this abstract one, so
     * introspection lookups, veto messages and toString all report that class.
     */
    static final String  CLASSNAME        =
            EPMStructureAnnotation.class.getName();

    /**
     * annotation type
     **/
    public static final String ANNOTATION_TYPE = "annotationType";
    /**
     * annotation type
     **/
    EPMStructureAnnotationType annotationType;

    public EPMStructureAnnotationType getAnnotationType( )
    {
        return annotationType;
    }

    public void setAnnotationType(
            EPMStructureAnnotationType _annotationType )
            throws WTPropertyVetoException
    {
        // The hook runs before the field changes, so a veto leaves the previous annotationType in
        // place; as written the hook has an empty body and accepts every value, null included.
        annotationTypeValidate( _annotationType );
        annotationType = _annotationType;
    }

    /** @see #setAnnotationType **/
    void annotationTypeValidate(
            EPMStructureAnnotationType _annotationType )
            throws WTPropertyVetoException
    {
    }

    public static final String ANNOTATION_SEQ = "annotationSeq";
    /**
     * Sequence number of the annotation; it is 0 until set, and its validation hook below accepts
     * any int.
     */
    int annotationSeq;

    public int getAnnotationSeq( )
    {
        return annotationSeq;
    }

    public void setAnnotationSeq(
            int _annotationSeq )
            throws WTPropertyVetoException
    {
        annotationSeqValidate( _annotationSeq );
        annotationSeq = _annotationSeq;
    }

    /** @see #setAnnotationSeq **/
    void annotationSeqValidate(
            int _annotationSeq )
            throws WTPropertyVetoException
    {
    }

    public static final String ANNOTATABLE = "annotatable";
    public static final String ANNOTATABLE_REFERENCE =
            "annotatableReference";
    /**
     * Required reference to the annotated object; ANNOTATABLE_REFERENCE names it in veto messages
     * and serves as its datastore field key, so renaming that constant changes what is stored.
     */
    ObjectReference annotatableReference;

    /**
     * Convenience method to get/set annotatable role without direct use of the
     * ObjectReference.
     **/
    public EPMStructureAnnotatable getAnnotatable( )
    {
        // Returns null when no reference has been set; otherwise it resolves the reference and
        // casts the result, which throws ClassCastException if the referenced object is not an
        // EPMStructureAnnotatable.
        return annotatableReference != null
                ? ( EPMStructureAnnotatable ) annotatableReference
                        .getObject()
                : null;
    }

    public ObjectReference getAnnotatableReference( )
    {
        return annotatableReference;
    }

    public void setAnnotatable( EPMStructureAnnotatable _annotatable )
            throws WTPropertyVetoException, WTException
    {
        // Passing null does not clear the role: it becomes a null reference that
        // annotatableReferenceValidate rejects with a required-attribute veto, leaving the old
        // reference in place.
        setAnnotatableReference(
                _annotatable == null
                        ? null
                        : ObjectReference.newObjectReference( _annotatable ) );
    }

    public void setAnnotatableReference(
            ObjectReference _annotatableReference )
            throws WTPropertyVetoException
    {
        annotatableReferenceValidate( _annotatableReference );
        annotatableReference = _annotatableReference;
    }

    /** @see #setAnnotatableReference **/
    void annotatableReferenceValidate(
            ObjectReference _annotatableReference )
            throws WTPropertyVetoException
    {
        // First check: a null reference, or one whose referenced class is null, is vetoed as a
        // missing required attribute.
        if (
        _annotatableReference == null
                || _annotatableReference.getReferencedClass() == null )
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[] { new PropertyDisplayName( CLASSNAME,
                            ANNOTATABLE_REFERENCE ) },
                    new PropertyChangeEvent(
                            this,
                            ANNOTATABLE_REFERENCE,
                            annotatableReference,
                            annotatableReference ) );
        // Second check, reached only with a non-null reference whose class is known: a class that
        // is not EPMStructureAnnotatable or a subtype of it is vetoed as the wrong type.
        if (
                _annotatableReference != null
                        && _annotatableReference.getReferencedClass() != null
                        && !( EPMStructureAnnotatable.class
                                .isAssignableFrom(
                                        _annotatableReference
                                                .getReferencedClass() ) ) )
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.WRONG_TYPE,
                    new Object[] {
                            new PropertyDisplayName(
                                    CLASSNAME, ANNOTATABLE_REFERENCE ),
                            "ObjectReference" },
                    new PropertyChangeEvent(
                            this,
                            ANNOTATABLE_REFERENCE,
                            annotatableReference,
                            annotatableReference ) );
    }

    public static final String DATA = "data";
    public static final String DATA_REFERENCE = "dataReference";
    /**
     * Required reference to the annotation's data record, guarded by dataReferenceValidate in the
     * same way as annotatableReference.
     */
    ObjectReference dataReference;

    /**
     * Convenience method to get/set data role without direct use of the
     * ObjectReference.
     **/
    public EPMStructureAnnotationData getData( )
    {
        return dataReference != null
                ? ( EPMStructureAnnotationData ) dataReference.getObject()
                : null;
    }

    public ObjectReference getDataReference( )
    {
        return dataReference;
    }

    public void setData( EPMStructureAnnotationData _data )
            throws WTPropertyVetoException, WTException
    {
        // As with setAnnotatable, null yields a null reference that the validator vetoes, so this
        // setter cannot clear the data role.
        setDataReference(
                _data == null
                        ? null
                        : ObjectReference.newObjectReference( _data ) );
    }

    public void setDataReference(
            ObjectReference _dataReference )
            throws WTPropertyVetoException
    {
        dataReferenceValidate( _dataReference );
        dataReference = _dataReference;
    }

    /** @see #setDataReference **/
    void dataReferenceValidate(
            ObjectReference _dataReference )
            throws WTPropertyVetoException
    {
        // Rejects a null reference, or one with no referenced class, as a missing required
        // attribute; the veto's event carries the current value as both old and new.
        if (
        _dataReference == null
                || _dataReference.getReferencedClass() == null )
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[] {
                            new PropertyDisplayName( CLASSNAME, DATA_REFERENCE ) },
                    new PropertyChangeEvent(
                            this,
                            DATA_REFERENCE,
                            dataReference,
                            dataReference ) );
        // Reached only with a known class; anything not assignable to EPMStructureAnnotationData
        // is vetoed as the wrong type.
        if ( _dataReference != null
                && _dataReference.getReferencedClass() != null
                && !( EPMStructureAnnotationData.class.isAssignableFrom(
                        _dataReference.getReferencedClass() ) ) )
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.WRONG_TYPE,
                    new Object[] {
                            new PropertyDisplayName(
                                    CLASSNAME, DATA_REFERENCE ),
                            "ObjectReference" },
                    new PropertyChangeEvent(
                            this,
                            DATA_REFERENCE,
                            dataReference,
                            dataReference ) );
    }

    /**
     * Each new instance starts with its own PersistInfo, and both read paths overwrite it with the
     * stored one.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    /**
     * Accessor to return the persistence metadata.
     * 
     * @see #thePersistInfo
     * @see wt.fc.Persistable
     **/
    public PersistInfo getPersistInfo( )
    {
        return thePersistInfo;
    }

    public void setPersistInfo( PersistInfo persistInfo )
    {
        thePersistInfo = persistInfo;
    }

    public String toString( )
    {
        // Gives the conceptual class name rather than field values, so two different annotations
        // print alike.
        return getConceptualClassname();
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
            // Prefers the introspected display name; if introspection throws, it falls back to the
            // tail of the class name split on '.'.
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException wie )
        {
            return WTStringUtilities
                    .tail( getConceptualClassname(), '.' );
        }

    }

    public boolean equals( Object obj )
    {
        // Equality and hashing both delegate to PersistenceHelper, which keeps the pair consistent
        // for hash-based collections.
        return PersistenceHelper.equals( this, obj );
    }

    public int hashCode( )
    {
        return PersistenceHelper.hashCode( this );
    }

    /**
     * Specifies how externalization and evolution of this class is to take
     * place.
     **/
    public static final long EXTERNALIZATION_VERSION_UID =
            -2828121805212702402L;

    public void writeExternal( ObjectOutput output ) throws IOException
    {
        // The version long goes first so readExternal can choose the reader; the field order after
        // it must match readVersion_2828121805212702402L exactly, or fields are read into the
        // wrong slots.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        output.writeObject( annotatableReference );
        output.writeInt( annotationSeq );
        // The enum is written as its string value, or as null when unset, and is rebuilt from that
        // string on read.
        output.writeObject( annotationType == null
                ? null
                : annotationType.getStringValue() );
        output.writeObject( dataReference );
        output.writeObject( thePersistInfo );
    }

    public void readExternal( ObjectInput input )
            throws IOException, ClassNotFoundException
    {
        // Reads the version that writeExternal writes first; the cast below requires the runtime
        // object to be an EPMStructureAnnotation, and the two false flags mean no optional data
        // and not evolving.
        long serialVersion = input.readLong();

        readVersion( ( EPMStructureAnnotation ) this, input, serialVersion,
                false, false );
    }

    /** Writes the persistent fields to the datastore. **/
    public void writeExternal( PersistentStoreIfc output )
            throws SQLException, DatastoreException
    {
        // Datastore write keyed by the field-name constants; these keys must match those used in
        // readExternal(PersistentRetrieveIfc).
        output.writeObject(
                ANNOTATABLE_REFERENCE,
                annotatableReference,
                ObjectReference.class,
                true );
        output.setInt( ANNOTATION_SEQ, annotationSeq );
        // The datastore form of the enum uses toString(), while the stream form uses
        // getStringValue().
        output.setString(
                ANNOTATION_TYPE,
                annotationType == null
                        ? null
                        : annotationType.toString() );
        output.writeObject(
                DATA_REFERENCE,
                dataReference,
                ObjectReference.class,
                true );
        output.writeObject(
                "thePersistInfo",
                thePersistInfo,
                wt.fc.PersistInfo.class,
                true );
    }

    /** Reads the persistent fields from the datastore. **/
    public void readExternal( PersistentRetrieveIfc input )
            throws SQLException, DatastoreException
    {
        annotatableReference = ( ObjectReference ) input.readObject(
                ANNOTATABLE_REFERENCE,
                annotatableReference,
                ObjectReference.class,
                true );
        annotationSeq = input.getInt( ANNOTATION_SEQ );
        String tmpEnum;
        tmpEnum = input.getString( ANNOTATION_TYPE );
        // A null stored type leaves annotationType as it was before the read rather than setting
        // it to null.
        if ( tmpEnum != null )
        {
            // The type is first resolved through the constrained enum for this attribute on the
            // runtime class; if that gives null, the plain EPMStructureAnnotationType conversion
            // is tried.
            annotationType = ( EPMStructureAnnotationType ) ClassInfo
                    .getConstrainedEnum(
                            this.getClass(),
                            ANNOTATION_TYPE,
                            tmpEnum );
            if ( annotationType == null )
                annotationType = EPMStructureAnnotationType
                        .toEPMStructureAnnotationType( tmpEnum );
        }
        dataReference = ( ObjectReference ) input.readObject(
                DATA_REFERENCE,
                dataReference,
                ObjectReference.class,
                true );
        thePersistInfo = ( PersistInfo ) input.readObject(
                "thePersistInfo",
                thePersistInfo,
                wt.fc.PersistInfo.class,
                true );
    }

    /** Methods via which Externalizable evolution to new schema is executed. **/
    boolean readVersion_2828121805212702402L(
            ObjectInput input,
            long serialVersion,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // Reads fields in the same order writeExternal(ObjectOutput) wrote them: annotatable
        // reference, sequence, type string, data reference, persist info.
        annotatableReference = ( ObjectReference ) input.readObject();
        annotationSeq = input.readInt();
        String tmpEnum;
        tmpEnum = ( String ) input.readObject();
        try
        {
            // The type string is resolved generically first; a WTInvalidParameterException from
            // that lookup falls back to the EPMStructureAnnotationType-specific conversion.
            annotationType = ( EPMStructureAnnotationType ) EnumeratedTypeUtil
                    .toEnumeratedType( tmpEnum );
        }
        catch ( WTInvalidParameterException e )
        {
            annotationType = EPMStructureAnnotationType
                    .toEPMStructureAnnotationType( tmpEnum );
        }
        dataReference = ( ObjectReference ) input.readObject();
        thePersistInfo = ( PersistInfo ) input.readObject();

        // Always returns true; read failures surface as exceptions instead.
        return true;
    }

    protected boolean readVersion(
            EPMStructureAnnotation _EPMStructureAnnotation,
            ObjectInput input,
            long serialVersion,
            boolean hasOptionalData,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // A matching version returns straight from its reader, so no rewrite is requested for data
        // already in the current format.
        boolean success = true;
        //
        // _EPMStructureAnnotation serialVersionUID:
        //
        // -2828121805212702402L: annotatableReference,
        // annotationSeq,
        // annotationType,
        // dataReference,
        // thePersistInfo,
        //
        if ( serialVersion == EXTERNALIZATION_VERSION_UID )
            return readVersion_2828121805212702402L(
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

    boolean readOldVersion(
            ObjectInput input,
            long serialVersion,
            boolean hasOptionalData,
            boolean isEvolving )
            throws IOException, ClassNotFoundException
    {
        // Any other version ends here; for example a stream version of 5 gives a message with "=5"
        // followed by the local constant, so readVersion's rewrite request and return are reached
        // only when a same-package subclass overrides this method and returns normally.
        throw new InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + serialVersion
                        + " local class externalizationVersionUID=" +
                        EXTERNALIZATION_VERSION_UID );
    }
}
