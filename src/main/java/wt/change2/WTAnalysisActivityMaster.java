package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.IdentificationObject;
import wt.fc.UniquelyIdentified;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public class WTAnalysisActivityMaster extends WTObject implements Mastered, UniquelyIdentified, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTAnalysisActivityMaster.class.getName();

	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	String number;
	String name;
	String series;

	public static WTAnalysisActivityMaster newWTAnalysisActivityMaster() throws WTException {
		WTAnalysisActivityMaster instance = new WTAnalysisActivityMaster();
		instance.initialize();
		return instance;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) throws WTPropertyVetoException {
		this.series = series;
	}

	public IdentificationObject getIdentificationObject() throws WTException {
		return WTAnalysisActivityMasterIdentity.newWTAnalysisActivityMasterIdentity(this);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(number);
		output.writeObject(series);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		number = (String) input.readObject();
		series = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(NUMBER, number);
		output.setString(SERIES, series);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		number = input.getString(NUMBER);
		series = input.getString(SERIES);
	}
}
