package wt.epm.familytable;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Persistent feature value with a name, a type code, a numeric value, a string value and a
 * required reference to its EPMFeatureContainer.
 */
public abstract class _EPMFeatureValue extends WTObject implements Externalizable
{
		
	static final long serialVersionUID = 1;
	
	static final String RESOURCE = "wt.epm.familytable.familytableResource";
	static final String CLASSNAME = EPMFeatureValue.class.getName();
		
	public static final String NAME = "name";
	
	/**
	 * Cached length limit for name. A value below 1 means it has not been resolved yet, so the
	 * first nameValidate call fills it in and later calls reuse it.
	 */
	static int NAME_UPPER_LIMIT = -1;
	
	String name;
	
	public static final String VALUE_TYPE = "valueType";
	
	int valueType;
	
	public static final String NUMBER_VALUE = "numberValue";
	
	double numberValue;
	
	public static final String STRING_VALUE = "stringValue";
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String aName)throws WTPropertyVetoException
	{
		nameValidate(aName);
		name = aName;
	}
	
	void nameValidate(String aName)throws WTPropertyVetoException
	{
		// Null, empty and whitespace-only names such as "   " are vetoed before any length check.
		if (aName == null || aName.trim().length() == 0)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {(new PropertyDisplayName(_EPMFeatureValue.CLASSNAME, "name"))}, new PropertyChangeEvent(this, NAME, name, aName));
		}
		if (NAME_UPPER_LIMIT < 1)
		{
			// limit from the introspection metadata, 200 if it is not available
			try
			{
				NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(_EPMFeatureValue.CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException e)
			{
				NAME_UPPER_LIMIT = 200;
			}
		}
		if (aName != null && PersistenceHelper.checkStoredLength(aName.toString(), NAME_UPPER_LIMIT, true) == false)
		{
			// The message reports the smaller of the limit and the number of characters the column
			// can hold. For example, a 4000-byte column at 3 bytes per character holds 1333
			// characters, so a limit of 200 is reported as 200.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {new PropertyDisplayName(_EPMFeatureValue.CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, NAME, name, aName));
		}
	}
	
	static int STRING_VALUE_UPPER_LIMIT = -1;
	
	String stringValue;
	
	public static final String CONTAINER = "container";
	
	public static final String CONTAINER_REFERENCE = "containerReference";
	
	ObjectReference containerReference;
	
	public EPMFeatureContainer getContainer()
	{
		// Returns null when no reference is set; otherwise the object is resolved through the
		// reference.
		return (containerReference != null) ? (EPMFeatureContainer) containerReference.getObject() : null;
	}
	
	public ObjectReference getContainerReference()
	{
		return containerReference;
	}
	
	public void setContainer(EPMFeatureContainer aContainer)throws WTPropertyVetoException, WTException
	{
		// A null container becomes a null reference, which containerReferenceValidate vetoes, so
		// the container cannot be cleared this way.
		setContainerReference(aContainer == null ? null : ObjectReference.newObjectReference(aContainer));
	}
	
	public void setContainerReference(ObjectReference aContainerReference)throws WTPropertyVetoException
	{
		containerReferenceValidate(aContainerReference);
		containerReference = aContainerReference;
	}
	
	void containerReferenceValidate(ObjectReference aContainerReference)throws WTPropertyVetoException
	{
		// The reference is mandatory: a null reference, or one with no referenced class, is
		// vetoed.
		if (aContainerReference == null || aContainerReference.getReferencedClass() == null)
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {(new PropertyDisplayName(_EPMFeatureValue.CLASSNAME, "containerReference"))}, new PropertyChangeEvent(this, CONTAINER_REFERENCE, containerReference, aContainerReference));
		}
		// A reference whose class is not an EPMFeatureContainer is vetoed as well.
		if (aContainerReference != null && aContainerReference.getReferencedClass() != null && EPMFeatureContainer.class.isAssignableFrom(aContainerReference.getReferencedClass()) == false)
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new PropertyDisplayName(_EPMFeatureValue.CLASSNAME, "containerReference"), "ObjectReference"}, new PropertyChangeEvent(this, CONTAINER_REFERENCE, containerReference, aContainerReference));
		}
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
		catch(WTIntrospectionException e)
		{
			// fall back to the unqualified class name
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	/**
	 * The first long of the stream form. readVersion decodes only this UID; any other value
	 * reaches readOldVersion, which throws InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 1708175356346714725L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// This field order is the stream format and must match readVersion1708175356346714725L
		// exactly. Adding, removing or reordering a write here without the same change there
		// misreads every field after it.
		output.writeObject(containerReference);
		output.writeObject(name);
		output.writeDouble(numberValue);
		output.writeObject(stringValue);
		output.writeInt(valueType);
	}
	
	protected void super_writeExternal_EPMFeatureValue(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		super.writeExternal(output);
	}
	
	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		long readVersionUID = input.readLong();
		// Both flags are false because this is the outermost call, so the superclass state is
		// still to be read.
		readVersion((EPMFeatureValue)this, input, readVersionUID, false, false);
	}
	
	protected void super_readExternal_EPMFeatureValue(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		super.readExternal(input);
	}
	
	public void writeExternal(PersistentStoreIfc store)
		throws java.sql.SQLException , wt.pom.DatastoreException
	{
		super.writeExternal(store);
		// Columns are named by the field constants; readExternal(PersistentRetrieveIfc) must use
		// the same names and value types.
		store.writeObject(CONTAINER_REFERENCE, containerReference, ObjectReference.class, true);
		store.setString(NAME, name);
		store.setDouble(NUMBER_VALUE, numberValue);
		store.setString(STRING_VALUE, stringValue);
		store.setInt(VALUE_TYPE, valueType);
	}
	
	public void readExternal(PersistentRetrieveIfc retrieve)
		throws java.sql.SQLException , wt.pom.DatastoreException
	{
		super.readExternal(retrieve);
		containerReference = (ObjectReference)retrieve.readObject(CONTAINER_REFERENCE, containerReference, ObjectReference.class, true);
		name = retrieve.getString(NAME);
		numberValue = retrieve.getDouble(NUMBER_VALUE);
		stringValue = retrieve.getString(STRING_VALUE);
		valueType = retrieve.getInt(VALUE_TYPE);
	}
	
	boolean readVersion1708175356346714725L(java.io.ObjectInput input, long readVersionUID, boolean bypassReadObject)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// the superclass state is read here unless the caller already did it
		if (!bypassReadObject)
		{
			super.readExternal(input);
		}
		// Fields are read in the order writeExternal wrote them: reference, name, number, string,
		// type code.
		containerReference = (ObjectReference)input.readObject();
		name = (String)input.readObject();
		numberValue = input.readDouble();
		stringValue = (String)input.readObject();
		valueType = input.readInt();
		return true;
	}
	
	protected boolean readVersion(EPMFeatureValue thisObj, java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean result;
		if (readVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			result = readVersion1708175356346714725L(input, readVersionUID, superDone);
		}
		else if (readVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			result = ((EPMFeatureValue)this).readVersion1708175356346714725L(input, readVersionUID, superDone);
		}
		else
		{
			// readOldVersion here always throws, so the rewrite request below is reached only when
			// an override of it returns normally.
			result = readOldVersion(input, readVersionUID, passThrough, superDone);
			if (input instanceof PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}
	
	protected boolean super_readVersion_EPMFeatureValue(_EPMFeatureValue thisObj, java.io.ObjectInput input, long readVersion, boolean forceByPass, boolean calledByThis)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean x = super.readVersion(thisObj, input, readVersion, forceByPass, calledByThis);
		return x;
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		throw new InvalidClassException(_EPMFeatureValue.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + _EPMFeatureValue.EXTERNALIZATION_VERSION_UID);
	}

}
