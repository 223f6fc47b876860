package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.folder.CabinetReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

@GenAsPersistable(superClass = VersionableChangeItem.class, properties = {
		@GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000)),
		@GeneratedProperty(name = "requester", type = String.class, constraints = @PropertyConstraints(upperLimit = 70)) })
public abstract class ChangeIssue extends _ChangeIssue {

	static final long serialVersionUID = 1;

	public CabinetReference getCabinetReference() {
		return getCabinet();
	}

	boolean readVersion3065161632826701561L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeIssue(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		return true;
	}

	boolean readVersion_7094230623235765122L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeIssue(input);
		}
		return true;
	}
}
