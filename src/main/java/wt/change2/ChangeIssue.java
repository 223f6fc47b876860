package wt.change2;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.folder.FolderingInfo;
import wt.inf.container.WTContainerRef;
import wt.util.WTInvalidParameterException;

public abstract class ChangeIssue extends _ChangeIssue {

	static final long serialVersionUID = 1;

	boolean readVersion3065161632826701561L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeIssue(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		readIssueFields(input);
		return true;
	}

	boolean readVersion_7094230623235765122L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_ChangeIssue(input);
		}
		readIssueFields(input);
		return true;
	}

	private void readIssueFields(ObjectInput input) throws IOException, ClassNotFoundException {
		cycleTime = (Timestamp) input.readObject();
		description = (String) input.readObject();
		folderingInfo = (FolderingInfo) input.readObject();
		occurrenceDate = (Timestamp) input.readObject();
		recurring = (Boolean) input.readObject();
		requester = (String) input.readObject();
		resolutionDate = (Timestamp) input.readObject();
		String category = (String) input.readObject();
		String priority = (String) input.readObject();
		try {
			theCategory = (Category) EnumeratedTypeUtil.toEnumeratedType(category);
		} catch (WTInvalidParameterException e) {
			theCategory = Category.toCategory(category);
		}
		try {
			theIssuePriority = (IssuePriority) EnumeratedTypeUtil.toEnumeratedType(priority);
		} catch (WTInvalidParameterException e) {
			theIssuePriority = IssuePriority.toIssuePriority(priority);
		}
	}
}
