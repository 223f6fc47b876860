package wt.change2;

import java.io.IOException;
import java.io.ObjectInput;

import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public abstract class ChangeRequest2 extends _ChangeRequest2 {

	static final long serialVersionUID = 1;

	public CabinetReference getCabinetReference() {
		return getCabinet();
	}

	public String getFolderPath() {
		try {
			return FolderHelper.getFolderPath(this);
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public String getLocation() {
		try {
			return FolderHelper.getLocation(this);
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	boolean readVersion_7094230623235765122L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeRequest2(input);
		}
		return true;
	}

	boolean readVersion3065161632826701561L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeRequest2(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		return true;
	}
}
