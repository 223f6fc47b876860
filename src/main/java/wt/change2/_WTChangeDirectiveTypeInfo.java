/*
 * Base with no instance fields; its stream form is a single version long and its persistent-store
 * form is empty. writeExternal writes that long, and readExternal reads it back and passes it to
 * readVersion, which accepts only the matching value. toString and class-info lookups both use
 * CLASSNAME, the concrete subclass's name.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

public abstract class _WTChangeDirectiveTypeInfo
		implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	/**
	 * Concrete subclass name, reported by toString, getConceptualClassname and the
	 * version-mismatch exception.
	 */
	static final String CLASSNAME = WTChangeDirectiveTypeInfo.class.getName();

	public String toString()
	{
		return getConceptualClassname();
	}
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}
	/**
	 * Same value as the constant in _WTChangeActivity2TypeInfo; each class checks only against its
	 * own field.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
public void writeExternal(java.io.ObjectOutput output)
		throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}
	public void readExternal(java.io.ObjectInput input)
			throws java.io.IOException, java.lang.ClassNotFoundException
		{
			long version = input.readLong();
			readVersion((WTChangeDirectiveTypeInfo) this, input, version, false, false);
		}
	/**
	 * Nothing to store or restore, so both persistent-store methods are no-ops.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc output)
			throws java.sql.SQLException, wt.pom.DatastoreException
		{
		}
	public void readExternal(wt.pds.PersistentRetrieveIfc input)
			throws java.sql.SQLException, wt.pom.DatastoreException
		{
		}
	/**
	 * Nothing follows the version long in the stream, so no read happens here and the method
	 * returns true.
	 */
	boolean readVersion957977401221134810L(ObjectInput input, 
                                             long version, 
                                             boolean superCalled) throws java.io.IOException, 
                                                                         java.lang.ClassNotFoundException
	{
		return true;
	}

	/**
	 * A match goes to the current reader; any other value goes to readOldVersion, and only if that
	 * returns is a blob rewrite requested, and only for a PDSObjectInput.
	 */
	protected boolean readVersion(WTChangeDirectiveTypeInfo thisObj, 
                                  ObjectInput input, 
                                  long version, 
                                  boolean superDone, 
                                  boolean superCalled) throws IOException, 
                                                              ClassNotFoundException
	{
		int methodCount = 1;
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion957977401221134810L(input, version, superCalled);
		boolean superRead = readOldVersion(input, version, superDone, superCalled);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return superRead;
	}
	/**
	 * The version shown here rejects every non-current value with InvalidClassException carrying
	 * both version numbers.
	 */
	boolean readOldVersion(java.io.ObjectInput input, 
                           long version, 
                           boolean superDone, 
                           boolean done) throws java.io.IOException, 
                                                java.lang.ClassNotFoundException
	{
		throw new java.io.InvalidClassException(CLASSNAME,
				(new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").
				append(version).
				append(" local class externalizationVersionUID=").
				append(EXTERNALIZATION_VERSION_UID).
				toString());
	}
}
