package wt.epm.query.pom.impl;

public class POMScope {
	public enum Mode {
		SELECT, FROM, WHERE, GROUPBY, HAVING, ORDERBY
	}

	private POMScope superScope;
	private Mode mode;

	public POMScope getSuperScope() {
		return this.superScope;
	}

	public void setSuperScope(POMScope superScope) {
		this.superScope = superScope;
	}

	public Mode getMode() {
		return this.mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + ", mode=" + this.mode;
	}
}
