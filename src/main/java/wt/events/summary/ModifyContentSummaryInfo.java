package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

public class ModifyContentSummaryInfo implements Serializable {

	static final long serialVersionUID = 1;

	private ArrayList contentAdded;
	private ArrayList contentRemoved;

	public ArrayList getContentAdded() {
		return contentAdded;
	}

	public void setContentAdded(ArrayList contentAdded) {
		this.contentAdded = contentAdded;
	}

	public ArrayList getContentRemoved() {
		return contentRemoved;
	}

	public void setContentRemoved(ArrayList contentRemoved) {
		this.contentRemoved = contentRemoved;
	}
}
