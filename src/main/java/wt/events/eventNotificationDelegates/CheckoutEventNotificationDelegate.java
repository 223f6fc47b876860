package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressServiceEvent;

public class CheckoutEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = CheckoutEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 4419876031557720064L;

	private String workingCopyFolderPath;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(workingCopyFolderPath);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		workingCopyFolderPath = (String) input.readObject();
	}

	public String getWorkingCopyFolderPath() {
		return workingCopyFolderPath;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (workingCopyFolderPath == null && event instanceof WorkInProgressServiceEvent && event.getEventTarget() instanceof WTValuedMap) {
			Persistable working = ((WTValuedMap) event.getEventTarget()).getPersistable(getTarget(obj));
			if (working instanceof CabinetBased) {
				workingCopyFolderPath = ((CabinetBased) working).getFolderPath();
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
