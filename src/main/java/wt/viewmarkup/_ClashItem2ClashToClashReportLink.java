package wt.viewmarkup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;

/**
 * This is the generated class for ClashItem2ClashToClashReportLink. It provides
 * no additional functionality. To add functionality, add the same to
 * ClashItem2ClashToClashReportLink.java which is not overwritten if this file
 * is regenerated
 */
public abstract class _ClashItem2ClashToClashReportLink extends
		ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

	static final String CLASSNAME = ClashItem2ClashToClashReportLink.class
			.getName();

	public static final String CLASH_ITEM2_ROLE = "clashItem2";

	public Iterated getClashItem2() {

		// Role A holds the Iterated clash item; the cast throws ClassCastException if role A holds
		// anything else.
		return (Iterated) getRoleAObject();
	}

	/**
	 * @param $clashItem2
	 **/
	public void setClashItem2(Iterated $clashItem2) throws WTPropertyVetoException {

		setRoleAObject($clashItem2);
	}

	public static final String CLASH_TO_CLASH_REPORT_LINK_ROLE = "ClashToClashReportLink";

	public ClashToClashReportLink getClashToClashReportLink() {

		// Role B holds the report link; the cast fails the same way if role B is of another type.
		return (ClashToClashReportLink) getRoleBObject();
	}

	/**
	 * @param $clashToClashReportLink
	 **/
	public void setClashToClashReportLink(ClashToClashReportLink $clashToClashReportLink)
			throws WTPropertyVetoException {

		setRoleBObject($clashToClashReportLink);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Gets the introspection information for this class, based on its
	 * conceptual class name.
	 * 
	 * @return The class info of this object's class.
	 * @exception wt.introspection.WTIntrospectionException
	 * @see wt.introspection.ClassInfo
	 * @see wt.introspection.WTIntrospector
	 **/
	public ClassInfo getClassInfo() throws WTIntrospectionException {

		// Lookup uses the conceptual name of the concrete link class, not this abstract class's
		// name.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {

		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// When introspection fails, the type falls back to a name built from the conceptual
			// class name, so getType never throws.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * This version ID is used by serialization, and should be changed when the
	 * serialized data of this class is no longer compatible with previous
	 * versions.
	 **/
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * This method serializes this object to the passed stream.
	 * 
	 * @param output
	 *            The stream to which to serialize this object.
	 * @see wt.fc.WTObject#readExternal
	 * @see #readExternal
	 **/
	public void writeExternal(ObjectOutput output) throws IOException {

		// The version must be written before the superclass state, because readExternal reads it
		// first to choose how to decode the rest.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * This gives the subclass direct access to the ForeignKeyLink serialization, bypassing the
	 * version header written above.
	 */
	protected void super_writeExternal_ClashItem2ClashToClashReportLink(
			ObjectOutput output) throws IOException {

		super.writeExternal(output);
	}

	/**
	 * This method deserializes this object from the passed stream.
	 * 
	 * @param input
	 *            The stream from which to deserialize this object.
	 * @see #writeExternal
	 **/
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {

		long readVersion = input.readLong();
		// The cast holds only for ClashItem2ClashToClashReportLink instances; any other subclass
		// of this abstract class fails here.
		readVersion((ClashItem2ClashToClashReportLink) this, input,
				readVersion, false, false);
	}

	protected void super_readExternal_ClashItem2ClashToClashReportLink(
			ObjectInput input) throws IOException, ClassNotFoundException {

		super.readExternal(input);
	}

	/**
	 * Writes the persistent state owned by this class to the datastore.
	 * 
	 * This method should NEVER need to be overridden.
	 * 
	 * @param store
	 *            The stream to use for storage.
	 * @exception SQLException
	 *                Thrown by lower-layer services.
	 * @exception DatastoreException
	 *                Thrown by lower layer services.
	 **/
	public void writeExternal(PersistentStoreIfc store) throws SQLException,
			DatastoreException {

		super.writeExternal(store);
	}

	/**
	 * Reads the persistent state owned by this class from the datastore.
	 * 
	 * This method should NEVER need to be overridden.
	 * 
	 * @param retrieve
	 *            The stream to use for retrieval.
	 * @exception SQLException
	 *                Thrown by lower-layer services.
	 * @exception DatastoreException
	 *                Thrown by lower layer services.
	 **/
	public void readExternal(PersistentRetrieveIfc retrieve)
			throws SQLException, DatastoreException {

		super.readExternal(retrieve);
	}

	/**
	 * The method name embeds the value of EXTERNALIZATION_VERSION_UID. If the constant changes,
	 * the name and the dispatch in readVersion must change with it.
	 */
	boolean readVersion2454203546147727912L(ObjectInput input, long readVersion,
			boolean superDone) throws IOException, ClassNotFoundException {

		// The superDone flag keeps superclass state from being read twice when a caller has
		// already consumed it.
		if (!superDone) {
			super.readExternal(input);
		}
		return true;
	}

	/**
	 * Reads this object from the stream if the stream version matches the
	 * local version; otherwise delegates to readOldVersion and requests a
	 * rewrite of the evolved blobbed object.
	 * 
	 * @param obj
	 *            The object to use (eg. 'this').
	 * @param input
	 *            The stream (typically serialization input stream).
	 * @param readVersion
	 *            The version read from the stream.
	 * @param readSuper
	 *            Passed on to readOldVersion.
	 * @param superDone
	 *            Whether the superclass state has already been read.
	 * @return The result of the version specific read.
	 * @exception IOException
	 *                Thrown by lower-layer services.
	 **/
	protected boolean readVersion(ClashItem2ClashToClashReportLink obj,
			ObjectInput input, long readVersion, boolean readSuper,
			boolean superDone) throws IOException, ClassNotFoundException {

		int localVersion = 1;
		if (readVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, readVersion,
					superDone);
		}

		// readOldVersion as shown always throws, so execution continues past this call only if an
		// override returns normally.
		boolean result = readOldVersion(input, readVersion, readSuper,
				superDone);

		// A rewrite is requested only when reading from the datastore, not for plain Java
		// serialization streams.
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return result;
	}

	protected boolean super_readVersion_ClashItem2ClashToClashReportLink(
			_ClashItem2ClashToClashReportLink obj, ObjectInput input,
			long readVersion, boolean readSuper, boolean superDone)
			throws IOException, ClassNotFoundException {

		return super.readVersion(obj, input, readVersion, readSuper,
				superDone);
	}

	/**
	 * Rejects any stream version other than the local one.
	 * 
	 * @param input
	 *            The input stream on which to read.
	 * @param readVersion
	 *            The version number read from the stream.
	 * @param readSuper
	 *            Whether or not to read the superclass.
	 * @exception IOException
	 *                always, as an InvalidClassException.
	 **/
	boolean readOldVersion(ObjectInput input, long readVersion,
			boolean readSuper, boolean superDone) throws IOException,
			ClassNotFoundException {

		// Any stream written under a different version UID is rejected here, so changing the
		// constant makes every previously stored form unreadable.
		throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
						+ readVersion + " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
	}
}
