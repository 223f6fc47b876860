package wt.content;

import wt.fv.StoredItem;
import wt.util.WTException;

public class StreamData extends StoredItem {

	static final long serialVersionUID = 1;

	public static StreamData newStreamData() throws WTException {
		StreamData instance = new StreamData();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return StreamData.class.getName();
	}
}
