package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.eff.CalculatedEffRecordable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.part.WTPartMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ChangeAction extends WTObject implements CalculatedEffRecordable, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ChangeAction.class.getName();

	public static final String NUMBER = "number";
	public static final String ADDRESSED_PART_MASTER_REFERENCE = "addressedPartMasterReference";
	public static final String OWNING_CHANGE_DIRECTIVE_REFERENCE = "owningChangeDirectiveReference";
	public static final String ACTION_STATE = "theActionState";
	public static final String OLD_ACTION_REFERENCE = "oldActionReference";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	String number;
	ObjectReference addressedPartMasterReference;
	ObjectReference owningChangeDirectiveReference;
	ActionState theActionState;
	ObjectReference oldActionReference;
	Vector effVector;

	public static ChangeAction newChangeAction() throws WTException {
		ChangeAction instance = new ChangeAction();
		instance.initialize();
		return instance;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public WTPartMaster getAddressedPartMaster() {
		return addressedPartMasterReference == null ? null : (WTPartMaster) addressedPartMasterReference.getObject();
	}

	public void setAddressedPartMaster(WTPartMaster partMaster) throws WTException {
		addressedPartMasterReference = partMaster == null ? null : ObjectReference.newObjectReference(partMaster);
	}

	public WTChangeDirective getOwningChangeDirective() {
		return owningChangeDirectiveReference == null ? null : (WTChangeDirective) owningChangeDirectiveReference.getObject();
	}

	public void setOwningChangeDirective(WTChangeDirective changeDirective) throws WTException {
		owningChangeDirectiveReference = changeDirective == null ? null : ObjectReference.newObjectReference(changeDirective);
	}

	public ActionState getActionState() {
		return theActionState;
	}

	public void setActionState(ActionState actionState) throws WTPropertyVetoException {
		theActionState = actionState;
	}

	public ChangeAction getOldAction() {
		return oldActionReference == null ? null : (ChangeAction) oldActionReference.getObject();
	}

	public void setOldAction(ChangeAction oldAction) throws WTException, WTPropertyVetoException {
		oldActionReference = oldAction == null ? null : ObjectReference.newObjectReference(oldAction);
	}

	public Vector getEffVector() {
		return effVector;
	}

	public void setEffVector(Vector effVector) throws WTPropertyVetoException {
		this.effVector = effVector;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(number);
		output.writeObject(addressedPartMasterReference);
		output.writeObject(owningChangeDirectiveReference);
		output.writeObject(theActionState == null ? null : theActionState.getStringValue());
		output.writeObject(oldActionReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		number = (String) input.readObject();
		addressedPartMasterReference = (ObjectReference) input.readObject();
		owningChangeDirectiveReference = (ObjectReference) input.readObject();
		String actionState = (String) input.readObject();
		theActionState = actionState == null ? null : (ActionState) EnumeratedTypeUtil.toEnumeratedType(actionState);
		oldActionReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NUMBER, number);
		output.writeObject(ADDRESSED_PART_MASTER_REFERENCE, addressedPartMasterReference, ObjectReference.class, true);
		output.writeObject(OWNING_CHANGE_DIRECTIVE_REFERENCE, owningChangeDirectiveReference, ObjectReference.class, true);
		output.setString(ACTION_STATE, theActionState == null ? null : theActionState.toString());
		output.writeObject(OLD_ACTION_REFERENCE, oldActionReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		number = input.getString(NUMBER);
		addressedPartMasterReference = (ObjectReference) input.readObject(ADDRESSED_PART_MASTER_REFERENCE, addressedPartMasterReference, ObjectReference.class, true);
		owningChangeDirectiveReference = (ObjectReference) input.readObject(OWNING_CHANGE_DIRECTIVE_REFERENCE, owningChangeDirectiveReference, ObjectReference.class, true);
		String actionState = input.getString(ACTION_STATE);
		theActionState = actionState == null ? null : ActionState.toActionState(actionState);
		oldActionReference = (ObjectReference) input.readObject(OLD_ACTION_REFERENCE, oldActionReference, ObjectReference.class, true);
	}
}
