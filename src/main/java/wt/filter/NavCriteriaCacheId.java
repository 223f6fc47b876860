package wt.filter;

import java.io.Serializable;

public class NavCriteriaCacheId implements Serializable {

	static final long serialVersionUID = 1;

	private final String id;

	public NavCriteriaCacheId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean equals(Object other) {
		return other instanceof NavCriteriaCacheId && (id == null ? ((NavCriteriaCacheId) other).id == null : id.equals(((NavCriteriaCacheId) other).id));
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id;
	}
}
