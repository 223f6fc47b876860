package wt.dataops.replication;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.dataops.DataMaintRecordIdentity;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

public abstract class _ContentReplRecordIdentity extends DataMaintRecordIdentity implements Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.dataops.replication.replicationResource";

    static final String CLASSNAME = ContentReplRecordIdentity.class.getName();

    public static final String NAME = "name";
    /**
     * -1 means the limit has not been loaded yet; it is resolved on first validation.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    public final static long EXTERNALIZATION_VERSION_UID  = -7374949219857230591L;

    /**
     * Accessor for the name attribute.
     *
     * @see #setName
     */
    public String getName()
    {
    return name;
    }

    /**
     * Modifier for the name attribute.
     *
     * @see #getName
     * @exception wt.util.WTPropertyVetoException;
     */
    public void setName( String name ) throws wt.util.WTPropertyVetoException
    {

    // Validation runs before assignment, so a vetoed value leaves the previous name in place.
    nameValidate( name );


    this.name = name;
    }

    /**
     * Validation method for the name attribute.
     *
     * @exception wt.util.WTPropertyVetoException;
     */
    void nameValidate( String name ) throws wt.util.WTPropertyVetoException{
    // The limit comes from the "UpperLimit" introspection value. If introspection fails it falls
    // back to 200; a lookup returning a value below 1 is repeated on every call.
    if( NAME_UPPER_LIMIT < 1 ){
        try{
        NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( "name" ).getValue( "UpperLimit" )).intValue();
        }catch( WTIntrospectionException wte ){
        NAME_UPPER_LIMIT = 200;
        }
    }
    // A null name always passes. The reported maximum is the smaller of the limit and the database
    // string size divided by bytes per character.
    if( (name != null) && (!PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)) )
        throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[]{  new PropertyDisplayName(CLASSNAME,NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, NAME, this.name, name) );
    }

    @Override
    public  String getConceptualClassname(){
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException{
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    @Override
    public void writeExternal(ObjectOutput output)
    throws IOException {
        // Stream order is version UID, superclass fields, then name;
        // readVersion_7374949219857230591L must read the fields in this same order.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal(output);

        output.writeObject( name );
    }

    /**
     * Lets subclasses reach this class's superclass serialization directly, bypassing their own
     * overrides.
     */
    protected void super_writeExternal_ContentReplRecordIdentity(ObjectOutput output)
    throws IOException {
        super.writeExternal(output);

    }

    @Override
    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException{
        // The leading UID decides which reader handles the rest of the stream.
        long version = input.readLong();
        readVersion( (ContentReplRecordIdentity)this , input, version, false, false );
    }

    protected void super_readExternal_ContentReplRecordIdentity(ObjectInput input)
    throws IOException, ClassNotFoundException{

        super.readExternal( input );
    }

    /**
     * readVersion method for the version EXTERNALIZATION_VERSION_UID of the ContentReplRecordIdentity class. 
     * @param input ObjectInputStream
     * @param version long - EXTERNALIZATION_VERSION_UID read from the stream
     * @param skipSuper boolean - parameter used to skip the superclass readExternal method
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    boolean readVersion_7374949219857230591L( ObjectInput input, long version, boolean skipSuper )
    throws IOException, ClassNotFoundException{

    // skipSuper is set when a caller has already consumed the superclass fields.
    if( !skipSuper )
        super.readExternal( input );

        name = (String)input.readObject();

        return true;
    }

    /**
     * readVersion method for the version EXTERNALIZATION_VERSION_UID of the ContentReplRecordIdentity class.
     * Any other version is delegated to readOldVersion.
     * In case of read from PDSObjectInput, a rewrite of the evolved object is requested 
     * @param input ObjectInputStream
     * @param version long - EXTERNALIZATION_VERSION_UID read from the stream
     * @param partial boolean
     * @param skipSuper boolean - parameter used to skip the superclass readExternal method
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    protected boolean readVersion( ContentReplRecordIdentity obj, ObjectInput input, long version, boolean partial, boolean skipSuper )
    throws IOException, ClassNotFoundException{
    boolean result = false;

    if( version == EXTERNALIZATION_VERSION_UID ){
        result = readVersion_7374949219857230591L( input, version, skipSuper );
    }else{
        result = readOldVersion( input, version, partial, skipSuper );
        // An object stored in an older format is flagged so it gets rewritten in the current
        // format.
        if( input instanceof PDSObjectInput ){
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
    }
    return result;
    }

    protected boolean super_readVersion_ContentReplRecordIdentity( _ContentReplRecordIdentity obj, ObjectInput input, long version, boolean partial, boolean skipSuper )
    throws IOException, ClassNotFoundException{
    return super.readVersion( ((_ContentReplRecordIdentity)obj), input, version, partial, skipSuper );
    }

    /**
     * readOldVersion method for the ContentReplRecordIdentity class; rejects any version not known to this class.
     * @param input ObjectInputStream
     * @param version long - EXTERNALIZATION_VERSION_UID read from the stream
     * @param partial boolean
     * @param skipSuper boolean - parameter used to skip the superclass readExternal method
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    boolean readOldVersion( ObjectInput input, long version, boolean partial,boolean skipSuper ) throws IOException, ClassNotFoundException{
    // No earlier versions are recognised, so any UID other than EXTERNALIZATION_VERSION_UID fails
    // deserialization.
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
