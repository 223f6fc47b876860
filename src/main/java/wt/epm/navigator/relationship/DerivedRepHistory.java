package wt.epm.navigator.relationship;

import wt.epm.EPMDocument;
import wt.epm.build.EPMDerivedRepHistory;

/**
 * The EPMDerivedRepHistory links between the EPMDocument a representation derives from (role A) and the
 * derived image (role B), navigated in one direction.
 */
public class DerivedRepHistory extends LinkRelationship {
	public static enum Direction {
		SOURCE_TO_IMAGE, IMAGE_TO_SOURCE
	}

	private final Direction direction;

	public DerivedRepHistory(Direction direction) {
		super(EPMDocument.class, EPMDocument.class, EPMDerivedRepHistory.class);
		this.direction = direction;
	}

	protected DerivedRepHistory(DerivedRepHistory another) {
		super(another);
		this.direction = another.direction;
	}

	@Override
	public DerivedRepHistory duplicate() {
		return new DerivedRepHistory(this);
	}

	@Override
	protected Boolean isSeedAtRoleA() {
		return Boolean.valueOf(direction == Direction.SOURCE_TO_IMAGE);
	}

	@Override
	protected String optionsToString() {
		return super.optionsToString() + ", direction=" + direction;
	}
}
