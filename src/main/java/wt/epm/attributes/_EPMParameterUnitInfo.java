package wt.epm.attributes;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

abstract public class _EPMParameterUnitInfo extends EPMParameterData implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.epm.attributes.EPMParameterUnitInfo.class.getName();

	public static final String BASE_UNIT_SYMBOL = "baseUnitSymbol";
	public static final String SCALE_FACTOR = "scaleFactor";
	public static final String OFFSET = "offset";
	public static final String UNIT_SYSTEM = "unitSystem";
	public static final String NOTATION = "notation";

	String baseUnitSymbol;
	double scaleFactor;
	double offset;
	String unitSystem;
	String notation;

	public String getBaseUnitSymbol() {
		return baseUnitSymbol;
	}

	public void setBaseUnitSymbol(String baseUnitSymbol) throws WTPropertyVetoException {
		this.baseUnitSymbol = baseUnitSymbol;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(double scaleFactor) throws WTPropertyVetoException {
		this.scaleFactor = scaleFactor;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) throws WTPropertyVetoException {
		this.offset = offset;
	}

	public String getUnitSystem() {
		return unitSystem;
	}

	public void setUnitSystem(String unitSystem) throws WTPropertyVetoException {
		this.unitSystem = unitSystem;
	}

	public String getNotation() {
		return notation;
	}

	public void setNotation(String notation) throws WTPropertyVetoException {
		this.notation = notation;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5602870371864519223L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(baseUnitSymbol);
		output.writeObject(notation);
		output.writeDouble(offset);
		output.writeDouble(scaleFactor);
		output.writeObject(unitSystem);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		baseUnitSymbol = (String) input.readObject();
		notation = (String) input.readObject();
		offset = input.readDouble();
		scaleFactor = input.readDouble();
		unitSystem = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(BASE_UNIT_SYMBOL, baseUnitSymbol);
		output.setString(NOTATION, notation);
		output.setDouble(OFFSET, offset);
		output.setDouble(SCALE_FACTOR, scaleFactor);
		output.setString(UNIT_SYSTEM, unitSystem);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		baseUnitSymbol = input.getString(BASE_UNIT_SYMBOL);
		notation = input.getString(NOTATION);
		offset = input.getDouble(OFFSET);
		scaleFactor = input.getDouble(SCALE_FACTOR);
		unitSystem = input.getString(UNIT_SYSTEM);
	}
}
