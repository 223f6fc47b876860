package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;

import wt.fc.EvolvableHelper;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionToObjectLink;

public abstract class _RelevantRequestData2 extends VersionToObjectLink implements RelatedProductData, RelevantRequestData2Ifc, ChangeLinkViewable, Typed, AssociationConstrainable, RelevantRequestData2TypeInterface, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = RelevantRequestData2.class.getName();

	public static final String DESCRIPTION = "description";

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	String description;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;

	protected void initialize(ChangeRequest2 changeRequest, Changeable2 changeable) throws WTException {
		super.initialize();
		setRoleAObject(changeRequest);
		setRoleBObject(changeable);
	}

	public ChangeRequest2 getChangeRequest2() {
		return (ChangeRequest2) getRoleAObject();
	}

	public Changeable2 getChangeable2() {
		return (Changeable2) getRoleBObject();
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
		output.writeObject(typeDefinitionReference);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(theAttributeContainer);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((RelevantRequestData2) this, input, version, false, false);
	}

	protected void super_readExternal_RelevantRequestData2(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	protected boolean readVersion(RelevantRequestData2 thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			if (!superDone) {
				super.readExternal(input);
			}
			description = (String) input.readObject();
			typeDefinitionReference = (TypeDefinitionReference) input.readObject();
			if (!(input instanceof PDSObjectInput)) {
				theAttributeContainer = (AttributeContainer) input.readObject();
			}
			return true;
		}
		if (version == 8717412865365278495L) {
			return thisObject.readVersion8717412865365278495L(input, version, superDone);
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
