package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.Transition;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionToObjectLink;

public abstract class _ChangeRecord2 extends VersionToObjectLink implements ChangeRecordIfc, RelatedProductData, ChangeLinkViewable, Typed, AssociationConstrainable, ChangeRecord2TypeInterface, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = ChangeRecord2.class.getName();

	public static final String CHANGE_ACTIVITY2_ROLE = "theChangeActivity2";
	public static final String CHANGEABLE2_ROLE = "theChangeable2";
	public static final String DESCRIPTION = "description";
	public static final String TARGET_TRANSITION = "targetTransition";

	public static final long EXTERNALIZATION_VERSION_UID = 6254135460219771208L;

	String description;
	Vector effVector;
	Transition targetTransition;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;

	protected void initialize(ChangeActivity2 activity, Changeable2 changeable) throws WTException {
		super.initialize();
		setRoleAObject(activity);
		setRoleBObject(changeable);
	}

	public ChangeActivity2 getChangeActivity2() {
		return (ChangeActivity2) getRoleAObject();
	}

	public Changeable2 getChangeable2() {
		return (Changeable2) getRoleBObject();
	}

	public Changeable2 getChangeableIfc() {
		return getChangeable2();
	}

	public ChangeActivityIfc getChangeActivityIfc() {
		return getChangeActivity2();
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
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public Vector getEffVector() {
		return effVector;
	}

	public void setEffVector(Vector effVector) throws WTPropertyVetoException {
		this.effVector = effVector;
	}

	public Transition getTargetTransition() {
		return targetTransition;
	}

	public void setTargetTransition(Transition targetTransition) throws WTPropertyVetoException {
		this.targetTransition = targetTransition;
	}

	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		this.typeDefinitionReference = typeDefinitionReference;
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(description);
		output.writeObject(targetTransition == null ? null : targetTransition.getStringValue());
		output.writeObject(typeDefinitionReference);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(effVector);
			output.writeObject(theAttributeContainer);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((ChangeRecord2) this, input, version, false, false);
	}

	protected void super_readExternal_ChangeRecord2(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.setString(TARGET_TRANSITION, targetTransition == null ? null : targetTransition.toString());
		output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		String transition = input.getString(TARGET_TRANSITION);
		targetTransition = transition == null ? null : Transition.toTransition(transition);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	boolean readVersion6254135460219771208L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			super.readExternal(input);
		}
		description = (String) input.readObject();
		String transition = (String) input.readObject();
		try {
			targetTransition = transition == null ? null : (Transition) EnumeratedTypeUtil.toEnumeratedType(transition);
		} catch (WTInvalidParameterException e) {
			targetTransition = Transition.toTransition(transition);
		}
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		if (!(input instanceof PDSObjectInput)) {
			effVector = (Vector) input.readObject();
			theAttributeContainer = (AttributeContainer) input.readObject();
		}
		return true;
	}

	protected boolean readVersion(ChangeRecord2 thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion6254135460219771208L(input, version, superDone);
		}
		if (version == 8717412865365278495L) {
			return thisObject.readVersion8717412865365278495L(input, version, superDone);
		}
		if (version == -4004428597344319964L) {
			return thisObject.readVersion_4004428597344319964L(input, version, superDone);
		}
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
