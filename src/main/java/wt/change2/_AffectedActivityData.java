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
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionToObjectLink;

public abstract class _AffectedActivityData extends VersionToObjectLink implements ChangeLinkViewable, RelatedProductData, Typed, AssociationConstrainable, AffectedActivityDataTypeInterface, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = AffectedActivityData.class.getName();

	public static final String CHANGE_ACTIVITY2_ROLE = "theChangeActivity2";
	public static final String CHANGEABLE2_ROLE = "theChangeable2";
	public static final String DESCRIPTION = "description";
	public static final String DISPOSITION_COMMENTS = "dispositionComments";
	public static final String INVENTORY_DISPOSITION = "theInventoryDisposition";
	public static final String ON_ORDER_DISPOSITION = "theOnOrderDisposition";
	public static final String FINISHED_DISPOSITION = "theFinishedDisposition";
	public static final String CHANGE_INTENT = "changeIntent";

	public static final long EXTERNALIZATION_VERSION_UID = 5014801197769999759L;

	String description;
	String dispositionComments;
	InventoryDisposition theInventoryDisposition;
	InventoryDisposition theOnOrderDisposition;
	InventoryDisposition theFinishedDisposition;
	ChangeIntent changeIntent;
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

	public String getDispositionComments() {
		return dispositionComments;
	}

	public void setDispositionComments(String dispositionComments) throws WTPropertyVetoException {
		this.dispositionComments = dispositionComments;
	}

	public InventoryDisposition getInventoryDisposition() {
		return theInventoryDisposition;
	}

	public void setInventoryDisposition(InventoryDisposition theInventoryDisposition) throws WTPropertyVetoException {
		this.theInventoryDisposition = theInventoryDisposition;
	}

	public InventoryDisposition getOnOrderDisposition() {
		return theOnOrderDisposition;
	}

	public void setOnOrderDisposition(InventoryDisposition theOnOrderDisposition) throws WTPropertyVetoException {
		this.theOnOrderDisposition = theOnOrderDisposition;
	}

	public InventoryDisposition getFinishedDisposition() {
		return theFinishedDisposition;
	}

	public void setFinishedDisposition(InventoryDisposition theFinishedDisposition) throws WTPropertyVetoException {
		this.theFinishedDisposition = theFinishedDisposition;
	}

	public ChangeIntent getChangeIntent() {
		return changeIntent;
	}

	public void setChangeIntent(ChangeIntent changeIntent) throws WTPropertyVetoException {
		this.changeIntent = changeIntent;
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
		output.writeObject(dispositionComments);
		output.writeObject(theFinishedDisposition == null ? null : theFinishedDisposition.getStringValue());
		output.writeObject(theInventoryDisposition == null ? null : theInventoryDisposition.getStringValue());
		output.writeObject(theOnOrderDisposition == null ? null : theOnOrderDisposition.getStringValue());
		output.writeObject(typeDefinitionReference);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(theAttributeContainer);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((AffectedActivityData) this, input, version, false, false);
	}

	protected void super_readExternal_AffectedActivityData(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(DESCRIPTION, description);
		output.setString(DISPOSITION_COMMENTS, dispositionComments);
		output.setString(INVENTORY_DISPOSITION, theInventoryDisposition == null ? null : theInventoryDisposition.toString());
		output.setString(ON_ORDER_DISPOSITION, theOnOrderDisposition == null ? null : theOnOrderDisposition.toString());
		output.setString(FINISHED_DISPOSITION, theFinishedDisposition == null ? null : theFinishedDisposition.toString());
		output.setString(CHANGE_INTENT, changeIntent == null ? null : changeIntent.toString());
		output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		description = input.getString(DESCRIPTION);
		dispositionComments = input.getString(DISPOSITION_COMMENTS);
		try {
			theInventoryDisposition = disposition(input.getString(INVENTORY_DISPOSITION));
			theOnOrderDisposition = disposition(input.getString(ON_ORDER_DISPOSITION));
			theFinishedDisposition = disposition(input.getString(FINISHED_DISPOSITION));
			String intent = input.getString(CHANGE_INTENT);
			changeIntent = intent == null ? null : ChangeIntent.toChangeIntent(intent);
		} catch (WTInvalidParameterException e) {
			throw new DatastoreException(e);
		}
		typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	private static InventoryDisposition disposition(String value) throws WTInvalidParameterException {
		return value == null ? null : InventoryDisposition.toInventoryDisposition(value);
	}

	protected boolean readVersion(AffectedActivityData thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			return thisObject.readVersion5014801197769999759L(input, version, superDone);
		}
		if (version == -5809138603170328414L) {
			return thisObject.readVersion_5809138603170328414L(input, version, superDone);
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
