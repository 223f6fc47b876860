package wt.facade.persistedcollection;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AdHocControlled;
import wt.access.IdentityAccessControlled;
import wt.access.PolicyAccessControlled;
import wt.fc.IdentificationObjectNamespace;
import wt.fc.UniquelyIdentified;
import wt.folder.Foldered;
import wt.folder.history.Movable;
import wt.index.Indexable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.util.WTPropertyVetoException;

abstract public class _ManagedCollection extends wt.fc.WTObject implements PersistedCollectableNestedHolder, Typed, PersistedCollectable,
		Ownable, Indexable, Notifiable, Foldered, IdentificationObjectNamespace, PolicyAccessControlled, AdHocControlled,
		WTContained, IdentityAccessControlled, UniquelyIdentified, WTContainedIdentified, Federatable, Movable, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ManagedCollection.class.getName();

	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String MODIFIER_REFERENCE = "modifierReference";

	String number;
	String name;
	String description;
	WTPrincipalReference modifierReference;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		this.number = (number == null) ? null : number.toUpperCase();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WTPrincipalReference getModifierReference() {
		return modifierReference;
	}

	public void setModifierReference(WTPrincipalReference modifierReference) throws WTPropertyVetoException {
		this.modifierReference = modifierReference;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2754471190628536917L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(description);
		output.writeObject(modifierReference);
		output.writeObject(name);
		output.writeObject(number);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		description = (String) input.readObject();
		modifierReference = (WTPrincipalReference) input.readObject();
		name = (String) input.readObject();
		number = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.writeObject(MODIFIER_REFERENCE, modifierReference, WTPrincipalReference.class, true);
		output.setString(NAME, name);
		output.setString(NUMBER, number);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		modifierReference = (WTPrincipalReference) input.readObject(MODIFIER_REFERENCE, modifierReference, WTPrincipalReference.class, true);
		name = input.getString(NAME);
		number = input.getString(NUMBER);
	}
}
