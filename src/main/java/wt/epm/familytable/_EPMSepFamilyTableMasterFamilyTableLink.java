/*
 * Models a foreign-key link from an EPMSepFamilyTableMaster in role A to an EPMSepFamilyTable in
 * the role named "iteration". The master can be read and set publicly, while the iteration setter
 * is protected, so only subclasses and code in this package can assign role B. There are no fields
 * beyond ForeignKeyLink's, so streams hold a version long followed by superclass data, and
 * database store and retrieve defer to the superclass. On read, readExternal takes the long, and
 * readVersion either reads the superclass state or rejects the stream through readOldVersion.
 */
package wt.epm.familytable;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _EPMSepFamilyTableMasterFamilyTableLink extends ForeignKeyLink implements Externalizable
{
		
	static final long serialVersionUID = 1;
	
	static final String RESOURCE = "wt.epm.familytable.familytableResource";
	/**
	 * Names the concrete subclass, so introspection and the fallback type name
	 * "EPMSepFamilyTableMasterFamilyTableLink" refer to it rather than to this abstract base.
	 */
	static final String CLASSNAME = EPMSepFamilyTableMasterFamilyTableLink.class.getName();
		
	public static final String MASTER_ROLE = "master";
	
	public static final String ITERATION_ROLE = "iteration";
	
	public EPMSepFamilyTableMaster getMaster()
	{
		// The cast throws ClassCastException if role A holds an object of any other type.
		return (EPMSepFamilyTableMaster) getRoleAObject();
	}
	
	public void setMaster(EPMSepFamilyTableMaster aMaster)throws WTPropertyVetoException
	{
		setRoleAObject(aMaster);
	}
	
	protected void setIteration(EPMSepFamilyTable anIteration)throws WTPropertyVetoException
	{
		// Role B is set through ForeignKeyLink with no further check in this class.
		setRoleBObject(anIteration);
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
	
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// The version long precedes all superclass data, which is why readExternal reads it before
		// anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	
	protected void super_writeExternal_EPMSepFamilyTableMasterFamilyTableLink(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		super.writeExternal(output);
	}
	
	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		long readVersionUID = input.readLong();
		// The cast requires this object to be an EPMSepFamilyTableMasterFamilyTableLink. The false
		// flags mean no pass-through and no superclass state read yet.
		readVersion((EPMSepFamilyTableMasterFamilyTableLink)this, input, readVersionUID, false, false);
	}
	
	protected void super_readExternal_EPMSepFamilyTableMasterFamilyTableLink(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		super.readExternal(input);
	}
	
	public void writeExternal(PersistentStoreIfc store)
		throws java.sql.SQLException , wt.pom.DatastoreException
	{
		super.writeExternal(store);
	}
	
	public void readExternal(PersistentRetrieveIfc retrieve)
		throws java.sql.SQLException , wt.pom.DatastoreException
	{
		super.readExternal(retrieve);
	}
	
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readVersionUID, boolean bypassReadObject)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// the superclass state is read here unless the caller already did it
		if (!bypassReadObject)
		{
			super.readExternal(input);
		}
		return true;
	}
	
	protected boolean readVersion(EPMSepFamilyTableMasterFamilyTableLink thisObj, java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean result;
		// Only an exact match is read. Any other value goes to readOldVersion, which throws
		// InvalidClassException, so the rewrite request below runs only if an override returns
		// normally.
		if (readVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			result = readVersion2454203546147727912L(input, readVersionUID, superDone);
		}
		else
		{
			result = readOldVersion(input, readVersionUID, passThrough, superDone);
			if (input instanceof PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}
	
	protected boolean super_readVersion_EPMSepFamilyTableMasterFamilyTableLink(_EPMSepFamilyTableMasterFamilyTableLink thisObj, java.io.ObjectInput input, long readVersion, boolean forceByPass, boolean calledByThis)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// Forwards every argument unchanged to ForeignKeyLink.readVersion and returns its result.
		boolean x = super.readVersion(thisObj, input, readVersion, forceByPass, calledByThis);
		return x;
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// The message carries both the stream's version and this class's constant, so the mismatch
		// is visible to the caller.
		throw new InvalidClassException(_EPMSepFamilyTableMasterFamilyTableLink.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + _EPMSepFamilyTableMasterFamilyTableLink.EXTERNALIZATION_VERSION_UID);
	}

}
