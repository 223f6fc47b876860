package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.content.ContentServiceEvent;
import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class DownloadEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = DownloadEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -2764019955173108472L;

	private String streamDataFilename;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(streamDataFilename);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		streamDataFilename = (String) input.readObject();
	}

	public String getStreamDataFilename() {
		return streamDataFilename;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (streamDataFilename == null && event instanceof ContentServiceEvent && ((ContentServiceEvent) event).getApplicationData() != null) {
			streamDataFilename = ((ContentServiceEvent) event).getApplicationData().getFileName();
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
