package wt.notify.templateProcessor;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.util.WTMessage;

public class ObjectInfo implements Serializable {

	static final long serialVersionUID = 1;

	private ObjectReference targetReference;
	private String containerName;
	private WTMessage containerType;
	private String folderPath;

	public ObjectReference getTargetReference() {
		return targetReference;
	}

	public void setTargetReference(ObjectReference targetReference) {
		this.targetReference = targetReference;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public WTMessage getContainerType() {
		return containerType;
	}

	public void setContainerType(WTMessage containerType) {
		this.containerType = containerType;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
