package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class AddressedBy2 extends ObjectToObjectLink implements AddressedByIfc, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = AddressedBy2.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static AddressedBy2 newAddressedBy2(ChangeRequestIfc changeRequest, ChangeOrderIfc changeOrder) throws WTException {
		AddressedBy2 instance = new AddressedBy2();
		instance.initialize(changeRequest, changeOrder);
		return instance;
	}

	public ChangeRequestIfc getChangeRequest() {
		return (ChangeRequestIfc) getRoleAObject();
	}

	public ChangeOrderIfc getChangeOrder() {
		return (ChangeOrderIfc) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
	}
}
