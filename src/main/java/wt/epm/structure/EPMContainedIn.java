package wt.epm.structure;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMContainedIn extends _EPMContainedIn {
	static final long serialVersionUID = 1;

	public static EPMContainedIn newEPMContainedIn(EPMDocument contains, EPMFamilyTable containedIn, String identifier,
			EPMContainedObjectType objectType) throws WTException {
		EPMContainedIn link = new EPMContainedIn();
		link.initialize(contains, containedIn);
		try {
			link.setIdentifier(identifier);
			link.setObjectType(objectType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
