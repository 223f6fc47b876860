package wt.pdmlink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

@SuppressWarnings( { "serial" })
public abstract class _PDMLinkProductTypeInfo implements ObjectMappable, Externalizable
{

	static final String RESOURCE = "wt.pdmlink.pdmlinkResource";

	static final long serialVersionUID = 1;

	static final String CLASSNAME = PDMLinkProductTypeInfo.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public String toString()

	{
		return getConceptualClassname();

	}

	public String getConceptualClassname()

	{
		return CLASSNAME;

	}

	public ClassInfo getClassInfo() throws WTIntrospectionException

	{
		return WTIntrospector.getClassInfo(getConceptualClassname());

	}

	public void writeExternal(ObjectOutput objectoutput) throws IOException

	{
		// Only the version stamp is written; there are no fields, so the current-version reader
		// consumes nothing after it.
		objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);

	}

	public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException

	{
		long version = objectinput.readLong();
		readVersion((PDMLinkProductTypeInfo) this, objectinput, version, false, false);

	}

	public void writeExternal(PersistentStoreIfc pstoreif) throws SQLException, DatastoreException

	{

	}

	/**
	 * No stored attributes.
	 */

	public void readExternal(PersistentRetrieveIfc pretreif) throws SQLException, DatastoreException

	{

	}

	boolean readVersion957977401221134810L(ObjectInput objectinput, long version, boolean skip) throws IOException, ClassNotFoundException

	{
		return true;

	}

	protected boolean readVersion(PDMLinkProductTypeInfo info, ObjectInput objectinput, long version, boolean postCreate, boolean skip)
			throws IOException, ClassNotFoundException

	{
		boolean result = true;
		// A matching stamp returns at once, so the rewrite request below is reached only for older
		// stamps read from a PDSObjectInput.
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion957977401221134810L(objectinput, version, skip);
		result = readOldVersion(objectinput, version, postCreate, skip);
		if (objectinput instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return result;

	}

	boolean readOldVersion(ObjectInput objectinput, long version, boolean postCreate, boolean skip) throws IOException, ClassNotFoundException

	{
		// Every stamp other than EXTERNALIZATION_VERSION_UID is rejected here, so changing that
		// constant makes streams written with the previous value unreadable.
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);

	}

}
