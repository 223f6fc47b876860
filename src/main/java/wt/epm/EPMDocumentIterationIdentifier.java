package wt.epm;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;

public class EPMDocumentIterationIdentifier implements Serializable {

	static final long serialVersionUID = 1;

	private ObjectIdentifier master;
	private String version;
	private String iteration;
	private boolean workingCopy;

	public EPMDocumentIterationIdentifier(ObjectIdentifier master, String version, String iteration, boolean workingCopy) {
		this.master = master;
		this.version = version;
		this.iteration = iteration;
		this.workingCopy = workingCopy;
	}

	public ObjectIdentifier getMaster() {
		return master;
	}

	public String getVersion() {
		return version;
	}

	public String getIteration() {
		return iteration;
	}

	public boolean isWorkingCopy() {
		return workingCopy;
	}

	@Override
	public String toString() {
		return master + " " + version + "." + iteration + (workingCopy ? " (wc)" : "");
	}
}
