package wt.access;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.HashMap;

import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _SecurityLabels implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    static final String CLASSNAME = SecurityLabels.class.getName();

    public static final String INTERNAL_VALUE = "internalValue";
    static int INTERNAL_VALUE_UPPER_LIMIT = -1;

    HashMap<String,String> originalLabelsMap;
    HashMap<String,String> pendingLabelsMap;
    HashMap<String,String> externalLabelValuesMap;
    boolean inflated = false;
    boolean changePending = false;
    String internalValue;

    protected String getInternalValue()
    {
        return internalValue;
    }

    public void setInternalValue(String internalValue) throws WTPropertyVetoException
    {
        internalValueValidate(internalValue);
        this.internalValue = internalValue;
    }

    void internalValueValidate(String internalValue) throws WTPropertyVetoException
    {
        if (INTERNAL_VALUE_UPPER_LIMIT < 1)
        {
            try
            {
                INTERNAL_VALUE_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(INTERNAL_VALUE).getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wte)
            {
                INTERNAL_VALUE_UPPER_LIMIT = 4000;
            }
        }
        if (internalValue != null && !PersistenceHelper.checkStoredLength(internalValue, INTERNAL_VALUE_UPPER_LIMIT, true))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName(CLASSNAME, INTERNAL_VALUE), String.valueOf(Math.min(INTERNAL_VALUE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, INTERNAL_VALUE, this.internalValue, internalValue));
        }
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(internalValue);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long readVersionUID = input.readLong();
        if (readVersionUID != EXTERNALIZATION_VERSION_UID)
        {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        internalValue = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
        store.setString(INTERNAL_VALUE, internalValue);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
    {
        internalValue = retrieve.getString(INTERNAL_VALUE);
    }
}
