package wt.units.display;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _QuantityOfMeasure extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = QuantityOfMeasure.class.getName();

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String BASE_UNIT_SYMBOL = "baseUnitSymbol";
	public static final String DISPLAY_UNITS_TABLE = "displayUnitsTable";

	String name;
	String description;
	String baseUnitSymbol;
	Hashtable displayUnitsTable;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public String getBaseUnitSymbol() {
		return baseUnitSymbol;
	}

	public void setBaseUnitSymbol(String baseUnitSymbol) throws WTPropertyVetoException {
		this.baseUnitSymbol = baseUnitSymbol;
	}

	public Hashtable getDisplayUnitsTable() {
		return displayUnitsTable;
	}

	public void setDisplayUnitsTable(Hashtable displayUnitsTable) throws WTPropertyVetoException {
		this.displayUnitsTable = displayUnitsTable;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6190523431806217154L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(description);
		output.writeObject(baseUnitSymbol);
		output.writeObject(displayUnitsTable);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		description = (String) input.readObject();
		baseUnitSymbol = (String) input.readObject();
		displayUnitsTable = (Hashtable) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(DESCRIPTION, description);
		output.setString(BASE_UNIT_SYMBOL, baseUnitSymbol);
		output.setSmallObject(DISPLAY_UNITS_TABLE, displayUnitsTable);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		description = input.getString(DESCRIPTION);
		baseUnitSymbol = input.getString(BASE_UNIT_SYMBOL);
		displayUnitsTable = (Hashtable) input.getSmallObject(DISPLAY_UNITS_TABLE);
	}
}
