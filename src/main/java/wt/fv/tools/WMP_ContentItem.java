package wt.fv.tools;

import java.io.Serializable;

public class WMP_ContentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean appData;
	private boolean urlData;
	private String fileName;
	private String displayName;
	private String ciIdentifier;
	private String streamedObjRefStr;
	private String urlLocation;
	private String externalLocation;
	private String description;
	private String modifyTime;
	private String modifiedBy;
	private float diskSize;
	private String savedAsFileName;
	private boolean deleteConfirmed;
	private boolean deleted;
	private String errorMsg;

	public boolean isAppData() {
		return appData;
	}

	public void setAppData(boolean appData) {
		this.appData = appData;
	}

	public boolean isUrlData() {
		return urlData;
	}

	public void setUrlData(boolean urlData) {
		this.urlData = urlData;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCiIdentifier() {
		return ciIdentifier;
	}

	public void setCiIdentifier(String ciIdentifier) {
		this.ciIdentifier = ciIdentifier;
	}

	public String getStreamedObjRefStr() {
		return streamedObjRefStr;
	}

	public void setStreamedObjRefStr(String streamedObjRefStr) {
		this.streamedObjRefStr = streamedObjRefStr;
	}

	public String getUrlLocation() {
		return urlLocation;
	}

	public void setUrlLocation(String urlLocation) {
		this.urlLocation = urlLocation;
	}

	public String getExternalLocation() {
		return externalLocation;
	}

	public void setExternalLocation(String externalLocation) {
		this.externalLocation = externalLocation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public float getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(float diskSize) {
		this.diskSize = diskSize;
	}

	public String getSavedAsFileName() {
		return savedAsFileName;
	}

	public void setSavedAsFileName(String savedAsFileName) {
		this.savedAsFileName = savedAsFileName;
	}

	public boolean isDeleteConfirmed() {
		return deleteConfirmed;
	}

	public void setDeleteConfirmed(boolean deleteConfirmed) {
		this.deleteConfirmed = deleteConfirmed;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}


}
