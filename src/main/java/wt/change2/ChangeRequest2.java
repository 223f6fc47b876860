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
		@GeneratedProperty(name = "businessDecisionSummary", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
		@GeneratedProperty(name = "recurringCostEst", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
		@GeneratedProperty(name = "nonRecurringCostEst", type = String.class, constraints = @PropertyConstraints(upperLimit = 200)),
		@GeneratedProperty(name = "proposedSolution", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000)),
		@GeneratedProperty(name = "reviewDescription", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000)) })
public abstract class ChangeRequest2 extends _ChangeRequest2 {

	static final long serialVersionUID = 1;

	public CabinetReference getCabinetReference() {
		return getCabinet();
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
