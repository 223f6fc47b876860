package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class DetailedBy extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = DetailedBy.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static DetailedBy newDetailedBy(ChangeAnalysis roleA, AnalysisActivity roleB) throws WTException {
		DetailedBy instance = new DetailedBy();
		instance.initialize(roleA, roleB);
		return instance;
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
