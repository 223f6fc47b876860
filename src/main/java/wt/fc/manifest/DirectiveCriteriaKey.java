package wt.fc.manifest;

import java.io.Serializable;

public final class DirectiveCriteriaKey implements Serializable {

	static final long serialVersionUID = 1;

	private final String directiveClassname;
	private final String type;

	public DirectiveCriteriaKey(String directiveClassname, String type) {
		this.directiveClassname = directiveClassname;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DirectiveCriteriaKey && directiveClassname.equals(((DirectiveCriteriaKey) o).directiveClassname)
				&& type.equals(((DirectiveCriteriaKey) o).type);
	}

	@Override
	public int hashCode() {
		return directiveClassname.hashCode() * 31 + type.hashCode();
	}
}
