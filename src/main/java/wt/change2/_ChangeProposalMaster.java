package wt.change2;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.ufid.FederatableInfo;

/**
 * Holds the name, number, series and federatable info of a change proposal master. Name, number
 * and series are persisted as columns, while federatableInfo travels only in non-PDS streams.
 */
public abstract class _ChangeProposalMaster extends wt.fc.WTObject implements wt.vc.Mastered, wt.ufid.Federatable, Externalizable {
	static final long	    serialVersionUID	                 = 1L;

	static final String	    RESOURCE	                         = "wt.change2.change2Resource";

	static final String	    CLASSNAME	                         = ChangeProposalMaster.class.getName();
	public static final String	NAME	                             = "name";
	/**
	 * A value below 1 means the limit is not cached yet. It is static, so the first successful
	 * lookup or fallback is shared by all instances and never retried.
	 */
	static int	            NAME_UPPER_LIMIT	                 = -1;

	String	                name;

	/**
	 * Name is a String instance
	 */
	public String getName() {
		return name;
	}

	public void setName(String t_name) throws wt.util.WTPropertyVetoException {
		nameValidate(t_name);
		this.name = t_name;
	}

	/**
	 * Ensures property "name" can be changed.  
	 * This method is called upon each call to setName().
	 */
	void nameValidate(String t_name) throws wt.util.WTPropertyVetoException {
		// Checked before the value itself, so even a well-formed name is vetoed once the identity
		// is not changeable.
		if (!wt.fc.IdentityHelper.isChangeable(this))
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NAME) }, new java.beans.PropertyChangeEvent(this, NAME, this.name, t_name));
		// Null, empty and whitespace-only names are vetoed; a name that passes is stored
		// untrimmed.
		if (t_name == null || t_name.trim().length() == 0)
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NAME) }, new java.beans.PropertyChangeEvent(this, NAME, this.name, t_name));
		//
		// If the length is not yet cached, do so now.
		//
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException _wte) {
				// Fallback when introspection fails. It is cached like a looked-up limit, so later
				// calls keep 256.
				NAME_UPPER_LIMIT = 256;
			}
		}
		// The veto message reports the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE /
		// DB_MAX_BYTES_PER_CHAR, not always the limit itself.
		if (t_name != null && !wt.fc.PersistenceHelper.checkStoredLength(t_name.toString(), NAME_UPPER_LIMIT, true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, NAME, this.name, t_name));
	}

	public static final String	NUMBER	                             = "number";
	static int	            NUMBER_UPPER_LIMIT	                 = -1;

	String	                number;

	/**
	 * Number is a String instance
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String t_number) throws wt.util.WTPropertyVetoException {
		numberValidate(t_number);
		// Validation runs on the text as given, but the stored value is upper-cased with the
		// default locale, for example cp-12 is stored as CP-12.
		this.number = t_number == null ? null : t_number.toUpperCase();
	}

	/**
	 * Ensures property "number" can be changed.  
	 * This method is called upon each call to setNumber().
	 */
	void numberValidate(String t_number) throws wt.util.WTPropertyVetoException {
		if (!wt.fc.IdentityHelper.isChangeable(this))
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER) }, new java.beans.PropertyChangeEvent(this, NUMBER, this.number, t_number));
		if (t_number == null || t_number.trim().length() == 0)
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER) }, new java.beans.PropertyChangeEvent(this, NUMBER, this.number, t_number));
		//
		// If the length is not yet cached, do so now.
		//
		if (NUMBER_UPPER_LIMIT < 1) {
			try {
				NUMBER_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException _wte) {
				// Fallback limit for number when introspection fails, cached for all later calls.
				NUMBER_UPPER_LIMIT = 32;
			}
		}
		if (t_number != null && !wt.fc.PersistenceHelper.checkStoredLength(t_number.toString(), NUMBER_UPPER_LIMIT, true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER), String.valueOf(Math.min(NUMBER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, NUMBER, this.number, t_number));
	}

	static int	            SERIES_UPPER_LIMIT	                 = -1;

	String	                series;

	FederatableInfo	        federatableInfo;

	/**
	 * Series is a String instance
	 */
	public String getSeries() {
		return series;
	}

	/**
	 * Unlike name and number, series is not checked for changeability and may be null or blank;
	 * only its length is validated.
	 */
	public void setSeries(String t_series) throws wt.util.WTPropertyVetoException {
		seriesValidate(t_series);
		this.series = t_series;
	}

	/**
	 * Ensures property "series" can be changed.  
	 * This method is called upon each call to setSeries().
	 */
	void seriesValidate(String t_series) throws wt.util.WTPropertyVetoException {
		//
		// If the length is not yet cached, do so now.
		//
		if (SERIES_UPPER_LIMIT < 1) {
			try {
				SERIES_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("series").getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException _wte) {
				// Fallback limit for series when introspection fails, cached for all later calls.
				SERIES_UPPER_LIMIT = 200;
			}
		}
		if (t_series != null && !wt.fc.PersistenceHelper.checkStoredLength(t_series.toString(), SERIES_UPPER_LIMIT, true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "series"), String.valueOf(Math.min(SERIES_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "series", this.series, t_series));
	}

	/**
	 * FederatableInfo is a FederatableInfo instance
	 */
	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	public void setFederatableInfo(FederatableInfo t_federatableInfo) throws wt.util.WTPropertyVetoException {
		federatableInfoValidate(t_federatableInfo);
		this.federatableInfo = t_federatableInfo;
	}

	/**
	 * Ensures property "federatableInfo" can be changed.  
	 * This method is called upon each call to setFederatableInfo().
	 */
	void federatableInfoValidate(FederatableInfo t_federatableInfo) throws wt.util.WTPropertyVetoException {
		// Null is vetoed, so once set, federatableInfo can only be replaced, never cleared through
		// this setter.
		if (t_federatableInfo == null)
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") }, new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, t_federatableInfo));
	}

	/**
	 * Gets the concrete classname of this object, which may differ from the classname of the class in which the method is invoked
	 */
	public String getConceptualClassname() {
		return _ChangeProposalMaster.CLASSNAME;
	}

	/**
	 * Gets the introspection information of the conceptual class of this object.
	 */
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
		return classinfo;
	}

	/**
	 * Gets the displayable type of this object. The display name of the conceptual class
	 * is returned; if it cannot be introspected, the unqualified class name is returned.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException e) {
		}
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**
	 * Version stamp written ahead of the externalized contents of this object.
	 */
	public static final long	EXTERNALIZATION_VERSION_UID	         = 2917920637908416552L;

	/**
	 * Writes the externalization version of this object to the stream specified,
	 * followed by the contents of the superclass and the fields of this class.
	 * The federatable info is left out of PDS streams.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The write order (stamp, superclass, name, number, series, federatable info) must match
		// readVersion2917920637908416552L exactly, or later fields are read into the wrong
		// members.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(this.name);
		output.writeObject(this.number);
		output.writeObject(this.series);
		// Left out of PDS streams. The reader makes the same check, and the two must stay in step.
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(this.federatableInfo);
		}
	}
	protected void super_writeExternal_ChangeProposalMaster(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	/**
	 * Reads the contents of this object from the stream specified, dispatching on
	 * the stored externalization version.
	 */
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readEvolutionVersion = input.readLong();
		readVersion((ChangeProposalMaster) this, input, readEvolutionVersion, false, false);
	}
	protected void super_readExternal_ChangeProposalMaster(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}
	
	/**
	 * Writes the persistent fields of the superclass and of this class to the store specified.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Only name, number and series are stored as columns; federatableInfo is not written to
		// the store here.
		super.writeExternal(store);
		store.setString("name", this.name);
		store.setString("number", this.number);
		store.setString("series", this.series);
	}



	/**
	 * Reads the persistent fields of the superclass and of this class from the store specified.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
		this.name = retrieve.getString("name");
		this.number = retrieve.getString("number");
		this.series = retrieve.getString("series");
	}

	/**
	 * When passedTurbo is true the superclass contents are skipped, so the caller must already
	 * have consumed them.
	 */
	boolean readVersion2917920637908416552L(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo) throws java.io.IOException, java.lang.ClassNotFoundException {
		if (!passedTurbo) {
			super.readExternal(input);
		}
		this.name = (String) input.readObject();
		this.number = (String) input.readObject();
		this.series = (String) input.readObject();
		// Mirrors the writer; on a PDS stream federatableInfo keeps whatever value it already had.
		if (!(input instanceof PDSObjectInput)) {
			this.federatableInfo = (FederatableInfo) input.readObject();
		}
		return true;
	}

	/**
	 * Reads the body of {@link #readExternal(java.io.ObjectInput) readExternal} for the
	 * given version. Other versions are handed to readOldVersion and, when read from a
	 * PDS stream, a rewrite of the evolved blobbed object is requested.
	 */
	protected boolean readVersion(ChangeProposalMaster changeproposalmaster, java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		boolean pdmLinkExternalizable = true;
		// The readOldVersion in this class throws, so any other stamp ends in
		// InvalidClassException before the rewrite request is reached.
		if (readEvolutionVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion2917920637908416552L(input, readEvolutionVersion, passedTurbo);
		}
		pdmLinkExternalizable = readOldVersion(input, readEvolutionVersion, passedTurbo, partial);
		if (input instanceof wt.pds.PDSObjectInput) {
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return pdmLinkExternalizable;
	}
	/**
	 * Lets a subclass reach the superclass readVersion directly, bypassing the override in this
	 * class.
	 */
	protected boolean super_readVersion_ChangeProposalMaster(_ChangeProposalMaster changeproposalmaster, java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(changeproposalmaster, input, readEvolutionVersion, passedTurbo, partial);
	}
	// No older versions are known, so any other version is rejected.
	boolean readOldVersion(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readEvolutionVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
