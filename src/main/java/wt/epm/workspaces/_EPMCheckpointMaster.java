/*
 * A mastered object with one string attribute, series, and a PersistInfo. Equality and the hash
 * code are left to PersistenceHelper. setSeries checks the stored length against a limit looked up
 * once through introspection. Stream serialization writes a version number, then series, then
 * PersistInfo, and reads them back in the same order. The datastore form stores the same two
 * values by name, with no version number.
 */
package wt.epm.workspaces;

import java.beans.PropertyChangeEvent;

import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

abstract public class _EPMCheckpointMaster implements Mastered, java.io.Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	static final String CLASSNAME = EPMCheckpointMaster.class.getName();
	
	public String getSeries()
	{
		return series;
	}
	
	
	
	
	/**
	 * seriesValidate runs first, so a value that is too long throws and leaves the old series in
	 * place.
	 */
	public void setSeries(String value)
	throws WTPropertyVetoException
	{
		seriesValidate(value);
		this.series = value;
	}
	
	void seriesValidate(String value)
	throws WTPropertyVetoException
	{
		// The limit is looked up once and kept in a static field for all instances, from the
		// "UpperLimit" value of the series property; if introspection fails it falls back to 200.
		if (SERIES_UPPER_LIMIT < 1)
			try {
				SERIES_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).
						getPropertyDescriptor("series").
						getValue("UpperLimit")).
						intValue();
			}
			catch (WTIntrospectionException e) {
				SERIES_UPPER_LIMIT = 200;
			}
		// A null value skips the length check and is accepted.
		if ((value != null) && (!(PersistenceHelper.checkStoredLength(value.toString(), SERIES_UPPER_LIMIT, true))))
		{
			// The message shows the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
			// DB_MAX_BYTES_PER_CHAR, and the change event carries the old and the new series.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName(CLASSNAME, "series"), String.valueOf(Math.min(SERIES_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "series", this.series, value));
		}
	}
	
	/**
	 * -1 means the limit is not yet resolved; any value below 1 triggers the lookup on the next
	 * validation.
	 */
	static int SERIES_UPPER_LIMIT = -1;
	
	String series;
	
	/**
	 * Starts out non-null, so getPersistInfo works on a newly built object before it is saved.
	 */
	PersistInfo thePersistInfo = new PersistInfo();
	
	public PersistInfo getPersistInfo()
	{
		return this.thePersistInfo;
	}
	
	public void setPersistInfo(PersistInfo persistInfo) {
		this.thePersistInfo = persistInfo;
	}
	
	/**
	 * Returns the class name, not the series.
	 */
	public String toString() {
		return getConceptualClassname();
	}
	
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	/**
	 * equals and hashCode both go to PersistenceHelper, so the pair stays consistent when objects
	 * are used as keys in hash collections.
	 */
	public boolean equals(Object theObject) {
		return PersistenceHelper.equals(this, theObject);
	}
	
	public int hashCode() {
		return PersistenceHelper.hashCode(this);
	}
	
	public static final long EXTERNALIZATION_VERSION_UID = -5795310297908580707L;
	
	
	public void writeExternal(java.io.ObjectOutput output)
	throws java.io.IOException {
		// The version number comes first, so readExternal can choose a reader before touching the
		// fields.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		
		
		
		output.writeObject(series);
		
		
		// Written after series; readVersion_5795310297908580707L must read the two values in this
		// same order.
		output.writeObject(thePersistInfo);
		
		
		
	}
	
	
	
	public void readExternal(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		long readSerialVersionUID = input.readLong();
		
		readVersion((EPMCheckpointMaster) this, input, readSerialVersionUID, false, false);
	}
	
	
	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc output)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		
		// The datastore path stores each value under a column name and writes no version number.
		output.setString("series", this.series);
		
		output.writeObject("thePersistInfo", this.thePersistInfo, wt.fc.PersistInfo.class, true);
		
		
	}
	
	
	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc input)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		
		// Values loaded from the datastore are assigned directly, without seriesValidate.
		this.series = input.getString( "series" );
		
		this.thePersistInfo = (wt.fc.PersistInfo) input.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
		
		
		
	}
	
	/**
	 * Reads series and then PersistInfo, matching the write order; superDone is not used here,
	 * since this class writes no parent data.
	 */
	boolean readVersion_5795310297908580707L(java.io.ObjectInput input, long readSerialVersionUID, boolean superDone) 
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		series = (String)input.readObject();
		
		
		thePersistInfo = (wt.fc.PersistInfo)input.readObject();
		
		return true;
	}
	
	protected boolean readVersion(EPMCheckpointMaster _this, java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean superDone)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Only the current version is accepted; any other value goes to readOldVersion, which
		// throws InvalidClassException.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_5795310297908580707L(input, readSerialVersionUID, superDone);
		} else if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			return ((EPMCheckpointMaster) this).readVersion_5795310297908580707L(input, readSerialVersionUID, superDone);
		} else {
			
			
			boolean oldVersion = readOldVersion(input, readSerialVersionUID, hasVersion, superDone);
			
			// Reached only if readOldVersion is overridden to return; a read through
			// PDSObjectInput then asks for the stored blob to be rewritten.
			if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return oldVersion;
		}
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean superDone)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// The message includes both the version found in the stream and the local version.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + readSerialVersionUID + " " + "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
}
