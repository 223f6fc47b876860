package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class SignatureHistory extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = SignatureHistory.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static final String LIFE_CYCLE_HISTORY_ROLE = "theLifeCycleHistory";
	public static final String SIGNATURE_ROLE = "signature";

	public static SignatureHistory newSignatureHistory(LifeCycleHistory history, LifeCycleSignature signature) throws WTException {
		SignatureHistory instance = new SignatureHistory();
		instance.initialize(history, signature);
		return instance;
	}

	public LifeCycleHistory getLifeCycleHistory() {
		return (LifeCycleHistory) getRoleAObject();
	}

	public LifeCycleSignature getSignature() {
		return (LifeCycleSignature) getRoleBObject();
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
