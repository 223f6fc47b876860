package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.events.summary.MoveSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.util.WTException;

public class MoveEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = MoveEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 2950180379311875542L;

	private ObjectIdentifier fromFolderID;
	private String fromFolderPath;
	private ObjectIdentifier fromApplicationContainerID;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(fromFolderID);
		output.writeObject(fromFolderPath);
		output.writeObject(fromApplicationContainerID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		fromFolderID = (ObjectIdentifier) input.readObject();
		fromFolderPath = (String) input.readObject();
		fromApplicationContainerID = (ObjectIdentifier) input.readObject();
	}

	public ObjectIdentifier getFromFolderID() {
		return fromFolderID;
	}

	public void setFromFolderID(ObjectIdentifier fromFolderID) {
		this.fromFolderID = fromFolderID;
	}

	public String getFromFolderPath() {
		return fromFolderPath;
	}

	public void setFromFolderPath(String fromFolderPath) {
		this.fromFolderPath = fromFolderPath;
	}

	public ObjectIdentifier getFromApplicationContainerID() {
		return fromApplicationContainerID;
	}

	public void setFromApplicationContainerID(ObjectIdentifier fromApplicationContainerID) {
		this.fromApplicationContainerID = fromApplicationContainerID;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (fromFolderID == null && event instanceof MoveSummaryEvent) {
			Folder fromFolder = ((MoveSummaryEvent) event).getFromFolderMap().get(getTargetID(obj));
			if (fromFolder != null) {
				fromFolderID = PersistenceHelper.getObjectIdentifier(fromFolder);
				fromFolderPath = fromFolder.getFolderPath();
				if (fromFolder.getContainerReference() != null) {
					fromApplicationContainerID = fromFolder.getContainerReference().getObjectId();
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
