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

/**
 * Link whose role A is an EPMFeatureContainer and whose role B is an EPMFeatureValue. It adds
 * no fields, so its stream and stored forms contain only superclass state.
 */
public abstract class _EPMFeatureValueContainerLink extends ForeignKeyLink implements Externalizable
{
		
	static final long serialVersionUID = 1;
	
	static final String RESOURCE = "wt.epm.familytable.familytableResource";
	static final String CLASSNAME = EPMFeatureValueContainerLink.class.getName();
		
	public static final String CONTAINER_ROLE = "container";
	
	public static final String FEATURE_VALUE_ROLE = "featureValue";
	
	public EPMFeatureContainer getContainer()
	{
		return (EPMFeatureContainer) getRoleAObject();
	}
	
	public void setContainer(EPMFeatureContainer aContainer)throws WTPropertyVetoException
	{
		setRoleAObject(aContainer);
	}
	
	public EPMFeatureValue getFeatureValue()
	{
		return (EPMFeatureValue) getRoleBObject();
	}
	
	public void setFeatureValue(EPMFeatureValue aFeatureValue)throws WTPropertyVetoException
	{
		setRoleBObject(aFeatureValue);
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
		// For example, "wt.epm.familytable.EPMFeatureValueContainerLink" gives
		// "EPMFeatureValueContainerLink".
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	/**
	 * Written first to the stream and checked on read; a stream carrying any other value is
	 * rejected by readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// The version precedes the superclass state because readExternal reads it first to choose
		// the decoding path.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	
	protected void super_writeExternal_EPMFeatureValueContainerLink(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		super.writeExternal(output);
	}
	
	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		long readVersionUID = input.readLong();
		// Both flags are false because this is the outermost call, so the superclass state has not
		// been read yet.
		readVersion((EPMFeatureValueContainerLink)this, input, readVersionUID, false, false);
	}
	
	protected void super_readExternal_EPMFeatureValueContainerLink(java.io.ObjectInput input)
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
	
	/**
	 * Only the current UID is decoded. readOldVersion here always throws, so the rewrite request
	 * is reached only when an override of it returns normally.
	 */
	protected boolean readVersion(EPMFeatureValueContainerLink thisObj, java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean result;
		if (readVersionUID == EXTERNALIZATION_VERSION_UID)
		{
			result = readVersion2454203546147727912L(input, readVersionUID, superDone);
		}
		else
		{
			result = readOldVersion(input, readVersionUID, passThrough, superDone);
			if (input instanceof PDSObjectInput)
			{
				// Requests that an object read in an older form from a PDS stream be stored again
				// in the current form.
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}
	
	protected boolean super_readVersion_EPMFeatureValueContainerLink(_EPMFeatureValueContainerLink thisObj, java.io.ObjectInput input, long readVersion, boolean forceByPass, boolean calledByThis)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean x = super.readVersion(thisObj, input, readVersion, forceByPass, calledByThis);
		return x;
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		throw new InvalidClassException(_EPMFeatureValueContainerLink.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + _EPMFeatureValueContainerLink.EXTERNALIZATION_VERSION_UID);
	}

}
