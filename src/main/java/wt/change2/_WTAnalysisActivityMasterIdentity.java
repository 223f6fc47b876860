package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

public abstract class _WTAnalysisActivityMasterIdentity extends ChangeIdentificationObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTAnalysisActivityMasterIdentity.class.getName();

	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	String number;
	String name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(number);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((WTAnalysisActivityMasterIdentity) this, input, version, false, false);
	}

	protected boolean readVersion(WTAnalysisActivityMasterIdentity identity, ObjectInput input, long version, boolean compatible, boolean external) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			if (!external) {
				super.readExternal(input);
			}
			name = (String) input.readObject();
			number = (String) input.readObject();
			return true;
		}
		boolean valid = readOldVersion(input, version, compatible, external);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return valid;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean compatible, boolean external) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
				+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
