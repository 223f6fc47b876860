/*
 * Holds the federation fields of a URL content item that stands for an object kept by a remote
 * service: the source object id and URL, a table of source attributes, expiration and refresh
 * times, and the service identifier. Each setter runs a matching validate method before it
 * assigns, so a veto leaves the old value in place. The same fields move along two paths: Java
 * externalization, which writes a leading version number, and the persistence layer, which uses
 * named columns. Both paths handle the URLData fields before this class's own. Introspection,
 * looked up under the ProxyURLData class name, supplies the length limits and the display name.
 */
package wt.federation;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.content.URLData;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base that reports the ProxyURLData class name as its own; readExternal casts this to
 * ProxyURLData, so only instances of that type can be read from a stream.
 */
public abstract class _ProxyURLData extends URLData implements wt.federation.Federated, Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.federation.federationResource";
    /**
     * Key for introspection lookups, veto messages and getConceptualClassname; it names the
     * concrete type rather than this abstract one.
     */
    static final String CLASSNAME = wt.federation.ProxyURLData.class.getName();


    /**
     * sourceAttributes Attribute.
     */
    public final static String SOURCE_ATTRIBUTES = "sourceAttributes";
    /**
     * @see #SOURCE_ATTRIBUTES
     */
    Hashtable sourceAttributes;



    /**
     * @see #SOURCE_ATTRIBUTES
     */
    public Hashtable getSourceAttributes () {
        return ( sourceAttributes );
    }

    /**
     * @see #SOURCE_ATTRIBUTES
     */
    public void setSourceAttributes (Hashtable sourceAttributes) throws wt.util.WTPropertyVetoException {
        // Validation runs first; because the validate method below is empty, any table, null
        // included, is accepted.
        sourceAttributesValidate( sourceAttributes );
        this.sourceAttributes = sourceAttributes;
    }

    /**
     * @see #SOURCE_ATTRIBUTES
     */
    void sourceAttributesValidate(Hashtable sourceAttributes) throws wt.util.WTPropertyVetoException 
    {
    }

    /**
     * Cached length limit shared by all instances; a value below 1 means not yet loaded, so the
     * first validation fetches it.
     */
    static int SOURCE_OBJECT_ID_UPPER_LIMIT = -1;
    String sourceObjectId;



    public String getSourceObjectId () {
        return ( sourceObjectId );
    }

    public void setSourceObjectId (String sourceObjectId) throws wt.util.WTPropertyVetoException {
        sourceObjectIdValidate( sourceObjectId );
        this.sourceObjectId = sourceObjectId;
    }

    void sourceObjectIdValidate(String sourceObjectId) throws wt.util.WTPropertyVetoException 
    {
        // The limit is loaded on the first validation call rather than when the class loads, so a
        // failing introspection lookup only falls back to a default.
        if ( SOURCE_OBJECT_ID_UPPER_LIMIT < 1 )
        {
            try
            {
                SOURCE_OBJECT_ID_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor("sourceObjectId").getValue ("UpperLimit"))) .intValue();
            }
            catch (wt.introspection.WTIntrospectionException wie)
            {
                // Introspection did not supply the limit; default to 1000.
                SOURCE_OBJECT_ID_UPPER_LIMIT = 1000;
            }
        }
        // Null passes; any other value is checked against the cached limit by
        // PersistenceHelper.checkStoredLength.
        if (sourceObjectId != null && !PersistenceHelper.checkStoredLength(sourceObjectId.toString(), SOURCE_OBJECT_ID_UPPER_LIMIT, true))
        {
            // The message quotes the smaller of the property limit and the database string size
            // divided by bytes per char; for example, a limit of 1000 against 4000 bytes at 3
            // bytes per char gives min(1000, 1333), so 1000 is quoted.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new java.lang.Object[] { new PropertyDisplayName(CLASSNAME, "sourceObjectId"), 
                    String.valueOf(Math.min(SOURCE_OBJECT_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this,"sourceObjectId",this.sourceObjectId,sourceObjectId) );
        }
    }

    /**
     * Uses the same lazy-limit scheme as SOURCE_OBJECT_ID_UPPER_LIMIT, cached separately for the
     * URL.
     */
    static int SOURCE_URL_UPPER_LIMIT = -1;
    String sourceURL;



    public String getSourceURL () {
        return ( sourceURL );
    }

    public void setSourceURL (String sourceURL) throws wt.util.WTPropertyVetoException {
        sourceURLValidate( sourceURL );
        this.sourceURL = sourceURL;
    }

    void sourceURLValidate(String sourceURL) throws wt.util.WTPropertyVetoException 
    {
        // Each limit falls back to 1000 on its own, so a missing property for one field leaves the
        // other limit unaffected.
        if ( SOURCE_URL_UPPER_LIMIT < 1 )
        {
            try
            {
                SOURCE_URL_UPPER_LIMIT = ((Integer)(wt.introspection.WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor("sourceURL").getValue ("UpperLimit"))) .intValue();
            }
            catch (wt.introspection.WTIntrospectionException wie)
            {
                // Introspection did not supply the limit; default to 1000.
                SOURCE_URL_UPPER_LIMIT = 1000;
            }
        }
        if (sourceURL != null && !PersistenceHelper.checkStoredLength(sourceURL.toString(), SOURCE_URL_UPPER_LIMIT, true))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new java.lang.Object[] { new PropertyDisplayName(CLASSNAME, "sourceURL"), 
                    String.valueOf(Math.min(SOURCE_URL_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this,"sourceURL",this.sourceURL,sourceURL) );
        }
    }

    long expirationTime;



    public long getExpirationTime () {
        return ( expirationTime );
    }

    public void setExpirationTime (long expirationTime) throws wt.util.WTPropertyVetoException {
        expirationTimeValidate( expirationTime );
        this.expirationTime = expirationTime;
    }

    /**
     * Accepts every value; neither time field has a range rule.
     */
    void expirationTimeValidate(long expirationTime) throws wt.util.WTPropertyVetoException 
    {
    }

    long refreshTime;



    public long getRefreshTime () {
        return ( refreshTime );
    }

    public void setRefreshTime (long refreshTime) throws wt.util.WTPropertyVetoException {
        refreshTimeValidate( refreshTime );
        this.refreshTime = refreshTime;
    }

    void refreshTimeValidate(long refreshTime) throws wt.util.WTPropertyVetoException 
    {
    }

    ServiceIdentifier serviceId;



    public ServiceIdentifier getServiceId () {
        return ( serviceId );
    }

    public void setServiceId (ServiceIdentifier serviceId) throws wt.util.WTPropertyVetoException {
        serviceIdValidate( serviceId );
        this.serviceId = serviceId;
    }

    void serviceIdValidate(ServiceIdentifier serviceId) throws wt.util.WTPropertyVetoException 
    {
        // A null service id is vetoed with the framework's null-value message, so the setter never
        // stores null; a null that was written out can still come back through readExternal.
        if (serviceId == null)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new java.lang.Object[] { new PropertyDisplayName(CLASSNAME, "serviceId") },
                new PropertyChangeEvent(this,"serviceId", this.serviceId, serviceId) );
        }
    }

    /**
     * Returns ProxyURLData's name even though this class is abstract, so introspection and getType
     * describe the concrete type.
     */
    public String getConceptualClassname () {
        return CLASSNAME;
    }
    
    public ClassInfo getClassInfo () throws WTIntrospectionException  {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /** 
        Return the type name.
        @returns The type name.
    */
    public String getType () {
        try {
            // The introspection display name comes first; if introspection fails, the class name
            // cut at '.' by WTStringUtilities.tail is returned instead, so getType does not throw.
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException wie) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }


    public void writeExternal (ObjectOutput output) throws IOException {
        // The version number goes first so readExternal can choose a reader before reading any
        // field; the order of the writes after it must match readVersion_4580861396721546074L.
        output.writeLong (EXTERNALIZATION_VERSION_UID);
        // Superclass fields come before this class's fields, matching the read side, which calls
        // super.readExternal first.
        super.writeExternal(output);
        output.writeLong(expirationTime);
        output.writeLong(refreshTime);
        output.writeObject(serviceId); 
        output.writeObject(sourceAttributes); 
        output.writeObject(sourceObjectId); 
        output.writeObject(sourceURL); 
    }

    /*** Default superclass serialization method. **/
    protected void
    super_writeExternal_ProxyURLData (ObjectOutput output) throws IOException {
        // Writes only the URLData fields, so a caller can skip this class's fields.
        super.writeExternal (output);
    }                

    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Reads the version long that writeExternal wrote first; the rest of the stream is left
        // for readVersion.
        long readingEVUID = input.readLong();
        
        // Both drop flags are false, so the superclass fields and this class's fields are all
        // read.
        readVersion((ProxyURLData)this, input, readingEVUID, false, false);
        
    }
    
    /*** Default superclass de-serialization method. **/
    protected void
    super_readExternal_ProxyURLData (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal (input);
    }

    public void 
    writeExternal (PersistentStoreIfc ps) throws SQLException,
                                                      DatastoreException {
        // Persistence path: superclass columns first, then one named column per field; the names
        // must match those used in the read method below.
        super.writeExternal (ps);
        ps.setLong("expirationTime", expirationTime);
        ps.setLong("refreshTime", refreshTime);
        // serviceId is stored as a nested ServiceIdentifier object rather than as a single column
        // value.
        ps.writeObject("serviceId", serviceId, ServiceIdentifier.class, true);
        ps.setObject ("sourceAttributes", sourceAttributes);
        ps.setString ("sourceObjectId", sourceObjectId);
        ps.setString ("sourceURL", sourceURL);
    }

    public void 
    readExternal (PersistentRetrieveIfc pr) throws SQLException,
                                                         DatastoreException {
        super.readExternal (pr);
        expirationTime = pr.getLong("expirationTime");
        refreshTime = pr.getLong("refreshTime");
        serviceId = (ServiceIdentifier)pr.readObject("serviceId", serviceId, ServiceIdentifier.class, true);
        // The attribute table comes back as one object and is cast, so a stored value of another
        // type throws ClassCastException.
        sourceAttributes = (Hashtable) pr.getObject ("sourceAttributes");
        sourceObjectId = pr.getString ("sourceObjectId");
        sourceURL = pr.getString ("sourceURL");
    }

    /**
     * Tag the stream must carry for the current field layout; changing the write order in
     * writeExternal needs a new tag and a new reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4580861396721546074L;
    
    boolean readVersion_4580861396721546074L(ObjectInput input, 
            long readingEVUID,
            boolean dropSuperAttributes)
        throws IOException, ClassNotFoundException
    {
        
        // When the flag is true, reading starts directly at this class's six values, so the stream
        // must not hold URLData fields before them.
        if(!dropSuperAttributes) // then perform the normal read
            {
                super.readExternal(input);
            }
        
        expirationTime = input.readLong();
        refreshTime = input.readLong();
        serviceId = (ServiceIdentifier)input.readObject(); 
        sourceAttributes = (Hashtable)input.readObject(); 
        sourceObjectId = (String)input.readObject(); 
        sourceURL = (String)input.readObject(); 
        
        return true;
    }
           
    protected boolean readVersion(ProxyURLData obj, ObjectInput input, 
                                     long readingEVUID,
                                     boolean dropSuperAttributes, 
                                     boolean dropCurrentAttributes)    
        throws IOException, ClassNotFoundException
    {
        boolean result = false;
        
        // A matching tag reads the current layout and returns without any rewrite request.
        if (readingEVUID == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion_4580861396721546074L(input, readingEVUID, dropCurrentAttributes);
        }
            
        if(readingEVUID == EXTERNALIZATION_VERSION_UID)
            {
	            return result = this.readVersion_4580861396721546074L(input, readingEVUID, dropCurrentAttributes);
            }
            
        // Any other tag goes to readOldVersion, which in this class throws InvalidClassException,
        // so the lines after it run only if readOldVersion returns.
        result = readOldVersion(input, readingEVUID, dropSuperAttributes, dropCurrentAttributes);
    
        // When the data comes from the persistence layer's blob input, reading an older layout
        // asks for the stored object to be rewritten in the current format.
        if(input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }    
            
        return result;
    }


    protected boolean 
   	 super_readVersion_ProxyURLData(_ProxyURLData obj, ObjectInput input, 
				long readingEVUID,                        
				boolean dropSuperAttributes,
				boolean dropCurrentAttributes)
    	throws IOException, ClassNotFoundException
    {
        // Delegates to URLData's readVersion, so subclasses can reach it past this class's own
        // version.
        return super.readVersion(obj, input, readingEVUID, 
                                   dropSuperAttributes, dropCurrentAttributes);

    }
    
    boolean readOldVersion(ObjectInput input, 
                                    long readingEVUID,
                                    boolean dropSuperAttributes,
                                    boolean dropCurrentAttributes)
            throws IOException, ClassNotFoundException {
    	// No older layout is accepted; the message gives both the stream's tag and the local one.
    	throw new InvalidClassException(CLASSNAME, 
                "Local class not compatible: stream classdesc externalizationVersionUID=" +
                readingEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
