package wt.change2;

import java.io.IOException;
import java.io.ObjectInput;

import wt.folder.CabinetReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public abstract class ChangeActivity2 extends _ChangeActivity2 {

	static final long serialVersionUID = 1;

	public CabinetReference getCabinetReference() {
		return getCabinet();
	}

	boolean readVersion_404884282274587679L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeActivity2(input);
		}
		cabinet = (CabinetReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		return true;
	}

	boolean readVersion198161546457721241L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeActivity2(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		return true;
	}
}
