package wt.epm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;

public class EPMDocumentIterationIdentifierCollection {

	private final Map<ObjectIdentifier, EPMDocumentIterationIdentifier> byMaster = new HashMap<ObjectIdentifier, EPMDocumentIterationIdentifier>();
	private final Map<Long, EPMDocumentIterationIdentifier> byMasterId = new HashMap<Long, EPMDocumentIterationIdentifier>();

	public EPMDocumentIterationIdentifierCollection(Collection<EPMDocumentIterationIdentifier> identifiers, Class type) {
		String masterClassname = type.getName() + "Master";
		if (identifiers != null) {
			for (EPMDocumentIterationIdentifier identifier : identifiers) {
				ObjectIdentifier master = identifier.getMaster();
				if (master != null && masterClassname.equals(master.getClassname())) {
					byMaster.put(master, identifier);
					byMasterId.put(master.getId(), identifier);
				}
			}
		}
	}

	public EPMDocumentIterationIdentifier get(ObjectIdentifier master) {
		return byMaster.get(master);
	}

	public EPMDocumentIterationIdentifier get(long masterId) {
		return byMasterId.get(masterId);
	}

	public Set<ObjectIdentifier> getMastersOids() {
		return byMaster.keySet();
	}

	public Set<Long> getMasterIDs() {
		return byMasterId.keySet();
	}

	public int size() {
		return byMaster.size();
	}

	public boolean isEmpty() {
		return byMaster.isEmpty();
	}
}
