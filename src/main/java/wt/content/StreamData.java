package wt.content;

import java.io.InputStream;

import wt.fv.StoredItem;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.util.WTException;

public class StreamData extends StoredItem {

	static final long serialVersionUID = 1;

	public static StreamData newStreamData() throws WTException {
		StreamData instance = new StreamData();
		instance.initialize();
		return instance;
	}

	public InputStream retrieveStream() throws WTException {
		return isLocal() ? new LocalVaultItem(this).retrieveStream() : new RemoteVaultItem(this).retrieveStream();
	}

	public String getConceptualClassname() {
		return StreamData.class.getName();
	}
}
