package wt.federation;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.doc.WTDocument;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ProxyDocument extends WTDocument
    implements Federated, Externalizable
{

    public Hashtable getSourceAttributes()
    {
        return sourceAttributes;
    }

    public void setSourceAttributes(Hashtable value)
        throws WTPropertyVetoException
    {
        sourceAttributesValidate(value);
        sourceAttributes = value;
    }

    /**
     * No check, so any Hashtable is accepted, including null.
     */
    void sourceAttributesValidate(Hashtable value)
        throws WTPropertyVetoException
    {
    }

    public String getSourceObjectId()
    {
        return sourceObjectId;
    }

    public void setSourceObjectId(String value)
        throws WTPropertyVetoException
    {
        sourceObjectIdValidate(value);
        sourceObjectId = value;
    }

    void sourceObjectIdValidate(String value)
        throws WTPropertyVetoException
    {
        // Same lazy load, but the fallback is 1000.
        if(SOURCE_OBJECT_ID_UPPER_LIMIT < 1)
            try
            {
                SOURCE_OBJECT_ID_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("sourceObjectId").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                SOURCE_OBJECT_ID_UPPER_LIMIT = 1000;
            }
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SOURCE_OBJECT_ID_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "sourceObjectId"), String.valueOf(Math.min(SOURCE_OBJECT_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "sourceObjectId", sourceObjectId, value));
    }

    public String getSourceURL()
    {
        return sourceURL;
    }

    public void setSourceURL(String value)
        throws WTPropertyVetoException
    {
        sourceURLValidate(value);
        sourceURL = value;
    }

    void sourceURLValidate(String value)
        throws WTPropertyVetoException
    {
        // Same lazy load, with a fallback of 1000.
        if(SOURCE_URL_UPPER_LIMIT < 1)
            try
            {
                SOURCE_URL_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("sourceURL").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                SOURCE_URL_UPPER_LIMIT = 1000;
            }
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SOURCE_URL_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "sourceURL"), String.valueOf(Math.min(SOURCE_URL_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "sourceURL", sourceURL, value));
    }

    public long getExpirationTime()
    {
        return expirationTime;
    }

    public void setExpirationTime(long value)
        throws WTPropertyVetoException
    {
        expirationTimeValidate(value);
        expirationTime = value;
    }

    /**
     * Any long is accepted; there is no range check on either time.
     */
    void expirationTimeValidate(long value)
        throws WTPropertyVetoException
    {
    }

    public long getRefreshTime()
    {
        return refreshTime;
    }

    public void setRefreshTime(long value)
        throws WTPropertyVetoException
    {
        refreshTimeValidate(value);
        refreshTime = value;
    }

    void refreshTimeValidate(long value)
        throws WTPropertyVetoException
    {
    }

    public ServiceIdentifier getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(ServiceIdentifier value)
        throws WTPropertyVetoException
    {
        serviceIdValidate(value);
        serviceId = value;
    }

    void serviceIdValidate(ServiceIdentifier value)
        throws WTPropertyVetoException
    {
        // serviceId is the only attribute here that rejects null. The event carries the current
        // value as old and null as new.
        if(value == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {
                new PropertyDisplayName(CLASSNAME, "serviceId")
            }, new PropertyChangeEvent(this, "serviceId", serviceId, value));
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
        // The order is stamp, superclass state, then these fields.
        // readVersion_6310009598261854272L reads in exactly this order, so adding or reordering a
        // field means changing both and the stamp.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeLong(expirationTime);
        output.writeLong(refreshTime);
        output.writeObject(serviceId);
        output.writeObject(sourceAttributes);
        output.writeObject(sourceObjectId);
        output.writeObject(sourceURL);
    }

    protected void super_writeExternal_ProxyDocument(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        readVersion((ProxyDocument)this, input, externalizationVersion, false, false);
    }

    protected void super_readExternal_ProxyDocument(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Column names match the property names, for example "sourceName" equals SOURCE_NAME.
     * sourceAttributes is stored as a single object.
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);
        store.setLong("expirationTime", expirationTime);
        store.setLong("refreshTime", refreshTime);
        store.writeObject("serviceId", serviceId, ServiceIdentifier.class, true);
        store.setObject("sourceAttributes", sourceAttributes);
        store.setString("sourceObjectId", sourceObjectId);
        store.setString("sourceURL", sourceURL);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
        expirationTime = retrieve.getLong("expirationTime");
        refreshTime = retrieve.getLong("refreshTime");
        serviceId = (ServiceIdentifier)retrieve.readObject("serviceId", serviceId, ServiceIdentifier.class, true);
        sourceAttributes = (Hashtable)retrieve.getObject("sourceAttributes");
        sourceObjectId = retrieve.getString("sourceObjectId");
        sourceURL = retrieve.getString("sourceURL");
    }

    protected boolean readVersion(ProxyDocument thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        boolean readDummies = true;
        if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
            return ((ProxyDocument)this).readVersion_6310009598261854272L(input, externalizationVersion, superClassProper);
        // Other stamps reach readOldVersion, which throws InvalidClassException reporting the
        // stream stamp and the local one.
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
    static final String CLASSNAME = ProxyDocument.class.getName();
    public static final String SOURCE_ATTRIBUTES = "sourceAttributes";
    Hashtable sourceAttributes;
    static int SOURCE_OBJECT_ID_UPPER_LIMIT;
    String sourceObjectId;
    static int SOURCE_URL_UPPER_LIMIT;
    String sourceURL;
    long expirationTime;
    long refreshTime;
    ServiceIdentifier serviceId;
    public static final long EXTERNALIZATION_VERSION_UID = -6310009598261854272L;

    /**
     * -1 marks each length limit as not yet loaded. The matching validator replaces it on first
     * call.
     */
    static 
    {
        SOURCE_OBJECT_ID_UPPER_LIMIT = -1;
        SOURCE_URL_UPPER_LIMIT = -1;
    }
}
