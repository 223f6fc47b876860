package wt.effectivity.engine;

import java.io.Serializable;

public class EffTypeRank implements Serializable {

	static final long serialVersionUID = 1;

	private final String effTypeId;

	private final int rank;

	public EffTypeRank(String effTypeId, int rank) {
		this.effTypeId = effTypeId;
		this.rank = rank;
	}

	public String getEffTypeId() {
		return effTypeId;
	}

	public int getRank() {
		return rank;
	}
}
