package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import wt.events.KeyedEvent;
import wt.access.AccessPermissionType;
import wt.events.summary.ModifyAccessPolicyDetailedSummaryInfo;
import wt.events.summary.ModifyAccessPolicySummaryEvent;
import wt.events.summary.ModifyAccessPolicySummaryInfo;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class ModifyAccessPolicyEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifyAccessPolicyEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -5326913788416403127L;

	private ModifyAccessPolicySummaryInfo permissionInfo;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(permissionInfo);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		permissionInfo = (ModifyAccessPolicySummaryInfo) input.readObject();
	}

	public ModifyAccessPolicySummaryInfo getPermissionInfo() {
		return permissionInfo;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (permissionInfo == null && event instanceof ModifyAccessPolicySummaryEvent) {
			permissionInfo = new ModifyAccessPolicySummaryInfo();
			ObjectIdentifier target = getTargetID(obj);
			for (Object[] change : ((ModifyAccessPolicySummaryEvent) event).getPolicyChanges()) {
				if (change[0] == null || !PersistenceHelper.getObjectIdentifier((Persistable) change[0]).equals(target)) {
					continue;
				}
				ModifyAccessPolicyDetailedSummaryInfo detail = new ModifyAccessPolicyDetailedSummaryInfo((String) change[1], (State) change[2],
						((Long) change[6]).longValue(), (WTPrincipalReference) change[3], ((Boolean) change[4]).booleanValue());
				AccessPermissionType permissionType = (AccessPermissionType) change[5];
				ArrayList permissions;
				if (AccessPermissionType.GRANT.equals(permissionType)) {
					permissions = permissionInfo.getPermissionsGranted();
				} else if (AccessPermissionType.DENY.equals(permissionType)) {
					permissions = permissionInfo.getPermissionsDenied();
				} else {
					permissions = permissionInfo.getPermissionsAbsolutelyDenied();
				}
				permissions.add(detail);
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
