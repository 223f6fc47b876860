package wt.epm.navigator.relationship;

import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.fc.BinaryLink;
import wt.fc.Persistable;

/**
 * The objects associated to a build rule (EPMBuildRuleAssociationLink) between the build
 * sources, EPMDocuments and ModelItems, and the parts, navigated as {@link BuildRules} does.
 */
public class BuildAssociatedObjects extends BuildRules {

	public BuildAssociatedObjects(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		super(seedClass, otherSideClass);
	}

	protected BuildAssociatedObjects(BuildAssociatedObjects o) {
		super(o);
	}

	@Override
	public BuildAssociatedObjects duplicate() {
		return new BuildAssociatedObjects(this);
	}

	@Override
	protected Class<? extends BinaryLink> getLinkClass() {
		return EPMBuildRuleAssociationLink.class;
	}
}
