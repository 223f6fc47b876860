package wt.epm.navigator.relationship;

import wt.epm.EPMDocument;
import wt.epm.build.EPMDerivedRepRule;

/**
 * The EPMDerivedRepRule links between the EPMDocument a representation derives from (role A) and the
 * derived image (role B), navigated in one direction.
 */
public class DerivedRepRule extends LinkRelationship {
	public static enum Direction {
		SOURCE_TO_IMAGE, IMAGE_TO_SOURCE
	}

	private final Direction direction;

	public DerivedRepRule(Direction direction) {
		super(EPMDocument.class, EPMDocument.class, EPMDerivedRepRule.class);
		this.direction = direction;
	}

	protected DerivedRepRule(DerivedRepRule another) {
		super(another);
		this.direction = another.direction;
	}

	@Override
	public DerivedRepRule duplicate() {
		return new DerivedRepRule(this);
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
