package wt.fv.configurator;

import java.io.Serializable;

public class RootFolderDesc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private boolean readOnly;

	public RootFolderDesc(long id, String name, boolean readOnly) {
		this.id = id;
		this.name = name;
		this.readOnly = readOnly;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
}
