package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAcl;
import wt.events.KeyedEvent;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class ModifyObjectAccessEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifyObjectAccessEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 2671450038329541873L;

	private String opcode;
	private AclEntrySet adHocEntrySet;
	private AclEntrySet policyEntrySet;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(opcode);
		output.writeObject(adHocEntrySet);
		output.writeObject(policyEntrySet);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		opcode = (String) input.readObject();
		adHocEntrySet = (AclEntrySet) input.readObject();
		policyEntrySet = (AclEntrySet) input.readObject();
	}

	public String getOpcode() {
		return opcode;
	}

	public AclEntrySet getAdHocEntrySet() {
		return adHocEntrySet;
	}

	public AclEntrySet getPolicyEntrySet() {
		return policyEntrySet;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (opcode == null && event instanceof ModifyObjectAccessSummaryEvent) {
			opcode = ((ModifyObjectAccessSummaryEvent) event).getReasonMap().get(getTargetID(obj));
			if (obj instanceof AdHocControlled) {
				adHocEntrySet = ((AdHocControlled) obj).getEntrySet();
			}
			if (obj instanceof AccessControlled) {
				PolicyAcl policyAcl = AccessControlServerHelper.manager.getPolicyAcl((AccessControlled) obj);
				if (policyAcl != null) {
					policyEntrySet = policyAcl.getEntrySet();
				}
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
