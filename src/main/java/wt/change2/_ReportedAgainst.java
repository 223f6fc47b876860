package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;

import wt.fc.EvolvableHelper;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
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

public abstract class _ReportedAgainst extends VersionToObjectLink implements RelatedProductData, ChangeLinkViewable, ReportedAgainstIfc, Typed, AssociationConstrainable, ReportedAgainstTypeInterface, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = ReportedAgainst.class.getName();

	public static final String CHANGE_ISSUE_ROLE = "theChangeIssue";
	public static final String CHANGEABLE2_ROLE = "theChangeable2";
	public static final String DESCRIPTION = "description";
	public static final String APPROVED_QUANTITY = "approvedQuantity";

	public static final long EXTERNALIZATION_VERSION_UID = 2741390526284113907L;

	String description;
	Vector effVector;
	double approvedQuantity;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;

	protected void initialize(ChangeIssue issue, Changeable2 changeable) throws WTException {
		super.initialize();
		setRoleAObject(issue);
		setRoleBObject(changeable);
	}

	public ChangeIssue getChangeIssue() {
		return (ChangeIssue) getRoleAObject();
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

	public Vector getEffVector() {
		return effVector;
	}

	public void setEffVector(Vector effVector) throws WTPropertyVetoException {
		this.effVector = effVector;
	}

	public double getApprovedQuantity() {
		return approvedQuantity;
	}

	public void setApprovedQuantity(double approvedQuantity) throws WTPropertyVetoException {
		if (approvedQuantity < 0) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.LOWER_LIMIT, new Object[] { new PropertyDisplayName(CLASSNAME, APPROVED_QUANTITY), "0" },
					new PropertyChangeEvent(this, APPROVED_QUANTITY, this.approvedQuantity, approvedQuantity));
		}
		this.approvedQuantity = approvedQuantity;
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
		output.writeDouble(approvedQuantity);
		output.writeObject(description);
		output.writeObject(typeDefinitionReference);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(effVector);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((ReportedAgainst) this, input, version, false, false);
	}

	protected void super_readExternal_ReportedAgainst(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.setDouble(APPROVED_QUANTITY, approvedQuantity);
		output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		approvedQuantity = input.getDouble(APPROVED_QUANTITY);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	boolean readVersion2741390526284113907L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			super.readExternal(input);
		}
		approvedQuantity = input.readDouble();
		description = (String) input.readObject();
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		if (!(input instanceof PDSObjectInput)) {
			effVector = (Vector) input.readObject();
		}
		return true;
	}

	protected boolean readVersion(ReportedAgainst thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion2741390526284113907L(input, version, superDone);
		}
		if (version == 608482817542747725L) {
			return thisObject.readVersion608482817542747725L(input, version, superDone);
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
