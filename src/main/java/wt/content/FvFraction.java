package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvFraction extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = FvFraction.class.getName();

	public static final String NAME = "name";
	public static final String FRACTION_SIZE = "fractionSize";
	public static final String CHECKSUM = "checksum";
	public static final String FRACTION_INFO = "fractionInfo";

	String name;
	long fractionSize;
	long checksum;
	String fractionInfo;

	public static FvFraction newFvFraction() throws WTException {
		FvFraction instance = new FvFraction();
		instance.initialize();
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public long getFractionSize() {
		return fractionSize;
	}

	public void setFractionSize(long fractionSize) throws WTPropertyVetoException {
		this.fractionSize = fractionSize;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) throws WTPropertyVetoException {
		this.checksum = checksum;
	}

	public String getFractionInfo() {
		return fractionInfo;
	}

	public void setFractionInfo(String fractionInfo) throws WTPropertyVetoException {
		this.fractionInfo = fractionInfo;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeLong(fractionSize);
		output.writeLong(checksum);
		output.writeObject(fractionInfo);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		fractionSize = input.readLong();
		checksum = input.readLong();
		fractionInfo = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setLong(FRACTION_SIZE, fractionSize);
		output.setLong(CHECKSUM, checksum);
		output.setString(FRACTION_INFO, fractionInfo);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		fractionSize = input.getLong(FRACTION_SIZE);
		checksum = input.getLong(CHECKSUM);
		fractionInfo = input.getString(FRACTION_INFO);
	}
}
