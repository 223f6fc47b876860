package wt.shadow;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class ShadowClass extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ShadowClass.class.getName();

	public static final String SHADOW_CLASS_NAME = "shadowClassName";

	String shadowClassName;

	public static ShadowClass newShadowClass(String shadowClassName) throws WTException {
		ShadowClass shadowClass = new ShadowClass();
		shadowClass.initialize();
		shadowClass.shadowClassName = shadowClassName;
		return shadowClass;
	}

	public String getShadowClassName() {
		return shadowClassName;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(shadowClassName);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		shadowClassName = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(SHADOW_CLASS_NAME, shadowClassName);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		shadowClassName = input.getString(SHADOW_CLASS_NAME);
	}
}
