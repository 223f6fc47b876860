/*
 * Models a foreign-key link whose role A is an EPMParameterDefinitionContainer and whose other
 * role is named "definition", and it adds no fields of its own to ForeignKeyLink. Its stream form
 * is a leading version long followed by whatever ForeignKeyLink writes. readExternal reads that
 * long, and readVersion picks the reader, so the write and read paths must stay in step. Database
 * store and retrieve pass straight to the superclass. The protected super_* methods let subclasses
 * that override these methods still reach ForeignKeyLink's implementations.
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

public abstract class _EPMParameterDefinitionContainerLink extends ForeignKeyLink implements Externalizable
{
		
	static final long serialVersionUID = 1;
	
	static final String RESOURCE = "wt.epm.familytable.familytableResource";
	/**
	 * Holds the concrete subclass name, not this abstract base, so getClassInfo and getType
	 * describe that subclass.
	 */
	static final String CLASSNAME = EPMParameterDefinitionContainerLink.class.getName();
		
	public static final String CONTAINER_ROLE = "container";
	
	public static final String DEFINITION_ROLE = "definition";
	
	public EPMParameterDefinitionContainer getContainer()
	{
		// The cast throws ClassCastException if role A holds an object of any other type.
		return (EPMParameterDefinitionContainer) getRoleAObject();
	}
	
	public void setContainer(EPMParameterDefinitionContainer aContainer)throws WTPropertyVetoException
	{
		setRoleAObject(aContainer);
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
		// For example, CLASSNAME "wt.epm.familytable.EPMParameterDefinitionContainerLink" yields
		// "EPMParameterDefinitionContainerLink".
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// The version long must come before any superclass data, because readExternal reads it
		// first and rejects the stream when it differs from this constant.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	
	protected void super_writeExternal_EPMParameterDefinitionContainerLink(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		super.writeExternal(output);
	}
	
	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		long readVersionUID = input.readLong();
		// The cast requires this object to be an EPMParameterDefinitionContainerLink. Both flags
		// are false: there is no old-version pass-through, and the superclass state has not been
		// read yet.
		readVersion((EPMParameterDefinitionContainerLink)this, input, readVersionUID, false, false);
	}
	
	protected void super_readExternal_EPMParameterDefinitionContainerLink(java.io.ObjectInput input)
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
	
	protected boolean readVersion(EPMParameterDefinitionContainerLink thisObj, java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		boolean result;
		// Only an exact version match is read. Any other value goes to readOldVersion, which here
		// throws InvalidClassException, so the rewrite request below runs only if an override of
		// readOldVersion returns normally.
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
	
	protected boolean super_readVersion_EPMParameterDefinitionContainerLink(_EPMParameterDefinitionContainerLink thisObj, java.io.ObjectInput input, long readVersion, boolean forceByPass, boolean calledByThis)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// Forwards every argument unchanged to ForeignKeyLink.readVersion and returns its result.
		boolean x = super.readVersion(thisObj, input, readVersion, forceByPass, calledByThis);
		return x;
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
		throws java.io.IOException , java.lang.ClassNotFoundException
	{
		// The message carries both numbers. For example, a stream stamped 5 reports 5 beside this
		// class's own constant.
		throw new InvalidClassException(_EPMParameterDefinitionContainerLink.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + _EPMParameterDefinitionContainerLink.EXTERNALIZATION_VERSION_UID);
	}

}
