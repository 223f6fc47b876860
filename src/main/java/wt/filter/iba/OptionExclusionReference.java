package wt.filter.iba;

import wt.fc.WTObject;
import wt.iba.value.IBAReferenceable;
import wt.util.WTException;

public class OptionExclusionReference extends WTObject implements IBAReferenceable {

	static final long serialVersionUID = 1;

	public static OptionExclusionReference newOptionExclusionReference() throws WTException {
		OptionExclusionReference reference = new OptionExclusionReference();
		reference.initialize();
		return reference;
	}
}
