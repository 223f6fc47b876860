/*
 * Provides the generated base of SupersedeGroupTypeInfo: it reports the concrete subclass's name
 * as its conceptual class, looks up introspection data by that name, and handles Java
 * externalization. The serialized form is only a version number: writeExternal writes
 * EXTERNALIZATION_VERSION_UID, and readExternal reads a long and hands it to readVersion.
 * readVersion accepts the current number and routes any other number to readOldVersion. The
 * persistent-store read and write methods store and retrieve no fields.
 */
package wt.supersede;

/**
 * Metadata class for SupersedeGroup objects.
 *
 */

public abstract class _SupersedeGroupTypeInfo
        implements wt.fc.ObjectMappable, java.io.Externalizable
{
    static final long serialVersionUID	= 1;
    static final String RESOURCE	= "wt.supersede.supersedeResource";
    /**
     * CLASSNAME is the concrete subclass's name, not this abstract class's, so toString and
     * getClassInfo both report SupersedeGroupTypeInfo.
     */
    static final String CLASSNAME	= SupersedeGroupTypeInfo.class.getName();

    public String toString()	{
        return getConceptualClassname();
    }

    public String getConceptualClassname()	{
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo( )
        throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written first by writeExternal and compared by readVersion; a stream carrying any other
     * value is treated as an older format.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Writes the serialized form of this object
     */
    public void writeExternal (java.io.ObjectOutput output)
        throws java.io.IOException
    {
        output.writeLong (EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reads the serialized form of this object
     */
    public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long version = input.readLong();
        // Both the header and length-data flags are passed as false because reading resumes right
        // after the version long.
        this.readVersion( (SupersedeGroupTypeInfo)this, input, version, false, false );
    }

    public void writeExternal( wt.pds.PersistentStoreIfc store )
        throws java.sql.SQLException, wt.pom.DatastoreException {
    }

    public void readExternal( wt.pds.PersistentRetrieveIfc retrieve )
        throws java.sql.SQLException, wt.pom.DatastoreException {
    }

    /**
     * The current format has nothing after the version, so no bytes are read and the object counts
     * as filled.
     */
    boolean readVersion957977401221134810L(java.io.ObjectInput input, long version, boolean complete) throws java.io.IOException, java.lang.ClassNotFoundException {
        return true;
    }

    /**
     * dispatches to the correct version reader
     */
    protected boolean readVersion(SupersedeGroupTypeInfo _supersedeGroupTypeInfo, java.io.ObjectInput input, long version, boolean passedHeader, boolean passedLengthData) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        if( version == EXTERNALIZATION_VERSION_UID ) {
            return readVersion957977401221134810L(input, version, passedLengthData);
        } else {
            // As written here readOldVersion always throws, so the rewrite request and return
            // below run only when a subclass in this package overrides it and returns normally.
            boolean filled = readOldVersion(input, version, passedHeader, passedLengthData);
            if( input instanceof wt.pds.PDSObjectInput ) {
                // Only when the stream is the persistent store's blob input is the evolved object
                // queued to be rewritten in the current format.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return filled;
        }
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passedHeader, boolean passedLengthData) throws java.io.IOException, java.lang.ClassNotFoundException {
        // The message carries both numbers, e.g. stream 1 against local 957977401221134810, so the
        // mismatch can be read from the exception.
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }


}
