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
* ChangeOrder2Master is a master object, it groups related ChangeOrder2 iterations.
**/
public abstract class _ChangeOrder2Master extends WTObject implements Mastered, Federatable, Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = ChangeOrder2Master.class.getName();

	/**
	* Property name of the name attribute.
	**/
	public static final String NAME="name";

	static int NAME_UPPER_LIMIT = -1;

	/**
	* @serial
	**/
	String name;

	/**
	* Property name of the number attribute.
	**/
	public static final String NUMBER="number";

	static int NUMBER_UPPER_LIMIT = -1;

	/**
	* @serial
	**/
	String number;

	static int SERIES_UPPER_LIMIT = -1;

	/**
	* @serial
	**/
	String series;

	/**
	* @serial
	**/
	FederatableInfo federatableInfo;

   /**
    * Gets the value of the name attribute.
    * @return the value of the name attribute
    **/
	public String getName() {
		return name;
	}

   /**
    * Sets the value of the name attribute.  The value must not be null or blank.
    * @param _name the new value for the name attribute
    **/
	public void setName(String _name) throws WTPropertyVetoException {
		nameValidate(_name);
		name = (String) _name;
	}

	void nameValidate(String _name) throws WTPropertyVetoException {
		// The changeability check comes first, so a fixed identity vetoes even a valid new name.
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] {new PropertyDisplayName(CLASSNAME, "name")}, new PropertyChangeEvent(this, "name", name, _name));
		}
		// A name of only whitespace, such as "  ", is rejected like null. An accepted name is
		// stored with its surrounding spaces intact.
		if (_name == null || _name.trim().length() == 0) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] {new PropertyDisplayName(CLASSNAME, "name")}, new PropertyChangeEvent(this, "name", name, _name));
		}
		// A limit below 1 means it has not been loaded yet, since it starts at -1. It is read once
		// from introspection and cached for all instances. If introspection fails, 256 is stored
		// instead, and because it is at least 1 it is kept for the life of the class.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException wie) {
				NAME_UPPER_LIMIT = 256;
			}
		}
		if (_name != null && !PersistenceHelper.checkStoredLength(_name.toString(), NAME_UPPER_LIMIT, true)) {
			// The limit shown in the message is the smaller of the model limit and
			// DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR. For example, with a limit of 256 and a
			// quotient of 1000, the message shows 256.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object [] {new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "name", name, _name));
		}
	}

   /**
    * Gets the value of the number attribute.
    * @return the value of the number attribute
    **/
	public String getNumber() {
		return number;
	}

   /**
    * Sets the value of the number attribute.  The value is stored in upper case.
    * @param _number the new value for the number attribute
    **/
	public void setNumber(String _number) throws WTPropertyVetoException {
		numberValidate(_number);
		// Validation and the length check see the value as given, and only the stored copy is
		// upper-cased, so "co-1" is stored as "CO-1".
		number = _number!=null?((String) _number).toUpperCase():null;
	}

	void numberValidate(String _number) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] {new PropertyDisplayName(CLASSNAME, "number")}, new PropertyChangeEvent(this, "number", number, _number));
		}
		if (_number == null || _number.trim().length() == 0) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] {new PropertyDisplayName(CLASSNAME, "number")}, new PropertyChangeEvent(this, "number", number, _number));
		}
		// Uses the same lazy caching as the name limit, with 32 kept if introspection fails.
		if (NUMBER_UPPER_LIMIT < 1) {
			try {
				NUMBER_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException wie) {
				NUMBER_UPPER_LIMIT = 32;
			}
		}
		if (_number != null && !PersistenceHelper.checkStoredLength(_number.toString(), NUMBER_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object [] {new PropertyDisplayName(CLASSNAME, "number"), String.valueOf(Math.min(NUMBER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "number", number, _number));
		}
	}

   /**
    * Gets the identifying name for the federatable object series.
    * @return the value of the series attribute
    **/
	public String getSeries() {
		return series;
	}

   /**
    * Sets the identifying name for the federatable object series.
    * @param _series the new value for the series attribute
    **/
	public void setSeries(String _series) throws WTPropertyVetoException {
		seriesValidate(_series);
		series = (String) _series;
	}

	/**
	 * There is no changeability or null check, so series may be null and may be set at any time.
	 * Only its length is limited, with 200 as the value kept if introspection fails.
	 */
	void seriesValidate(String _series) throws WTPropertyVetoException {
		if (SERIES_UPPER_LIMIT < 1) {
			try {
				SERIES_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("series").getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException wie) {
				SERIES_UPPER_LIMIT = 200;
			}
		}
		if (_series != null && !PersistenceHelper.checkStoredLength(_series.toString(), SERIES_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object [] {new PropertyDisplayName(CLASSNAME, "series"), String.valueOf(Math.min(SERIES_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "series", series, _series));
		}
	}

   /**
    * Gets the value of the federatableInfo attribute.
    * @return the value of the federatableInfo attribute
    **/
	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

   /**
    * Sets the value of the federatableInfo attribute.  The value must not be null.
    * @param _federatableInfo the new value for the federatableInfo attribute
    **/
	public void setFederatableInfo(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
		federatableInfoValidate(_federatableInfo);
		federatableInfo = _federatableInfo;
	}

	/**
	 * Only null is vetoed, so federatableInfo can be replaced even after the identity is fixed.
	 */
	void federatableInfoValidate(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
		if (_federatableInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] {new PropertyDisplayName(CLASSNAME, "federatableInfo")}, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, _federatableInfo));
		}
	}

   /**
    * Gets the value of the conceptualClassname attribute.  The name of the concrete class that this object represents.
    * @return the value of the conceptualClassname attribute
    **/
	public String getConceptualClassname() {
		return CLASSNAME;
	}

   /**
    * Gets the Class information for this object
    *         (Convenience method that avoids having to lookup the ClassInfo by String)
    * @return (ClassInfo) the value of the classInfo attribute
    **/
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

   /**
    * Gets the value of the type attribute.  Convenience method to get the display name of the type or class.
    * @return the value of the type attribute
    **/
	public String getType() {
		try {
			return (getClassInfo()).getDisplayName();
		} catch (wt.introspection.WTIntrospectionException wte) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2917920637908416552L;

/**
    * Writes this object's state, preceded by the externalization version.
    * @param output output stream to write this object's state to.
    * @exception java.io.IOException I/O related exception occurred.
 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version id must stay first, because readExternal reads it before anything else to
		// choose the layout.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(number);
		output.writeObject(series);
		// federatableInfo is left out of PDSObjectOutput streams and of the column form below. The
		// check in readVersion2917920637908416552L must stay in step with this one.
		if (!( output instanceof PDSObjectOutput )) {
				output.writeObject(federatableInfo);
		}
	}

	protected void super_writeExternal_ChangeOrder2Master(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

/**
    * Reads this object's state according to the stored externalization version.
    * @param input input stream to read this object's state from.
    * @exception java.io.IOException I/O related exception occurred.
    * @exception java.lang.ClassNotFoundException Object class definition not found.
 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long objectVersion = input.readLong();
		readVersion((ChangeOrder2Master) this, input, objectVersion, false, false);
	
	}

	protected void super_readExternal_ChangeOrder2Master(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal( PersistentStoreIfc output ) throws SQLException, DatastoreException
	{
		super.writeExternal( output );
		output.setString("name", name);
		output.setString("number", number);
		output.setString("series", series);
	}

	public void readExternal( PersistentRetrieveIfc input ) throws SQLException, DatastoreException
	{
		super.readExternal( input );
		name = (String) input.getString("name");
		number = (String) input.getString("number");
		series = (String) input.getString("series");
	}

	boolean readVersion2917920637908416552L(ObjectInput input, long objectVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		// When superAlreadyRead is true, the caller has already consumed the superclass state.
		if ( ! superAlreadyRead) { super.readExternal(input); }
		name = (String) input.readObject();
		number = (String) input.readObject();
		series = (String) input.readObject();
		if (!( input instanceof PDSObjectInput )) {
				federatableInfo = (FederatableInfo) input.readObject();
		}
		return true;
	}

	protected boolean readVersion(ChangeOrder2Master self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		final int cls_classVarsPerPartitionVers1 = 1;
		// Any id other than the current one goes to readOldVersion, which in this class always
		// throws InvalidClassException.
		if ( objectVersion == EXTERNALIZATION_VERSION_UID )
		return readVersion2917920637908416552L(input, objectVersion, superAlreadyRead);
		boolean end1 = readOldVersion(input, objectVersion, rewriteIfOld, superAlreadyRead);
		// This is reached only if readOldVersion returns. An older blob read through
		// PDSObjectInput then has a rewrite requested.
		if ( input instanceof PDSObjectInput ) { 
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return  end1;
	}

	protected boolean super_readVersion_ChangeOrder2Master(_ChangeOrder2Master self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		return super.readVersion(self, input, objectVersion, rewriteIfOld, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME,
		("Local class not compatible: stream classdesc externalizationVersionUID=" + objectVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID));
	}
}
