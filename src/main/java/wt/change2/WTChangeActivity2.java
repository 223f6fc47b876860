package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.sql.SQLException;

import wt.iba.value.AttributeContainer;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeActivity2Master.class, cascade = false, constraints = @PropertyConstraints(required = true)),
		myRole = @MyRole(name = "iteration", cascade = false)))
public class WTChangeActivity2 extends ChangeActivity2 implements Typed {

	static final long serialVersionUID = 1;

	TypeDefinitionReference typeDefinitionReference;

	AttributeContainer theAttributeContainer;

	public static WTChangeActivity2 newWTChangeActivity2() throws WTException {
		WTChangeActivity2 instance = new WTChangeActivity2();
		instance.initialize();
		return instance;
	}

	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) {
		this.typeDefinitionReference = typeDefinitionReference;
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String key, String value) {
	}

	public String getFlexTypeIdPath() {
		return null;
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException {
		super.readExternal(store);
		typeDefinitionReference = (TypeDefinitionReference) store.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}
}
