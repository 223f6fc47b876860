package wt.shadow;

public enum ShadowObjectRole {

	PRIMARY(1),
	SECONDARY(2);

	private final int val;

	ShadowObjectRole(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
