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
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ProxyPartMaster extends WTPartMaster
    implements Federated, Externalizable
{

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String value)
        throws WTPropertyVetoException
    {
        sourceNameValidate(value);
        sourceName = value;
    }

    /**
     * A cached value below 1, including the initial -1, triggers the introspection call. A loaded
     * value below 1 is therefore fetched again on every call.
     */
    void sourceNameValidate(String value)
        throws WTPropertyVetoException
    {
        if(SOURCE_NAME_UPPER_LIMIT < 1)
            try
            {
                SOURCE_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("sourceName").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                // If introspection fails, the limit falls back to 200 and, being at least 1, is
                // never looked up again.
                SOURCE_NAME_UPPER_LIMIT = 200;
            }
        // Null passes without a length check. The veto reports the smaller of the configured limit
        // and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR: a limit of 200 against a quotient of
        // 1000 reports 200, while a quotient of 100 would report 100.
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SOURCE_NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "sourceName"), String.valueOf(Math.min(SOURCE_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "sourceName", sourceName, value));
    }

    public String getSourceNumber()
    {
        return sourceNumber;
    }

    public void setSourceNumber(String value)
        throws WTPropertyVetoException
    {
        sourceNumberValidate(value);
        sourceNumber = value;
    }

    void sourceNumberValidate(String value)
        throws WTPropertyVetoException
    {
        // Uses the same lazy lookup as the source name limit, reading the sourceNumber property's
        // UpperLimit, with the same fallback of 200.
        if(SOURCE_NUMBER_UPPER_LIMIT < 1)
            try
            {
                SOURCE_NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("sourceNumber").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException e)
            {
                SOURCE_NUMBER_UPPER_LIMIT = 200;
            }
        // Null skips the check, and the veto event records the current field value as old and the
        // refused value as new.
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SOURCE_NUMBER_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "sourceNumber"), String.valueOf(Math.min(SOURCE_NUMBER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "sourceNumber", sourceNumber, value));
    }

    /**
     * Returns the stored table itself, so changes the caller makes to it change this object's
     * state directly.
     */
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
     * Accepts every table, including null; no rule applies to the source attributes.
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
        // The object id limit falls back to 1000 rather than 200 when introspection fails.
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
        // Lazily looks up the sourceURL UpperLimit; on introspection failure the fallback is 1000,
        // matching the object id limit.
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
     * Any long is accepted, including zero and negatives; refreshTimeValidate is equally empty.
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

    /**
     * serviceId is the only field here that rejects null, vetoing with fcResource.NULL_VALUE; the
     * other validators let null through.
     */
    void serviceIdValidate(ServiceIdentifier value)
        throws WTPropertyVetoException
    {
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

    /**
     * Returns the introspected display name, or a string cut from the conceptual class name by
     * WTStringUtilities.tail on '.' if introspection fails.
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
        // Order matters: the UID comes first, then WTPartMaster's data, then the two longs and six
        // objects exactly as readVersion_4925924464311653519L reads them. Reordering or adding a
        // field here without changing that reader misaligns every read that follows.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeLong(expirationTime);
        output.writeLong(refreshTime);
        output.writeObject(serviceId);
        output.writeObject(sourceAttributes);
        output.writeObject(sourceName);
        output.writeObject(sourceNumber);
        output.writeObject(sourceObjectId);
        output.writeObject(sourceURL);
    }

    protected void super_writeExternal_ProxyPartMaster(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long externalizationVersion = input.readLong();
        // Both flags are false, so the matching-UID path always reads WTPartMaster's data first.
        readVersion((ProxyPartMaster)this, input, externalizationVersion, false, false);
    }

    protected void super_readExternal_ProxyPartMaster(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);
        store.setLong("expirationTime", expirationTime);
        store.setLong("refreshTime", refreshTime);
        // serviceId goes through writeObject with its class and a true flag, while the other
        // fields use typed setters; readExternal mirrors this with readObject.
        store.writeObject("serviceId", serviceId, ServiceIdentifier.class, true);
        store.setObject("sourceAttributes", sourceAttributes);
        store.setString("sourceName", sourceName);
        store.setString("sourceNumber", sourceNumber);
        store.setString("sourceObjectId", sourceObjectId);
        store.setString("sourceURL", sourceURL);
    }

    /**
     * Column names must match those used in writeExternal; each getter overwrites the field
     * whatever its previous value.
     */
    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
        expirationTime = retrieve.getLong("expirationTime");
        refreshTime = retrieve.getLong("refreshTime");
        serviceId = (ServiceIdentifier)retrieve.readObject("serviceId", serviceId, ServiceIdentifier.class, true);
        sourceAttributes = (Hashtable)retrieve.getObject("sourceAttributes");
        sourceName = retrieve.getString("sourceName");
        sourceNumber = retrieve.getString("sourceNumber");
        sourceObjectId = retrieve.getString("sourceObjectId");
        sourceURL = retrieve.getString("sourceURL");
    }

    boolean readVersion_4925924464311653519L(ObjectInput input, long externalizationVersion, boolean superClassImplemented)
        throws IOException, ClassNotFoundException
    {
        // WTPartMaster's data sits between the UID and these fields, so it is read here unless the
        // caller passes superClassImplemented as true, in which case the stream must already be
        // past it.
        if(!superClassImplemented)
            super.readExternal(input);
        expirationTime = input.readLong();
        refreshTime = input.readLong();
        // Each cast fails with ClassCastException if the stream holds an object of another type at
        // that position.
        serviceId = (ServiceIdentifier)input.readObject();
        sourceAttributes = (Hashtable)input.readObject();
        sourceName = (String)input.readObject();
        sourceNumber = (String)input.readObject();
        sourceObjectId = (String)input.readObject();
        sourceURL = (String)input.readObject();
        return true;
    }

    /**
     * A matching UID reads the current layout and returns true. Any other UID goes to
     * readOldVersion, which in this class always throws. The rewrite request for PDSObjectInput is
     * therefore reached only if readOldVersion is overridden within wt.federation to return
     * normally.
     */
    protected boolean readVersion(ProxyPartMaster thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        boolean readDummies = true;
        if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
            return readVersion_4925924464311653519L(input, externalizationVersion, superClassProper);
        if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
            return ((ProxyPartMaster)this).readVersion_4925924464311653519L(input, externalizationVersion, superClassProper);
        readDummies = readOldVersion(input, externalizationVersion, superClassImplemented, superClassProper);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return readDummies;
    }

    /**
     * Lets a subclass call WTPartMaster's readVersion directly, bypassing this class's version
     * check.
     */
    protected boolean super_readVersion_ProxyPartMaster(_ProxyPartMaster thisObject, ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObject, input, externalizationVersion, superClassImplemented, superClassProper);
    }

    boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean superClassImplemented, boolean superClassProper)
        throws IOException, ClassNotFoundException
    {
        // The message includes both UIDs, so a mismatch shows which stream layout was found.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(externalizationVersion).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = ProxyPartMaster.class.getName();
    public static final String SOURCE_NAME = "sourceName";
    /**
     * This cached maximum stored length for sourceName is shared by every instance and stays at -1
     * until the first validation.
     */
    static int SOURCE_NAME_UPPER_LIMIT;
    String sourceName;
    public static final String SOURCE_NUMBER = "sourceNumber";
    static int SOURCE_NUMBER_UPPER_LIMIT;
    String sourceNumber;
    public static final String SOURCE_ATTRIBUTES = "sourceAttributes";
    Hashtable sourceAttributes;
    static int SOURCE_OBJECT_ID_UPPER_LIMIT;
    String sourceObjectId;
    static int SOURCE_URL_UPPER_LIMIT;
    String sourceURL;
    /**
     * Both times are plain longs, written and stored as such; no unit or range is enforced here.
     */
    long expirationTime;
    long refreshTime;
    ServiceIdentifier serviceId;
    /**
     * readVersion compares this negative UID exactly, so a stream written with any different value
     * is refused.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4925924464311653519L;

    /**
     * The value -1 marks each limit as not yet loaded; any value below 1 makes the next validate
     * call consult introspection.
     */
    static 
    {
        SOURCE_NAME_UPPER_LIMIT = -1;
        SOURCE_NUMBER_UPPER_LIMIT = -1;
        SOURCE_OBJECT_ID_UPPER_LIMIT = -1;
        SOURCE_URL_UPPER_LIMIT = -1;
    }
}
