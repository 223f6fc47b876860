package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WMP_Mastered implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String displayIdentity;
	private final List<WMP_ContentHolder> contentHolderList = new ArrayList<WMP_ContentHolder>();

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDisplayIdentity() {
		return displayIdentity;
	}

	public void setDisplayIdentity(String displayIdentity) {
		this.displayIdentity = displayIdentity;
	}

	public List<WMP_ContentHolder> getContentHolderList() {
		return contentHolderList;
	}

	public void addContentHolder(WMP_ContentHolder contentHolder) {
		contentHolderList.add(contentHolder);
	}
}
