package wt.epm.alternaterep.parser.ast;

import javax.media.j3d.Bounds;

public class SpatialDelegateStatementInfo extends StatementInfo {
	private final boolean fullyMethod;
	private final boolean inBounds;
	private final Bounds userBounds;
	private final ProximityCriteria proximityCriteria;

	public SpatialDelegateStatementInfo(boolean fullyMethod, boolean inBounds, Bounds userBounds, ProximityCriteria proximityCriteria) {
		this.fullyMethod = fullyMethod;
		this.inBounds = inBounds;
		this.userBounds = userBounds;
		this.proximityCriteria = proximityCriteria;
	}

	public boolean isFullyMethod() {
		return fullyMethod;
	}

	public boolean getInBounds() {
		return inBounds;
	}

	public Bounds getUserBounds() {
		return userBounds;
	}

	public boolean isProximity() {
		return proximityCriteria != null;
	}

	public ProximityCriteria getProximityCriteria() {
		return proximityCriteria;
	}

	public String toString() {
		return "SPACE" + (fullyMethod ? " FULLY" : "") + (inBounds ? "" : " NOT") + " IN "
				+ (proximityCriteria != null ? proximityCriteria.toString() : String.valueOf(userBounds));
	}
}
