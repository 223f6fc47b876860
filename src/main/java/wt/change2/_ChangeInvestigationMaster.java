package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

/**
 * Abstract base for the change investigation master, holding name, number, series and federation
 * info. The stream and database read and write methods must list these fields in the same order.
 */
public abstract class _ChangeInvestigationMaster extends WTObject
		implements Mastered, Federatable, Externalizable {

	/**
	 * Fixed at 1; stream compatibility is checked by EXTERNALIZATION_VERSION_UID instead.
	 */
	static final long serialVersionUID = 1L;
	/**
	 * The name of the resource bundle for the components of this package
	 */
	static final String RESOURCE = "wt.change2.change2Resource";

	/**
	 * The conceptual class name for this class
	 */
	static final String CLASSNAME = ChangeInvestigationMaster.class.getName();

	/**
	 * External name of the <code>name</code> attribute of a
	 * <code>ChangeInvestigation</code>.
	 * 
	 * @see #getName
	 * @see #setName
	 * @see #nameValidate
	 */

	public static final String NAME = "name";

	/**
	 * Limit for <code>name</code> attribute.
	 * 
	 * @see #getName
	 * @see #setName
	 * @see #nameValidate
	 */
	static int NAME_UPPER_LIMIT = -1;

	/**
	 * The name of this <code>ChangeInvestigation</code>.
	 * 
	 * @see #getName
	 * @see #setName
	 * @see #nameValidate
	 */

	String name;

	/**
	 * Get the value of the <code>name</code> attribute.
	 * 
	 * @return value of the <code>name</code> attribute; may be <code>null</code>.
	 * 
	 */

	public String getName() {
		return name;
	}

	/**
	 * Set the value of the <code>name</code> attribute.
	 * 
	 * @param value
	 *            new value of the <code>name</code> attribute.
	 * 
	 */

	public void setName(final String value) throws WTPropertyVetoException {
		nameValidate(value);
		name = value;
	}

	/**
	 * Validator for the <code>name</code> attribute.
	 * 
	 * @param value
	 *            value to validate.
	 * 
	 * @throws WTPropertyVetoException
	 *             if <code>value</code> cannot be used.
	 * 
	 */
	void nameValidate(final String value) throws WTPropertyVetoException {
		// A master whose identity cannot be changed is vetoed before the value itself is looked
		// at.
		if (!IdentityHelper.isChangeable(this))
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
					new PropertyChangeEvent(this, NAME, name, value));
		// Null, empty and whitespace-only names are rejected.
		if (value == null || value.trim().length() == 0)
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.NULL_VALUE,
					new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
					new PropertyChangeEvent(this, NAME, name, value));
		// The limit is looked up once and kept in the static field. A looked-up value below 1 is
		// never kept, so the lookup runs again on the next call.
		if (NAME_UPPER_LIMIT < 1)
			try {
				NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(
						CLASSNAME).getPropertyDescriptor(NAME)
						.getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				// Used only when introspection fails.
				NAME_UPPER_LIMIT = 256;
			}
		// The reported limit is the smaller of the attribute limit and the database string cap per
		// character. So a limit of 256 is reported as 256 unless the database cap is lower.
		if (value != null
				&& !PersistenceHelper.checkStoredLength(value.toString(),
						NAME_UPPER_LIMIT, true))
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					new Object[] {
							new PropertyDisplayName(CLASSNAME, NAME),
							String.valueOf(Math.min(
									NAME_UPPER_LIMIT,
									PersistenceHelper.DB_MAX_SQL_STRING_SIZE
											/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, NAME, name, value));
	}
	/**
	 * External name of the <code>number</code> attribute of a
	 * <code>ChangeInvestigation</code>.
	 * 
	 * @see #getNumber
	 * @see #setNumber
	 * @see #numberValidate
	 */

	public static final String NUMBER = "number";

	/**
	 * Limit for <code>number</code> attribute.
	 * 
	 * @see #getNumber
	 * @see #setNumber
	 * @see #numberValidate
	 */
	static int NUMBER_UPPER_LIMIT = -1;

	/**
	 * The <code>number</code> attribute is a human readable reference for
	 * this <code>ChangeInvestigation</code>, stored in upper case.
	 * 
	 * @see #getNumber
	 * @see #setNumber
	 * @see #numberValidate
	 */

	String number;

	/**
	 * Get the value of the <code>number</code> attribute.
	 * 
	 * @return value of the <code>number</code> attribute; may be <code>null
	 *         </code>.
	 * 
	 */

	public String getNumber() {
		return number;
	}

	/**
	 * Set the value of the <code>number</code> attribute.
	 * 
	 * @param value
	 *            new value of the <code>number</code> attribute.
	 * 
	 */

	public void setNumber(String value) throws WTPropertyVetoException {
		numberValidate(value);
		// Validation sees the value as given. The stored form is upper-cased in the default
		// locale.
		number = value == null ? null : value.toUpperCase();
	}

	/**
	 * Validator for the <code>number</code> attribute.
	 * 
	 * @param value
	 *            value to validate.
	 * 
	 * @throws WTPropertyVetoException
	 *             if <code>value</code> cannot be used.
	 * 
	 */
	void numberValidate(final String value) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this))
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER) },
					new PropertyChangeEvent(this, NUMBER, number, value));
		// Same rule as for name: blank numbers are vetoed.
		if (value == null || value.trim().length() == 0)
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.NULL_VALUE,
					new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER) },
					new PropertyChangeEvent(this, NUMBER, number, value));
		if (NUMBER_UPPER_LIMIT < 1)
			try {
				NUMBER_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(
						CLASSNAME).getPropertyDescriptor(NUMBER)
						.getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				// Used only when introspection fails.
				NUMBER_UPPER_LIMIT = 32;
			}
		if (value != null
				&& !PersistenceHelper.checkStoredLength(value.toString(),
						NUMBER_UPPER_LIMIT, true))
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					new Object[] {
							new PropertyDisplayName(CLASSNAME, NUMBER),
							String.valueOf(Math.min(
									NUMBER_UPPER_LIMIT,
									PersistenceHelper.DB_MAX_SQL_STRING_SIZE
											/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, NUMBER, number, value));
	}

	static int SERIES_UPPER_LIMIT = -1;
	/**
	 * The <code>series</code> attribute identifies the series of versions
	 * this master belongs to.
	 * 
	 * @see #getSeries
	 * @see #setSeries
	 * @see #seriesValidate
	 */

	String series;

	@Override
	public String getSeries() {
		return series;
	}

	@Override
	public void setSeries(String series) throws WTPropertyVetoException {
		seriesValidate(series);
		this.series = series;
	}

	/**
	 * Unlike name and number, series has no changeability or blank check, so null is accepted and
	 * only length is enforced.
	 */
	void seriesValidate(final String value) throws WTPropertyVetoException {
		if (SERIES_UPPER_LIMIT < 1)
			try {
				SERIES_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(
						CLASSNAME).getPropertyDescriptor("series")
						.getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				// Used only when introspection fails.
				SERIES_UPPER_LIMIT = 200;
			}
		if (value != null
				&& !PersistenceHelper.checkStoredLength(value.toString(),
						SERIES_UPPER_LIMIT, true))
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					new Object[] {
							new PropertyDisplayName(CLASSNAME, "series"),
							String.valueOf(Math.min(
									SERIES_UPPER_LIMIT,
									PersistenceHelper.DB_MAX_SQL_STRING_SIZE
											/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "series", series, value));
	}

	FederatableInfo federatableInfo;

	@Override
	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	@Override
	public void setFederatableInfo(FederatableInfo federatableInfo)
			throws WTPropertyVetoException {
		federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
	}

	void federatableInfoValidate(FederatableInfo federatableInfo)
			throws WTPropertyVetoException {
		// Federation info is mandatory; null is vetoed with the same message used for blank name
		// and number.
		if (federatableInfo == null)
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.NULL_VALUE,
					new Object[] { new PropertyDisplayName(CLASSNAME,
								"federatableInfo") },
					new PropertyChangeEvent(this, "federatableInfo",
							this.federatableInfo, federatableInfo));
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
		// If introspection fails, a name built from the conceptual class name is returned instead
		// of throwing.
		String typename = null;
		try {
			typename = getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			typename = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return typename;
	}

	/**
	 * Must change whenever the stream layout below changes, together with the name of the matching
	 * readVersion method.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2917920637908416552L;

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
		// The UID goes first because readExternal reads it before anything else to choose a
		// reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(number);
		output.writeObject(series);
		// Federation info is left out of persistence streams. The read side skips it under the
		// same test, so the two checks must stay in step.
		if (!(output instanceof PDSObjectOutput))
			output.writeObject(federatableInfo);
	}

	/**
	 * Lets subclasses reach this class's superclass stream write directly.
	 */
	protected void super_writeExternal_ChangeInvestigationMaster(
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
		// The UID must be read first; the rest of the stream is interpreted according to it.
		long readExternalVersionUID = input.readLong();
		readVersion((ChangeInvestigationMaster) this, input,
				readExternalVersionUID, false, false);
	}

	protected void super_readExternal_ChangeInvestigationMaster(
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
		// Only name, number and series go to their own columns here.
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(NUMBER, number);
		output.setString("series", series);
	}

	/**
	 * The retrieve procedure for this class.
	 */
	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException,
			DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		number = input.getString(NUMBER);
		series = input.getString("series");
	}

	/**
	 * Reads in an object of the CURRENT version, called from readVersion
	 * 
	 * @param input
	 *            the stream to read object data from
	 */
	boolean readVersion2917920637908416552L(ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead) throws IOException,
			ClassNotFoundException {
		if (!superAlreadyRead)
			super.readExternal(input);
		// Must read in exactly the order writeExternal writes: superclass state, name, number,
		// series, then federation info.
		name = (String) input.readObject();
		number = (String) input.readObject();
		series = (String) input.readObject();
		if (!(input instanceof PDSObjectInput))
			federatableInfo = (FederatableInfo) input.readObject();
		return true;
	}

	/**
	 * Dispatches reading object to correct "version" read method.
	 * 
	 * @param input
	 *            the stream to read object data from
	 */
	protected boolean readVersion(ChangeInvestigationMaster thisObj,
			ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead, boolean thisAlreadyRead)
			throws IOException, ClassNotFoundException {
		// The switch on 0 only opens a block; the default branch always runs.
		switch (0) {
		default: {
			if (readExternalVersionUID == EXTERNALIZATION_VERSION_UID)
				return readVersion2917920637908416552L(input, readExternalVersionUID,
						thisAlreadyRead);
			// Any other UID goes to readOldVersion, which here always throws. The rewrite request
			// below is reached only if an override of readOldVersion returns.
			boolean retval = readOldVersion(input, readExternalVersionUID,
					superAlreadyRead, thisAlreadyRead);
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return retval;
		}
		}
	}

	protected boolean super_readVersion_ChangeInvestigationMaster(
			_ChangeInvestigationMaster thisObj, ObjectInput input,
			long readExternalVersionUID, boolean superAlreadyRead,
			boolean thisAlreadyRead) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObj, input, readExternalVersionUID,
				superAlreadyRead, thisAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long readExternalVersionUID,
			boolean superAlreadyRead, boolean thisAlreadyRead)
			throws IOException, ClassNotFoundException {
		// The message carries both UIDs so a mismatch can be traced to the writing class.
		throw new InvalidClassException(CLASSNAME,
				"" + "Local class not compatible: " + // $NON-NLS-1$//$NON-NLS-2$
								"stream classdesc externalizationVersionUID=" // $NON-NLS-1$
								+ readExternalVersionUID
								+ " local class externalizationVersionUID=" // $NON-NLS-1$
								+ EXTERNALIZATION_VERSION_UID);
	}

} // end declaration for _ChangeInvestigationMaster
