package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.util.WTException;

public class FolderMapping extends FederationMapping {

	public FolderMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		super(valueKey, valueValue, containerReference, lock);
	}

	@Override
	public boolean isTargetDeleted() throws WTException {
		if (isWildcard()) {
			return false;
		}
		try {
			return FolderHelper.service.getFolder(valueValue, getContainerRef()) == null;
		} catch (FolderNotFoundException e) {
			return true;
		}
	}
}
