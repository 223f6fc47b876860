package wt.change2;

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

/**
 * The relationship between a master object, such as a <code>
 * ChangeInvestigationMaster</code> and one of its iterations.
 * <table border="1" width="80%" cellpadding="2">
 * <tr>
 * <td valign="top"><b>Component Role</b></td>
 * <td valign="top"><b>Assigned Class(es)</b></td>
 * </tr>
 * <tr>
 * <td valign="top">iteration</td>
 * <td valign="top">wt.change2.<code>ChangeInvestigation</code></td>
 * </tr>
 * <tr>
 * <td valign="top">master</td>
 * <td valign="top">wt.change2.<code>ChangeInvestigationMaster
 *             </code></td>
 * </tr>
 * </table>
 * 
 */
public abstract class _ChangeInvestigationMasterIteration extends
		ForeignKeyLink implements Externalizable {
	/**
	 * Fixed at 1; compatibility is checked through EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1L;
	/**
	 * The name of the resource bundle for the components of this package
	 */
	static final String RESOURCE = "wt.change2.change2Resource";

	/**
	 * The conceptual class name for this class
	 */
	static final String CLASSNAME = ChangeInvestigationMasterIteration.class
			.getName();

	/**
	 * External name of the master object.
	 */

	public static final String MASTER_ROLE = "master";

	/**
	 * External name of the iteration object
	 */

	public static final String ITERATION_ROLE = "iteration";

	/**
	 * Obtain the iteration object in this relationship.
	 */
	public ChangeInvestigation getIteration() {
		// The iteration is held as role B; any other object in that role fails this cast.
		return (ChangeInvestigation) getRoleBObject();
	}

	/**
	 * Set the <code>ChangeInvestigation</code> object.
	 */
	protected void setIteration(ChangeInvestigation object)
			throws WTPropertyVetoException {
		// Protected so that only subclasses can change the iteration role.
		setRoleBObject(object);
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public String getType() {
		String typename = null;
		try {
			typename = getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			typename = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return typename;
	}

	/**
	 * Must change if this class ever writes fields of its own.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * Serialize this object
	 * 
	 * @param output
	 *            the stream to write this object to
	 * 
	 * @serialData
	 */
	@Override
	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The link has no fields of its own; after the UID, only superclass state is written.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_ChangeInvestigationMasterIteration(
			ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	/**
	 * Read persistent state from the input stream
	 * 
	 * @param input
	 *            the stream to read object data from
	 * 
	 * @serialData
	 */
	@Override
	public void readExternal(java.io.ObjectInput input) throws IOException,
			ClassNotFoundException {
		// The UID is read first and decides which reader handles the rest of the stream.
		long readExternalVersionUID = input.readLong();
		readVersion((ChangeInvestigationMasterIteration) this, input,
				readExternalVersionUID, false, false);
	}

	protected void super_readExternal_ChangeInvestigationMasterIteration(
			java.io.ObjectInput input) throws IOException,
			ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * The store procedure for this class.
	 */
	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException,
			DatastoreException {
		// No columns of its own; the store is left to the superclass.
		super.writeExternal(output);
	}

	/**
	 * The retrieve procedure for this class.
	 */
	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException,
			DatastoreException {
		super.readExternal(input);
	}

	/**
	 * Reads in an object of the CURRENT version, called from readVersion
	 * 
	 * @param input
	 *            the stream to read object data from
	 */
	boolean readVersion2454203546147727912L(ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead) throws IOException,
			ClassNotFoundException {
		// Reads nothing beyond superclass state, mirroring writeExternal.
		if (!superAlreadyRead)
			super.readExternal(input);
		return true;
	}

	/**
	 * Dispatches reading object to correct "version" read method.
	 * 
	 * @param input
	 *            the stream to read object data from
	 */
	protected boolean readVersion(ChangeInvestigationMasterIteration thisObj,
			ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead, boolean thisAlreadyRead)
			throws IOException, ClassNotFoundException {
		// The switch on 0 only opens a block; the default branch always runs.
		switch (0) {
		default: {
			if (readExternalVersionUID == EXTERNALIZATION_VERSION_UID)
				return readVersion2454203546147727912L(input, readExternalVersionUID,
						thisAlreadyRead);
			// A mismatched UID always ends in readOldVersion's exception unless an override
			// returns.
			boolean retval = readOldVersion(input, readExternalVersionUID,
					superAlreadyRead, thisAlreadyRead);
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return retval;
		}
		}
	}

	protected boolean super_readVersion_ChangeInvestigationMasterIteration(
			_ChangeInvestigationMasterIteration thisObj, ObjectInput input,
			long readExternalVersionUID, boolean superAlreadyRead,
			boolean thisAlreadyRead) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObj, input, readExternalVersionUID,
				superAlreadyRead, thisAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead, boolean thisAlreadyRead)
			throws IOException, ClassNotFoundException {
		// Both UIDs are included so the writing class can be identified.
		throw new InvalidClassException(CLASSNAME,
				"" + "Local class not compatible: " + // $NON-NLS-1$//$NON-NLS-2$
								"stream classdesc externalizationVersionUID=" // $NON-NLS-1$
								+ readExternalVersionUID
								+ " local class externalizationVersionUID=" // $NON-NLS-1$
								+ EXTERNALIZATION_VERSION_UID);
	}

} // end declaration for _ChangeInvestigationMasterIteration
