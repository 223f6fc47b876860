package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.events.summary.ModifyTeamSummaryInfo;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class ModifyTeamEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifyTeamEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -806651349172512117L;

	private ModifyTeamSummaryInfo rolePrincipalMap;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(rolePrincipalMap);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		rolePrincipalMap = (ModifyTeamSummaryInfo) input.readObject();
	}

	public ModifyTeamSummaryInfo getRolePrincipalMap() {
		return rolePrincipalMap;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (rolePrincipalMap == null && event instanceof ModifyTeamSummaryEvent) {
			rolePrincipalMap = ((ModifyTeamSummaryEvent) event).getTeamChanges().get(getTargetID(obj));
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
