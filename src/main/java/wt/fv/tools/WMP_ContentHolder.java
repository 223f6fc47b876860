package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WMP_ContentHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chClassNameA2A2;
	private String chIdentifier;
	private String containerName;
	private String folderLoc;
	private String version;
	private String iteration;
	private String cadName;
	private final List<WMP_ContentItem> contentItemList = new ArrayList<WMP_ContentItem>();

	public String getChClassNameA2A2() {
		return chClassNameA2A2;
	}

	public void setChClassNameA2A2(String chClassNameA2A2) {
		this.chClassNameA2A2 = chClassNameA2A2;
	}

	public String getChIdentifier() {
		return chIdentifier;
	}

	public void setChIdentifier(String chIdentifier) {
		this.chIdentifier = chIdentifier;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getFolderLoc() {
		return folderLoc;
	}

	public void setFolderLoc(String folderLoc) {
		this.folderLoc = folderLoc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIteration() {
		return iteration;
	}

	public void setIteration(String iteration) {
		this.iteration = iteration;
	}

	public String getCadName() {
		return cadName;
	}

	public void setCadName(String cadName) {
		this.cadName = cadName;
	}

	public List<WMP_ContentItem> getContentItemList() {
		return contentItemList;
	}

	public boolean isContained() {
		return containerName != null;
	}

	public boolean isFoldered() {
		return folderLoc != null;
	}

	public boolean isVersioned() {
		return version != null;
	}

	public boolean isIterated() {
		return iteration != null;
	}

	public void addContentItem(WMP_ContentItem contentItem) {
		contentItemList.add(contentItem);
	}
}
